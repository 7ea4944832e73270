/*
 * Holds data and has no behaviour: three view references for a list row and five text settings for
 * a server, all public and set by the classes that use it.
 */
package com.solvotor.gwtclient.GwtClient;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One server row: the views of EditActivity's list row (title, progress text, progress bar), and
 * the server's settings as ServerListClass reads them from the "cfgFile" preferences.
 */
public class DataModelClass {
	public TextView FTitle;
	public TextView FTitle1;
	public ProgressBar Fprogress;
	public String FSTitle;
	public String FSIP;
	public String FSUsername;
	public String FSPwd;
	public String FSPort;
}
