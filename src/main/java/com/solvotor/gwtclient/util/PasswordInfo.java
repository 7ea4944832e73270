/*
 * A value pair set once by a constructor and read through getters; the no-argument form uses empty
 * strings rather than null.
 */
package com.solvotor.gwtclient.util;

/** The user who last signed in to the cloud here: name and the MD5 of the password. */
public class PasswordInfo {
	private String last_username;
	private String last_password;

	public PasswordInfo() {
		this("", "");
	}

	public PasswordInfo(String username, String password) {
		last_username = username;
		last_password = password;
	}

	public String get_last_username() {
		return last_username;
	}

	public String get_last_password() {
		return last_password;
	}
}
