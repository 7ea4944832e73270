/*
 * Drives the login screen: it sets up the native connection layer, sizes the form to the display,
 * fills in the last user's branding, and signs in by user name and password, by a scanned QR code,
 * or by a view link that carries encoded login data. Each login runs on a worker thread that calls
 * LibFreeRDP.login_cloud and reports back only through Handler messages, so all dialogs, toasts
 * and navigation happen on the main thread. ProgressDialoghandler opens and closes the loading
 * dialog and the prompts, ErrHandler turns the native last-error code into a toast,
 * ActivityHandler moves on to the app list or the scanner, and companyhandler swaps the logo and
 * names. The shared fields QRID, QRGuid, QRAppId and lineType must be set before a worker or the
 * app list reads them.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.services.LibFreeRDP;
import com.solvotor.gwtclient.util.DialogUtil;
import com.solvotor.gwtclient.util.FileUtil;
import com.solvotor.gwtclient.util.PasswordInfo;
import com.solvotor.gwtclient.util.UserInfo;
import com.solvotor.gwtclient.zxing.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class LoginActivity extends Activity 
{
	private String TAG = "LoginActivity";
	static Context context;
	private UserInfo HistoryInfo;
	private FileUtil fileutil;
	private PasswordInfo lastLoginInfo;
	/**
	 * Single loading dialog: non-null while shown, and reset to null in closeDialog so that the
	 * next showDialog builds a fresh one.
	 */
	private Dialog dialog;
	private SFProgrssDialog m_customProgrssDialog;
	/**
	 * Fixed arguments to initialize_thinappconn: client_type goes in the second slot and type in
	 * the last.
	 */
	private static final short type = 1;
	private static final short client_type = 2;
	private short[] version;
	private String ver[];
	/**
	 * Zero means no app id. Only a link login sets it, and ActivityHandler adds the appid extra
	 * only when it is non-zero.
	 */
	private int QRAppId = 0;
	/**
	 * Login mode passed to login_cloud. User mode sends the user name and the MD5 of the password;
	 * QR mode is used by both the scan and the link logins and sends QRID and QRGuid.
	 */
	private static final short login_type_user = 0;// 用户登录
	private static final short login_type_qrcode = 1;// 二维码登录
	private static final int CLD_ERROR_NOERROR = 0;
	/**
	 * Always zero here; it is passed as the local port to initialize_thinappconn.
	 */
	private short local_port = 0;
	/**
	 * One-based index of the selected line: lines[lineType - 1] gives its label, and the value is
	 * forwarded to AppListActivity as the LineType extra.
	 */
	private int lineType = 1;

	/**
	 * Codes that ErrHandler matches against LibFreeRDP.thinapp_last_error(), each mapped to one
	 * error string. CLD_ERROR_NOERROR has no case, so it falls to the default branch and shows
	 * nothing.
	 */
	private static final int CLD_ERROR_UNKNOW = 1;
	private static final int CLD_ERROR_CLOUD_REFUSE = 2;
	private static final int CLD_ERROR_USER_PASSWD = 3;
	private static final int CLD_ERROR_LICENSE_EXPIRED = 4;
	private static final int CLD_ERROR_SERVER_DISCONN = 5;
	private static final int CLD_ERROR_MUST_UPGRADE = 6;
	private static final int CLD_ERROR_NO_CLOUD_SERVER = 7;
	private static final int CLD_ERROR_CLIENT_TYPE = 8;
	private static final int CLD_ERROR_NO_APPLICATION = 9;
	private static final int CLD_ERROR_DATABASE = 10;
	private static final int CLD_ERROR_QRCODE_INVALID = 11;
	private static final int CLD_ERROR_QRCODE_OUTTIME = 12;
	private static final int CLD_ERROR_INVALID_CLIENT = 13;
	private static final int CLD_ERROR_NO_USER_SERVER = 14;
	private static final int CLD_ERROR_USER_INACTIVE = 15;
	private static final int CLD_ERROR_TOO_MANY_CONN = 16;
	private static final int CLD_ERROR_DIS_REMOTE = 17;
	private static final int CLD_ERROR_BANED_CLIENT = 18;
	private static final int CLD_ERROR_CONNECTAPPSERVERFAIL = 19;
	private static final int CLD_ERROR_CONNECTBALANCEFAIL = 20;
	private static final int CLD_ERROR_NATFAIL = 21;
	private String rootpath;
	/**
	 * Also error codes for ErrHandler; both header codes share the same message.
	 */
	private static final int CLD_SRVHEADER=45;
	private static final int CLD_SRVHEADERRSP=46;
	private static final int CLD_ERROR_CONNECTCLOUDFAIL=47;
	private EnDeCryptClass crypt = new EnDeCryptClass();

	private int displayWidth;
	private int displayHeight;

	private String computername;
	private String finger;
	/**
	 * Filled either from a scan result in onActivityResult or from link data in startWithUrl, then
	 * read by the QR and link workers. QRType is stored but not passed to login_cloud.
	 */
	private String QRGuid;
	private String QRType;
	private String QRID;

	/**
	 * Each holds the most recently started worker of its kind. A new Thread is built for every
	 * attempt because a Thread cannot be started twice.
	 */
	private Thread LoginQrLoginCloudThread;
	private Thread LoginUrlLoginCloudThread;
	private Thread LoginUserLoginCloudThread;

	private TextView textview1;
	private ImageView imageview_logo_login;
	private TextView textview2;
	private TextView textview_oem_login;
	private TextView textview3;
	private TextView textview4;
	private TextView textview_company_login;
	private EditText edit_user;
	private EditText edit_password;
	private TextView edit_line;
	private Button button_qr_login;
	private Button button_user_login;
	private TextView textview5;
	private PopupWindow popupWindow;
	private ListView pop_window_listview;
	/**
	 * Line labels from R.array.select_line_types, indexed by lineType - 1. The popup list uses the
	 * same array, so list positions and labels match.
	 */
	private String[] lines;
	private Drawable drawable;
	private Drawable drawable1;
	private RelativeLayout rLayout;
	private LinearLayout layout_login;
	private LinearLayout layout_login_top;

	/**
	 * Order matters here. The native layer is initialised before any LibFreeRDP request, and
	 * initview runs before any companyhandler message is handled because those handlers write into
	 * the views. startWithUrl runs before the saved-user prefill so that a link login skips the
	 * prefill. The companyhandler messages are queued on the main looper and run only after
	 * onCreate returns.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		fileutil = new FileUtil(this);
		lastLoginInfo = new PasswordInfo();
		HistoryInfo = new UserInfo();
		rootpath = fileutil.privatePath() + "/";
		String local_ip = getLocalIpAddress();
		LibFreeRDP.initialize_thinappconn(rootpath, client_type, local_port,
				local_ip, type);
		// Device fingerprint is the first nine characters of ANDROID_ID; an id shorter than nine
		// characters makes substring throw.
		finger = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).substring(0, 9);// finger 取前9个字符
		computername = Build.MODEL;
		// Version name is split on dots, so "2.1.5" gives {2, 1, 5}. Every segment must be a
		// number in short range, or Short.valueOf throws NumberFormatException.
		ver = getCurrentVersion(getApplicationContext()).split("\\.");
		version = new short[ver.length];
		Log.d(TAG, "ver.length............=" + ver.length);
		for (int i = 0; i < ver.length; i++) 
		{
			version[i] = Short.valueOf(ver[i]);
		}

		initview();

		// If a link login was started, the prefill is skipped. Otherwise the screen shows the last
		// user name and that user's saved branding, and falls back to the defaults (message 700)
		// when there is no name or no history.
		boolean Loginflag = startWithUrl();
		if (!Loginflag) {
			lastLoginInfo = LibFreeRDP.request_last_user_logined(rootpath);
			if (!lastLoginInfo.get_last_username().equalsIgnoreCase("")) {
				edit_user.setText(lastLoginInfo.get_last_username());
				HistoryInfo = LibFreeRDP.request_history_user_base_info(
						rootpath, lastLoginInfo.get_last_username());
				if (HistoryInfo != null) {
					if (!HistoryInfo.get_logo_path().equalsIgnoreCase("")) {
						companyhandler.sendEmptyMessage(100);
					} else {
						companyhandler.sendEmptyMessage(200);
					}
					if (!HistoryInfo.get_oem_name().equalsIgnoreCase("")) {
						companyhandler.sendEmptyMessage(300);
					} else {
						companyhandler.sendEmptyMessage(400);
					}
					if (!HistoryInfo.get_company().equalsIgnoreCase("")) {
						companyhandler.sendEmptyMessage(500);
					} else {
						companyhandler.sendEmptyMessage(600);
					}
				} else {
					companyhandler.sendEmptyMessage(700);
				}
			} else {
				companyhandler.sendEmptyMessage(700);
			}
		}
	}

	/**
	 * Sizes widgets as fractions of the display in pixels, adding 0.5 before the int cast so the
	 * result rounds. On a 1080 x 1920 screen the top area is 1920 * 0.38 + 0.5 = 730.1, so 730 px.
	 * The input fields are 1080 * 0.6 + 0.5 = 648.5, so 648 px wide, and 1920 * 0.08 + 0.5 =
	 * 154.1, so 154 px high.
	 */
	private void initview() 
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;

		layout_login = (LinearLayout) findViewById(R.id.layout_login);
		// Touching the background hides the soft keyboard through TouchListener.
		layout_login.setOnTouchListener(TouchListener);

		layout_login_top = (LinearLayout) findViewById(R.id.layout_login_top);
		LinearLayout.LayoutParams layout_login_topparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (displayHeight * 0.38F + 0.5F));
		layout_login_top.setLayoutParams(layout_login_topparams);

		textview1 = (TextView) findViewById(R.id.textview1);
		LinearLayout.LayoutParams textview1params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (displayHeight * 0.08F + 0.5F));
		textview1.setLayoutParams(textview1params);

		imageview_logo_login = (ImageView) findViewById(R.id.imageview_logo_login);
		LinearLayout.LayoutParams imageview_logo_loginparams = new LinearLayout.LayoutParams(
				(int) (displayHeight * 0.12F + 0.5F),
				(int) (displayHeight * 0.12F + 0.5F));
		imageview_logo_login.setLayoutParams(imageview_logo_loginparams);

		textview2 = (TextView) findViewById(R.id.textview2);
		LinearLayout.LayoutParams textview2params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (displayHeight * 0.04F + 0.5F));
		textview2.setLayoutParams(textview2params);

		textview_oem_login = (TextView) findViewById(R.id.textview_oem_login);
		LinearLayout.LayoutParams textview_oem_loginparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				(int) (displayHeight * 0.04F + 0.5F));
		textview_oem_login.setLayoutParams(textview_oem_loginparams);

		textview3 = (TextView) findViewById(R.id.textview3);
		LinearLayout.LayoutParams textview3params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (displayHeight * 0.02F + 0.5F));
		textview3.setLayoutParams(textview3params);

		textview_company_login = (TextView) findViewById(R.id.textview_company_login);
		LinearLayout.LayoutParams textview_company_loginparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				(int) (displayHeight * 0.04F + 0.5F));
		textview_company_login.setLayoutParams(textview_company_loginparams);

		edit_user = (EditText) findViewById(R.id.edit_user);
		LinearLayout.LayoutParams edit_userparams = new LinearLayout.LayoutParams(
				(int) (displayWidth * 0.6F + 0.5F),
				(int) (displayHeight * 0.08F + 0.5F));
		edit_user.setLayoutParams(edit_userparams);
		// Leaving the user field reloads that user's branding.
		edit_user.setOnFocusChangeListener(FocusChangeListener);

		edit_password = (EditText) findViewById(R.id.edit_password);
		LinearLayout.LayoutParams edit_passwordparams = new LinearLayout.LayoutParams(
				(int) (displayWidth * 0.6F + 0.5F),
				(int) (displayHeight * 0.08F + 0.5F));
		edit_password.setLayoutParams(edit_passwordparams);
		// Pressing done on the password keyboard starts the same login as the button.
		edit_password
				.setOnEditorActionListener(EditorActionListener);

		edit_line = (TextView) findViewById(R.id.edit_line);
		LinearLayout.LayoutParams edit_lineparams = new LinearLayout.LayoutParams(
				(int) (displayWidth * 0.6F + 0.5F),
				(int) (displayHeight * 0.08F + 0.5F));
		edit_line.setLayoutParams(edit_lineparams);
		edit_line.setOnClickListener(ClickListener);

		button_user_login = (Button) findViewById(R.id.button_user_login);
		LinearLayout.LayoutParams button_user_loginparams = new LinearLayout.LayoutParams(
				(int) (displayWidth * 0.7F + 0.5F),
				(int) (displayHeight * 0.08F + 0.5F));
		button_user_login.setLayoutParams(button_user_loginparams);
		button_user_login.setOnClickListener(ClickListener);
		button_qr_login = (Button) findViewById(R.id.button_qr);
		button_qr_login.setOnClickListener(ClickListener);

		textview5 = (TextView) findViewById(R.id.textview5);
		LinearLayout.LayoutParams textview5params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (displayHeight * 0.05F + 0.5F));
		textview5.setLayoutParams(textview5params);

		lines = getResources().getStringArray(R.array.select_line_types);
		// lineType starts at 1, so the first label is shown.
		edit_line.setText("当前网络：" + lines[lineType - 1]);

		drawable = getResources().getDrawable(R.drawable.iconfont_mima);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		drawable1 = getResources().getDrawable(R.drawable.iconfont_jiantou);
		drawable1.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());

		// Backdrop that showPopupWindow dims while the line list is open; it starts transparent.
		rLayout = (RelativeLayout) findViewById(R.id.line_switch_bg);
		rLayout.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Short toast from a string resource. It must run on the main thread, so the workers reach it
	 * only through ErrHandler.
	 */
	private void showMessage(int msgid) 
	{
		Toast.makeText(this, getResources().getString(msgid),Toast.LENGTH_SHORT).show();
	}

	/**
	 * QR-scan worker. It logs in only when get_thinapp_status() is zero or below; otherwise it
	 * returns without sending any message. On either outcome it first closes the loading dialog
	 * (200), then either opens the app list (ActivityHandler 100) or posts the native last error
	 * to ErrHandler.
	 */
	private Runnable LoginQrLoginCloudRunnable = new Runnable() 
	{
		public void run() 
		{
			if (LibFreeRDP.get_thinapp_status() <= 0) 
			{
				boolean qr_status = LibFreeRDP.login_cloud(QRID, QRGuid,finger, computername,login_type_qrcode, true, version);
				if (qr_status) {
					ProgressDialoghandler.sendEmptyMessage(200);
					ActivityHandler.sendEmptyMessage(100);
				} else {
					ProgressDialoghandler.sendEmptyMessage(200);
					ErrHandler.sendEmptyMessage(LibFreeRDP.thinapp_last_error());
				}
			}
		}
	};

	/**
	 * User worker. It follows the same flow as the QR worker but sends the typed user name and the
	 * MD5 of the typed password in user login mode. The fields are read when the thread runs, not
	 * when the button was pressed.
	 */
	private Runnable LoginUserLoginCloudRunnable = new Runnable() 
	{
		public void run() 
		{
			if (LibFreeRDP.get_thinapp_status() <= 0) 
			{
				boolean user_status = LibFreeRDP.login_cloud(edit_user.getText().toString(), crypt.MD5(edit_password.getText().toString()),finger, computername,login_type_user, true,version);
				if (user_status) 
				{
					ProgressDialoghandler.sendEmptyMessage(200);
					ActivityHandler.sendEmptyMessage(100);
				} 
				else
				{
					ProgressDialoghandler.sendEmptyMessage(200);
					ErrHandler.sendEmptyMessage(LibFreeRDP.thinapp_last_error());
				}
			}
		}
	};

	/**
	 * Link worker. It makes the same call as the QR worker and differs only in being started from
	 * startWithUrl, which also sets QRAppId.
	 */
	private Runnable LoginUrlLoginCloudRunnable = new Runnable()
	{
		public void run() 
		{
			if (LibFreeRDP.get_thinapp_status() <= 0)
			{
				boolean url_status = LibFreeRDP.login_cloud(QRID, QRGuid,finger, computername, login_type_qrcode, true,version);
				if (url_status)
				{
					ProgressDialoghandler.sendEmptyMessage(200);
					ActivityHandler.sendEmptyMessage(100);
				} 
				else
				{
					ProgressDialoghandler.sendEmptyMessage(200);
					ErrHandler.sendEmptyMessage(LibFreeRDP.thinapp_last_error());
				}
			}
		}
	};

	/**
	 * Created on the main thread as a field initialiser, so it is bound to the main looper. The
	 * what value is the native error code and selects the toast text; codes without a case, such
	 * as 0, show nothing.
	 */
	private Handler ErrHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			switch (msg.what) 
			{
			case CLD_SRVHEADER:
				showMessage(R.string.error_28);
				break;
			case CLD_SRVHEADERRSP:
				showMessage(R.string.error_28);
				break;
			case CLD_ERROR_CONNECTCLOUDFAIL:
				showMessage(R.string.error_26);
				break;
			case CLD_ERROR_UNKNOW:
				showMessage(R.string.error_6);
				break;
			case CLD_ERROR_CLOUD_REFUSE:
				showMessage(R.string.error_7);
				break;
			case CLD_ERROR_USER_PASSWD:
				showMessage(R.string.error_8);
				break;
			case CLD_ERROR_LICENSE_EXPIRED:
				showMessage(R.string.error_9);
				break;
			case CLD_ERROR_SERVER_DISCONN:
				showMessage(R.string.error_10);
				break;
			case CLD_ERROR_MUST_UPGRADE:
				showMessage(R.string.error_11);
				break;
			case CLD_ERROR_NO_CLOUD_SERVER:
				showMessage(R.string.error_12);
				break;
			case CLD_ERROR_CLIENT_TYPE:
				showMessage(R.string.error_13);
				break;
			case CLD_ERROR_NO_APPLICATION:
				showMessage(R.string.error_14);
				break;
			case CLD_ERROR_DATABASE:
				showMessage(R.string.error_15);
				break;
			case CLD_ERROR_QRCODE_INVALID:
				showMessage(R.string.error_16);
				break;
			case CLD_ERROR_QRCODE_OUTTIME:
				showMessage(R.string.error_17);
				break;
			case CLD_ERROR_INVALID_CLIENT:
				showMessage(R.string.error_18);
				break;
			case CLD_ERROR_NO_USER_SERVER:
				showMessage(R.string.error_19);
				break;
			case CLD_ERROR_USER_INACTIVE:
				showMessage(R.string.error_20);
				break;
			case CLD_ERROR_TOO_MANY_CONN:
				showMessage(R.string.error_21);
				break;
			case CLD_ERROR_DIS_REMOTE:
				showMessage(R.string.error_22);
				break;
			case CLD_ERROR_BANED_CLIENT:
				showMessage(R.string.error_23);
				break;
			case CLD_ERROR_CONNECTAPPSERVERFAIL:
				showMessage(R.string.error_24);
				break;
			case CLD_ERROR_CONNECTBALANCEFAIL:
				showMessage(R.string.error_25);
				break;
			case CLD_ERROR_NATFAIL:
				showMessage(R.string.error_27);
				break;
			// These numeric codes have no named constant, but each still maps to one fixed
			// message.
			case 100:
				showMessage(R.string.error_29);
				break;
			case 32769:
				showMessage(R.string.error_1);
				break;
			case 32770:
				showMessage(R.string.error_2);
				break;
			case 32771:
				showMessage(R.string.error_3);
				break;
			case 32772:
				showMessage(R.string.error_4);
				break;
			case 32773:
				showMessage(R.string.error_5);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Message 100 moves to the app list after a successful login. It marks the app list as the
	 * current activity through FileUtil and finishes this screen, so pressing back does not return
	 * here. Message 200 opens the scanner, whose result arrives in onActivityResult.
	 */
	private Handler ActivityHandler = new Handler() 
	{
		public void handleMessage(android.os.Message msg) 
		{
			switch (msg.what) 
			{
			case 100:
				Intent intent = new Intent(LoginActivity.this,
						AppListActivity.class);
				fileutil.setactivityflag("applist");
				if (QRAppId != 0) {
					intent.putExtra("appid", QRAppId);
				}
				intent.putExtra("LineType", lineType);
				startActivity(intent);
				finish();
				break;
			case 200:
				Intent intent2 = new Intent(LoginActivity.this,
						CaptureActivity.class);
				startActivityForResult(intent2, 2);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Message 100 shows the loading dialog and 200 closes it. 300 warns about unreadable QR data,
	 * 400 asks whether to exit, and 500 asks whether to leave while RefreshActivity.download_flag
	 * is set.
	 */
	private Handler ProgressDialoghandler = new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			switch (msg.what) 
			{
			case 100:
				showDialog("正在连接服务器，请稍候...");
				break;
			case 200:
				closeDialog();
				break;
			case 300:
				DialogUtil.Alert(LoginActivity.this,getResources().getString(R.string.prompt), 
							     getResources().getString(R.string.qrerror),
							     getResources().getString(R.string.yes),
							     new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
				break;
			case 400:
				DialogUtil.showYesNoPrompt(LoginActivity.this,
						getResources().getString(R.string.prompt),
						getResources().getString(R.string.exit), 
						getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1) {
						// Releases the native connection before ending the process with
						// System.exit(0).
						LibFreeRDP.finalize_thinappconn();
						System.exit(0);
					}
				}, getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface arg0, int arg1) 
					{
						arg0.dismiss();
					}
				});
				break;
			case 500:
				DialogUtil.showYesNoPrompt(LoginActivity.this,
						getResources().getString(R.string.prompt), 
						getResources().getString(R.string.isdownload), 
						getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface arg0, int arg1) 
					{
						// Releases the native connection, broadcasts the action "finish" to any
						// registered receivers, then closes this screen.
						LibFreeRDP.finalize_thinappconn();
						Intent intent = new Intent();
						intent.setAction("finish");
						sendBroadcast(intent);
						finish();
					}
				}, getResources().getString(R.string.no),
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1) 
					{
						arg0.dismiss();
					}
				});
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Updates the branding from HistoryInfo. Messages 100, 300 and 500 use the saved logo, OEM
	 * name and company; 200, 400 and 600 use the built-in defaults; 700 resets all three at once.
	 * HistoryInfo is read when the message is handled, so it must still hold the user that
	 * triggered it.
	 */
	private Handler companyhandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what) {
			case 100:
				imageview_logo_login.setImageBitmap(fileutil
						.getLoacalBitmap(HistoryInfo.get_logo_path()));
				break;
			case 200:
				imageview_logo_login.setImageResource(R.drawable.ics);
				break;
			case 300:
				textview_oem_login.setText(HistoryInfo.get_oem_name());
				break;
			case 400:
				textview_oem_login.setText("示例云桌面");
				break;
			case 500:
				textview_company_login.setText(HistoryInfo.get_company());
				break;
			case 600:
				textview_company_login.setText("示例软件集团");
				break;
			case 700:
				imageview_logo_login.setImageResource(R.drawable.ics);
				textview_oem_login.setText("示例云桌面");
				textview_company_login.setText("示例软件集团");
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs only when focus is lost. It looks up saved branding for whatever name is typed, and
	 * falls back to all defaults through 700 when the lookup gives null.
	 */
	private View.OnFocusChangeListener FocusChangeListener = new View.OnFocusChangeListener() 
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (!hasFocus)
			{
				HistoryInfo = LibFreeRDP.request_history_user_base_info(rootpath, edit_user.getText().toString());

				if (HistoryInfo != null) 
				{
					if (!HistoryInfo.get_logo_path().equalsIgnoreCase("")) 
					{
						companyhandler.sendEmptyMessage(100);
					} 
					else 
					{
						companyhandler.sendEmptyMessage(200);
					}
					if (!HistoryInfo.get_oem_name().equalsIgnoreCase("")) 
					{
						companyhandler.sendEmptyMessage(300);
					} else {
						companyhandler.sendEmptyMessage(400);
					}
					if (!HistoryInfo.get_company().equalsIgnoreCase("")) 
					{
						companyhandler.sendEmptyMessage(500);
					} else {
						companyhandler.sendEmptyMessage(600);
					}
				}
				else
				{
					companyhandler.sendEmptyMessage(700);
				}
			}
		}
	};

	/**
	 * Only IME_ACTION_DONE starts a login. Returning false leaves the default editor handling in
	 * place.
	 */
	private EditText.OnEditorActionListener EditorActionListener = new EditText.OnEditorActionListener() 
	{
		public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2)
		{
			if (arg1 == EditorInfo.IME_ACTION_DONE) 
			{
				ProgressDialoghandler.sendEmptyMessage(100);
				LoginUserLoginCloudThread = new Thread(
						LoginUserLoginCloudRunnable);
				LoginUserLoginCloudThread.start();
			}
			return false;
		}
	};

	/**
	 * Returns whether the keyboard was hidden. With no focused view there is nothing to hide, and
	 * the touch is not consumed.
	 */
	private View.OnTouchListener TouchListener = new View.OnTouchListener() 
	{

		public boolean onTouch(View arg0, MotionEvent arg1) 
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View focus = getCurrentFocus();
			if (focus == null) {
				return false;
			}
			return imm.hideSoftInputFromWindow(focus
					.getWindowToken(), 0);
		}
	};

	/**
	 * Routes by view id. The login button shows the dialog and starts the user worker, the QR
	 * button goes through ActivityHandler to the scanner, and the line field opens the line popup.
	 */
	private View.OnClickListener ClickListener = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			switch (view.getId()) {
			case R.id.button_user_login:
				ProgressDialoghandler.sendEmptyMessage(100);
				LoginUserLoginCloudThread = new Thread(
						LoginUserLoginCloudRunnable);
				LoginUserLoginCloudThread.start();
				break;
			case R.id.button_qr:
				ActivityHandler.sendEmptyMessage(200);
				break;
			case R.id.edit_line:
				showPopupWindow(view);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Any RESULT_OK result is parsed as scan text, because the request code is not checked. The
	 * text must split into exactly three comma fields: "a,b,c" gives QRID a, QRType b and QRGuid
	 * c. Any other count shows the QR error prompt, and no login starts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it)
	{
		super.onActivityResult(requestCode, resultCode, it);
		if (resultCode == Activity.RESULT_OK) 
		{
			String status = it.getStringExtra("status");
			String[] qrdata = status.split(",");
			if (qrdata.length != 3) {
				ProgressDialoghandler.sendEmptyMessage(300);
			} else {
				QRID = qrdata[0];
				QRType = qrdata[1];
				QRGuid = qrdata[2];
				ProgressDialoghandler.sendEmptyMessage(100);
				LoginQrLoginCloudThread = new Thread(LoginQrLoginCloudRunnable);
				LoginQrLoginCloudThread.start();
			}
		}

	}

	/**
	 * Returns the host address of the first non-loopback IPv4 address in interface enumeration
	 * order. It returns null when there is none or when the enumeration fails, and onCreate passes
	 * the result to the native init as is.
	 */
	public String getLocalIpAddress() 
	{
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress
									.getHostAddress())) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates the custom progress dialog once and reuses it, updating its message on every call.
	 * The dialog is made non-cancelable after it is shown.
	 */
	private void showCustomProgrssDialog(String msg) {
		if (m_customProgrssDialog == null) {
			m_customProgrssDialog = SFProgrssDialog
					.createProgrssDialog(LoginActivity.this);
		}

		if (m_customProgrssDialog != null) {
			m_customProgrssDialog.setMessage(msg);
			m_customProgrssDialog.show();
			m_customProgrssDialog.setCancelable(false);
		}
	}

	
	/**
	 * Dropping the reference makes the next show build a new dialog.
	 */
	private void hideCustomProgressDialog() 
	{
		if (m_customProgrssDialog != null) 
		{
			m_customProgrssDialog.dismiss();
			m_customProgrssDialog = null;
		}
	}

	/**
	 * Creates and shows a dialog only when none is open. A second call while one is showing keeps
	 * the first dialog and its message.
	 */
	private void showDialog(String msg) 
	{
		if (dialog == null) 
		{
			dialog = LoadingDialog.createLoadingDialog(this, msg);
			dialog.show();
		}
	}

	/**
	 * Does nothing when no dialog is open.
	 */
	private void closeDialog() 
	{
		if (dialog != null) 
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Reads versionName for the fixed package name passed here, not from the context's own
	 * package. Returns an empty string if that package is not found.
	 */
	public String getCurrentVersion(Context context) 
	{
		String version = "";
		try 
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					"com.solvotor.gwtclient", 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Consumes the first back press (repeat count 0) and shows a confirm prompt instead of
	 * closing. Held-key repeats and other keys go to the default handling. The prompt depends on
	 * RefreshActivity.download_flag: when set it gives the leave prompt (500), and when clear it
	 * gives the exit prompt (400).
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean status = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) 
		{
			if (RefreshActivity.download_flag) 
			{
				ProgressDialoghandler.sendEmptyMessage(500);
			} else {
				ProgressDialoghandler.sendEmptyMessage(400);
			}
			status = true;
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}

	/**
	 * Handles a view intent. The URI host is decrypted by EnDeCryptClass.getDeCrityStrRap and must
	 * split into exactly four comma fields: the first is QRID, the second QRGuid and the third the
	 * app id, and the fourth is not read. Returns true only when the link worker was started, so
	 * that onCreate skips the saved-user prefill.
	 */
	public boolean startWithUrl() 
	{
		boolean status = false;
		Intent intent = this.getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) 
		{
			Uri uri = intent.getData();
			if (uri != null)
			{
				try
				{
					String str = EnDeCryptClass.getDeCrityStrRap(uri.getHost());
					// An empty result ends here without a prompt, and the method returns false.
					if (!"".equals(str)) 
					{
						String[] qrdata = str.split(",");
						if (qrdata.length != 4) 
						{
							ProgressDialoghandler.sendEmptyMessage(300);
						} 
						else 
						{
							QRID = qrdata[0];
							QRGuid = qrdata[1];
							// A non-numeric third field throws NumberFormatException. It is caught
							// below and shows the QR error prompt instead of starting the login,
							// though QRID and QRGuid are already set by then.
							QRAppId = Integer.parseInt(qrdata[2]);
							ProgressDialoghandler.sendEmptyMessage(100);
							LoginUrlLoginCloudThread = new Thread(
									LoginUrlLoginCloudRunnable);
							LoginUrlLoginCloudThread.start();
							status = true;
						}
					}
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				} catch (NumberFormatException e)
				{
					ProgressDialoghandler.sendEmptyMessage(300);
				}
			}
		}
		return status;
	}
	
	/**
	 * Builds a new popup on every call. It lists the same line labels as lines, with the current
	 * line checked and scrolled into view.
	 */
	private void showPopupWindow(View parent) 
	{
		View contentView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.pop_window, null);
		pop_window_listview = (ListView) contentView.findViewById(R.id.pop_window_listview);
		pop_window_listview.setAdapter(ArrayAdapter.createFromResource(
				LoginActivity.this, R.array.select_line_types, R.layout.listview_item1));
		pop_window_listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
			{
				// List positions are zero-based and lineType is one-based. Tapping the third row
				// gives arg2 = 2, so lineType = 3 and the label is lines[2].
				lineType = arg2 + 1;
				edit_line.setText("线路选择：" + lines[lineType - 1]);
				if (popupWindow != null) 
				{
					popupWindow.dismiss();
				}
			}
		});
		pop_window_listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		pop_window_listview.setItemChecked(lineType - 1, true);
		pop_window_listview.setSelection(lineType - 1);
		// Dims the backdrop with black at alpha 0x66 while the list is open; the touch interceptor
		// below clears it again.
		rLayout.setBackgroundColor(0x66000000);
		// Focusable popup that is 80% as wide as the anchor. It is shifted right by 10% of the
		// anchor width so it sits centred under the anchor.
		popupWindow = new PopupWindow(contentView, (int) (parent.getWidth() * 0.8), LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Any touch dispatched to the popup clears the dim. Returning false lets the popup
				// still handle the touch, such as an item tap or an outside touch.
				rLayout.setBackgroundColor(Color.TRANSPARENT);
				return false;
			}
		});
		// A background drawable is set so the focusable popup dismisses on outside touches on
		// older platform releases.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(parent, (int) (parent.getWidth() * 0.1), 0);
	}
}
