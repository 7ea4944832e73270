/*
 * Drives the cloud-disk screens under Robolectric against a real DiskServer on a free local port,
 * whose home folder lives in a per-test temporary directory. Each test opens a screen through the
 * file menu with open, then works it by clicking list rows, picking options of the "more" dialog
 * through menu and confirming alerts with yes. Screens do their network work off the main thread
 * and report back through their check flag, so await pumps the main looper and polls that flag
 * before anything is asserted. Assertions read the screen's row maps (name, auth), its toasts and
 * started intents, and the bytes the server or client wrote to disk.
 */
package com.solvotor.gwtclient.GwtClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.disk.DiskServer;
import com.solvotor.gwtclient.util.ByteUtil;
import com.solvotor.gwtclient.util.DeskSocket;
import com.solvotor.gwtclient.utils.MainTopRightDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** The cloud-disk screens, each run from the file menu against the disk service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiskScreensTest {
	/**
	 * A fresh directory per test, so every listing starts from the same fixture files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DiskServer server;
	/**
	 * shared and mine are user u1's two roots on the server; sd is the emulated external storage
	 * the client screens save to and upload from.
	 */
	private File shared, mine, sd;

	@Before
	public void setUp() throws Exception {
		// Storage is marked mounted before its directory is read, so the client screens see a
		// usable SD card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		// The default settings are loaded and only home is overridden, so every root folder lands
		// inside the temporary directory.
		Properties settings = DiskServer.load(new File(DiskServer.SETTINGS));
		settings.setProperty("home", tmp.newFolder("home").getPath());
		// Port 0 lets the OS pick a free port; getPort reports the real one, which start() hands
		// to the screens.
		server = new DiskServer(settings, 0);
		shared = server.rootFolder("u1", "Shared");
		mine = server.rootFolder("u1", "Mine");
		// "empty" gets no children, so entering it exercises the screen's nothing-to-list case.
		new File(shared, "empty").mkdirs();
		mine.mkdirs();
		// The sizes differ (10000 and 100 bytes), so the copies can be told apart; write also
		// makes the content depend on the size.
		write(new File(shared, "photo.jpg"), 10000);
		write(new File(shared, "readme.txt"), 100);
		write(new File(mine, "notes.txt"), 50);
		write(new File(mine, "plan.txt"), 60);
	}

	@After
	public void tearDown() throws Exception {
		// Stops the disk server started in setUp.
		server.close();
	}

	@Test
	public void fileMenuRowsOpenTheirScreensWithTheConnection() {
		Class<?>[] screens = { PhotoAlbumActivity.class, FileServerMainActivity.class, FileCilentMainActivity.class };
		for (int row = 0; row < 3; row++) {
			// A new menu is built for every row, because a tap finishes the menu and it cannot be
			// tapped again.
			FileMainActivity menu = Robolectric.buildActivity(FileMainActivity.class, start()).setup().get();
			click(menu.listView, row);
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[row].getName(), next.getComponent().getClassName());
			assertEquals("127.0.0.1", next.getStringExtra("ip"));
			assertEquals(server.getPort(), next.getIntExtra("port", 0));
			assertEquals("u1", next.getStringExtra("userId"));
			assertTrue(menu.isFinishing());
		}
	}

	@Test
	public void serverFilesBrowseRootsFoldersAndBack() throws Exception {
		// Adds a subfolder under Mine, so there is a second level to enter and climb out of.
		write(new File(mine, "docs/a.txt"), 10);
		final FileServerMainActivity act = open(1, FileServerMainActivity.class);
		assertEquals(List.of("Shared", "Mine"), names(act.getinfos));
		enter(act, "Shared");
		assertEquals(List.of("empty", "photo.jpg", "readme.txt"), names(act.getinfos));
		enter(act, "empty");
		// Entering an empty folder only shows the toast: the screen stays on Shared's top level,
		// with rootname still empty.
		assertEquals("\ufffd\u013c\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd", ShadowToast.getTextOfLatestToast());
		assertEquals("Shared", act.root);
		assertEquals("", act.rootname);
		// Back from a root's top level returns to the list of roots, and the back button is hidden
		// because nothing lies above.
		act.back.performClick();
		await(() -> act.check);
		assertEquals(List.of("Shared", "Mine"), names(act.getinfos));
		assertEquals(View.GONE, act.back.getVisibility());
		// a second tap while the first listing is pending is ignored
		enter(act, "Mine");
		enter(act, "docs");
		// The two Back clicks come with no wait between them; had both counted, the screen would
		// end at the roots instead of still in Mine with docs listed.
		act.back.performClick();
		act.back.performClick();
		await(() -> act.check);
		assertEquals("Mine", act.root);
		assertTrue(names(act.getinfos).contains("docs"));
	}

	@Test
	public void newFolderIsSavedOnTheService() throws Exception {
		final FileServerMainActivity act = open(1, FileServerMainActivity.class);
		enter(act, "Mine");
		// The new-folder option appends a blank row at the end whose auth is "0", meaning not yet
		// on the server.
		menu(act, act.more, R.id.top_right_newdir);
		int last = act.getinfos.size() - 1;
		assertEquals("0", act.getinfos.get(last).get("auth"));
		View row = row(act.listView, last);
		((EditText) row.findViewById(R.id.file_server_main_item_text_edit)).setText("Plans");
		// The rename button sends the typed name; once check returns, the folder exists on disk
		// and the row's auth has become "1".
		row.findViewById(R.id.file_server_main_item_text_rename).performClick();
		await(() -> act.check);
		assertTrue(new File(mine, "Plans").isDirectory());
		assertEquals("Plans", act.getinfos.get(last).get("name"));
		assertEquals("1", act.getinfos.get(last).get("auth"));
	}

	@Test
	public void promptSavesTheTypedFoldersOneByOneAndBackThenGoesUp() throws Exception {
		final FileServerMainActivity act = open(1, FileServerMainActivity.class);
		enter(act, "Mine");
		// Folder A is saved by its own rename button before the next steps.
		newFolder(act, "A").findViewById(R.id.file_server_main_item_text_rename).performClick();
		await(() -> act.check);
		act.more.performClick();
		newFolder(act, "B");
		// With B typed but not saved, tapping more raises a prompt; yes() confirms it, which
		// creates B and appends it after A.
		act.more.performClick();
		yes();
		await(() -> act.check);
		assertTrue(new File(mine, "B").isDirectory());
		List<String> rows = names(act.getinfos);
		assertEquals(List.of("A", "B"), rows.subList(rows.size() - 2, rows.size()));

		newFolder(act, "C");
		// Back with C still unsaved raises the same prompt; confirming saves C and then also
		// climbs to the roots, so root becomes "".
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		yes();
		await(() -> act.check);
		assertTrue(new File(mine, "C").isDirectory());
		assertEquals("", act.root);
		assertEquals(List.of("Shared", "Mine"), names(act.getinfos));
	}

	@Test
	public void deleteNeedsTheRight() throws Exception {
		final FileServerMainActivity act = open(1, FileServerMainActivity.class);
		enter(act, "Mine");
		// Delete mode gives each row a delete button; the row is looked up by name because
		// positions come from the server's listing.
		menu(act, act.more, R.id.top_right_delete);
		row(act.listView, names(act.getinfos).indexOf("notes.txt")).findViewById(R.id.file_server_main_item_text_delete).performClick();
		await(() -> act.check);
		// The file is gone on disk and its row is removed, leaving only plan.txt.
		assertFalse(new File(mine, "notes.txt").exists());
		assertEquals(List.of("plan.txt"), names(act.getinfos));

		act.back.performClick();
		await(() -> act.check);
		enter(act, "Shared");
		// In Shared the delete is refused: check is already true without waiting, the refusal
		// toast shows and the file stays.
		row(act.listView, names(act.getinfos).indexOf("readme.txt")).findViewById(R.id.file_server_main_item_text_delete).performClick();
		assertTrue(act.check);
		assertEquals("\ufffd\ufffd\u027e\ufffd\ufffd\u0228\ufffd\ufffd", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(shared, "readme.txt").exists());
	}

	@Test
	public void downloadSavesUnderRealimgAndRefusesDotDot() throws Exception {
		final FileServerMainActivity act = open(1, FileServerMainActivity.class);
		enter(act, "Shared");
		menu(act, act.more, R.id.top_right_download);
		// a listing whose name leaves the folder
		int txt = names(act.getinfos).indexOf("readme.txt");
		// Renaming the row to "../readme.txt" makes the target point outside the download folder;
		// the screen refuses it with check already true, and nothing appears at the SD card's top.
		act.getinfos.get(txt).put("name", "../readme.txt");
		row(act.listView, txt).findViewById(R.id.file_server_main_item_text_download).performClick();
		assertTrue(act.check);
		assertEquals("\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(sd, "readme.txt").exists());

		View row = row(act.listView, names(act.getinfos).indexOf("photo.jpg"));
		row.findViewById(R.id.file_server_main_item_text_download).performClick();
		// A finished download starts the local-files screen; started waits for that intent before
		// the copy under realimg is compared byte for byte.
		started(act, FileCilentMainActivity.class);
		assertArrayEquals(Files.readAllBytes(new File(shared, "photo.jpg").toPath()),
				Files.readAllBytes(new File(sd, "realimg/photo.jpg").toPath()));
		assertEquals(2, ((android.widget.ProgressBar) row.findViewById(R.id.file_server_main_item_gress)).getMax());
	}

	@Test
	public void downloadCutShortByTheServiceFails() throws Exception {
		final FileServerMainActivity act = open(1, FileServerMainActivity.class);
		enter(act, "Shared");
		menu(act, act.more, R.id.top_right_download);
		// a service that announces the size (large, then small), sends half and hangs up
		final ServerSocket cut = new ServerSocket(0);
		new Thread(() -> {
			// One accept per download, in the order the loop below taps them: photo.jpg (10000)
			// first, then readme.txt (100).
			for (int size : new int[] { 10000, 100 }) {
				try (Socket s = cut.accept()) {
					// The request is read and discarded; its content does not matter to the reply.
					s.getInputStream().read(new byte[4096]);
					// The reply is 18 bytes plus half the announced size, all zero except the
					// size, so the body ends early when the socket closes.
					byte[] reply = new byte[18 + size / 2];
					// The size is written low byte first in bytes 10 and 11: 10000 is 0x2710,
					// giving 0x10 then 0x27; 100 gives 100 then 0.
					reply[10] = (byte) size;
					reply[11] = (byte) (size >> 8);
					s.getOutputStream().write(reply);
				} catch (Exception e) {
				}
			}
		}).start();
		// The object is built only for its effect on the shared host and port and is not kept.
		new DeskSocket("127.0.0.1", cut.getLocalPort(), null); // host and port are shared: act.ds goes there
		for (String name : new String[] { "photo.jpg", "readme.txt" }) {
			row(act.listView, names(act.getinfos).indexOf(name)).findViewById(R.id.file_server_main_item_text_download).performClick();
			await(() -> act.check);
			assertEquals("\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd", ShadowToast.getTextOfLatestToast());
		}
		// Both cut-short downloads leave the screen open.
		assertFalse(act.isFinishing());
		cut.close();
	}

	@Test
	public void mailListsTheOtherUsersAndCopiesIntoTheirPrivateRoot() throws Exception {
		File theirs = server.rootFolder("u2", "Mine");
		theirs.mkdirs();
		DeskSocket ds = new DeskSocket("127.0.0.1", server.getPort(), null);
		// setConnection is called before each of the two requests below.
		ds.setConnection();
		// Listing with the target root Mine yields the users who can receive; u2 shows because its
		// Mine root was made above.
		List<Map<String, String>> users = ByteUtil.strConvert(ds.cutlistFile("u1", "Mine", "1", "", ""), "");
		assertEquals(List.of("u2"), names(users));
		ds.setConnection();
		// "1" is the success reply, and the file is copied byte for byte into u2's Mine root.
		assertEquals("1", ds.sendFile("u1", "Mine", "1", "notes.txt", "u2"));
		assertArrayEquals(Files.readAllBytes(new File(mine, "notes.txt").toPath()),
				Files.readAllBytes(new File(theirs, "notes.txt").toPath()));
	}

	@Test
	public void failedAndAbortedDownloadsReopenTheScreen() throws Exception {
		final FileServerMainActivity act = open(1, FileServerMainActivity.class);
		enter(act, "Shared");
		menu(act, act.more, R.id.top_right_download);
		// the service has stopped; the name ends with a dot
		server.close();
		int txt = names(act.getinfos).indexOf("readme.txt");
		act.getinfos.get(txt).put("name", "readme.");
		row(act.listView, txt).findViewById(R.id.file_server_main_item_text_download).performClick();
		await(() -> act.check);
		assertEquals("\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd", ShadowToast.getTextOfLatestToast());

		// a service that takes the request and never answers: the user aborts from the list
		try (ServerSocket mute = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// Replacing act.ds points the next download at the silent server.
			act.ds = new DeskSocket("127.0.0.1", mute.getLocalPort(), act);
			row(act.listView, txt).findViewById(R.id.file_server_main_item_text_download).performClick();
			try (Socket asked = mute.accept()) {
				// Reading the request first ensures the download is in flight before the list is
				// tapped.
				asked.getInputStream().read(new byte[256]);
				// Tapping a row while the download is pending raises a prompt; yes() aborts the
				// download.
				click(act.listView, 0);
				yes();
				// The toast count is taken before waiting: an aborted download shows no failure
				// toast, so the count must not change.
				int toasts = ShadowToast.shownToastCount();
				await(() -> act.check);
				assertEquals(toasts, ShadowToast.shownToastCount());
			}
		}
	}

	@Test
	public void localFilesReopenTheGateWhenTheServiceIsDown() throws Exception {
		// A file under realtxt is what the local-files screen lists.
		write(new File(sd, "realtxt/report.txt"), 300);
		server.close();
		final FileCilentMainActivity act = open(2, FileCilentMainActivity.class);
		await(() -> act.check);
		menu(act, act.more, R.id.top_right_upload);
		View upload = row(act.listView, 0).findViewById(R.id.file_server_main_item_client_upload);
		upload.performClick();
		// With the service down, the upload fails, the spinner is dismissed and check is set
		// again; both are awaited.
		await(() -> act.check && !act.mypDialog.isShowing());
		// while another job holds the gate, a tap shows no spinner
		act.check = false;
		upload.performClick();
		assertFalse(act.mypDialog.isShowing());
		// only Back leaves the screen
		act.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(act.isFinishing());
	}

	@Test
	public void localFilesMakeTheFoldersUploadAndDelete() throws Exception {
		write(new File(sd, "realtxt/report.txt"), 300);
		final FileCilentMainActivity act = open(2, FileCilentMainActivity.class);
		assertEquals(List.of("report.txt"), names(act.getinfos));
		// the two fixed folders are made one after the other; the last reply is read, then handled
		await(() -> mine.listFiles(File::isDirectory).length == 2 && DeskSocket.socket == null);
		// The pause gives the screen time to handle the last reply before check is polled.
		Thread.sleep(200);
		await(() -> act.check);
		assertEquals("Mine", act.root);
		// This first opening made both fixed folders, so dirNum is 2 and root is Mine.
		assertEquals(2, act.dirNum);

		menu(act, act.more, R.id.top_right_upload);
		row(act.listView, 0).findViewById(R.id.file_server_main_item_client_upload).performClick();
		// The upload's progress dialog is replaced by a result alert; its positive button opens
		// the server-files screen at root Mine.
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = started(act, FileServerMainActivity.class);
		assertEquals("Mine", next.getStringExtra("root"));
		final FileServerMainActivity folder = Robolectric.buildActivity(FileServerMainActivity.class, next).setup().get();
		await(() -> folder.check);
		assertEquals(List.of("report.txt"), names(folder.getinfos));

		// A second opening finds the folders already made, so dirNum stays 0; listNum 1 is the one
		// local file.
		final FileCilentMainActivity again = open(2, FileCilentMainActivity.class);
		await(() -> again.listNum == 1 && again.check);
		assertEquals(0, again.dirNum);
		menu(again, again.more, R.id.top_right_delete);
		row(again.listView, 0).findViewById(R.id.file_server_main_item_text_delete).performClick();
		await(() -> again.check);
		// Deleting the row removes the file from the SD card and empties the row list.
		assertFalse(new File(sd, "realtxt/report.txt").exists());
		assertTrue(again.getinfos.isEmpty());
	}

	@Test
	public void albumUploadsIntoTheFolderBeingBrowsed() throws Exception {
		write(new File(sd, "DCIM/Camera/cat.jpg"), 2000);
		final FileServerMainActivity act = open(1, FileServerMainActivity.class);
		enter(act, "Mine");
		menu(act, act.more, R.id.top_right_upload);
		// The album receives the root being browsed, here Mine, and lists the one camera picture.
		final PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class,
				started(act, PhotoAlbumActivity.class)).setup().get();
		assertEquals("Mine", album.root);
		assertEquals(1, album.pictures.size());
		// Tapping the picture uploads it into Mine and then starts the server-files screen again.
		click(album.gridView, 0);
		Intent next = started(album, FileServerMainActivity.class);
		assertArrayEquals(Files.readAllBytes(new File(sd, "DCIM/Camera/cat.jpg").toPath()),
				Files.readAllBytes(new File(mine, "cat.jpg").toPath()));
		final FileServerMainActivity back = Robolectric.buildActivity(FileServerMainActivity.class, next).setup().get();
		await(() -> back.check);
		assertTrue(names(back.getinfos).contains("cat.jpg"));

		// the download-only root refuses it: the failure toast, the album stays, nothing is written
		back.back.performClick();
		await(() -> back.check);
		enter(back, "Shared");
		menu(back, back.more, R.id.top_right_upload);
		final PhotoAlbumActivity refused = Robolectric.buildActivity(PhotoAlbumActivity.class,
				started(back, PhotoAlbumActivity.class)).setup().get();
		click(refused.gridView, 0);
		// The refusal is seen only through the toast text; the album stays open and Shared gets no
		// copy.
		await(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(refused.isFinishing());
		assertFalse(new File(shared, "cat.jpg").exists());
	}

	/**
	 * The three extras every disk screen reads: server address, the real server port and the user
	 * id.
	 */
	private Intent start() {
		return new Intent().putExtra("ip", "127.0.0.1").putExtra("port", server.getPort()).putExtra("userId", "u1");
	}

	/** Opens a row of the file menu and waits for the screen's first reply. */
	private <T extends Activity> T open(int row, Class<T> screen) throws Exception {
		// The screen is built from the intent the menu started, not from start(), so it carries
		// exactly what the menu forwarded.
		FileMainActivity menu = Robolectric.buildActivity(FileMainActivity.class, start()).setup().get();
		click(menu.listView, row);
		T act = Robolectric.buildActivity(screen, shadowOf(menu).getNextStartedActivity()).setup().get();
		// Only the server-files screen is waited on here; callers of the other screens wait for
		// what they need.
		if (act instanceof FileServerMainActivity) {
			final FileServerMainActivity files = (FileServerMainActivity) act;
			await(() -> files.check);
		}
		return act;
	}

	/** Adds a new folder row from the menu and types its name into it. */
	private static View newFolder(FileServerMainActivity act, String name) {
		menu(act, act.more, R.id.top_right_newdir);
		// The new folder row is always the last one.
		View row = row(act.listView, act.getinfos.size() - 1);
		((EditText) row.findViewById(R.id.file_server_main_item_text_edit)).setText(name);
		return row;
	}

	private static void yes() {
		// Clicks the positive button of the most recent alert, so the prompt to answer must be the
		// latest one shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void enter(final FileServerMainActivity act, String name) throws Exception {
		// The row position comes from the current listing by name, so the tap follows whatever
		// order the server returned.
		click(act.listView, names(act.getinfos).indexOf(name));
		await(() -> act.check);
	}

	/** Picks an option of the "more" menu and hands its result back. */
	private static void menu(Activity act, View more, int option) {
		more.performClick();
		ShadowActivity.IntentForResult asked = shadowOf(act).getNextStartedActivityForResult();
		// The dialog is built from the intent the screen asked for, its option is clicked, and its
		// result is handed back as the framework would after it finishes.
		MainTopRightDialog dialog = Robolectric.buildActivity(MainTopRightDialog.class, asked.intent).setup().get();
		dialog.findViewById(option).performClick();
		assertTrue(dialog.isFinishing());
		shadowOf(act).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	private static void click(AbsListView list, int position) {
		// The id passed is the position, as the rows carry no separate ids.
		list.performItemClick(row(list, position), position, position);
	}

	private static View row(AbsListView list, int position) {
		// getView with no recycled view builds a fresh row every call, so each call returns a new
		// View object.
		return list.getAdapter().getView(position, null, list);
	}

	/** Waits until the screen has started that activity. */
	private static Intent started(Activity act, Class<?> screen) throws InterruptedException {
		// Only the next started intent is checked; if another screen was started first, the wait
		// runs out and fails.
		await(() -> shadowOf(act).peekNextStartedActivity() != null
				&& shadowOf(act).peekNextStartedActivity().getComponent().getClassName().equals(screen.getName()));
		return shadowOf(act).getNextStartedActivity();
	}

	private static List<String> names(List<Map<String, String>> rows) {
		// The name values in row order; a row without a name adds null.
		List<String> names = new ArrayList<String>();
		for (Map<String, String> row : rows) {
			names.add(row.get("name"));
		}
		return names;
	}

	/**
	 * Gives the condition up to 10 seconds and fails with "timed out" after that.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling the main looper each turn runs anything the background threads posted, before
			// the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static void write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			// Content depends on the size, so files of different sizes differ: for 100 bytes, byte
			// 0 is 100 and byte 1 is 107.
			b[i] = (byte) (i * 7 + size);
		}
		Files.write(f.toPath(), b);
	}
}
