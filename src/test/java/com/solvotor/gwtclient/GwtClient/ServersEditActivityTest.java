/*
 * Drives the saved-server list screen (EditActivity) under Robolectric. Rows saved through
 * ServersTestBase must appear in its ListView, and the back key and menu items are judged by the
 * dialog or Intent they produce. Most scenarios build a fresh activity with list(), since
 * getNextStartedActivity consumes the Intent it returns and the menu acts on the current
 * selection. Effects are checked both in the database through rows() and in a rebuilt list.
 */
package com.solvotor.gwtclient.GwtClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.dao.HostInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the server list and its menu. */
@RunWith(RobolectricTestRunner.class)
public class ServersEditActivityTest extends ServersTestBase {

	/**
	 * Builds and resumes the activity, then drains the main looper so anything posted during setup
	 * has run before the test reads the list.
	 */
	private EditActivity list() {
		EditActivity a = Robolectric.buildActivity(EditActivity.class).setup().get();
		idle();
		return a;
	}

	@Test
	public void listShowsSavedServersAndMenuOpensFormAboutAndExitPrompt() {
		save("alpha", 100, 0, 0);
		save("beta", 100, 0, 0);
		EditActivity a = list();
		ListView lv = a.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("beta", ((TextView) lv.getAdapter().getView(1, null, lv)
				.findViewById(R.id.title)).getText().toString());

		// Back is expected to raise a showing dialog rather than finish, and its message must
		// equal the exit string resource.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.exit), shadowOf(dialog).getMessage().toString());

		shadowOf(a).clickMenuItem(EditActivity.ITEM3);
		assertEquals(AboutActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(EditActivity.ITEM0);
		Intent form = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_AddServer.class.getName(), form.getComponent().getClassName());
		// 2001 marks the form opened for adding; the edit case below expects 2002 and the selected
		// HostInfo.
		assertEquals(2001, form.getIntExtra("SERVER_OPERATE", 0));
	}

	@Test
	public void editAndDeleteActOnlyOnTheSelectedRow() {
		save("alpha", 100, 0, 0);
		save("beta", 100, 0, 0);
		// Nothing selected yet: Delete removes nothing, Edit opens no form.
		EditActivity a = list();
		shadowOf(a).clickMenuItem(EditActivity.ITEM2);
		assertEquals(2, rows().size());
		// With no row selected, Delete leaves both rows, and the next started activity is
		// EditActivity itself; the list is then rebuilt so Edit is checked on a fresh screen.
		assertEquals(EditActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a = list();
		shadowOf(a).clickMenuItem(EditActivity.ITEM1);
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		a = list();
		shadowOf(a.getListView()).performItemClick(1);
		shadowOf(a).clickMenuItem(EditActivity.ITEM1);
		Intent form = shadowOf(a).getNextStartedActivity();
		assertEquals(2002, form.getIntExtra("SERVER_OPERATE", 0));
		assertEquals("beta", ((HostInfo) form.getSerializableExtra("editserver")).getName());

		a = list();
		shadowOf(a.getListView()).performItemClick(1);
		shadowOf(a).clickMenuItem(EditActivity.ITEM2);
		assertEquals(1, rows().size());
		assertEquals("alpha", rows().get(0).get("name"));
		assertEquals(1, list().getListView().getAdapter().getCount());
	}
}
