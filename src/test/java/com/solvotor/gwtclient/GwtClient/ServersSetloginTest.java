/*
 * Checks that the setlogin screen shows the first saved server's user name. It also checks that
 * Save writes the edited user, the port and the remember switch into that first row only, leaving
 * the second row as it was. The switch toggles from the state held in the stored savepassword
 * value.
 */
package com.solvotor.gwtclient.GwtClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.solvotor.gwtclient.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5, its storing half: setlogin's Save keeps the fields and the remember switch. */
@RunWith(RobolectricTestRunner.class)
public class ServersSetloginTest extends ServersTestBase {

	private static setlogin open() {
		setlogin s = Robolectric.buildActivity(setlogin.class).setup().get();
		idle();
		return s;
	}

	@Test
	public void saveStoresTheFieldsAndTheSwitchIntoTheFirstServer() {
		save("alpha", 100, 0, 0);
		save("beta", 100, 0, 0);
		setlogin s = open();
		EditText user = (EditText) s.findViewById(R.id.edit_user1);
		assertEquals("ualpha", user.getText().toString());
		user.setText("carol");
		((EditText) s.findViewById(R.id.edit_port1)).setText("9090");
		s.findViewById(R.id.button_switch1).performClick();
		s.findViewById(R.id.button_save).performClick();
		idle();
		// Save is expected to finish the screen once it has written the row.
		assertTrue(s.isFinishing());
		Map<String, String> row = rows().get(0);
		// The port field lands in the domain column. Name, password and IP keep the values save()
		// gave alpha: name, p plus name, and the fixed 127.0.0.1.
		assertEquals("alpha|carol|palpha|127.0.0.1|9090|1", row.get("name") + "|"
				+ row.get("username") + "|" + row.get("password") + "|" + row.get("ip") + "|"
				+ row.get("domain") + "|" + row.get("savepassword"));
		assertEquals("ubeta", rows().get(1).get("username"));

		// Remembered now: the switch starts on, and one tap turns it off again.
		s = open();
		s.findViewById(R.id.button_switch1).performClick();
		s.findViewById(R.id.button_save).performClick();
		idle();
		assertEquals("0", rows().get(0).get("savepassword"));
	}
}
