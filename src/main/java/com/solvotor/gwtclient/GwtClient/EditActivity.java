/*
 * Shows the saved hosts from the local database as a list; one tap on a row selects it, and a
 * second tap on the same row logs in to that host on a background thread. initlist fills
 * serverlist from ServerDao and builds the title maps that the inner Adapter reads, so row i of
 * FServerCellList, serverlist and the database cursor all describe the same host. The login thread
 * builds an HTTP or HTTPS request, parses the reply and either starts AppListActivity or posts a
 * code to mHandler, which hides the row's progress widgets on the UI thread. The options menu
 * adds, edits or deletes the selected host by starting another activity and finishing this one.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.dao.HostInfo;
import com.solvotor.gwtclient.db.ServerDao;
import com.solvotor.gwtclient.util.DialogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class EditActivity extends ListActivity {
	protected static final int SERVER_LINK = 0;

	protected static final int SERVER_EDIT = 1;

	protected static final int SERVER_DELETE = 2;

	/**
	 * The add and edit codes are sent as the "SERVER_OPERATE" extra so Activity_AddServer knows
	 * which mode to open in.
	 */
	protected static final int SERVER_OPERATE_ADD = 2001;

	protected static final int SERVER_OPERATE_EDIT = 2002;

	protected static final int SERVER_ADDLINKTODESK = 3;

	// 初始化界面
	protected static final int INIT_COMPONENT = 1001;

	protected static final int GET_SERVERLIST = 1002;

	private static final int DIALOG_LIST = 3;

	public static final int ITEM0 = Menu.FIRST;
	public static final int ITEM1 = Menu.FIRST + 1;
	public static final int ITEM2 = Menu.FIRST + 2;
	public static final int ITEM3 = Menu.FIRST + 3;
	public static final int ITEM4 = Menu.FIRST + 4;
	private String VirtulType;
	private String AgentPage;
	ListView listview;
	private List<Map<String, Object>> FServerCellList;
	private DataModelClass dataModel;
	CfgFileClass FFile;

	DataModelClass FCurrentServerData;
	DataModelClass Tagdata;
	DataModelClass[] groupDataList;
	int FPosition;
	ImageButton[] button;
	/**
	 * Set to 1 by any row tap and by the login thread; deleteSelectedServer shows its toast only
	 * while this is still 0.
	 */
	int selectflag = 0;
	/**
	 * Set to 1 while a login thread runs so onListItemClick ignores taps, and reset to 0 by the
	 * thread or mHandler; volatile because the worker thread writes it.
	 */
	volatile int selectlist = 0;
	private int Desktopflag = 0;
	private int msglen = 0;
	private String isdesktopflag = "";
	int count = 0;
	/**
	 * Row index the login thread reads from serverlist; set by onListItemClick before the thread
	 * starts.
	 */
	int buttonposition;
	Handler mHandler;
	// 用來儲存所有主機資訊的list
	private List<HostInfo> serverlist = new ArrayList<HostInfo>();
	// 宣告一個連接資料庫的物件
	ServerDao serverDao = null;

	int findposition;
	HostInfo host1;
	HostInfo[] thehostlist;
	View itemview;
	/**
	 * Set in onCreate and used as the owner of the exit prompt in onKeyDown.
	 */
	static Context context;
	int pos;
	int myposition;
	LinearLayout mLoadLayout;
	ProgressDialog mProgressDialog;
	ProgressBar mProgressBar;
	/**
	 * Position of the highlighted row. It starts at 100, so the first tap only highlights as long
	 * as no row 100 exists, and edit or delete before any selection finds no cursor row there and
	 * falls to the toast branch.
	 */
	int selectitem = 100;
	int thepos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listview = getListView();
		listview.setBackgroundColor(Color.WHITE);
		listview.setCacheColorHint(Color.TRANSPARENT);
		Intent intent = this.getIntent();
		// Read from the "httpstr" extra (0 if absent) and passed back to Activity_AddServer when
		// editing.
		thepos = intent.getIntExtra("httpstr", 0);
		serverDao = new ServerDao(getApplicationContext());
		serverDao.open();
		Cursor cur = serverDao.fetchAllData();
		int len = cur.getCount();
		cur.close();
		serverDao.close();
		// Must be filled before the adapter is set, because Adapter.getCount reads its size.
		FServerCellList = initlist();

		context = this;
		Adapter adapter = new Adapter(this);
		setListAdapter(adapter);
		int formsplash = intent.getIntExtra("fromsplash", 0);

		// Created on the UI thread, so messages posted from the login thread run here. Codes 100,
		// 200 and 500 are failure results: they hide the tapped row's progress text and bar and
		// clear selectlist so taps work again. Code 1000 only hides the widgets and leaves
		// selectlist to the thread. Tagdata is always set in onListItemClick before the thread
		// that posts these codes starts.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (!Thread.currentThread().isInterrupted()) {

					switch (msg.what) {
					case 100:

						Tagdata.FTitle1.setVisibility(View.INVISIBLE);
						Tagdata.Fprogress.setVisibility(View.INVISIBLE);
						selectlist = 0;
						break;
					case 200:
						Tagdata.FTitle1.setVisibility(View.INVISIBLE);
						Tagdata.Fprogress.setVisibility(View.INVISIBLE);
						selectlist = 0;
						break;
					case 500:
						Tagdata.FTitle1.setVisibility(View.INVISIBLE);
						Tagdata.Fprogress.setVisibility(View.INVISIBLE);
						selectlist = 0;
						break;
					case 1000:
						Tagdata.FTitle1.setVisibility(View.INVISIBLE);
						Tagdata.Fprogress.setVisibility(View.INVISIBLE);

						break;
					}
					super.handleMessage(msg);
				}
			}
		};
	}

	/**
	 * Builds title maps from the "cfgFile" SharedPreferences through ServerListClass and keeps the
	 * read nodes in groupDataList; each map has the same single "title" key that initlist
	 * produces.
	 */
	private List<Map<String, Object>> getServerList() {
		// 保存界面列表构建数据的List集合
		List<Map<String, Object>> serverList = new ArrayList<Map<String, Object>>();
		// 打开名称为"cfgFile"的配置文件
		SharedPreferences sp = this.getSharedPreferences("cfgFile",
				Context.MODE_PRIVATE);
		// 读取节点数据，此数据将作为ListView列表的数据
		ServerListClass sl = new ServerListClass(sp);
		groupDataList = sl.ReadNodes();

		int iCount = groupDataList.length;
		for (int i = 0; i < iCount; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", groupDataList[i].FSTitle);
			serverList.add(map);
		}
		return serverList;
	}

	/**
	 * Generate ListView Panel data
	 * 
	 * @return the ListView Panel Data
	 */
	private List<Map<String, Object>> initlist() { // 初始化與資料庫上的列表

		// 保存界面列表构建数据的List集合
		List<Map<String, Object>> titleList = new ArrayList<Map<String, Object>>();

		// 先清空全域變數 serverlist
		serverlist.clear();

		// 連接資料庫
		serverDao = new ServerDao(getApplicationContext());
		// 取得資料庫
		serverDao.open();
		// Every cursor row becomes one HostInfo in cursor order; the numeric columns are read as
		// strings and parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException.
		Cursor cur = serverDao.fetchAllData();
		int len = cur.getCount();
		if (cur != null && cur.getCount() >= 0) {

			// moveToFirst is false on an empty table, so serverlist and the returned list both
			// stay empty.
			if (cur.moveToFirst()) {
				do {
					int nameColumn = cur.getColumnIndex("name");
					HostInfo curlogin = new HostInfo(cur.getInt(cur
							.getColumnIndex("id")), cur
							.getString(nameColumn), cur.getString(cur
							.getColumnIndex("ip")), cur
							.getString(cur.getColumnIndex("username")),
							cur.getString(cur
									.getColumnIndex("password")),
							cur.getString(cur
									.getColumnIndex("domain")),
							cur.getString(cur
									.getColumnIndex("des")),
							Integer.parseInt(cur.getString(cur
									.getColumnIndex("resolution_width"))),
							Integer.parseInt(cur.getString(cur
									.getColumnIndex("resolution_height"))),
							Integer.parseInt(cur.getString(cur
									.getColumnIndex("color"))),
							cur.getString(cur
									.getColumnIndex("keyboard")),
							Integer.parseInt(cur.getString(cur
									.getColumnIndex("freshdelay"))),
							Integer.parseInt(cur.getString(cur
									.getColumnIndex("authentication"))),
							Integer.parseInt(cur.getString(cur
									.getColumnIndex("usehttps"))));
					// 透過回圈 不斷將主機資訊放入 serverlist集合中
					serverlist.add(curlogin);
				} while (cur.moveToNext());
			}
		}
		cur.close();
		serverDao.close();
		// 取得主機數量
		int iCount = serverlist.size();

		// One map per host, holding its name under "title"; index i here matches serverlist index
		// i and cursor row i, which editdata and deleteSelectedServer rely on.
		for (int i = 0; i < iCount; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", serverlist.get(i).name);
			titleList.add(map);
		}
		return titleList;
	}

	// 攔截手機Back keyDown 事件
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press (repeat count 0) opens the yes/no prompt and is consumed by
		// returning true; other keys and held-key repeats go to the superclass. Choosing yes calls
		// System.exit(0), which ends the whole process rather than only this activity.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) { // 判斷是否點選 Back按鈕
			DialogUtil.showYesNoPrompt(context,
					getResources().getString(R.string.prompt), getResources()
							.getString(R.string.exit),
					getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() { // 對話框點選事件

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							System.exit(0); // 直接離開程式
						}

					}, getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// These ids are matched by the switch in onOptionsItemSelected.
		menu.add(0, ITEM0, 0, R.string.New);
		menu.add(0, ITEM1, 0, R.string.Edit);
		menu.add(0, ITEM2, 0, R.string.Delete);
		menu.add(0, ITEM3, 0, R.string.About);

		MenuItem item = menu.findItem(ITEM1);
		return true;
	}

	/**
	 * Opens Activity_AddServer in add mode with "httpstr" 0 and finishes this activity.
	 */
	private void addServer() { // 加入主機的menu
		int thepos = 0;
		Intent intent = new Intent(this, Activity_AddServer.class); // start
																	// Activity
		intent.putExtra("httpstr", thepos);
		intent.putExtra("SERVER_OPERATE", SERVER_OPERATE_ADD);
		finish();
		startActivityForResult(intent, 10000);
	}

	private void editSelectedServer() {
		editdata(selectitem);
	}

	/**
	 * Uses selectitem as a cursor position to look up that row's id and delete it. If no row
	 * exists there, a toast appears only while selectflag is 0 and the list is non-empty. In every
	 * case a fresh EditActivity is started and this one is finished, so the list is rebuilt from
	 * the database.
	 */
	private void deleteSelectedServer() {
		int id = 0;
		serverDao.open();
		Cursor cur = serverDao.fetchAllData();
		if (cur.moveToPosition(selectitem)) {
			id = cur.getInt(cur.getColumnIndex("id"));
			// 將資料庫資料刪除
			serverDao.deleteData(id);
		} else {
			if (selectflag == 0) {
				if (FServerCellList.size() != 0) {
					Toast toast = Toast.makeText(EditActivity.this, "",
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
		cur.close();
		serverDao.close();
		// finish當前Activity 重新載入 EditActivity
		Intent intent = new Intent(this, EditActivity.class);
		finish();
		startActivity(intent);
	}

	// 開啟關於頁面
	private void showAbout() {

		Intent intent = new Intent(this, AboutActivity.class);
		finish();
		startActivity(intent);

	}

	// 離開整個系統
	private void exitApp() {
		System.exit(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ITEM0:
			addServer();
			break;
		case ITEM1:
			editSelectedServer();
			break;
		case ITEM2:
			deleteSelectedServer();
			break;
		case ITEM3:
			showAbout();
			break;
		case ITEM4:
			exitApp();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Queues code msg on mHandler after nMs milliseconds; the login thread uses it to reach the UI
	 * thread.
	 */
	public void postMessage(int msg, int nMs) {
		Message message = mHandler.obtainMessage(msg);
		mHandler.sendMessageDelayed(message, nMs);
	}

	// 建立List集合
	public class Adapter extends BaseAdapter {

		private LayoutInflater FInflater;

		public Adapter(Context context) {
			FInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return FServerCellList.size();
		}

		/**
		 * Rows carry no item object; getView reads FServerCellList by position instead.
		 */
		public Object getItem(int arg0) {
			return null;
		}

		/**
		 * Records the position in FPosition, which showInfo appends to its message; the id
		 * returned is always 0.
		 */
		public long getItemId(int arg0) {
			FPosition = arg0;
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 判斷是否是新列 ,如果沒有儲存item的tag,表示為新列
			if (convertView == null) {
				// New rows inflate R.layout.main and keep their views in a DataModelClass tag with
				// the progress text and bar hidden. Recycled rows reuse that tag, so v.getTag() in
				// onListItemClick returns that row's own widgets.
				dataModel = new DataModelClass();
				convertView = FInflater.inflate(R.layout.main, null);
				dataModel.FTitle = (TextView) convertView
						.findViewById(R.id.title); // fill the text view
				dataModel.FTitle.setTextColor(Color.BLACK);
				dataModel.FTitle1 = (TextView) convertView
						.findViewById(R.id.textView1);
				dataModel.FTitle1.setVisibility(View.INVISIBLE);
				// 直接從main底下物件 取出進度條元件
				dataModel.Fprogress = (ProgressBar) convertView
						.findViewById(R.id.progressBar1);
				// 將進度條物件隱藏
				dataModel.Fprogress.setVisibility(View.INVISIBLE);

				convertView.setTag(dataModel);// 將convertView注入資料panel後 給予tag,manin.xml(convertView)
												// 存放資料model
			} else {
				dataModel = (DataModelClass) convertView.getTag(); // 表示是舊列 則去除出之前
																	// 所暫存的tag
			}

			// The row title comes from the "title" key of the map at the same position.
			dataModel.FTitle.setText((String) FServerCellList.get(position).get(
					"title"));
			// 注入 進度條文字內容
			dataModel.FTitle1.setText("\u9354\u72ba\u6d47\u6d93\ufffd?.");

			return convertView;
		}
	}

	// 顯示錯誤訊息
	public void showInfo() {
		// Shows the first file name in the app's files directory followed by FPosition.
		String[] theError;
		File file = this.getFilesDir();
		theError = file.list();
		new AlertDialog.Builder(this)
				.setTitle("Error Information")
				.setMessage(theError[0] + FPosition)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
					}
				}).show();
	}

	// 將二進位 轉為String 類型
	public static String inputStream2String(InputStream in) throws IOException {
		// Copies the stream in 4096-byte chunks until read returns -1, then decodes the bytes with
		// the platform default charset.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			out.write(b, 0, n);
		}
		return out.toString();
	}

	// 將二進位轉16進位
	public static String BinToHex(byte[] Bin) {
		char[] HexChar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		// Each byte gives two uppercase hex digits, high nibble first. The & 0x0f after >> 4
		// removes sign extension: byte -1 shifts to -1, masks to 15, and gives "FF". An empty
		// array returns "".
		if (Bin.length >= 1) {
			StringBuffer Result = new StringBuffer(Bin.length * 2);
			for (int i = 0; i < Bin.length; i++) {
				Result.append(HexChar[Bin[i] >> 4 & 0x0f]);
				Result.append(HexChar[Bin[i] & 0x0f]);
			}
			return Result.toString();
		} else {
			return "";
		}
	}

	/**
	 * Builds the login task for the host at buttonposition and starts it on a new thread;
	 * selectlist is set to 1 before the start so taps are blocked until a result code or success
	 * clears it.
	 */
	private void InitRdpRunnable() { // 登入連線主機
		// 登入RDP服務 並取得擁有該連線權限的 連線類型
		Runnable mRunnable = new Runnable() {
			public void run() {
				String HttpStr = null;
				String username = null;
				selectflag = 1;
				EnDeCryptClass cryptor = new EnDeCryptClass();
				String LName = serverlist.get(buttonposition).username.trim();
				String Pwd = serverlist.get(buttonposition).password.trim();
				// Policy is the trimmed password's length as decimal text, for example "secret"
				// gives "6".
				String policy = String.valueOf(Pwd.length());
				String newpwd = new String();
				Desktopflag = 0;

				try {
					username = URLEncoder.encode(LName, "GB2312");

				} catch (UnsupportedEncodingException e1) {

					e1.printStackTrace();
				}
				String Atype = "";
				String Url = "";

				// usehttps 1 sends the request through httpsconn, and any other value through
				// HttpGetClass. In both cases authentication 0 sends the MD5 of the trimmed
				// password with AuthType=0; any other value sends the hex of its bytes with
				// AuthType=6, for example "ab" becomes "6162".
				if (serverlist.get(buttonposition).usehttps == 1) {
					// 如果無認證
					if (serverlist.get(buttonposition).authentication == 0) {
						// 密碼以MD5加密
						newpwd = cryptor
								.MD5(serverlist.get(buttonposition).password
										.trim());
						Atype = "&AuthType=0";
					} else {
						newpwd = BinToHex(Pwd.getBytes());
						// 將是否有認證參數帶入
						Atype = "&AuthType=6";
					}

					// 組成https連線URL
					Url = "https://"
							+ serverlist.get(buttonposition).ip.trim() + ":"
							+ serverlist.get(buttonposition).domain.trim()
							+ "/RAPAGENT.xgi?CMD=GETAppList&Language=ZH-CN"
							+ "&User=" + username + "&PWD=" + newpwd
							+ "&Domain=domain.example&AuthFlag=" + Atype + "&Policy="
							+ policy + "&OS=Android";

					httpsconn https = new httpsconn(Url);
					// 透過httsconn類別 連線 處理httpsURL
					HttpStr = https.connentUrl();
					// A null reply resets the row through code 100, and the null check below then
					// skips all parsing.
					if (HttpStr == null) {
						postMessage(100, 10);
					}
				}
				else {
					if (serverlist.get(buttonposition).authentication == 0) {
						// 密碼以MD5加密
						newpwd = cryptor
								.MD5(serverlist.get(buttonposition).password
										.trim());
						Atype = "&AuthType=0";
					} else {
						newpwd = BinToHex(Pwd.getBytes());
						Atype = "&AuthType=6";
					}
					// 透過HTTPGetClass 傳回服務 並取得連線授權
					Url = "http://" + serverlist.get(buttonposition).ip.trim()
							+ ":" + serverlist.get(buttonposition).domain.trim()
							+ "/RAPAGENT.xgi?CMD=GETAppList&Language=ZH-CN"
							+ "&User=" + username + "&PWD=" + newpwd
							+ "&Domain=domain.example&AuthFlag=" + Atype + "&Policy="
							+ policy + "&OS=Android";
					HttpGetClass http = new HttpGetClass(Url);
					try {
						http.Execute();

					} catch (ClientProtocolException e) {
						postMessage(100, 10);
					} catch (IOException e) {
						// 登入失敗 則post message
						postMessage(100, 10);

					}

					HttpStr = http.gethttpstr();
				}

				if (HttpStr != null) {
					// Fg holds at most the first 8 characters, enough to compare with the
					// "[result]" section header.
					String Fg = HttpStr.substring(0, Math.min(8, HttpStr.length()));
					int index = HttpStr
							.indexOf("\u95bb\ue58c\u528d\u9369\u6da2\u5d25\u5ba5\u55d7\u7057\u940e\u975b\u68db\u9416\u6ec8\u67e8\u5a06\u639d\u5696");

					// A reply containing this fixed marker text posts code 200 and ends the
					// attempt.
					if (index != -1) {
						postMessage(200, 10);
					} else {
						// 判斷 Fg變數字串 是否為 [result]
						if (Fg.equalsIgnoreCase("[result]")) {
							Intent intent = new Intent(EditActivity.this,
									AppListActivity.class);

							// Adds a [Login] section with the user name and the password form that
							// was sent, so AppListActivity receives the credentials in the same
							// INI text.
							HttpStr = HttpStr + "\n" + "[Login]" + "\n"
									+ "LName=" + LName + "\n" + "LPWD=" + newpwd
									+ "\n";

							ArrayList<String> appList = new ArrayList<String>();
							InputStream newis = new ByteArrayInputStream(
									HttpStr.getBytes());
							IniClass FIni = new IniClass(newis);
							String result = FIni.getValue("result", "result");
							// A result of "2" posts 500. Otherwise keys APP0, APP1 and so on are
							// read from section AppList_NULL until the first missing one; with
							// APP0 and APP1 present and APP2 absent, the count is 2.
							if (!result.equalsIgnoreCase("2")) {
								while (FIni.getValue("AppList_NULL", "APP"
										+ appList.size()) != null) {
									appList.add(FIni.getValue("AppList_NULL", "APP"
											+ appList.size()));
								}
								int count = appList.size();

								intent.putExtra("IniContent", HttpStr);
								String mycount = String.valueOf(count);
								// Desktopflag was set to 0 at the start of run, so IsDesktop is
								// always "0" here.
								isdesktopflag = String.valueOf(Desktopflag);

								intent.putExtra("IsDesktop", isdesktopflag);
								intent.putExtra("TheAgentPage", AgentPage);

								intent.putExtra("Count", mycount);

								// 將主機ip 塞入intent物件中
								intent.putExtra("Host", serverlist
										.get(buttonposition).ip.trim());
								intent.putExtra("Port", serverlist
										.get(buttonposition).domain.trim());
								String theposition = String
										.valueOf(buttonposition);
								intent.putExtra("serverposition", theposition);

								postMessage(2000, 0);
								// 隱藏進度條
								postMessage(1000, 0);
								startActivity(intent);
								selectlist = 0;
							} else {
								postMessage(500, 10);
							}
						} else {
							// A reply without the "[result]" header is treated as a failed login.
							postMessage(100, 10);
						}
					}
				}
			}

		};
		selectlist = 1;
		new Thread(mRunnable).start();
	}

	/**
	 * Taps are ignored while a login runs. A tap on a different row turns it blue and the previous
	 * row white; a second tap on the already selected row shows its progress widgets and starts
	 * the login.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (selectlist != 1) {
			superlink:

			{
				selectflag = 1;
				EnDeCryptClass cryptor = new EnDeCryptClass();

				buttonposition = position;

				if (selectitem == position) {
					// Kept so mHandler can hide this row's widgets when the thread reports back.
					Tagdata = (DataModelClass) v.getTag();
					Tagdata.FTitle1.setVisibility(View.VISIBLE);
					Tagdata.Fprogress.setVisibility(View.VISIBLE);

					InitRdpRunnable();

				} else {

					if (itemview != null) {
						itemview.setBackgroundColor(Color.WHITE);
					}
					selectitem = position;
					v.setBackgroundColor(Color.BLUE);
					itemview = v;

				}
			}
		}
	}

	/**
	 * If the cursor has a row at position, the serverlist entry at that same index is sent to
	 * Activity_AddServer in edit mode together with thepos, this activity finishes, and the method
	 * returns 1. Otherwise a toast is shown only for a non-empty list, and it returns 0.
	 */
	private int editdata(int position) {
		int nret = 0;
		serverDao.open();
		// 由db 取得主機資訊
		Cursor cur = serverDao.fetchAllData();

		if (cur.moveToPosition(position)) {
			findposition = position;
			// 取得編輯主機物件
			Intent intent = new Intent(this, Activity_AddServer.class);
			intent.putExtra("httpstr", thepos);
			// 將欲編輯主機資訊丟入intent物件中
			intent.putExtra("editserver", serverlist.get(findposition));
			intent.putExtra("SERVER_OPERATE", SERVER_OPERATE_EDIT);

			// 釋放目前物件
			finish();
			// 注入編輯 activity
			startActivity(intent);

			nret = 1;
		} else {

			if (FServerCellList.size() != 0) {
				Toast toast = Toast.makeText(EditActivity.this, "",
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		cur.close();
		serverDao.close();

		return nret;
	}

	@Override
	public int getSelectedItemPosition() {
		return super.getSelectedItemPosition();
	}

}
