/*
 * Declares a single callback, OnViewChange, which receives an int argument.
 */
package com.solvotor.gwtclient.GwtClient;

public interface OnViewChangeListener {

	public void OnViewChange(int view);
}
