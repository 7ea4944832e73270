/*
 * Splash screen that either sends the user to the login screen or logs in again with the first
 * saved server record. After a short delay it reads the saved record. If the password was saved, a
 * background thread asks the server for the app list (GETAppList). When exactly one app is
 * returned and the directory check gives 0, it fetches that app's connection details
 * (GETApplication) and the client version, then starts SessionActivity with them. Otherwise it
 * opens AppListActivity, or falls back to LoginActivity and shows a toast through mHandler. FIni
 * and FLoginPara carry the parsed replies from one step to the next.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.dao.HostInfo;
import com.solvotor.gwtclient.db.ServerDao;
import com.solvotor.gwtclient.presentation.SessionActivity;
import com.solvotor.gwtclient.util.DialogUtil;
import com.solvotor.gwtclient.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class splash extends Activity {
	/**
	 * Delay in milliseconds before the saved record is read.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 1000;
	/**
	 * Holds "0" or "1" from the server's client version; set in getGwtApplication and passed on by
	 * goAndConnect.
	 */
	private String newvirtualflag;
	private static final String TAG = "SplashActivity";

	/**
	 * App id taken only when the app list has exactly one entry; sent as AppID and passed to the
	 * session.
	 */
	private String FAppIDList;
	/**
	 * Reply currently being parsed. It is reassigned several times, so each lookup depends on
	 * which reply was loaded last.
	 */
	private IniClass FIni;
	private String LName;
	private String LPWD;
	String applicationReply = null;
	String name;
	/**
	 * Indexed connection values: 0 host, 1 port, 2 user, 3 password, 4 session id, 5 shell path, 6
	 * finger, 7 server type, 8 domain. Index 9 is never written.
	 */
	private String[] FLoginPara;
	ServerDao serverDao;
	HostInfo host;
	EnDeCryptClass crypt;
	String user;
	String password;
	String hostname;
	String port;
	String appcount;
	Handler mHandler;
	byte[] convertstring = new byte[100];

	/**
	 * Set in onCreate so goAndConnect can open the database from the background thread's call
	 * path.
	 */
	static Context context;

	/**
	 * mHandler is assigned only inside the delayed runnable in onCreate, so this can be called
	 * only after that runnable has run. MyThread is started only after that point.
	 */
	public void postMessage(int what, int delay) {
		Message msg = mHandler.obtainMessage(what);
		mHandler.sendMessageDelayed(msg, delay);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
		super.onCreate(savedInstanceState);
		context = this;

		int mOrientation = this.getResources().getConfiguration().orientation;
		// The splash layout is set only when the device is not in portrait orientation.
		if (mOrientation != Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.yuanguangsplash);

		}

		// Without a network, an alert is shown whose only button finishes the activity and ends
		// the process.
		if (!FileUtil.isConnect(this)) {
			DialogUtil
					.Alert(
							this,
							this.getResources().getString(R.string.prompt),
							"\u65e0\u7f51\u7edc\uff0c\u8bf7\u6253\ufffd?\ufffd\ufffd\u7edc\u8fde\u63a5\uff01",
							this.getResources().getString(
									R.string.login_label_exit),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
									System.exit(0);
								}
							});
		} else {
			// The Runnable is posted through a Handler created here, so it runs on the main thread
			// after SPLASH_DISPLAY_LENGHT ms.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					int i = 1;
					serverDao = new ServerDao(
							splash.this.getApplicationContext());
					serverDao.open();
					Cursor cur = serverDao.fetchAllData();
					int mcount = cur.getCount();
					// Created on the main thread, so the toasts posted from MyThread are shown on
					// the UI thread.
					mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) { // 接收发送过来的消

							if (!Thread.currentThread().isInterrupted()) { // 判断当前线程是否为中断
								switch (msg.what) {
								// 100 marks a failed server connection; 200 and 500 show an empty
								// toast.
								case 100:
									Toast.makeText(splash.this, "服务器连接失败", Toast.LENGTH_SHORT)
											.show();
									break;

								case 200:
									Toast.makeText(splash.this, "", Toast.LENGTH_SHORT).show();
									break;

								case 500:
									Toast.makeText(splash.this, "", Toast.LENGTH_SHORT).show();
									break;
								}
								super.handleMessage(msg);
							}
						}
					};

					// With no saved rows, moveToFirst below returns false, so LoginActivity is
					// started only once.
					if (mcount == 0) {
						Intent mainIntent = new Intent(splash.this,
								LoginActivity.class);
						mainIntent.putExtra("fromsplash", i);
						serverDao.close();
						splash.this.startActivity(mainIntent);
						splash.this.finish();
					}

					if (cur.moveToFirst()) {
						String Savepwd = cur.getString(cur
								.getColumnIndex("savepassword"));
						// The savepassword column holds a number; 0 means no saved password, so
						// the user must log in by hand. Any other value starts automatic login off
						// the main thread.
						if (Integer.parseInt(Savepwd) == 0) {
							Intent mainIntent = new Intent(splash.this,
									LoginActivity.class);
							mainIntent.putExtra("fromsplash", i);
							serverDao.close();
							splash.this.startActivity(mainIntent);
							splash.this.finish();
						} else {
							serverDao.close();
							new MyThread().start();
						}

					}
					cur.close();

				}

			}, SPLASH_DISPLAY_LENGHT);
		}

	}

	class MyThread extends Thread {

		public void run() {
			InitRdpRunnable();
		}

	}

	private void InitRdpRunnable() {

		// Only the first saved row is used. If there is none, user, password, hostname and port
		// stay null.
		serverDao = new ServerDao(this.getApplicationContext());
		serverDao.open();
		Cursor cur = serverDao.fetchAllData();
		if (cur.moveToFirst()) {
			user = cur.getString(cur.getColumnIndex("username"));
			name = cur.getString(cur.getColumnIndex("name"));
			password = cur.getString(cur.getColumnIndex("password"));
			hostname = cur.getString(cur.getColumnIndex("ip"));
			port = cur.getString(cur.getColumnIndex("domain"));

		}
		cur.close();
		serverDao.close();

		String LoginAskUrl = null;
		String LoginName = null;
		int lowcount = 0;
		int capcount = 0;
		int numcount = 0;
		int speccount = 0;
		EnDeCryptClass crypt = new EnDeCryptClass();

		LoginName = user;
		String LoginPWD = password;

		// The policy string is the length followed by four y/n flags: uppercase, lowercase, digit,
		// other. For example, "Ab1!" gives "4,y,y,y,y" and "abc" gives "3,n,y,n,n".
		String pwdpolicy = String.valueOf(LoginPWD.length());

		for (int in = 0; in < LoginPWD.length(); in++) {
			char ch = LoginPWD.charAt(in);
			if (ch >= 'a' && ch <= 'z') {
				lowcount++;

			} else if (ch >= 'A' && ch <= 'Z') {
				capcount++;

			} else if (ch >= '0' && ch <= '9') {
				numcount++;

			} else {
				speccount++;

			}
		}
		if (capcount > 0) {
			pwdpolicy += ",y";
		} else
			pwdpolicy += ",n";

		if (lowcount > 0) {
			pwdpolicy += ",y";
		} else
			pwdpolicy += ",n";
		if (numcount > 0) {
			pwdpolicy += ",y";
		} else
			pwdpolicy += ",n";
		if (speccount > 0) {
			pwdpolicy += ",y";
		} else
			pwdpolicy += ",n";

		String loginName = null;
		try {
			// The user name is URL-encoded as GB2312 for the query string.
			loginName = URLEncoder.encode(LoginName, "GB2312");
		} catch (UnsupportedEncodingException e2) {

			e2.printStackTrace();
		}
		// Only the MD5 of the password is sent. That hash is also what the [Login] section stores
		// as LPWD.
		LoginPWD = crypt.MD5(password);

		String servertype = "0";
		String authtype = "&AuthType=" + servertype;

		LoginAskUrl = "http://" + hostname + ":" + port + "/"
				+ "RAPAGENT.xgi?CMD=GETAppList&Language=ZH-CN"
				+ "&User=" + loginName + "&PWD=" + LoginPWD
				+ "&Domain=corp.example&AuthFlag=" + authtype + "&Policy="
				+ pwdpolicy + "&OS=Android";

		HttpGetClass http = new HttpGetClass(LoginAskUrl);
		try {
			// Exceptions are swallowed here. A failed request then shows up only as a null result
			// below.
			http.Execute();
		} catch (ClientProtocolException e1) {
		} catch (IOException e1) {
		}
		String httpresult = http.gethttpstr();

		// No reply leads back to login with the connection-failure toast (100).
		if (httpresult == null) {
			Intent mainIntent = new Intent(this, LoginActivity.class);

			this.startActivity(mainIntent);
			this.finish();
			postMessage(100, 10);
		} else {

			// A reply counts as successful only if it starts with "[result]" (checked without
			// regard to case, at most 8 characters) and does not contain the fixed error phrase.
			String resultstatus = httpresult.substring(0,
					Math.min(8, httpresult.length()));
			int iserror = httpresult.indexOf("用户名或密码错误");
			if (iserror == -1 && resultstatus.equalsIgnoreCase("[result]")) {
				Intent intent = new Intent(this, AppListActivity.class);

				// Appends a [Login] section so that getGwtApplication can read LName and LPWD from
				// the same parsed reply.
				httpresult = httpresult + "\n[Login]\n" + "LName="
						+ LoginName + "\n" + "LPWD=" + LoginPWD + "\n";
				ArrayList<String> dataList = new ArrayList<String>();

				ByteArrayInputStream bis = new ByteArrayInputStream(httpresult.getBytes());
				FIni = new IniClass(bis);

				String result = FIni.getValue("result", "result");
				if (result.equalsIgnoreCase("0")) {
					String key;

					// Reads APP0, APP1, … from section AppList_NULL until a key is missing. The
					// list size is used as the next index.
					do {
						key = FIni.getValue("AppList_NULL", "APP"
								+ dataList.size());
						if (key == null) {
							break;
						}
						dataList.add(key);
					} while (true);
					if (dataList.size() == 1) {
						FAppIDList = FIni.getValue(dataList.get(0), "app_id")
								.trim();
					}
					int count = dataList.size();
					int dircount = getDirlistData();
					Log.v(TAG, "dircount: " + dircount);
					// Only a single app together with a directory result of 0 goes straight to a
					// session. Any other count opens the app list.
					if (count == 1 && getDirlistData() == 0) {

						appcount = String.valueOf(count);
						// A non-zero return means a request failed. Control then falls through to
						// the login fallback below.
						if (getGwtApplication() == 0) {
							goAndConnect();
							this.finish();
							return;
						}

					} else {
						intent.putExtra("IniContent", httpresult);
						appcount = String.valueOf(count);
						intent.putExtra("TheAgentPage", "RAPAGENT.xgi");
						intent.putExtra("Count", appcount);
						intent.putExtra("IsDesktop", "0");
						intent.putExtra("Host", hostname);
						intent.putExtra("Port", port);
						intent.putExtra("serverposition", "0");
						startActivityForResult(intent, 1);
						this.finish();
						return;
					}
				}
			}
			// Reached on the error phrase, a bad status, a result other than "0", or a failed
			// getGwtApplication. The toast sent is code 200.
			Intent mainIntent = new Intent(this, LoginActivity.class);

			this.startActivity(mainIntent);
			this.finish();
			postMessage(200, 10);

		}
	}

	/**
	 * Walks DIR0, DIR1, … in section DirList and returns the number of keys read minus one. For
	 * example, DIR0=A, DIR1=B and a missing DIR2 give i=2, so it returns 1. One directory returns
	 * 0, and no DirList keys return -1. A "DIR_Null" entry is counted but gets no name lookup.
	 */
	private int getDirlistData() {
		String key = null;
		String getname;
		ArrayList<String> Dataname = new ArrayList<String>();
		int i = 0;// 序号

		int j = 0;
		do {
			key = FIni.getValue("DirList", "DIR" + i);
			if (key == null) {
				break;
			}

			if (key.equals("DIR_Null")) {
				i++;
				continue;
			}

			Dataname.add(key);

			for (; j < Dataname.size(); j++) {
				Map<String, Object> map = new HashMap<String, Object>();
				getname = Dataname.get(j);
				String s = FIni.getValue(getname, "name").trim();
				map.put("title", s);
				map.put("img", null);

				i++;

			}

		} while (true);
		return i - 1;

	}

	/**
	 * Returns 0 after filling FLoginPara and newvirtualflag. It returns 1 if either request
	 * throws. It needs FIni to still hold the app-list reply with the [Login] section.
	 */
	private int getGwtApplication() {
		crypt = new EnDeCryptClass();
		String httpresult;
		FLoginPara = new String[10];

		String UDID = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// The finger is "N" followed by the first 8 characters of the ANDROID_ID's MD5 in upper
		// case. It is also stored as FLoginPara[6].
		String AndoridUID = crypt.MD5((UDID));

		AndoridUID = AndoridUID.substring(0, 8);
		AndoridUID = AndoridUID.toUpperCase();
		AndoridUID = "N" + AndoridUID;
		FLoginPara[6] = AndoridUID;
		LName = FIni.getValue("Login", "LName");
		LPWD = FIni.getValue("Login", "LPWD");
		String loginName = LName;
		try {
			loginName = URLEncoder.encode(LName, "GB2312");
		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();
		}
		LName = loginName;
		String servertype = "0";
		String authtype = "&AuthType=" + servertype;
		String url = "http://" + hostname + ":" + port
				+ "/RAPAgent.XGI?CMD=GETApplication&Language=ZH-CN"
				+ "&User=";
		String name = LName + "&PWD=";
		String pwd = LPWD + "&Auth_Flag=" + authtype + "&AppID=" + FAppIDList
				+ "&Computer=Android" + "&Finger=" + AndoridUID;
		url = url + name + pwd;
		HttpGetClass applicationGet = new HttpGetClass(url);
		try {
			applicationGet.Execute();
		} catch (Exception e) {
			postMessage(100, 10);
			return 1;
		}
		applicationReply = applicationGet.gethttpstr();
		try {
			loginName = URLEncoder.encode(LName, "GB2312");
		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();
		}
		LName = loginName;
		// The version request runs before the application reply is parsed, because both replies
		// are loaded into FIni one after the other.
		String getVersionUrl = "http://" + hostname + ":" + port
				+ "/RAPAgent.XGI?CMD=GetClientExeVer&Language=ZH-CN";
		HttpGetClass getVersionGet = new HttpGetClass(getVersionUrl);
		try {
			getVersionGet.Execute();
		} catch (Exception e) {
			postMessage(100, 10);
			return 1;
		}
		httpresult = getVersionGet.gethttpstr();
		ByteArrayInputStream bis = new ByteArrayInputStream(
				httpresult.getBytes());
		FIni = new IniClass(bis);
		String getVersion = FIni.getValue("result", "Version");
		// Only the major part of Version is compared. For example, "6.2.1" gives 6, so the flag is
		// "1"; "5.9" gives "0".
		int i1 = Integer.parseInt(getVersion.split("\\.")[0]);
		if (i1 < 6)
			this.newvirtualflag = String.valueOf(0);
		else
			this.newvirtualflag = String.valueOf(1);

		// FIni is switched to the GETApplication reply; every lookup after this reads that reply.
		bis = new ByteArrayInputStream(applicationReply.getBytes());
		FIni = new IniClass(bis);
		FLoginPara[0] = FIni.getValue("Server", "Server_address");

		String server_address = FLoginPara[0];

		// Server_address has the form "host:port". The two parts become FLoginPara[0] and
		// FLoginPara[1].
		String[] get_param = server_address.split(":");
		FLoginPara[0] = get_param[0];
		FLoginPara[1] = get_param[1];

		try {
			// User, password and domain are stored in the reply in encoded form and are turned
			// back into text with getDeCrityStr. If that throws, the slot stays null.
			FLoginPara[2] = crypt.getDeCrityStr(FIni.getValue("Server",
					"Login_user"));
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		try {
			FLoginPara[3] = crypt.getDeCrityStr(FIni.getValue("Server",
					"Login_password"));
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		try {
			FLoginPara[8] = crypt.getDeCrityStr(FIni.getValue("Server",
					"Login_domain"));
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		FLoginPara[4] = FIni.getValue("Farm", "SessionID");
		String ShellPath = FIni.getValue("Server", "RapShellPath");

		try {
			convertstring = ShellPath.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			ShellPath = new String(convertstring, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The shell path goes through a UTF-8 byte round trip, then EnDeCryptClass.decode and
		// crypt, before it is stored in FLoginPara[5].
		byte[] decodechar = EnDeCryptClass.decode(ShellPath.toCharArray());
		ShellPath = EnDeCryptClass.crypt(decodechar);

		FLoginPara[5] = ShellPath;
		String Servertype = FIni.getValue("Server", "ServerIPType");
		FLoginPara[7] = Servertype;

		return 0;
	}

	/**
	 * Builds the SessionActivity intent from FLoginPara, the values from the app-list step, and
	 * the first saved row. The width and height read from the display are not passed on.
	 */
	protected void goAndConnect() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float width = dm.widthPixels;
		float height = dm.heightPixels;

		host = HostInfo.getHostInfo(splash.this.getApplicationContext());
		ServerDao serverDao = new ServerDao(context);
		serverDao.open();

		Cursor cur = serverDao.fetchAllData();
		cur.moveToFirst();
		// socketport is parsed as an int. If the value is not numeric, parseInt throws.
		int fileport = Integer.parseInt(cur.getString(cur
				.getColumnIndex("socketport")));
		String fileuser = cur.getString(cur.getColumnIndex("userid"));
		String ip = cur.getString(cur.getColumnIndex("ip"));
		cur.close();
		serverDao.close();

		Intent intent = new Intent(this, SessionActivity.class);

		intent.putExtra("host", host);
		intent.putExtra("newvirtualflag", this.newvirtualflag);
		intent.putExtra("hostname", this.FLoginPara[0]);
		intent.putExtra("GWTport", this.FLoginPara[1]);
		intent.putExtra("loginusename", this.FLoginPara[2]);
		intent.putExtra("pwd", this.FLoginPara[3]);
		intent.putExtra("sessionid", this.FLoginPara[4]);
		intent.putExtra("ShellPath", this.FLoginPara[5]);
		intent.putExtra("AndroidMemi", this.FLoginPara[6]);

		intent.putExtra("appid", this.FAppIDList);

		intent.putExtra("Servertype", this.FLoginPara[7]);
		intent.putExtra("domain", this.FLoginPara[8]);
		// Both "isdesktop" and "IsDesktop" are set to "0", so either key name finds a value.
		intent.putExtra("isdesktop", "0");
		intent.putExtra("TheAgentPage", "RAPAGENT.xgi");
		intent.putExtra("Count", appcount);
		intent.putExtra("IsDesktop", "0");
		intent.putExtra("Host", hostname);
		intent.putExtra("Port", port);
		intent.putExtra("port", fileport);
		intent.putExtra("ip", ip);
		intent.putExtra("userId", fileuser);
		intent.putExtra("serverposition", String.valueOf(0));
		startActivity(intent);
	}
}
