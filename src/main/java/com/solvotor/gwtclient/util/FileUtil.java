/*
 * Keeps the app's small state files in its private folder: the first-run mark, the flag for the
 * next start's screen, the serialized message list and badge map, a saved mid, and the inbox XML.
 * Server text goes through writeServerXml, which parses it with readInfos, drops every mid already
 * in the given list or saved by saveMid, and rewrites the inbox with the rest. getInfoFromXml
 * later parses that inbox with the same readInfos and deletes it, and put/get keep the merged list
 * by Java serialization. A mid must be saved before writeServerXml runs for its message to stay
 * out.
 */
package com.solvotor.gwtclient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvotor.gwtclient.GwtClient.info;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/** Files of the app: the private folder, the first-run mark and activity flag, the SD card and the stored messages. */
public class FileUtil {
	/**
	 * Every path below is built from this context's files folder; isConnect is static and takes
	 * its own context instead.
	 */
	private Context context;

	public FileUtil(Context context) {
		this.context = context;
	}

	/** The app's private folder; the first-run mark and the activity flag are kept in it. */
	public String privatePath() {
		return context.getFilesDir().getAbsolutePath();
	}

	/** True only on the first run: the first call leaves the mark. */
	public boolean FirstRun() {
		// The mark's existence, not its content, carries the state. A failed createNewFile is only
		// printed and true is still returned, so with no mark left the next call also returns
		// true.
		File mark = new File(privatePath(), "firstrun");
		if (mark.exists()) {
			return false;
		}
		try {
			mark.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/** The screen the next start opens ("login" or "applist"); empty when none was saved. */
	public String getactivityflag() {
		File file = new File(privatePath(), "activityflag");
		if (!file.exists()) {
			return "";
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			// Only the first line is used; an empty file makes readLine return null, which is
			// turned into the empty result.
			String flag = reader.readLine();
			reader.close();
			return flag == null ? "" : flag;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public void setactivityflag(String flag) {
		try {
			// FileWriter replaces the file's content, so the stored flag is always the last one
			// set.
			FileWriter writer = new FileWriter(new File(privatePath(), "activityflag"));
			writer.write(flag);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so it needs no FileUtil; false when there is no ConnectivityManager, no active
	 * network, or an active one that is not connected.
	 */
	public static boolean isConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/** The image file at path, or null when it can't be read. */
	public Bitmap getLoacalBitmap(String path) {
		try {
			FileInputStream in = new FileInputStream(path);
			// decodeStream returns null for data it can't decode, so null means either an
			// unreadable file (the caught IOException) or an undecodable image.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The SD card's root, or "" when no card is mounted. */
	public String getSDPath() {
		if (!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			return "";
		}
		return android.os.Environment.getExternalStorageDirectory().toString();
	}

	/** Makes the folder (and its parents) when absent. */
	public void creatSDDir(String dir) {
		java.io.File file = new java.io.File(dir);
		if (!file.exists()) {
			// mkdirs also makes missing parents: for a/b/c with only a present it creates b and c.
			file.mkdirs();
		}
	}

	/** Deletes the file when there is one. */
	public void delSDFile(String path) {
		if (path != null && path.length() > 0) {
			// A null or empty path is skipped; File.delete returns false rather than throwing for
			// a missing file, and that result is dropped.
			new java.io.File(path).delete();
		}
	}

	/**
	 * The stored messages (empty before the first put). A row's swipe mark belongs to the screen,
	 * so every message comes back unmarked (delete 1).
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<info> get() throws IOException {
		File file = new File(privatePath(), "messages.dat");
		if (!file.exists()) {
			return new ArrayList<info>();
		}
		// Reads back what put(ArrayList) wrote. The cast only checks that the object is an
		// ArrayList; both failure kinds are wrapped into IOException so callers deal with one
		// exception type.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		ArrayList<info> infos;
		try {
			infos = (ArrayList<info>) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} catch (ClassCastException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
		// Resetting to 1 after every read means a 0 never survives a reload; the Adapter shows the
		// delete button only for 0.
		for (info i : infos) {
			i.setDelete(1);
		}
		return infos;
	}

	public void put(ArrayList<info> infos) throws IOException {
		// Truncated and rewritten on each call, so the file holds only the last list passed; get
		// reads it back.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(privatePath(), "messages.dat")));
		try {
			out.writeObject(infos);
		} finally {
			out.close();
		}
	}

	/** Stores the message badge's map (e.g. clearbadge: the count to show). */
	public void put(HashMap map) throws IOException {
		// A separate file from messages.dat, so the two put overloads never overwrite each other.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(privatePath(), "badge.dat")));
		try {
			out.writeObject(map);
		} finally {
			out.close();
		}
	}

	/**
	 * Takes the messages waiting in the inbox file name of the private folder:
	 * <messages><message><mid/><type/><title/><url/><content/></message>...</messages>.
	 * A read inbox is emptied (its messages now belong to the stored list). A missing or malformed
	 * inbox gives an empty list and a malformed one is left as it is.
	 */
	public ArrayList<info> getInfoFromXml(String name) {
		File file = new File(privatePath(), name);
		if (!file.exists()) {
			return new ArrayList<info>();
		}
		try {
			Reader reader = new FileReader(file);
			ArrayList<info> infos;
			try {
				// Parsing ends before the delete, so an exception from readInfos jumps to the
				// catch with the inbox still on disk.
				infos = readInfos(reader);
			} finally {
				reader.close();
			}
			file.delete();
			return infos;
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<info>();
		}
	}

	/**
	 * A message start tag opens an info with every field empty and delete 1, its child tags fill
	 * it from their trimmed text, and its end tag appends it. Children outside a message are
	 * ignored, and unknown tags fall through as ordinary events.
	 */
	private static ArrayList<info> readInfos(Reader reader) throws Exception {
		ArrayList<info> infos = new ArrayList<info>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		info item = null;
		boolean closed = false;
		// Starts from the current event (START_DOCUMENT) and stops at END_DOCUMENT.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// getName is null on text events, but tag is only compared in the START_TAG and
			// END_TAG branches, where it is set.
			String tag = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				if (tag.equals("message")) {
					item = new info();
					item.setMid("");
					item.setMtype("");
					item.setMTitle("");
					item.setMUrl("");
					item.setMContent("");
					item.setDelete(1);
				} else if (item != null && tag.equals("mid")) {
					// nextText leaves the parser on the child's END_TAG and the loop's next()
					// moves past it, so a child's end tag never reaches the END_TAG branch or
					// changes closed.
					item.setMid(parser.nextText().trim());
				} else if (item != null && tag.equals("type")) {
					item.setMtype(parser.nextText().trim());
				} else if (item != null && tag.equals("title")) {
					item.setMTitle(parser.nextText().trim());
				} else if (item != null && tag.equals("url")) {
					item.setMUrl(parser.nextText().trim());
				} else if (item != null && tag.equals("content")) {
					item.setMContent(parser.nextText().trim());
				}
			} else if (event == XmlPullParser.END_TAG) {
				if (tag.equals("message") && item != null) {
					infos.add(item);
					item = null;
				}
				// Rewritten at every end tag the loop sees, so it ends true only when the last one
				// sat at depth 1, the root. Example: in
				// <messages><message>..</message></messages>, </message> gives depth 2 and
				// </messages> gives 1.
				closed = parser.getDepth() == 1;
			}
		}
		// A document whose root end tag never came is rejected here, and both callers treat it as
		// malformed.
		if (!closed) {
			throw new XmlPullParserException("the list is cut short");
		}
		return infos;
	}

	/**
	 * Puts the server's message list parent (the inbox's format) into the inbox aaa.xml, leaving out
	 * the messages already in infos and the one whose mid was saved. No answer (null) or a
	 * malformed one leaves the inbox as it is.
	 */
	public void writeServerXml(String parent, ArrayList<info> infos) {
		if (parent == null) {
			return;
		}
		try {
			// Gathers every mid to leave out; duplicates in infos are harmless in a set.
			HashSet<String> known = new HashSet<String>();
			for (info i : infos) {
				known.add(i.getMid());
			}
			File midFile = new File(privatePath(), "mid.txt");
			if (midFile.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(midFile));
				// Only the first line of mid.txt counts. A file left empty by saveMid makes
				// readLine return null, and no parsed mid equals null because nextText always
				// returns a string.
				known.add(reader.readLine());
				reader.close();
			}
			// The answer is parsed in full before aaa.xml is opened, so a malformed answer throws
			// first and the old inbox is left as it is.
			ArrayList<info> answer = readInfos(new StringReader(parent));
			XmlSerializer xml = Xml.newSerializer();
			// aaa.xml is rewritten whole, so inbox messages not yet taken by getInfoFromXml are
			// replaced by this answer's new ones.
			FileOutputStream out = new FileOutputStream(new File(privatePath(), "aaa.xml"));
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", null);
			xml.startTag(null, "messages");
			for (info i : answer) {
				// Example: infos holding mids 1 and 2 and mid.txt holding 3, with an answer
				// listing 1 to 4, writes only message 4.
				if (known.contains(i.getMid())) {
					continue;
				}
				xml.startTag(null, "message");
				xml.startTag(null, "mid").text(i.getMid()).endTag(null, "mid");
				xml.startTag(null, "type").text(i.getMtype()).endTag(null, "type");
				xml.startTag(null, "title").text(i.getMTitle()).endTag(null, "title");
				xml.startTag(null, "url").text(i.getMUrl()).endTag(null, "url");
				xml.startTag(null, "content").text(i.getMContent()).endTag(null, "content");
				xml.endTag(null, "message");
			}
			xml.endTag(null, "messages");
			xml.endDocument();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Keeps the mid of the last message deleted from an emptied list, so it doesn't come back. */
	public void saveMid(String mid) {
		try {
			FileWriter writer = new FileWriter(new File(privatePath(), "mid.txt"));
			// A null mid leaves the file empty, which writeServerXml then reads as null and so
			// excludes nothing.
			writer.write(mid == null ? "" : mid);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
