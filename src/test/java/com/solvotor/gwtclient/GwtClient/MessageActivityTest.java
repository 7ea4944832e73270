/*
 * Drives MessageActivity under Robolectric with messages written in two places: the store, through
 * FileUtil.put, and the inbox file aaa.xml in the private path. The tests check the merge order,
 * the badge, taps that open a URL, pull-to-refresh and swipe-to-delete. The helpers write either
 * source, open the screen and let its main looper run, and replay drags as down, move and up
 * events. Several helpers are static so that MessageStoreTest can reuse them.
 */
package com.solvotor.gwtclient.GwtClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.util.FileUtil;
import com.solvotor.gwtclient.utils.MyListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message screen, run from its start on messages stored and waiting in the inbox aaa.xml. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
	Context ctx;
	FileUtil files;

	@Before
	public void setUp() {
		// Each test gets a fresh application, so its private files start out empty.
		ctx = RuntimeEnvironment.getApplication();
		files = new FileUtil(ctx);
	}

	/** Writes the inbox: each entry is mid, title, url. */
	static void inbox(Context ctx, String... e) throws Exception {
		StringBuilder s = new StringBuilder("<messages>");
		// Takes the arguments in threes, so a count not divisible by three runs off the array;
		// each message gets type 1 and content "c" plus its mid.
		for (int i = 0; i < e.length; i += 3) {
			s.append("<message><mid>" + e[i] + "</mid><type>1</type><title>" + e[i + 1]
					+ "</title><url>" + e[i + 2] + "</url><content>c" + e[i] + "</content></message>");
		}
		FileWriter w = new FileWriter(new File(new FileUtil(ctx).privatePath(), "aaa.xml"));
		w.write(s.append("</messages>").toString());
		w.close();
	}

	void store(String... mids) throws Exception {
		// Writes finished messages straight into the store, each titled "t" plus its mid and given
		// an empty URL.
		ArrayList<info> list = new ArrayList<info>();
		for (String m : mids) {
			info i = new info();
			i.setMid(m);
			i.setMTitle("t" + m);
			i.setMUrl("");
			list.add(i);
		}
		files.put(list);
	}

	/**
	 * Joins the mids with single spaces in list order; an empty list gives an empty string.
	 */
	String mids(ArrayList<info> list) {
		StringBuilder s = new StringBuilder();
		for (info i : list) {
			s.append(i.getMid()).append(' ');
		}
		return s.toString().trim();
	}

	static MessageActivity open() {
		// setup runs the activity up to resumed; 100 ms of main-looper time then lets the work it
		// posted run before the test looks.
		MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
		idle();
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static void touch(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// All three events share one down time, with event times 50 ms apart, so they form a
		// single drag from the first point to the second.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	static MyListView list(MessageActivity a) {
		return (MyListView) a.findViewById(R.id.tablistview);
	}

	@Test
	public void openingListsStoredThenInboxAndStoresTheMerge() throws Exception {
		store("1");
		inbox(ctx, "2", "two", "", "3", "three", "");
		MessageActivity a = open();
		// Stored messages come first, then the inbox's in file order, and the merged list is
		// written back to the store.
		assertEquals("1 2 3", mids(a.getinfos));
		assertEquals("1 2 3", mids(files.get()));
		// Newest first: the top row is the inbox's last entry; the badge counts the two new ones.
		TextView title = (TextView) list(a).getChildAt(1).findViewById(R.id.messagetitle);
		assertEquals("three", title.getText().toString());
		assertEquals("2", a.badge.getText().toString());
		assertEquals(View.VISIBLE, a.badge.getVisibility());
	}

	@Test
	public void tapOpensTheUrlOfAMessageThatHasOne() throws Exception {
		// A bare info with no fields set stands for a stored message that has no URL at all.
		files.put(new ArrayList<info>(Arrays.asList(new info())));
		inbox(ctx, "1", "web", "http://127.0.0.1:8080/m1", "2", "plain", "");
		MessageActivity a = open();
		MyListView l = list(a);
		l.performItemClick(l.getChildAt(1), 1, 1); // "plain", no URL
		l.performItemClick(l.getChildAt(3), 3, 3); // stored with no URL at all
		// Neither tap starts anything, and after them the badge is hidden.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(View.GONE, a.badge.getVisibility());
		// Child 2 is "web", the older inbox message, shown below "plain".
		l.performItemClick(l.getChildAt(2), 2, 2);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(messageweb.class.getName(), next.getComponent().getClassName());
		// The URL travels in the Weburl extra, and messageweb loads it into the WebView it places
		// as the content's first child.
		assertEquals("http://127.0.0.1:8080/m1", next.getStringExtra("Weburl"));
		messageweb web = Robolectric.buildActivity(messageweb.class, next).setup().get();
		WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://127.0.0.1:8080/m1", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void pullRereadsTheInboxAndClosesTheHeader() throws Exception {
		store("1");
		inbox(ctx, "2", "two", "");
		MessageActivity a = open();
		inbox(ctx, "3", "three", "");
		MyListView l = list(a);
		View header = l.findViewById(R.id.mylistview_header_layout);
		touch(l, 50, 5, 50, 40); // too short: closes without a refresh
		assertEquals(0, header.getLayoutParams().height);
		pull(l);
		assertEquals("1 2 3", mids(a.getinfos));
		assertEquals("1 2 3", mids(files.get()));
		// Three messages plus the header make four items.
		assertEquals(4, l.getCount());
	}

	/** Pulls far enough to refresh and waits for the header to close; the list keeps its rows till told. */
	static void pull(MyListView l) throws Exception {
		View header = l.findViewById(R.id.mylistview_header_layout);
		TextView hint = (TextView) l.findViewById(R.id.mylistview_header_hint);
		// A 295 px drag goes past the point that starts a refresh, and the hint shows the
		// refreshing text at once.
		touch(l, 50, 5, 50, 300);
		assertEquals(l.getContext().getString(R.string.refreshing), hint.getText().toString());
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s of wall time, idling the looper every 50 ms so the refresh's posted
		// steps can run; on every pass the list's count must still match its adapter's.
		while (header.getLayoutParams().height > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			assertEquals(l.getCount(), l.getAdapter().getCount());
			idle();
		}
		assertEquals(0, header.getLayoutParams().height);
	}

	@Test
	public void aRefreshOverAnUnreadableStoreStillEnds() throws Exception {
		// "broken" is not a readable store, so opening lists nothing.
		Files.write(new File(files.privatePath(), "messages.dat").toPath(), "broken".getBytes());
		MessageActivity a = open();
		assertEquals(0, a.getinfos.size());
		inbox(ctx, "2", "two", "");
		MyListView l = list(a);
		// This pull must still end with the header closed even though the store cannot be read.
		pull(l);
		inbox(ctx, "3", "three", ""); // the next pull starts and lists it
		pull(l);
		// After the second pull only mid 3 is listed.
		assertEquals("3", mids(a.getinfos));
	}

	/** Swipes the top row and gives its delete button, once the list is drawn again. */
	static View swipeTop(MyListView l) {
		View top = l.getChildAt(1);
		// Drags across the vertical middle of the top row, from x 20 to x 250.
		float y = top.getTop() + top.getHeight() / 2f;
		touch(l, 20, y, 250, y);
		// The row is looked up again after the touch, because the list may have redrawn it.
		return l.getChildAt(1).findViewById(R.id.tv_row_listview_age);
	}

	@Test
	public void swipeMarksARowWhoseButtonDeletesIt() throws Exception {
		store("1");
		inbox(ctx, "2", "t2", "");
		MessageActivity a = open();
		assertEquals(View.VISIBLE, a.badge.getVisibility());
		MyListView l = list(a);
		// Before any swipe, a row's delete button is hidden.
		assertEquals(View.GONE, l.getChildAt(1).findViewById(R.id.tv_row_listview_age).getVisibility());
		View button = swipeTop(l); // mid 2
		assertNull(shadowOf(a).getNextStartedActivity()); // a swipe is no tap
		assertEquals(View.VISIBLE, button.getVisibility());
		// Only the swiped row shows its button.
		assertEquals(View.GONE, l.getChildAt(2).findViewById(R.id.tv_row_listview_age).getVisibility());
		button.performClick();
		idle();
		// The button removes mid 2 from the store; while a message remains, no mid.txt is written.
		assertEquals("1", mids(files.get()));
		assertFalse(new File(files.privatePath(), "mid.txt").exists());

		swipeTop(l).performClick(); // the last one
		// With the last message gone, the list holds only its header, mid.txt holds the deleted
		// mid, and badge.dat holds a serialized HashMap whose clearbadge entry is "0".
		assertEquals(0, files.get().size());
		assertEquals(1, l.getCount());
		assertEquals("1", new String(Files.readAllBytes(new File(files.privatePath(), "mid.txt").toPath())));
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(files.privatePath(), "badge.dat")));
		assertEquals("0", ((HashMap) in.readObject()).get("clearbadge"));
		in.close();
		assertEquals(View.GONE, a.badge.getVisibility());
	}
}
