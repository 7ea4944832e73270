/*
 * Checks the file rules behind the message screen. An inbox that is read is consumed, while a
 * broken one is kept and adds nothing. Fields missing from the XML read as empty, and the delete
 * value read back is always 1. The server-answer writer leaves out messages already known. Some
 * checks go through MessageActivityTest's static helpers and some call FileUtil directly.
 */
package com.solvotor.gwtclient.GwtClient;

import static org.junit.Assert.*;

import android.content.Context;

import com.solvotor.gwtclient.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the message store and the inbox aaa.xml that the message screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
	Context ctx = RuntimeEnvironment.getApplication();
	FileUtil files = new FileUtil(ctx);
	File inbox = new File(files.privatePath(), "aaa.xml");

	@Test
	public void aReadInboxIsTakenOnceAndAMissingOrBrokenOneAddsNothing() throws Exception {
		MessageActivity a = MessageActivityTest.open(); // nothing stored, no inbox
		assertEquals(0, a.getinfos.size());
		// Reading the inbox lists its one message and deletes the file.
		MessageActivityTest.inbox(ctx, "1", "one", "null");
		assertEquals(1, MessageActivityTest.open().getinfos.size());
		assertFalse(inbox.exists());
		// Opening again lists the stored message once; a tap on its URL "null" opens nothing.
		a = MessageActivityTest.open();
		assertEquals(1, a.getinfos.size());
		// Position 1 is the first row after the header; a URL of "null" counts as none, so nothing
		// starts.
		MessageActivityTest.list(a).performItemClick(null, 1, 1);
		assertNull(org.robolectric.Shadows.shadowOf(a).getNextStartedActivity());

		// A cut-off inbox adds nothing to the one stored message.
		FileWriter w = new FileWriter(inbox);
		w.write("<messages><message><mid>2</mid><title>cut");
		w.close();
		assertEquals(1, MessageActivityTest.open().getinfos.size());
		assertTrue(inbox.exists()); // a broken inbox is not thrown away
	}

	@Test
	public void aMissingFieldIsEmptyAndAStoredSwipeMarkIsNotKept() throws Exception {
		FileWriter w = new FileWriter(inbox);
		w.write("<messages><message><mid>7</mid><title>no url</title></message></messages>");
		w.close();
		// The missing url reads as an empty string, and every message read gets delete value 1.
		ArrayList<info> got = files.getInfoFromXml("aaa.xml");
		assertEquals("", got.get(0).getMUrl());
		assertEquals(1, got.get(0).getDelete());
		// A 0 put into the store reads back as 1.
		got.get(0).setDelete(0);
		files.put(got);
		assertEquals(1, files.get().get(0).getDelete());
	}

	@Test
	public void serverAnswerLeavesOutKnownAndSavedMessages() throws Exception {
		// Reading a file that does not exist gives an empty list to build on.
		ArrayList<info> stored = files.getInfoFromXml("none.xml");
		files.writeServerXml(null, stored);
		assertFalse(inbox.exists()); // no answer, no inbox
		info one = new info();
		one.setMid("1");
		stored.add(one);
		// Mid 1 is known from the store and mid 2 from saveMid, so only mid 3 may reach the inbox.
		files.saveMid("2");
		files.writeServerXml("<messages><message><mid>1</mid></message><message><mid>2</mid></message>"
				+ "<message><mid>3</mid><url>http://127.0.0.1/3</url></message></messages>", stored);
		files.writeServerXml("<messages><message>", stored); // broken: the inbox stays
		ArrayList<info> got = files.getInfoFromXml("aaa.xml");
		assertEquals(1, got.size());
		assertEquals("3", got.get(0).getMid());
		assertEquals("http://127.0.0.1/3", got.get(0).getMUrl());
	}
}
