/*
 * Wraps an SQLiteOpenHelper around one server table and offers raw row operations. Callers must
 * call open before any query or write, because db stays null until then, and close afterwards;
 * HostInfo.getHostInfo and AppListActivity keep that order. Writes from a HostInfo always set
 * socketport to DISK_PORT and userid to the user name, so these two columns are never taken from
 * the caller.
 */
package com.solvotor.gwtclient.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvotor.gwtclient.dao.HostInfo;

/**
 * The saved gateway servers: one SQLite table, read in id order, so the first row is the first
 * saved server. savepassword is kept by setlogin alone (default 0); a saved server's cloud disk is
 * the disk service on its address at DISK_PORT, signed in as the server's user name (socketport,
 * userid).
 */
public class ServerDao {

	private static final String DATABASE_NAME = "server.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "server";
	/** The port of the cloud-disk (spfs) service that util.DeskSocket speaks to. */
	public static final int DISK_PORT = 9100;

	/**
	 * Columns missing from a ContentValues get these defaults; putting null into one of them
	 * breaks NOT NULL, and insert then returns -1.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "name TEXT NOT NULL DEFAULT '', "
			+ "ip TEXT NOT NULL DEFAULT '', "
			+ "username TEXT NOT NULL DEFAULT '', "
			+ "password TEXT NOT NULL DEFAULT '', "
			+ "domain TEXT NOT NULL DEFAULT '', "
			+ "des TEXT NOT NULL DEFAULT '', "
			+ "resolution_width INTEGER NOT NULL DEFAULT 0, "
			+ "resolution_height INTEGER NOT NULL DEFAULT 0, "
			+ "color INTEGER NOT NULL DEFAULT 0, "
			+ "keyboard TEXT NOT NULL DEFAULT '', "
			+ "freshdelay INTEGER NOT NULL DEFAULT 0, "
			+ "authentication INTEGER NOT NULL DEFAULT 0, "
			+ "usehttps INTEGER NOT NULL DEFAULT 0, "
			+ "savepassword INTEGER NOT NULL DEFAULT 0, "
			+ "socketport INTEGER NOT NULL DEFAULT 0, "
			+ "userid TEXT NOT NULL DEFAULT '')";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when server.db does not yet exist on the device.
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public ServerDao(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	public ServerDao open() {
		// getWritableDatabase creates the file and the table on first use, and the same db serves
		// both reads and writes.
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closing the helper also closes db, so cursors from fetchAllData are closed first, as the
		// callers do.
		dbHelper.close();
	}

	public Cursor fetchAllData() {
		// All columns in ascending id order, so cursor positions follow the order in which servers
		// were saved; deleting a row moves every later row's position down by one.
		return db.query(TABLE, null, null, null, null, null, "id");
	}

	// The row's id is given by the database.
	public long insertData(HostInfo host) {
		// Returns the new row id, or -1 when the insert fails.
		return db.insert(TABLE, null, values(host));
	}

	// Rewrites the form's columns of the row whose id is host.id.
	public boolean updateData(HostInfo host) {
		// True only when a row with that id exists; an id of 0 or of a deleted row matches nothing
		// and gives false.
		return db.update(TABLE, values(host), "id=?",
				new String[] { String.valueOf(host.id) }) > 0;
	}

	// What setlogin keeps: the sign-in fields and whether the password is remembered.
	public boolean updateLogin(int id, String name, String ip, String username,
			String password, String domain, int savepassword) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("ip", ip);
		cv.put("username", username);
		cv.put("password", password);
		cv.put("domain", domain);
		cv.put("savepassword", savepassword);
		// userid follows the user name here as in values, so the cloud-disk user stays the gateway
		// user.
		cv.put("userid", username);
		return db.update(TABLE, cv, "id=?", new String[] { String.valueOf(id) }) > 0;
	}

	public boolean deleteData(int id) {
		return db.delete(TABLE, "id=?", new String[] { String.valueOf(id) }) > 0;
	}

	private static ContentValues values(HostInfo host) {
		ContentValues cv = new ContentValues();
		cv.put("name", host.name);
		cv.put("ip", host.ip);
		cv.put("username", host.username);
		cv.put("password", host.password);
		cv.put("domain", host.domain);
		cv.put("des", host.des);
		cv.put("resolution_width", host.resolution_width);
		cv.put("resolution_height", host.resolution_height);
		cv.put("color", host.color);
		cv.put("keyboard", host.keyboard);
		cv.put("freshdelay", host.freshdelay);
		cv.put("authentication", host.authentication);
		cv.put("usehttps", host.usehttps);
		cv.put("socketport", DISK_PORT);
		cv.put("userid", host.username);
		return cv;
	}
}
