/*
 * Holds one error message string that can be read and replaced.
 */
package com.solvotor.gwtclient.GwtClient;

public class Errors {

	String errorMessge;

	public Errors(String errorMessge) {
		this.errorMessge = errorMessge;
	}

	public String getErrorMessge() {
		return errorMessge;
	}

	public void setErrorMessge(String errorMessge) {
		this.errorMessge = errorMessge;
	}
}
