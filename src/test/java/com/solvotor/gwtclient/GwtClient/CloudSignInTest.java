/*
 * Robolectric tests that drive the sign-in screens end to end. setUp writes a properties file and
 * publishes its path in the gwtclient.cloud system property, and tearDown removes both. Tests
 * build real activities, click views and wait with await, which runs the main looper until a
 * started activity or a toast appears or five seconds pass. signInAsAliceBefore signs in through
 * LibFreeRDP with the app's private folder, and the tests that need an earlier user call it first.
 */
package com.solvotor.gwtclient.GwtClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.services.LibFreeRDP;
import com.solvotor.gwtclient.util.FileUtil;
import com.solvotor.gwtclient.zxing.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudSignInTest {
	private Application app;
	private File settings;
	/**
	 * The digest of the password the settings expect; setUp stores it, and signInAsAliceBefore and
	 * the sign-in screens send it.
	 */
	private final String md5 = new EnDeCryptClass().MD5("pw1");

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A fixed device id, so every run sees the same value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c61d07e8b35");
		settings = File.createTempFile("cloud", ".properties");
		writeSettings(md5);
		// tearDown clears this property, so one test's file path can't reach the next test.
		System.setProperty("gwtclient.cloud", settings.getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty("gwtclient.cloud");
		settings.delete();
	}

	private void writeSettings(String alicePassword) throws Exception {
		// One user with a password digest, company, OEM name and logo path, plus QR code q1 with
		// guid guid-1 bound to that user. The logo path is made absolute from the working
		// directory.
		String s = "user.alice.password=" + alicePassword + "\nuser.alice.company=Alice Co\nuser.alice.oem=Alice Cloud\n"
				+ "user.alice.logo=" + new File("stubs/cloud_logo.png").getAbsolutePath() + "\n"
				+ "qrcode.q1=guid-1\nqrcode.q1.user=alice\n";
		// The whole file is rewritten, so a later call replaces the password, as
		// nextStartSignsInAsLastUserOrFallsBackToLogin does.
		try (FileOutputStream out = new FileOutputStream(settings)) {
			out.write(s.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Returns the first non-null value, or null after 5000 ms. Each round runs pending main-looper
	 * tasks and sleeps 10 ms, so work started by a click can post its result back.
	 */
	private static <T> T await(Supplier<T> what) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		T value;
		while ((value = what.get()) == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return value;
	}

	private static Intent next(Activity activity) throws InterruptedException {
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// started activity or waits for it.
		return await(() -> shadowOf(activity).getNextStartedActivity());
	}

	private void signInAsAliceBefore() {
		// The private folder with a trailing slash is the same path later passed to
		// request_last_user_logined.
		LibFreeRDP.initialize_thinappconn(new FileUtil(app).privatePath() + "/", (short) 2, (short) 0, null, 1);
		assertTrue(LibFreeRDP.login_cloud("alice", md5, "f", "m", (short) 0, true, new short[] {1}));
	}

	private LoginActivity login(String user, String password) {
		// setup() takes the activity through create, start and resume, so the fields exist before
		// the text is filled in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_user)).setText(user);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		return login;
	}

	@Test
	public void firstStartShowsWelcomeThenLogin() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash switches between 2 and 3 seconds: there is no intent after 2 s, and the
		// welcome intent comes after one more second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent welcome = shadowOf(splash).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		// The login flag is already written by the time WelcomeActivity is started.
		assertEquals("login", new FileUtil(app).getactivityflag());
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
		screen.findViewById(R.id.button_welcome).performClick();
		assertEquals(LoginActivity.class.getName(), next(screen).getComponent().getClassName());
	}

	@Test
	public void userSignInOpensAppListAndWrongPasswordStays() throws Exception {
		LoginActivity login = login("alice", "nope");
		login.findViewById(R.id.button_user_login).performClick();
		// A wrong password shows the error_8 toast and starts no activity.
		assertEquals(app.getString(R.string.error_8), await(ShadowToast::getTextOfLatestToast));
		assertNull(shadowOf(login).getNextStartedActivity());

		((EditText) login.findViewById(R.id.edit_password)).setText("pw1");
		login.findViewById(R.id.button_user_login).performClick();
		Intent applist = next(login);
		assertEquals(AppListActivity.class.getName(), applist.getComponent().getClassName());
		// With no line chosen, LineType is 1; chosenLineIsShownAndPassedOn gets 2 after picking
		// the second entry.
		assertEquals(1, applist.getIntExtra("LineType", 0));
		assertEquals("applist", new FileUtil(app).getactivityflag());
		// The last user is read back from the same private folder.
		assertEquals("alice", LibFreeRDP.request_last_user_logined(new FileUtil(app).privatePath() + "/").get_last_username());
	}

	@Test
	public void nextStartSignsInAsLastUserOrFallsBackToLogin() throws Exception {
		signInAsAliceBefore();
		FileUtil fileUtil = new FileUtil(app);
		// Uses up the first-run mark and sets the applist flag, the state a returning user has.
		assertTrue(fileUtil.FirstRun());
		fileUtil.setactivityflag("applist");
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(AppListActivity.class.getName(), next(splash).getComponent().getClassName());

		// A new stored digest makes the saved password stale, so the next start falls back to
		// LoginActivity with a toast and resets the flag to login.
		writeSettings(new EnDeCryptClass().MD5("changed"));
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());
		assertEquals("用户名密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("login", fileUtil.getactivityflag());
	}

	@Test
	public void qrSignInFromTheScanner() throws Exception {
		LoginActivity login = login("", "");
		login.findViewById(R.id.button_qr).performClick();
		Intent scan = next(login);
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The scanner text has three comma-separated parts. Below, a two-part text gets the
		// qrerror alert, and a three-part text with an unknown guid gets error_16.
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		((EditText) capture.findViewById(R.id.status_view)).setText("q1,0,guid-1");
		capture.findViewById(R.id.return_scan_result).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// Delivers the scanner's result to the login screen explicitly, completing the round trip
		// between the two built activities.
		shadowOf(login).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		assertEquals(AppListActivity.class.getName(), next(login).getComponent().getClassName());

		LoginActivity other = login("", "");
		shadowOf(other).receiveResult(new Intent(other, CaptureActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("status", "q1,guid-1"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.qrerror), shadowOf(alert).getMessage());

		shadowOf(other).receiveResult(new Intent(other, CaptureActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("status", "q1,0,guid-2"));
		assertEquals(app.getString(R.string.error_16), await(ShadowToast::getTextOfLatestToast));
	}

	@Test
	public void startFromUrlSignsInAndPassesAppId() throws Exception {
		// The host is the hex form of the text's UTF-8 bytes, and the assert shows
		// getDeCrityStrRap reads it back from upper case. Four parts carry app id 7 through to
		// AppListActivity, three parts give the qrerror alert, and text that isn't hex decodes to
		// an empty string.
		String host = hex("q1,guid-1,7,1");
		assertEquals("q1,guid-1,7,1", EnDeCryptClass.getDeCrityStrRap(host.toUpperCase()));
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("cloudapp://" + host));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, view).setup().get();
		Intent applist = next(login);
		assertEquals(AppListActivity.class.getName(), applist.getComponent().getClassName());
		assertEquals(7, applist.getIntExtra("appid", 0));

		view = new Intent(Intent.ACTION_VIEW, Uri.parse("cloudapp://" + hex("q1,guid-1,7")));
		login = Robolectric.buildActivity(LoginActivity.class, view).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.qrerror), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("", EnDeCryptClass.getDeCrityStrRap("not-hex"));
	}

	private static String hex(String s) {
		StringBuilder b = new StringBuilder();
		// Each byte becomes two lowercase hex digits: 'q' (0x71) becomes 71.
		for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
			b.append(String.format("%02x", c));
		}
		return b.toString();
	}

	@Test
	public void leavingUserFieldShowsThatUsersBaseInfo() throws Exception {
		signInAsAliceBefore();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText user = (EditText) login.findViewById(R.id.edit_user);
		TextView oem = (TextView) login.findViewById(R.id.textview_oem_login);
		TextView company = (TextView) login.findViewById(R.id.textview_company_login);
		// Idling lets the screen fill in the last user and that user's OEM name.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("alice", user.getText().toString());
		assertEquals("Alice Cloud", oem.getText().toString());

		user.requestFocus();
		user.setText("bob");
		// Moving focus off the user field triggers the lookup; an unknown user gets the app's
		// default OEM and company texts.
		login.findViewById(R.id.edit_password).requestFocus();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("示例云桌面", oem.getText().toString());
		assertEquals("示例软件集团", company.getText().toString());

		user.requestFocus();
		user.setText("alice");
		login.findViewById(R.id.edit_password).requestFocus();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Alice Cloud", oem.getText().toString());
		assertEquals("Alice Co", company.getText().toString());
		ImageView logo = (ImageView) login.findViewById(R.id.imageview_logo_login);
		// The logo comes from the settings' file path, and 48 is the width of that stub image.
		assertEquals(48, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void chosenLineIsShownAndPassedOn() throws Exception {
		LoginActivity login = login("alice", "pw1");
		TextView line = (TextView) login.findViewById(R.id.edit_line);
		// The click opens a popup list. Picking position 1 puts that array entry into the label,
		// and sign-in then passes LineType 2.
		line.performClick();
		ListView lines = (ListView) shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.pop_window_listview);
		lines.performItemClick(null, 1, 1);
		assertEquals("线路选择：" + app.getResources().getStringArray(R.array.select_line_types)[1], line.getText().toString());
		login.findViewById(R.id.button_user_login).performClick();
		assertEquals(2, next(login).getIntExtra("LineType", 0));
	}

	@Test
	public void backAsksToExitAndYesEndsTheSession() throws Exception {
		LoginActivity login = login("", "");
		// onKeyDown returns true, taking the back key, and asks the exit question instead of
		// closing.
		assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exit), shadowOf(ask).getMessage());
		// The status is 0 while the session is open and must read -1 after Yes.
		assertEquals(0, LibFreeRDP.get_thinapp_status());
		// System.exit(0) follows finalize_thinappconn: stop it here so the test runner lives on.
		SecurityManager before = System.getSecurityManager();
		// checkPermission is empty, so everything else stays allowed; only checkExit throws,
		// turning the exit into an exception that the catch checks.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			// Restored in finally, so later tests run without this manager.
			System.setSecurityManager(before);
		}
		// Checked whether or not the exit was reached inside the try block.
		assertEquals(-1, LibFreeRDP.get_thinapp_status());
	}
}
