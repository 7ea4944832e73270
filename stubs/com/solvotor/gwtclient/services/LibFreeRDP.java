/*
 * Stand-in for the maker's native connection library and its cloud sign-in server, neither of
 * which can be had. Accounts, QR codes and the server's version come from stubs/cloud.properties
 * (or the file that the system property gwtclient.cloud names).
 */
package com.solvotor.gwtclient.services;

import com.solvotor.gwtclient.util.PasswordInfo;
import com.solvotor.gwtclient.util.UserInfo;
import com.solvotor.gwtclient.util.VersionInfo;

public class LibFreeRDP {

	public static void initialize_thinappconn(String rootpath, short clientType, short localPort, String ip, int flag) {
		throw new UnsupportedOperationException("TODO");
	}

	public static void finalize_thinappconn() {
		throw new UnsupportedOperationException("TODO");
	}

	public static boolean login_cloud(String user, String password, String finger, String computername,
			short loginType, boolean flag, short[] version) {
		throw new UnsupportedOperationException("TODO");
	}

	public static int get_thinapp_status() {
		throw new UnsupportedOperationException("TODO");
	}

	public static int thinapp_last_error() {
		throw new UnsupportedOperationException("TODO");
	}

	public static PasswordInfo request_last_user_logined(String rootpath) {
		throw new UnsupportedOperationException("TODO");
	}

	public static UserInfo request_history_user_base_info(String rootpath, String user) {
		throw new UnsupportedOperationException("TODO");
	}

	public static VersionInfo request_version() {
		throw new UnsupportedOperationException("TODO");
	}
}
