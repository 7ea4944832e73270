/*
 * Stand-in for the maker's native connection library and its cloud sign-in server, neither of
 * which can be had. Accounts, QR codes and the server's version come from stubs/cloud.properties
 * (or the file that the system property gwtclient.cloud names), read again on every call:
 *   user.<name>.password   MD5 of the password (hex); user.<name>.company, .oem, .logo (image file,
 *                          relative to the settings file's folder)
 *   qrcode.<id>            the guid of an accepted QR code; qrcode.<id>.user the account it signs in
 *   server_version, installer_url   what request_version returns
 * A sign-in keeps the last user and that user's base info in cloud_history.properties under the
 * rootpath given to initialize_thinappconn.
 */
package com.solvotor.gwtclient.services;

import com.solvotor.gwtclient.util.PasswordInfo;
import com.solvotor.gwtclient.util.UserInfo;
import com.solvotor.gwtclient.util.VersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class LibFreeRDP {
	/** get_thinapp_status: no connection (before initialize, after finalize), connected, signed in. */
	private static final int STATUS_NO_CONNECTION = -1;
	private static final int STATUS_CONNECTED = 0;
	private static final int STATUS_SIGNED_IN = 1;
	private static final int CLD_ERROR_NOERROR = 0;
	private static final int CLD_ERROR_USER_PASSWD = 3;
	private static final int CLD_ERROR_QRCODE_INVALID = 11;
	private static final int CLD_ERROR_CONNECTCLOUDFAIL = 47;
	private static final short LOGIN_TYPE_QRCODE = 1;
	private static final String HISTORY = "cloud_history.properties";

	private static String root;
	private static volatile int status = STATUS_NO_CONNECTION;
	private static volatile int lastError = CLD_ERROR_NOERROR;

	public static synchronized void initialize_thinappconn(String rootpath, short clientType, short localPort, String ip, int flag) {
		root = rootpath;
		status = STATUS_CONNECTED;
		lastError = CLD_ERROR_NOERROR;
	}

	public static synchronized void finalize_thinappconn() {
		root = null;
		status = STATUS_NO_CONNECTION;
	}

	/** Login type 1 signs in with a QR code (user = its id, password = its guid), any other with name and MD5. */
	public static synchronized boolean login_cloud(String user, String password, String finger, String computername,
			short loginType, boolean flag, short[] version) {
		if (root == null) {
			lastError = CLD_ERROR_CONNECTCLOUDFAIL;
			return false;
		}
		Properties cloud = load(settingsFile());
		String account;
		if (loginType == LOGIN_TYPE_QRCODE) {
			String guid = cloud.getProperty("qrcode." + user);
			if (guid == null || !guid.equalsIgnoreCase(password)) {
				return refuse(CLD_ERROR_QRCODE_INVALID);
			}
			account = cloud.getProperty("qrcode." + user + ".user");
		} else {
			String md5 = cloud.getProperty("user." + user + ".password");
			if (md5 == null || !md5.equalsIgnoreCase(password)) {
				return refuse(CLD_ERROR_USER_PASSWD);
			}
			account = user;
		}
		status = STATUS_SIGNED_IN;
		lastError = CLD_ERROR_NOERROR;
		if (account != null && cloud.getProperty("user." + account + ".password") != null) {
			remember(cloud, account);
		}
		return true;
	}

	public static int get_thinapp_status() {
		return status;
	}

	public static int thinapp_last_error() {
		return lastError;
	}

	/** Empty strings when nobody has signed in under rootpath. */
	public static PasswordInfo request_last_user_logined(String rootpath) {
		Properties history = load(new File(rootpath, HISTORY));
		return new PasswordInfo(history.getProperty("last_user", ""), history.getProperty("last_password", ""));
	}

	/** Null for a user who never signed in under rootpath. */
	public static UserInfo request_history_user_base_info(String rootpath, String user) {
		Properties history = load(new File(rootpath, HISTORY));
		String company = history.getProperty("user." + user + ".company");
		if (company == null) {
			return null;
		}
		return new UserInfo(history.getProperty("user." + user + ".logo", ""),
				history.getProperty("user." + user + ".oem", ""), company);
	}

	public static VersionInfo request_version() {
		Properties cloud = load(settingsFile());
		return new VersionInfo(cloud.getProperty("server_version", ""), cloud.getProperty("installer_url", ""));
	}

	private static boolean refuse(int error) {
		status = STATUS_CONNECTED;
		lastError = error;
		return false;
	}

	private static void remember(Properties cloud, String account) {
		File file = new File(root, HISTORY);
		Properties history = load(file);
		history.setProperty("last_user", account);
		history.setProperty("last_password", cloud.getProperty("user." + account + ".password"));
		String logo = cloud.getProperty("user." + account + ".logo", "");
		if (!logo.equals("") && !new File(logo).isAbsolute()) {
			logo = new File(settingsFile().getAbsoluteFile().getParentFile(), logo).getPath();
		}
		history.setProperty("user." + account + ".logo", logo);
		history.setProperty("user." + account + ".oem", cloud.getProperty("user." + account + ".oem", ""));
		history.setProperty("user." + account + ".company", cloud.getProperty("user." + account + ".company", ""));
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			history.store(out, "last cloud sign-in");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static File settingsFile() {
		return new File(System.getProperty("gwtclient.cloud", "stubs/cloud.properties"));
	}

	private static Properties load(File file) {
		Properties properties = new Properties();
		if (file.isFile()) {
			try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return properties;
	}
}
