/*
 * Tests the add and edit server form as the server list opens it. ServersTestBase supplies rows()
 * for reading stored rows as maps keyed by column, save() for seeding rows, and idle(). A new form
 * comes from EditActivity's ITEM0 menu, and an edit form from selecting a row and choosing ITEM1.
 * Each test saves the form and compares the stored columns, and the list, with what was entered.
 */
package com.solvotor.gwtclient.GwtClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvotor.gwtclient.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the server form, reached the way the list opens it. */
@RunWith(RobolectricTestRunner.class)
public class ServersAddServerTest extends ServersTestBase {

	private static String text(Activity_AddServer a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static void set(Activity_AddServer a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Opens the form as the list does: the ITEM0 menu starts it, that intent builds
	 * Activity_AddServer, and then the six text fields are filled.
	 */
	private Activity_AddServer newForm() {
		EditActivity list = Robolectric.buildActivity(EditActivity.class).setup().get();
		shadowOf(list).clickMenuItem(EditActivity.ITEM0);
		Intent in = shadowOf(list).getNextStartedActivity();
		Activity_AddServer a = Robolectric.buildActivity(Activity_AddServer.class, in).setup().get();
		set(a, R.id.editText_name, "office");
		set(a, R.id.editText_address, "127.0.0.1");
		set(a, R.id.editText_username, "bob");
		set(a, R.id.editText_password, "secret");
		set(a, R.id.editText_port, "8080");
		set(a, R.id.editText_domain, "corp");
		return a;
	}

	@Test
	public void saveWithEveryFieldStoresTheServerAndTheListShowsIt() {
		Activity_AddServer a = newForm();
		((Spinner) a.findViewById(R.id.spinner_resolution)).setSelection(2);
		((CheckBox) a.findViewById(R.id.usehttps)).setChecked(true);
		a.findViewById(R.id.button_save).performClick();
		idle();

		// A complete save finishes the form.
		assertTrue(a.isFinishing());
		Map<String, String> row = rows().get(0);
		// The port text lands in the domain column and the domain text in des. Choices left unset
		// give colour 16, refresh 500, authentication 0 and socket port 9100, and userid repeats
		// the user name.
		assertEquals("office|127.0.0.1|bob|secret|8080|corp|1024|768|16|500|0|1|0|9100|bob",
				row.get("name") + "|" + row.get("ip") + "|" + row.get("username") + "|"
						+ row.get("password") + "|" + row.get("domain") + "|" + row.get("des") + "|"
						+ row.get("resolution_width") + "|" + row.get("resolution_height") + "|"
						+ row.get("color") + "|" + row.get("freshdelay") + "|"
						+ row.get("authentication") + "|" + row.get("usehttps") + "|"
						+ row.get("savepassword") + "|" + row.get("socketport") + "|"
						+ row.get("userid"));
		// The form then starts EditActivity, whose list shows the new server first.
		Intent back = shadowOf(a).getNextStartedActivity();
		EditActivity list = Robolectric.buildActivity(EditActivity.class, back).setup().get();
		ListView lv = list.getListView();
		assertEquals("office", ((TextView) lv.getAdapter().getView(0, null, lv)
				.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void anEmptyFieldShowsThePowerupToastAndStays() {
		Activity_AddServer a = newForm();
		set(a, R.id.editText_port, "");
		// One empty field is enough to keep the form open with the powerup toast and store
		// nothing.
		a.findViewById(R.id.button_save).performClick();
		idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.powerup),
				ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals(0, rows().size());
	}

	@Test
	public void editFillsTheFormFromTheRowAndUpdatesItInPlace() {
		save("alpha", 200, 1, 1);
		save("beta", 100, 0, 0);
		EditActivity list = Robolectric.buildActivity(EditActivity.class).setup().get();
		idle();
		// Selecting row 0 picks alpha, and the ITEM1 menu then opens the form on that row.
		shadowOf(list.getListView()).performItemClick(0);
		shadowOf(list).clickMenuItem(EditActivity.ITEM1);
		Activity_AddServer a = Robolectric.buildActivity(Activity_AddServer.class,
				shadowOf(list).getNextStartedActivity()).setup().get();

		// The form shows the stored values back, including the spinner choices and the https flag
		// saved with alpha.
		assertEquals("alpha|ualpha|8080|dom", text(a, R.id.editText_name) + "|"
				+ text(a, R.id.editText_username) + "|" + text(a, R.id.editText_port) + "|"
				+ text(a, R.id.editText_domain));
		assertEquals("1024x768", ((Spinner) a.findViewById(R.id.spinner_resolution)).getSelectedItem());
		assertEquals("200", ((Spinner) a.findViewById(R.id.spinner_fresh)).getSelectedItem());
		assertEquals("32", ((Spinner) a.findViewById(R.id.spinner_color)).getSelectedItem());
		assertEquals(1, ((Spinner) a.findViewById(R.id.spinner_Authentication)).getSelectedItemPosition());
		assertTrue(((CheckBox) a.findViewById(R.id.usehttps)).isChecked());

		// The id is read before saving so that the update can be shown to keep it.
		String id = rows().get(0).get("id");
		set(a, R.id.editText_name, "alpha2");
		((CheckBox) a.findViewById(R.id.usehttps)).setChecked(false);
		a.findViewById(R.id.button_save).performClick();
		idle();
		// There are still two rows: the edit replaces alpha in place, keeping its id and its other
		// choices, and beta stays second.
		assertEquals(2, rows().size());
		Map<String, String> row = rows().get(0);
		assertEquals(id + "|alpha2|0|200|1|32", row.get("id") + "|" + row.get("name") + "|"
				+ row.get("usehttps") + "|" + row.get("freshdelay") + "|" + row.get("authentication")
				+ "|" + row.get("color"));
		assertEquals("beta", rows().get(1).get("name"));
	}
}
