/*
 * Shows the installed and server app versions and, on request, downloads and installs a newer APK.
 * onCreate reads the installed version name from the package manager, and the server version and
 * URL from LibFreeRDP.request_version(). It then wires two clicks: the refresh button either shows
 * a toast through the handler or registers a receiver and starts apk_download_thread. The thread
 * streams the file into the private directory, posts integer-coded messages to the handler, and
 * then calls install. The static download_flag is set while a download runs and makes back and
 * escape move the task to the background instead of finishing.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.services.LibFreeRDP;
import com.solvotor.gwtclient.util.FileUtil;
import com.solvotor.gwtclient.util.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RefreshActivity extends Activity
{
	private LinearLayout layout_refresh_esc;
	private Button button_refresh;
	private FileUtil fileutil;
	private ProgressBar progressBar;
	private String clientVersion, cloudVersion, rootpath;
	private VersionInfo VersionInfo;
	private TextView client_version;
	private TextView server_version;
	/**
	 * Static, so every instance of this activity shares it; it is true from the start of run() in
	 * apk_download_thread until that download ends.
	 */
	static boolean download_flag;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refresh);

		fileutil = new FileUtil(this);
		rootpath = fileutil.privatePath() + "/";
		clientVersion = getCurrentVersion(getApplicationContext());
		// Its result supplies both the server version shown here and, through get_serverUrl, the
		// URL the download thread fetches later.
		VersionInfo = LibFreeRDP.request_version();
		cloudVersion = VersionInfo.get_serverVersion();

		client_version = (TextView) findViewById(R.id.client_version);
		client_version.setText(clientVersion);

		server_version = (TextView) findViewById(R.id.server_version);
		server_version.setText(cloudVersion);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		layout_refresh_esc = (LinearLayout) findViewById(R.id.layout_refresh_esc);
		layout_refresh_esc.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// While a download runs, escape only sends the task to the background (600), so
				// the activity is kept rather than finished; otherwise it closes the screen (200).
				if (download_flag != true)
				{
					handler.sendEmptyMessage(200);
				}
				else
				{
					handler.sendEmptyMessage(600);
				}
			}
		});
		button_refresh = (Button) findViewById(R.id.button_refresh);
		button_refresh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// isUpdateVersion is true when the installed version equals or is newer than the
				// server's, so only an older client starts a download.
				if (isUpdateVersion() == true)
				{
					handler.sendEmptyMessage(100);
				}
				else
				{
					// The receiver is registered on the application context under the "finish"
					// action before the thread starts, and it unregisters itself on the first such
					// broadcast.
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction("finish");
					getApplicationContext().registerReceiver(broadcastReceiver,
							intentFilter);
					new apk_download_thread().start();
				}
			}
		});
	}

	/* Handler Section */
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// Message codes: 100 shows a toast, 200 finishes, 300 and 400 show and hide the
			// progress bar, 500 sets progress from msg.obj (an Integer byte count), and 600 moves
			// the task to the back. They are posted by the click listeners, the back key and the
			// download thread.
			switch (msg.what)
			{
			case 100:
				Toast.makeText(RefreshActivity.this,
						"\u5df2\u4e3a\u6700\u65b0\u7248\u672c", Toast.LENGTH_SHORT)
						.show();
				break;
			case 200:
				finish();
				break;
			case 300:
				progressBar.setVisibility(View.VISIBLE);
				break;
			case 400:
				progressBar.setVisibility(View.INVISIBLE);
				break;
			case 500:
				progressBar.setProgress((Integer) msg.obj);
				break;
			case 600:
				moveTaskToBack(true);
				break;
			}
			super.handleMessage(msg);
		}

	};
	/* Handler Section End */

	/* BroadcastReceiver Section */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Unregistering on the first broadcast pairs with the registration made on each
			// download click.
			getApplicationContext().unregisterReceiver(broadcastReceiver);
			finish();
		}
	};
	/* BroadcastReceiver Section End */

	public String getCurrentVersion(Context context)
	{
		// Stays an empty string if the package is not found.
		String versionName = "";
		try
		{
			versionName = context.getPackageManager().getPackageInfo(
					"com.solvotor.gwtclient", 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return versionName;
	}

	public int get_int_version(String version)
	{
		String[] number = version.split("\\.");
		int res = (Integer.parseInt(number[0] + number[1] + number[2] + number[3]));
		return res;
	}

	/**
	 * Compares dot-separated parts left to right as integers, for as many parts as the client
	 * version has. Client 1.2.10 against server 1.2.9 returns true at the third part, while client
	 * 1.2 against server 1.2.0 finds no difference and returns false. A non-numeric part throws
	 * NumberFormatException.
	 */
	public boolean isUpdateVersion()
	{
		String[] number_client, number_cloud;
		if (clientVersion.equals(cloudVersion))
		{
			return true;
		}
		else
		{

			number_client = clientVersion.split("\\.");
			number_cloud = cloudVersion.split("\\.");
			int client, server;
			for (int i = 0; i < number_client.length; i++)
			{
				client = Integer.parseInt(number_client[i]);
				server = Integer.parseInt(number_cloud[i]);
				if (client > server)
				{
					return true;
				}
				if (client < server)
				{
					return false;
				}

			}
		}
		return false;
	}

	/**
	 * Runs the download off the main thread; each click that reaches the else branch starts a new
	 * instance.
	 */
	class apk_download_thread extends Thread
	{
		@SuppressWarnings("deprecation")
		@Override
		public void run()
		{
			button_refresh.setClickable(false);
			download_flag = true;
			handler.sendEmptyMessage(300);
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(VersionInfo.get_serverUrl());
			HttpResponse response;
			try
			{
				response = client.execute(get);
				HttpEntity entity = response.getEntity();
				long length = entity.getContentLength();
				// The progress maximum is the Content-Length in bytes, matching the running byte
				// count sent with code 500.
				progressBar.setMax((int) length);
				InputStream is = entity.getContent();
				FileOutputStream fileOutputStream = null;
				if (is != null)
				{
					File file = new File(rootpath, "ics.apk");
					fileOutputStream = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int ch = -1;
					int count = 0;
					while ((ch = is.read(buf)) != -1)
					{
						fileOutputStream.write(buf, 0, ch);
						count += ch;
						if (count > 0)
						{
							Message msg = new Message();
							msg.what = 500;
							msg.obj = count;
							handler.sendMessage(msg);
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null)
					{
						fileOutputStream.close();
					}
					// Only a non-empty download finishes the screen and opens the installer; an
					// empty body falls through to the common tail below.
					if (count > 0)
					{
						handler.sendEmptyMessage(200);
						button_refresh.setClickable(true);
						download_flag = false;
						install();
					}
				}
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// However the download ended, the screen leaves the downloading state.
			button_refresh.setClickable(true);
			download_flag = false;
			handler.sendEmptyMessage(400);
			super.run();
		}
	}

	private void install()
	{
		// Mode 644 makes the file in the private directory readable by other apps, so the system
		// installer can open it.
		String command = "chmod " + "644" + " " + rootpath + "/ics.apk";
		try
		{
			java.lang.Runtime.getRuntime().exec(command);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// ACTION_VIEW with the APK MIME type hands the downloaded file to the package installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(rootpath, "ics.apk")),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret;
		// Only the first press of back is handled, and it is consumed; like escape, it backgrounds
		// the task during a download and finishes otherwise.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			if (download_flag == true)
			{
				handler.sendEmptyMessage(600);
			}
			else
			{
				handler.sendEmptyMessage(200);
			}
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
