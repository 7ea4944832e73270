/*
 * Signs in through the server list (EditActivity), the splash screen and setlogin against
 * GatewayServer processes and small in-process HTTP servers. Two gateways, one over http and one
 * over https, are launched once per class on free ports; their ports and trust store path are read
 * from what each prints. Each test saves servers through ServerDao with save, builds a screen,
 * taps it, and follows the activity it starts with next, which pumps the main looper while the
 * screen's background requests run. Failure cases use HttpServer instances that answer wrongly, or
 * gateways that are stopped, and check that no screen opens, that progress is hidden again, and
 * that no thread dies.
 */
package com.solvotor.gwtclient.GwtClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.dao.HostInfo;
import com.solvotor.gwtclient.db.ServerDao;
import com.solvotor.gwtclient.disk.DiskServer;
import com.solvotor.gwtclient.gateway.GatewayServer;
import com.solvotor.gwtclient.presentation.SessionActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in to the gateway stand-in (users demo: one application, office: three) from the list, splash and setlogin. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySignInTest {

	// the gateway stand-in runs as a server of its own, in its own JVM, as by hand
	static Process http, https;
	/**
	 * Filled from the ports the two processes print, since both start on port 0.
	 */
	static int httpPort, httpsPort;
	/**
	 * The application context, fetched again before every test.
	 */
	Context app;

	static Process launch(String scheme, int port) throws Exception {
		// Runs GatewayServer's main in a child JVM with this run's java binary and class path; its
		// arguments are the settings file, the port and the scheme.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dgateway.dir=" + GatewayServer.certDir(), "-cp", System.getProperty("java.class.path"),
				GatewayServer.class.getName(), GatewayServer.SETTINGS, String.valueOf(port), scheme);
		// The child's errors go to this run's stderr; its stdout is read by line to learn the
		// port.
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		return pb.start();
	}

	/** The rest of the next line of r that starts with prefix. */
	static String line(BufferedReader r, String prefix) throws Exception {
		String l;
		// Blocks until a matching line arrives, skipping every line before it.
		while (!(l = r.readLine()).startsWith(prefix)) {
		}
		return l.substring(prefix.length());
	}

	@BeforeClass
	public static void startGateway() throws Exception {
		// Both processes are started before either output is read, so they come up in parallel.
		http = launch("http", 0);
		https = launch("https", 0);
		BufferedReader r = new BufferedReader(new InputStreamReader(http.getInputStream()));
		// The text after the prefix is the port followed by "/...", so the part before the first
		// "/" is parsed.
		httpPort = Integer.parseInt(line(r, "gateway on http://127.0.0.1:").split("/")[0]);
		r = new BufferedReader(new InputStreamReader(https.getInputStream()));
		httpsPort = Integer.parseInt(line(r, "gateway on https://127.0.0.1:").split("/")[0]);
		// the run trusts this machine's gateway certificate through the trust store setting
		System.setProperty("javax.net.ssl.trustStore", line(r, "trust it with -Djavax.net.ssl.trustStore="));
	}

	@AfterClass
	public static void stopGateway() {
		http.destroy();
		https.destroy();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A fixed device id, so every test runs with the same value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
	}

	void save(int port, String user, String pwd, int savepassword) {
		// Inserts the server and then records its login with savepassword; the last HostInfo value
		// is 1 only for the https gateway's port.
		ServerDao dao = new ServerDao(app);
		dao.open();
		int id = (int) dao.insertData(new HostInfo(0, "unit", "127.0.0.1", user, pwd,
				String.valueOf(port), "", 0, 0, 0, "", 0, 0, port == httpsPort ? 1 : 0));
		dao.updateLogin(id, "unit", "127.0.0.1", user, pwd, String.valueOf(port), savepassword);
		dao.close();
	}

	/**
	 * Deletes every saved server, so the next save is the only one the splash screen finds.
	 */
	void clearServers() {
		ServerDao dao = new ServerDao(app);
		dao.open();
		Cursor c = dao.fetchAllData();
		while (c.moveToNext()) {
			dao.deleteData(c.getInt(c.getColumnIndex("id")));
		}
		dao.close();
	}

	/** Runs the main looper until done holds (or 10 s pass). */
	void until(java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// idleFor moves the looper clock on by 50 ms, so delayed posts run as well as due
			// ones.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** The next activity a starts (null if none within 10 s). */
	Intent next(Activity a) throws InterruptedException {
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	static String cls(Intent i) {
		return i == null ? null : i.getComponent().getClassName();
	}

	/** Taps a row of the application list; the tap's request runs on a thread of its own. */
	static void tap(AppListActivity list, int row) {
		ListView apps = list.findViewById(R.id.windowsApp_list);
		apps.performItemClick(apps.getAdapter().getView(row, null, apps), row, row);
	}

	// Job 3: tap a row to select it, tap it again to sign in; the application list opens.
	@Test
	public void serverListSignsInAndOpensTheApplications() throws Exception {
		// savepassword 0: the list still signs in with the saved password.
		save(httpPort, "office", "Office#1", 0);
		EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
		ListView list = edit.getListView();
		View row = list.getAdapter().getView(0, null, list);
		// The first tap selects the row and the second signs in; the progress shows at once
		// because the request runs on another thread.
		list.performItemClick(row, 0, 0);
		list.performItemClick(row, 0, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.progressBar1).getVisibility());
		Intent i = next(edit);
		assertEquals(AppListActivity.class.getName(), cls(i));
		// Count is "3", office's three applications, and the list shows the same three, with item
		// 1 named as asserted.
		assertEquals("3", i.getStringExtra("Count"));
		AppListActivity list2 = Robolectric.buildActivity(AppListActivity.class, i).setup().get();
		ListView apps = list2.findViewById(R.id.windowsApp_list);
		assertEquals(3, apps.getAdapter().getCount());
		assertEquals("WordPad", apps.getAdapter().getItem(1));

		// a tapped application opens its session; another tap, that one's
		tap(list2, 1);
		Intent session = next(list2);
		assertEquals(SessionActivity.class.getName(), cls(session));
		// Seven extras are joined with "|" so one assertion checks them all in order.
		assertEquals("102|127.0.0.1|3389|office|Office#1|CORP|1", session.getStringExtra("appid") + "|"
				+ session.getStringExtra("hostname") + "|" + session.getStringExtra("GWTport") + "|"
				+ session.getStringExtra("loginusename") + "|" + session.getStringExtra("pwd") + "|"
				+ session.getStringExtra("domain") + "|" + session.getStringExtra("newvirtualflag"));
		assertEquals("C:\\Program Files\\Windows NT\\Accessories\\wordpad.exe", session.getStringExtra("ShellPath"));
		// The session's disk port is the fixed ServerDao.DISK_PORT, not the gateway port.
		assertEquals(ServerDao.DISK_PORT, session.getIntExtra("port", 0));
		assertEquals("office", session.getStringExtra("userId"));
		tap(list2, 2);
		assertEquals("103", next(list2).getStringExtra("appid"));
	}

	// Job 3's rules: a server marked usehttps signs in over HTTPS; a wrong password hides the progress and stays.
	@Test
	public void serverListUsesHttpsAndStaysOnAWrongPassword() throws Exception {
		// Row 0 is the https gateway with the right password; row 1 is the http gateway with a
		// wrong one.
		save(httpsPort, "demo", "demo123", 0);
		save(httpPort, "demo", "wrong", 0);
		EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
		ListView list = edit.getListView();
		View first = list.getAdapter().getView(0, null, list);
		list.performItemClick(first, 0, 0);
		list.performItemClick(first, 0, 0);
		Intent i = next(edit);
		assertEquals(AppListActivity.class.getName(), cls(i));
		assertEquals("1", i.getStringExtra("Count"));
		AppListActivity apps = Robolectric.buildActivity(AppListActivity.class, i).setup().get();
		tap(apps, 0);
		assertEquals("101", next(apps).getStringExtra("appid"));

		View second = list.getAdapter().getView(1, null, list);
		View progress = second.findViewById(R.id.progressBar1);
		// The first sign-in must have released the list (selectlist back to 0) before the second
		// row is tapped.
		until(() -> edit.selectlist == 0);
		list.performItemClick(second, 1, 0);
		list.performItemClick(second, 1, 0);
		assertEquals(View.VISIBLE, progress.getVisibility());
		until(() -> progress.getVisibility() == View.INVISIBLE);
		assertEquals(View.INVISIBLE, progress.getVisibility());
		// The wrong password started nothing after the progress was hidden.
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	// Job 3's failed taps: a short answer (a 404's error text), a redirect to itself (a protocol error)
	// and an HTTPS gateway that is down each hide the progress and free the list.
	@Test
	public void serverListFailedSignInHidesTheProgress() throws Exception {
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Redirects every request to its own URI with 302, or answers 404 when the user is short;
		// -1 sends no body.
		bad.createContext("/", ex -> {
			ex.getResponseHeaders().set("Location", ex.getRequestURI().toString());
			ex.sendResponseHeaders(ex.getRequestURI().getQuery().contains("User=short") ? 404 : 302, -1);
			ex.close();
		});
		bad.start();
		int port = bad.getAddress().getPort();
		save(port, "short", "x", 0);
		save(port, "moved", "x", 0);
		ServerDao dao = new ServerDao(app).open();
		// A third server marked for HTTPS on the same port, tapped after the server is stopped
		// below.
		dao.insertData(new HostInfo(0, "tls", "127.0.0.1", "u", "p", String.valueOf(port), "", 0, 0, 0, "", 0, 0, 1));
		dao.close();
		EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
		ListView list = edit.getListView();
		for (int r = 0; r < 3; r++) {
			// Stopping before row 2 makes the HTTPS sign-in fail to connect.
			if (r == 2) {
				bad.stop(0);
			}
			View row = list.getAdapter().getView(r, null, list);
			list.performItemClick(row, r, 0);
			list.performItemClick(row, r, 0);
			// Each failure must return selectlist to 0 and hide that row's progress before the
			// next row is tried.
			until(() -> edit.selectlist == 0);
			assertEquals(View.INVISIBLE, row.findViewById(R.id.progressBar1).getVisibility());
		}
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	Intent runSplash() throws Exception {
		// The intent the splash screen starts, or null if it starts nothing within the wait.
		splash s = Robolectric.buildActivity(splash.class).setup().get();
		return next(s);
	}

	// Job 3's error path: a tap whose request fails (the gateway stopped) opens nothing; the list
	// stays and works again once the gateway is back.
	@Test
	public void aTapWhileTheGatewayIsDownOpensNothing() throws Exception {
		// A gateway of its own, so it can be stopped without touching the shared ones.
		Process gateway = launch("http", 0);
		int port = Integer.parseInt(line(new BufferedReader(new InputStreamReader(gateway.getInputStream())),
				"gateway on http://127.0.0.1:").split("/")[0]);
		// savepassword 1 with office's three applications takes the splash screen to the
		// application list.
		save(port, "office", "Office#1", 1);
		AppListActivity list = Robolectric.buildActivity(AppListActivity.class, runSplash()).setup().get();
		gateway.destroy();
		// Waiting for the process to end makes sure the port is closed before the tap.
		gateway.waitFor();
		tap(list, 0);
		// No activity is expected, so a fixed pause gives the failing request time before the
		// looper is drained.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(list).getNextStartedActivity());
		assertFalse(list.isFinishing());

		// Relaunched on the saved port; the "gateway on" line shows it is listening before the
		// tap.
		gateway = launch("http", port);
		line(new BufferedReader(new InputStreamReader(gateway.getInputStream())), "gateway on");
		tap(list, 0);
		assertEquals("101", next(list).getStringExtra("appid"));
		gateway.destroy();
	}

	// Job 4: one application and no folders opens the session with that application's connection;
	// its folder button reaches the saved server's disk service (DiskServer as the README starts it).
	@Test
	public void splashOpensTheSessionOfTheOnlyApplication() throws Exception {
		// The disk server uses the port from its settings, which must be ServerDao.DISK_PORT for
		// the session's folder button to reach it.
		Properties settings = DiskServer.load(new File(DiskServer.SETTINGS));
		settings.setProperty("home", Files.createTempDirectory("disk").toString());
		DiskServer disk = new DiskServer(settings, Integer.parseInt(settings.getProperty("port")));
		// demo has one application, so the splash screen goes straight to its session.
		save(httpPort, "demo", "demo123", 1);
		Intent i = runSplash();
		assertEquals(SessionActivity.class.getName(), cls(i));
		assertEquals("127.0.0.1", i.getStringExtra("hostname"));
		assertEquals("3389", i.getStringExtra("GWTport"));
		assertEquals("demo", i.getStringExtra("loginusename"));
		assertEquals("demo123", i.getStringExtra("pwd"));
		assertEquals("CORP", i.getStringExtra("domain"));
		assertEquals("101", i.getStringExtra("appid"));
		assertEquals("C:\\Windows\\notepad.exe", i.getStringExtra("ShellPath"));
		assertEquals("1", i.getStringExtra("newvirtualflag"));

		SessionActivity session = Robolectric.buildActivity(SessionActivity.class, i).setup().get();
		session.findViewById(R.id.top_img_filefolder).performClick();
		Intent files = shadowOf(session).getNextStartedActivity();
		assertEquals(FileMainActivity.class.getName(), cls(files));
		assertEquals("127.0.0.1", files.getStringExtra("ip"));
		assertEquals(ServerDao.DISK_PORT, files.getIntExtra("port", -1));
		assertEquals("demo", files.getStringExtra("userId"));
		FileMainActivity menu = Robolectric.buildActivity(FileMainActivity.class, files).setup().get();
		// Row 1 of the file menu opens the server-files screen on the disk server.
		menu.listView.performItemClick(menu.listView.getAdapter().getView(1, null, menu.listView), 1, 1);
		FileServerMainActivity roots = Robolectric.buildActivity(FileServerMainActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		until(() -> roots.check);
		// The disk server is closed once the listing has arrived; the assertions read the rows
		// already received.
		disk.close();
		assertEquals(2, roots.getinfos.size());
		assertEquals("Mine", roots.getinfos.get(1).get("name"));
	}

	// Job 4's branches: no server, password not kept, refused sign-in go to LoginActivity; several
	// applications open the list; no network alerts.
	@Test
	public void splashBranches() throws Exception {
		// No saved server at all also leads to LoginActivity.
		assertEquals(LoginActivity.class.getName(), cls(runSplash()));
		save(httpPort, "office", "Office#1", 0);
		assertEquals(LoginActivity.class.getName(), cls(runSplash()));
		clearServers();
		save(httpPort, "office", "Office#1", 1);
		Intent i = runSplash();
		assertEquals(AppListActivity.class.getName(), cls(i));
		assertEquals("3", i.getStringExtra("Count"));
		assertEquals(String.valueOf(httpPort), i.getStringExtra("Port"));
		clearServers();
		save(httpPort, "office", "bad", 1);
		assertEquals(LoginActivity.class.getName(), cls(runSplash()));

		// With no active network, the splash screen shows an alert and starts nothing, even after
		// two seconds of looper time.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		splash s = Robolectric.buildActivity(splash.class).setup().get();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	// A gateway gone wrong: user short gets "error"; none, a list of no applications; drop, a list of
	// one and no answer to its GETApplication.
	static HttpServer oddGateway() throws Exception {
		HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		odd.createContext("/", x -> {
			String q = x.getRequestURI().getQuery();
			// Only GETAppList requests get the list reply; any other request that is not for user
			// short gets a null body.
			String body = q.contains("User=short") ? "error" : !q.contains("CMD=GETAppList") ? null
					: "[result]\nresult=0\n[AppList_NULL]\n" + (q.contains("User=drop") ? "APP0=a\n[a]\napp_id=1\n" : "")
							+ "[DirList]\nDIR0=DIR_Null\n";
			// For a null body no headers are sent, so the client receives no answer when the
			// exchange closes.
			if (body != null) {
				// The length of the String is used as the byte count; the bodies here are ASCII,
				// so the two agree.
				x.sendResponseHeaders(200, body.length());
				x.getResponseBody().write(body.getBytes());
			}
			x.close();
		});
		odd.start();
		return odd;
	}

	// Job 4's failures go to LoginActivity: a reply that is short or no [result], a failed GETApplication.
	@Test
	public void splashFailuresGoToLoginActivity() throws Exception {
		HttpServer odd = oddGateway();
		save(odd.getAddress().getPort(), "short", "x", 1);
		// short gets "error" in place of a reply with [result].
		assertEquals(LoginActivity.class.getName(), cls(runSplash()));
		clearServers();
		save(odd.getAddress().getPort(), "drop", "x", 1);
		// drop lists one application, but its GETApplication request gets no answer.
		assertEquals(LoginActivity.class.getName(), cls(runSplash()));
		odd.stop(0);
	}

	// Job 5's failures: nothing crashes; a failed request shows the network error and opens nothing;
	// a list of none opens the list; with no saved server one application still opens its session.
	@Test
	public void setloginFailures() throws Exception {
		Throwable[] died = new Throwable[1];
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions that escape any thread are captured here, so a crash on a request thread
		// fails the test at its end.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died[0] = e);
		HttpServer odd = oddGateway();
		setlogin s = Robolectric.buildActivity(setlogin.class).setup().get();
		EditText user = s.findViewById(R.id.edit_user1), port = s.findViewById(R.id.edit_port1);
		user.setText("demo");
		((EditText) s.findViewById(R.id.edit_password1)).setText("demo123");
		((EditText) s.findViewById(R.id.edit_ip1)).setText("127.0.0.1");
		port.setText(String.valueOf(httpPort));
		View login = s.findViewById(R.id.button_login);
		login.performClick();
		// demo's single application opens its session directly.
		assertEquals(SessionActivity.class.getName(), cls(next(s)));

		port.setText(String.valueOf(odd.getAddress().getPort()));
		user.setText("none");
		login.performClick();
		// none's empty application list still opens the list, with Count "0".
		assertEquals("0", next(s).getStringExtra("Count"));
		user.setText("short");
		login.performClick();
		// short's failure is given time to play out; the toast checked below comes after drop.
		Thread.sleep(500);
		user.setText("drop");
		login.performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.httpError), ShadowToast.getTextOfLatestToast());
		// Cleared so the next wait sees only the toast of the following tap.
		ShadowToast.reset();
		odd.stop(0);
		// With the server stopped, the same tap fails to connect and shows the same network error.
		login.performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.httpError), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(s).getNextStartedActivity());
		Thread.setDefaultUncaughtExceptionHandler(was);
		// The handler is restored first, then the test fails if any thread died.
		assertNull(died[0]);
	}

	// Job 5: fields from the saved server, the switch, a scanned code (good and bad), Login.
	@Test
	public void setloginFillsScansAndSignsIn() throws Exception {
		save(httpPort, "demo", "demo123", 1);
		setlogin s = Robolectric.buildActivity(setlogin.class).setup().get();
		EditText user = s.findViewById(R.id.edit_user1), host = s.findViewById(R.id.edit_ip1),
				port = s.findViewById(R.id.edit_port1), name = s.findViewById(R.id.edit_unitname1);
		assertEquals("demo", user.getText().toString());
		assertEquals(String.valueOf(httpPort), port.getText().toString());
		// checked starts at 1 for this saved server, and the switch flips it to 0.
		assertEquals(1, s.checked);
		s.findViewById(R.id.button_switch1).performClick();
		assertEquals(0, s.checked);

		s.findViewById(R.id.button_saoyisaoInfo1).performClick();
		Intent scan = shadowOf(s).getNextStartedActivity();
		// The scanned code is Base64 of "name;host;port", whose three parts fill the unit name,
		// host and port fields in order.
		String code = Base64.encodeToString("Head office;localhost;8080".getBytes(), Base64.DEFAULT);
		shadowOf(s).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("status", code));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Head office", name.getText().toString());
		assertEquals("localhost", host.getText().toString());
		assertEquals("8080", port.getText().toString());
		// "@@@" does not decode as such a code, so an alert is shown.
		shadowOf(s).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("status", "@@@"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		// Host and port are set back to the running gateway before Login, since the scan replaced
		// them.
		host.setText("127.0.0.1");
		port.setText(String.valueOf(httpPort));
		s.findViewById(R.id.button_login).performClick();
		Intent i = next(s);
		assertEquals(SessionActivity.class.getName(), cls(i));
		assertEquals("101", i.getStringExtra("appid"));
		assertEquals("demo", i.getStringExtra("loginusename"));
	}
}
