/*
 * Shows a pull-to-refresh message list built from stored messages (fileUtil.get) merged with
 * entries parsed from aaa.xml, and saves the merged list back. A badge shows how many entries were
 * added beyond the stored count. A refresh runs on a worker thread that writes the server XML and
 * re-reads aaa.xml. It builds a merged copy and posts it to mUIHandler, which swaps the list in,
 * saves it and tells MyListView the refresh is done. Swipe-deleting first marks a row in
 * deleteRow; delete then removes it and saves the list.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.util.FileUtil;
import com.solvotor.gwtclient.utils.Adapter;
import com.solvotor.gwtclient.utils.MyListView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageActivity extends Activity implements MyListView.MyListViewListener,
		MyListView.Delete, Adapter.DeleteNow {

	public class messagedatamodel {
		public TextView FTitle = null;
		public TextView HTitle = null;
		public TextView DTitle = null;
	}

	private static final String TAG = "MessageActivity";
	private MyListView cMyListView;
	public static final int WHAT_DID_LOAD_DATA = 0;

	public static final int WHAT_DID_REFRESH = 1;
	public static final int WHAT_DID_MORE = 2;
	private LayoutInflater mLayoutflater;

	/**
	 * Static, so shared by all instances. It is cleared when a refresh starts and set again only
	 * in the WHAT_DID_REFRESH handler, which every worker path posts to.
	 */
	private static boolean canRefresh = true;

	int FPosition;
	TextView MessageTabItem;
	BadgeView badge;

	private TabWidget mTabWidget;

	public TabHost mTabHost;

	public ArrayList<info> infos = new ArrayList<info>();

	String reads = null;
	String sparent = null;

	int mid = 0, oldcount = 0;

	public ArrayList<info> getinfos = new ArrayList<info>();

	public static messagedatamodel messagedata;

	static Context context;

	FileUtil fileUtil;

	FileOutputStream fileos = null;

	public Adapter listAdapter = null;

	private boolean cIsLongClick = false;

	private int cPosition = -1;
	private boolean cIsDelete = true;

	ListView listview;

	HttpGetClass httpparent = null;
	String mid_ = null;

	ArrayList<info> xmlListparent = new ArrayList<info>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.message);
		fileUtil = new FileUtil(this);

		infos.clear();
		cMyListView = (MyListView) findViewById(R.id.tablistview);

		cMyListView.setBackgroundColor(0xFFFFFFFF);
		cMyListView.setCacheColorHint(0);
		cMyListView.setDivider(null);

		try {
			infos = fileUtil.get();
			// The count of stored messages before merging, later subtracted for the badge. If
			// reading throws, oldcount stays 0.
			oldcount = infos.size();

		} catch (IOException e1) {
		}

		getinfos = fileUtil.getInfoFromXml("aaa.xml");
		if (getinfos != null && getinfos.size() > 0) {
			getinfos.trimToSize();
			// Stored messages go in front of the XML entries, and the result is saved. Example: 5
			// stored plus 3 from XML gives 8 entries and a badge of 8 - 5 = 3.
			getinfos.addAll(0, infos);

			getinfos.trimToSize();
			try {
				fileUtil.put(getinfos);
			} catch (IOException e1) {
			}
		} else {
			try {
				// With no XML entries, the list is just the stored messages, so the badge count
				// comes out as 0.
				getinfos = fileUtil.get();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		cMyListView.setPullRefreshEnable(true); // 刷新
		cMyListView.setMyListViewListenerAndDownloadID(this, 0);
		cMyListView.setDeleteListene(this);
		cMyListView.setRefreshTime();

		getinfos.trimToSize();
		fillMyListViewAdapter();
		badge = new BadgeView(this, findViewById(R.id.tablist), getinfos.size() - oldcount);

		cMyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				badge.hide();
				// Any tap hides the badge and saves "clearbadge" as "0".
				HashMap MessageBadge = new HashMap();
				MessageBadge.put("clearbadge", "0");
				try {
					fileUtil.put(MessageBadge);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Rows are read from the end: with 8 entries, position 1 reads index 7. A page
				// opens only when the URL is non-null, non-empty and not the literal text "null".
				if ((getinfos.get(getinfos.size() - position).getMUrl() != null)
						&& (!getinfos.get(getinfos.size() - position).getMUrl()
						.equals(""))
						&& (!getinfos.get(getinfos.size() - position).getMUrl()
						.equals("null"))) {

					Intent intent = new Intent(MessageActivity.this,
							messageweb.class);

					String weburl = getinfos.get(getinfos.size() - position)
							.getMUrl();
					Log.v(weburl, TAG);
					intent.putExtra("Weburl", weburl);

					startActivity(intent);

				}
			}
		});

	}

	/** 填充MyListView的数据内容 */
	private void fillMyListViewAdapter() {
		listAdapter = new Adapter(this, getinfos);
		cMyListView.setAdapter(listAdapter);
	}

	public void onRefresh(int id) {
		if (canRefresh) {
			canRefresh = false;
			new Thread(new Runnable() {

				public synchronized void run() {
					try {
						// Writes the server XML, then reads aaa.xml back into the shared
						// xmlListparent field.
						fileUtil.writeServerXml(sparent, infos);
						xmlListparent = fileUtil
								.getInfoFromXml("aaa.xml");
						Thread.sleep(1000);
						// The merge goes into a copy, which the UI thread then shows.
						ArrayList<info> list = new ArrayList<info>(getinfos);
						if (xmlListparent != null && xmlListparent.size() > 0) {
							xmlListparent.trimToSize();
							// The new XML entries are inserted at the index given by the current
							// stored count. If that index is past the copy's size, addAll throws,
							// and the catch below posts the unchanged list.
							list.addAll(fileUtil.get().size(),
									xmlListparent);
						}

						Message msg = mUIHandler
								.obtainMessage(WHAT_DID_REFRESH);
						msg.obj = list;
						msg.sendToTarget();

					} catch (InterruptedException e) {
						e.printStackTrace();
						// Failures still post WHAT_DID_REFRESH with the current list, so
						// canRefresh is set again and the spinner can stop.
						mUIHandler.obtainMessage(WHAT_DID_REFRESH, getinfos).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						mUIHandler.obtainMessage(WHAT_DID_REFRESH, getinfos).sendToTarget();
					}

				}
			}).start();
		}
	}

	public void onLoadMore(int id) {

	}

	/** MessageActivity的消息队列 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WHAT_DID_LOAD_DATA:
					break;

				case WHAT_DID_REFRESH:
					// The list is replaced on the UI thread. It is saved only when the worker
					// found XML entries.
					getinfos = (ArrayList<info>) msg.obj;
					if (xmlListparent != null
							&& xmlListparent.size() > 0) {
						try {
							getinfos.trimToSize();
							fileUtil.put(getinfos);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					canRefresh = true;
					listAdapter.setData(getinfos);
					// Setting the adapter again redraws the list, and the message then ends
					// MyListView's refresh state.
					cMyListView.setAdapter(listAdapter);

					cMyListView.cHandler
							.sendEmptyMessage(cMyListView.cRefreshCompleteMessage);
					break;

				case WHAT_DID_MORE:
					break;
			}
		}
	};

	/** 滑动删除时标记该行 **/
	public void deleteRow(int position) {
		if (getinfos.size() > 0) {
			if (!cIsLongClick) {
				cPosition = position;
				cIsDelete = false;
				// Counts from the end: with 8 entries, position 0 marks index 7. Nothing happens
				// when the list is empty or cIsLongClick is set.
				getinfos.get(getinfos.size() - position - 1).setDelete(0);

				getinfos.trimToSize();
				listAdapter.setData(getinfos);
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/** 删除 **/
	public void delete(int positioninfo, info item) {
		cIsDelete = true;
		cPosition = -1;
		// The mid is read before removal. If the removal leaves the list empty, that mid is saved
		// and the badge is cleared.
		String m = getinfos.get(positioninfo).getMid();
		getinfos.remove(positioninfo);
		try {
			// A save failure is ignored, and the list in memory is still updated.
			fileUtil.put(getinfos);
		} catch (Exception e) {

		}

		if (getinfos == null || getinfos.size() == 0) {
			fileUtil.saveMid(m);
			badge.hide();
			HashMap MessageBadge = new HashMap();
			MessageBadge.put("clearbadge", String.valueOf(0));
			try {
				fileUtil.put(MessageBadge);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		getinfos.trimToSize();
		listAdapter.setData(getinfos);
		cMyListView.setAdapter(listAdapter);
	}

	/** 按钮监听 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This branch does nothing, so Back always gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

		}
		return super.onKeyDown(keyCode, event);
	}
}
