/*
 * Builds a tappable list of applications from the sign-in answer, and on a tap fetches that
 * application's connection details from the gateway and starts the session screen. onCreate parses
 * the IniContent extra into FIni and fills FAppNames and FAppIds in step, so one list position
 * indexes both. A tap runs openApplication on a new thread because it makes blocking requests
 * through get. get picks httpsconn or HttpGetClass and always returns a parsable IniClass.
 * openApplication relies on the same intent for Host, Port and serverposition, and on FIni still
 * holding the Login section.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.dao.HostInfo;
import com.solvotor.gwtclient.db.ServerDao;
import com.solvotor.gwtclient.presentation.SessionActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The applications a sign-in opened: a gateway sign-in hands its answer in the IniContent extra
 * ([AppList_NULL] APP0, APP1… name one section each, whose name is shown); a cloud sign-in hands
 * none, and the list stays empty. A tapped application opens its session (openApplication).
 */
public class AppListActivity extends Activity {

	ListView FAppList;
	/**
	 * Display names, one per APPn key; FAppIds at the same index holds that section's app_id,
	 * which is null when the section lacks it.
	 */
	ArrayList<String> FAppNames = new ArrayList<String>();
	ArrayList<String> FAppIds = new ArrayList<String>();
	/**
	 * The parsed sign-in answer; null when no IniContent was given, and then the list has no rows
	 * to tap, so openApplication is never reached.
	 */
	IniClass FIni;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applist);
		FAppList = (ListView) findViewById(R.id.windowsApp_list);
		String content = getIntent().getStringExtra("IniContent");
		if (content != null) {
			FIni = new IniClass(new ByteArrayInputStream(content.getBytes()));
			String section;
			// Reads APP0, APP1 and so on in order, because the next key number is the count
			// already read; the loop stops at the first missing number, e.g. APP0 and APP2 without
			// APP1 yield one row.
			while ((section = FIni.getValue("AppList_NULL", "APP" + FAppNames.size())) != null) {
				String name = FIni.getValue(section, "name");
				FAppNames.add(name != null ? name : section);
				FAppIds.add(FIni.getValue(section, "app_id"));
			}
		}
		FAppList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, FAppNames));
		FAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// A plain thread keeps the blocking requests of openApplication off the main
				// thread.
				new Thread() {
					public void run() {
						openApplication(position);
					}
				}.start();
			}
		});
	}

	/**
	 * Asks the gateway the list came from for the application's connection (CMD=GETApplication with
	 * the [Login] that the sign-in appended), over the scheme and AuthType of the server it signed
	 * in with (serverposition), as splash.getGwtApplication does for a single application; then
	 * opens the session with the extras of splash.goAndConnect. Nothing opens when a request fails.
	 */
	void openApplication(int position) {
		Intent list = getIntent();
		// serverposition arrives as text and indexes ServerDao's rows in id order; parseInt throws
		// when the extra is missing or not a number.
		int server = Integer.parseInt(list.getStringExtra("serverposition"));
		ServerDao serverDao = new ServerDao(getApplicationContext());
		serverDao.open();
		Cursor cur = serverDao.fetchAllData();
		cur.moveToPosition(server);
		boolean https = cur.getInt(cur.getColumnIndex("usehttps")) == 1;
		// A stored authentication of 0 sends AuthType 0, and any other value sends 6.
		String authtype = cur.getInt(cur.getColumnIndex("authentication")) == 0 ? "0" : "6";
		// socketport and userid are the cloud-disk port and user that ServerDao keeps with each
		// row; they reach the session as the port and userId extras.
		int fileport = cur.getInt(cur.getColumnIndex("socketport"));
		String fileuser = cur.getString(cur.getColumnIndex("userid"));
		String ip = cur.getString(cur.getColumnIndex("ip"));
		cur.close();
		serverDao.close();

		EnDeCryptClass crypt = new EnDeCryptClass();
		// Device fingerprint: the letter N, then the first 8 hex digits of the MD5 of ANDROID_ID
		// in upper case, 9 characters in all; it is sent as Finger and passed on as AndroidMemi.
		String finger = "N" + crypt.MD5(Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID)).substring(0, 8).toUpperCase();
		// Host and Port come from the list's own intent, so both requests go to the gateway that
		// produced the list: scheme, Host, a colon, Port, then the agent path and the command.
		String base = (https ? "https://" : "http://") + list.getStringExtra("Host") + ":"
				+ list.getStringExtra("Port") + "/RAPAgent.XGI?CMD=";
		try {
			// The user name is URL-encoded as GB2312; URLEncoder.encode can throw
			// UnsupportedEncodingException, an IOException, which the catch below handles.
			IniClass app = get(https, base + "GETApplication&Language=ZH-CN&User="
					+ URLEncoder.encode(FIni.getValue("Login", "LName"), "GB2312")
					+ "&PWD=" + FIni.getValue("Login", "LPWD") + "&Auth_Flag=&AuthType=" + authtype
					+ "&AppID=" + FAppIds.get(position) + "&Computer=Android&Finger=" + finger);
			String address = app.getValue("Server", "Server_address");
			String version = get(https, base + "GetClientExeVer&Language=ZH-CN").getValue("result", "Version");
			// get never returns null, so a failed request shows up here as a missing value, and
			// the method returns without opening anything.
			if (address == null || version == null) {
				return;
			}
			// Copying the list's intent carries over every extra the sign-in passed, including
			// Host, Port and serverposition; only the IniContent answer is removed.
			Intent intent = new Intent(list);
			intent.removeExtra("IniContent");
			intent.setClass(this, SessionActivity.class);
			intent.putExtra("host", HostInfo.getHostInfo(getApplicationContext(), server));
			// newvirtualflag is 0 when the first character of Version is a digit below 6, and 1
			// otherwise; e.g. 5.2 gives 0 and 6.0 gives 1.
			intent.putExtra("newvirtualflag", Integer.parseInt(version.substring(0, 1)) < 6 ? "0" : "1");
			// Server_address has the form host:port, and splitting on the colon gives hostname and
			// GWTport; e.g. srv:1234 gives srv and 1234.
			intent.putExtra("hostname", address.split(":")[0]);
			intent.putExtra("GWTport", address.split(":")[1]);
			// Login_user, Login_password and Login_domain come as hex of key-XORed GB2312 bytes
			// and are turned back into text by getDeCrityStr.
			intent.putExtra("loginusename", crypt.getDeCrityStr(app.getValue("Server", "Login_user")));
			intent.putExtra("pwd", crypt.getDeCrityStr(app.getValue("Server", "Login_password")));
			intent.putExtra("sessionid", app.getValue("Farm", "SessionID"));
			intent.putExtra("ShellPath", EnDeCryptClass.crypt(EnDeCryptClass.decode(
					app.getValue("Server", "RapShellPath").toCharArray())));
			intent.putExtra("AndroidMemi", finger);
			intent.putExtra("appid", FAppIds.get(position));
			intent.putExtra("Servertype", app.getValue("Server", "ServerIPType"));
			intent.putExtra("domain", crypt.getDeCrityStr(app.getValue("Server", "Login_domain")));
			intent.putExtra("isdesktop", "0");
			intent.putExtra("TheAgentPage", "RAPAGENT.xgi");
			// port, ip and userId come from the saved server row, not from the gateway's answer.
			intent.putExtra("port", fileport);
			intent.putExtra("ip", ip);
			intent.putExtra("userId", fileuser);
			startActivity(intent);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The gateway's answer to a GET, over https or http; empty when the request fails. */
	private static IniClass get(boolean https, String url) {
		String body;
		if (https) {
			body = new httpsconn(url).connentUrl();
		} else {
			HttpGetClass http = new HttpGetClass(url);
			try {
				http.Execute();
			} catch (IOException e) {
				e.printStackTrace();
			}
			body = http.gethttpstr();
		}
		// A null body becomes an empty INI instead of null, so callers test the looked-up values
		// rather than the result; an http IOException is only logged, and the body is then taken
		// from gethttpstr as it stands.
		return new IniClass(new ByteArrayInputStream(body == null ? new byte[0] : body.getBytes()));
	}
}
