package com.solvotor.gwtclient.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.solvotor.gwtclient.GwtClient.info;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/** Files of the app: the private folder, the first-run mark and activity flag, the SD card and the stored messages. */
public class FileUtil {
	private Context context;

	public FileUtil(Context context) {
		this.context = context;
	}

	public String privatePath() {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean FirstRun() {
		throw new UnsupportedOperationException("TODO");
	}

	public String getactivityflag() {
		throw new UnsupportedOperationException("TODO");
	}

	public void setactivityflag(String flag) {
		throw new UnsupportedOperationException("TODO");
	}

	public static boolean isConnect(Context context) {
		throw new UnsupportedOperationException("TODO");
	}

	public Bitmap getLoacalBitmap(String path) {
		throw new UnsupportedOperationException("TODO");
	}

	public String getSDPath() {
		throw new UnsupportedOperationException("TODO");
	}

	public void creatSDDir(String dir) {
		throw new UnsupportedOperationException("TODO");
	}

	public void delSDFile(String path) {
		throw new UnsupportedOperationException("TODO");
	}

	public ArrayList<info> get() throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public void put(ArrayList<info> infos) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public void put(HashMap map) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public ArrayList<info> getInfoFromXml(String name) {
		throw new UnsupportedOperationException("TODO");
	}

	public void writeServerXml(String parent, ArrayList<info> infos) {
		throw new UnsupportedOperationException("TODO");
	}

	public void saveMid(String mid) {
		throw new UnsupportedOperationException("TODO");
	}
}
