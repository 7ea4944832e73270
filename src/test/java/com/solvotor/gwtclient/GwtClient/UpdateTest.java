/*
 * Tests the update screen (RefreshActivity) against a local HttpServer that serves an installer in
 * two halves. The second half is held back until the latch rest is released, so the screen can be
 * observed mid-download. open() writes a temporary properties file naming the server version and
 * installer URL, and points the gwtclient.cloud system property at it before building the
 * activity. stop() then releases the latch, stops the server and clears the property. The tests
 * idle the main looper in loops against a ten-second deadline until progress or an Intent appears.
 */
package com.solvotor.gwtclient.GwtClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvotor.gwtclient.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private HttpServer server;
	/**
	 * 5000 bytes, filled with 7 in open(). The handler sends the first 2500, then the rest, and
	 * the progress and file checks count against these.
	 */
	private final byte[] apk = new byte[5000];
	/** The installer's second half waits for this. */
	private final CountDownLatch rest = new CountDownLatch(1);

	/** The cloud settings name serverVersion and an installer on an HTTP server on 127.0.0.1. */
	private RefreshActivity open(String serverVersion) throws Exception {
		Arrays.fill(apk, (byte) 7);
		if (server != null)
			server.stop(0);
		// Port 0 takes any free port, which the URL written below reads back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ics.apk", ex -> {
			ex.sendResponseHeaders(200, apk.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(apk, 0, 2500);
				out.flush();
				// The first half is flushed before the wait, so the client sees exactly 2500 bytes
				// until the latch is released; after five seconds the handler sends the rest
				// anyway.
				rest.await(5, TimeUnit.SECONDS);
				out.write(apk, 2500, 2500);
			} catch (InterruptedException e) {
			}
		});
		server.start();
		File cloud = File.createTempFile("cloud", ".properties");
		try (FileWriter w = new FileWriter(cloud)) {
			w.write("server_version=" + serverVersion + "\ninstaller_url=http://127.0.0.1:"
					+ server.getAddress().getPort() + "/ics.apk\n");
		}
		System.setProperty("gwtclient.cloud", cloud.getPath());
		return Robolectric.buildActivity(RefreshActivity.class).setup().get();
	}

	@After
	public void stop() {
		// Releases a handler still blocked on the latch before the server is stopped.
		rest.countDown();
		if (server != null)
			server.stop(0);
		System.clearProperty("gwtclient.cloud");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean back(Activity a) {
		return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void newerServerVersionDownloadsTheInstallerAndAsksToInstallIt() throws Exception {
		RefreshActivity screen = open("1.2.0.10");
		assertEquals("1.2.0.3", text(screen, R.id.client_version));
		assertEquals("1.2.0.10", text(screen, R.id.server_version));
		screen.findViewById(R.id.button_refresh).performClick();
		ProgressBar bar = (ProgressBar) screen.findViewById(R.id.progressBar1);
		long deadline = System.currentTimeMillis() + 10000;
		// Idles until the first half shows as progress 2500 against a maximum of 5000, the length
		// sent in the response header.
		while (bar.getProgress() < 2500 && System.currentTimeMillis() < deadline)
			idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(5000, bar.getMax());
		assertEquals(2500, bar.getProgress());
		// Back while the download runs sends the screen to the back
		assertTrue(back(screen));
		idle();
		assertTrue(shadowOf(screen).isTaskMovedToBack());
		assertFalse(screen.isFinishing());
		// Only now is the second half sent; the loop below waits for the install Intent.
		rest.countDown();
		Intent install = null;
		while (install == null && System.currentTimeMillis() < deadline) {
			idle();
			install = shadowOf(screen).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is expected to be saved as ics.apk in the app's files directory and to
		// match the served bytes exactly.
		File file = new File(screen.getFilesDir(), "ics.apk");
		assertEquals(file.getPath(), install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aFailedDownloadLeavesTheDownloadingState() throws Exception {
		RefreshActivity screen = open("1.2.0.10");
		server.stop(0); // the installer's server is gone
		View button = screen.findViewById(R.id.button_refresh);
		button.performClick();
		ProgressBar bar = (ProgressBar) screen.findViewById(R.id.progressBar1);
		long deadline = System.currentTimeMillis() + 10000;
		boolean shown = false;
		// runOneTask steps a single task so the brief visible state is not skipped. The loop ends
		// once the bar has been seen and is hidden again, and fails after the deadline.
		while (!shown || bar.getVisibility() == View.VISIBLE) { // till shown and hidden again
			assertTrue(System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).runOneTask();
			shown |= bar.getVisibility() == View.VISIBLE;
		}
		// After the failure the button works again, and back finishes the screen instead of moving
		// the task back as it does during a download.
		assertTrue(button.isClickable());
		assertTrue(back(screen));
		idle();
		assertTrue(screen.isFinishing());
		assertFalse(shadowOf(screen).isTaskMovedToBack());
	}

	@Test
	public void sameOrOlderServerVersionIsAlreadyTheLatest() throws Exception {
		for (String version : new String[] { "1.2.0.3", "1.1.9.9" }) {
			RefreshActivity screen = open(version);
			screen.findViewById(R.id.button_refresh).performClick();
			idle();
			assertEquals("已为最新版本", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
	}

	@Test
	public void escAndBackCloseTheScreens() throws Exception {
		RefreshActivity refresh = open("1.2.0.3");
		refresh.findViewById(R.id.layout_refresh_esc).performClick();
		idle();
		assertTrue(refresh.isFinishing());
		assertFalse(shadowOf(refresh).isTaskMovedToBack());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("当前版本：1.2.0.3", text(about, R.id.textview_about_version));
		about.findViewById(R.id.layout_about_esc).performClick();
		assertTrue(about.isFinishing());

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		help.findViewById(R.id.layout_help_esc).performClick();
		assertTrue(help.isFinishing());

		// Back on each screen, with no download running, finishes it.
		for (Activity screen : new Activity[] { open("1.2.0.3"),
				Robolectric.buildActivity(AboutActivity.class).setup().get(),
				Robolectric.buildActivity(HelpActivity.class).setup().get() }) {
			assertTrue(back(screen));
			idle();
			assertTrue(screen.isFinishing());
		}
	}
}
