/*
 * Carries one saved server row in memory and can ride in an Intent as a Serializable extra, as
 * AppListActivity does. getHostInfo opens ServerDao and reads all rows ordered by id. It copies
 * the row at the given position into a new HostInfo, then closes the cursor and the database
 * before returning. The public fields mirror the table's columns one to one, except savepassword,
 * socketport and userid, which are not carried.
 */
package com.solvotor.gwtclient.dao;

import android.content.Context;
import android.database.Cursor;

import com.solvotor.gwtclient.db.ServerDao;

import java.io.Serializable;

/**
 * One saved gateway server, as a row of ServerDao's table. domain holds the gateway's port and
 * des the domain (see Activity_AddServer).
 */
public class HostInfo implements Serializable {

	/**
	 * An explicit id, so the serialized form in Intent extras does not depend on one computed from
	 * the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The table's autoincrement key, which updateData and deleteData match on.
	 */
	public int id;
	public String name;
	public String ip;
	public String username;
	public String password;
	public String domain;
	public String des;
	public int resolution_width;
	public int resolution_height;
	public int color;
	public String keyboard;
	public int freshdelay;
	/**
	 * Both are kept as ints; AppListActivity treats usehttps 1 as https, and authentication 0 as
	 * AuthType 0 with any other value as 6.
	 */
	public int authentication;
	public int usehttps;

	public HostInfo(int id, String name, String ip, String username, String password,
			String domain, String des, int resolution_width, int resolution_height, int color,
			String keyboard, int freshdelay, int authentication, int usehttps) {
		this.id = id;
		this.name = name;
		this.ip = ip;
		this.username = username;
		this.password = password;
		this.domain = domain;
		this.des = des;
		this.resolution_width = resolution_width;
		this.resolution_height = resolution_height;
		this.color = color;
		this.keyboard = keyboard;
		this.freshdelay = freshdelay;
		this.authentication = authentication;
		this.usehttps = usehttps;
	}

	/** The first saved server, or null when none is saved. */
	public static HostInfo getHostInfo(Context context) {
		return getHostInfo(context, 0);
	}

	/** The saved server at that position of the list (first saved first), or null. */
	public static HostInfo getHostInfo(Context context, int position) {
		HostInfo host = null;
		ServerDao serverDao = new ServerDao(context);
		serverDao.open();
		Cursor cur = serverDao.fetchAllData();
		// moveToPosition returns false for a position below zero or past the last row, so host
		// stays null; position 1 is the second server saved.
		if (cur.moveToPosition(position)) {
			host = new HostInfo(cur.getInt(cur.getColumnIndex("id")),
					cur.getString(cur.getColumnIndex("name")),
					cur.getString(cur.getColumnIndex("ip")),
					cur.getString(cur.getColumnIndex("username")),
					cur.getString(cur.getColumnIndex("password")),
					cur.getString(cur.getColumnIndex("domain")),
					cur.getString(cur.getColumnIndex("des")),
					cur.getInt(cur.getColumnIndex("resolution_width")),
					cur.getInt(cur.getColumnIndex("resolution_height")),
					cur.getInt(cur.getColumnIndex("color")),
					cur.getString(cur.getColumnIndex("keyboard")),
					cur.getInt(cur.getColumnIndex("freshdelay")),
					cur.getInt(cur.getColumnIndex("authentication")),
					cur.getInt(cur.getColumnIndex("usehttps")));
		}
		// Cursor and database are closed on both the found and the not-found path.
		cur.close();
		serverDao.close();
		return host;
	}

	public String getName() {
		return name;
	}

	public String getIp() {
		return ip;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}

	public String getDes() {
		return des;
	}

	public int getResolution_width() {
		return resolution_width;
	}

	public int getResolution_height() {
		return resolution_height;
	}

	public int getfreshdelay() {
		return freshdelay;
	}

	public int getauthentication() {
		return authentication;
	}

	public int getusehttps() {
		return usehttps;
	}
}
