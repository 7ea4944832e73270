/*
 * Shared helpers for the server tests. They write servers through ServerDao and read every row
 * back as column-to-text maps, so tests check storage without going through the screens.
 */
package com.solvotor.gwtclient.GwtClient;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.solvotor.gwtclient.dao.HostInfo;
import com.solvotor.gwtclient.db.ServerDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** Saved servers as the tests set them up and read them back. */
abstract class ServersTestBase {

	static void save(String name, int freshdelay, int authentication, int usehttps) {
		ServerDao dao = new ServerDao(RuntimeEnvironment.getApplication()).open();
		// Each server gets user u plus name and password p plus name, which the tests expect back;
		// the id passed is 0.
		dao.insertData(new HostInfo(0, name, "127.0.0.1", "u" + name, "p" + name, "8080", "dom",
				1024, 768, 32, "", freshdelay, authentication, usehttps));
		dao.close();
	}

	/** Every saved row, first saved first, column name to text. */
	static List<Map<String, String>> rows() {
		ServerDao dao = new ServerDao(RuntimeEnvironment.getApplication()).open();
		Cursor cur = dao.fetchAllData();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		while (cur.moveToNext()) {
			Map<String, String> row = new HashMap<String, String>();
			// Every column is read with getString, so numeric columns compare as text, for example
			// savepassword "1".
			for (String c : cur.getColumnNames()) row.put(c, cur.getString(cur.getColumnIndex(c)));
			rows.add(row);
		}
		cur.close();
		dao.close();
		return rows;
	}

	static void idle() {
		// Runs what is queued on the main looper and due now; delayed tasks not yet due stay
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
