/*
 * A pair set once in the constructor and read through getters; with no default constructor, both
 * values come from the caller and may be null.
 */
package com.solvotor.gwtclient.util;

/** The client version that the cloud server offers and the address of its installer. */
public class VersionInfo {
	private String serverVersion;
	private String serverUrl;

	public VersionInfo(String serverVersion, String serverUrl) {
		this.serverVersion = serverVersion;
		this.serverUrl = serverUrl;
	}

	public String get_serverVersion() {
		return serverVersion;
	}

	public String get_serverUrl() {
		return serverUrl;
	}
}
