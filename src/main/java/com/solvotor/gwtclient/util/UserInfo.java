/*
 * Three strings set once by a constructor and read through getters; the no-argument form sets all
 * three to empty strings, so a default instance never returns null.
 */
package com.solvotor.gwtclient.util;

/** A user's base info from the last cloud sign-in: logo file, OEM name and company. */
public class UserInfo {
	private String logo_path;
	private String oem_name;
	private String company;

	public UserInfo() {
		this("", "", "");
	}

	public UserInfo(String logo_path, String oem_name, String company) {
		this.logo_path = logo_path;
		this.oem_name = oem_name;
		this.company = company;
	}

	public String get_logo_path() {
		return logo_path;
	}

	public String get_oem_name() {
		return oem_name;
	}

	public String get_company() {
		return company;
	}
}
