/*
 * Chooses the screen that follows the splash layout. On first run it opens the welcome screen
 * after three seconds; otherwise it reads a stored activity flag. With "applist" it sets up the
 * native LibFreeRDP connection, loads the last logged-in user and logs in to the cloud on a
 * background thread; with "login" it opens the login screen after three seconds. The thread
 * reports back only through two Handlers: ErrHandler shows the native error as a toast, and
 * ActivityHandler starts the next activity, stores the new flag and finishes the splash.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.services.LibFreeRDP;
import com.solvotor.gwtclient.util.FileUtil;
import com.solvotor.gwtclient.util.PasswordInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class SplashActivity extends Activity{
	private FileUtil fileutil;
	private Intent intent;
	private PasswordInfo passwordInfo;
	private Thread SplashLoginCloudThread;
	/**
	 * Dot-separated parts of the version name, kept until each part is parsed into version.
	 */
	private String[] ver;
	/** 本端话初始化参数 */
	private short local_port = 0;
	/** login_cloud函数第五个参数，user登陆为0 */
	private static final short login_type_user = 0 ;
	/** 客户端类型，Android为2 */
	private static final short client_type = 2;
	private static final short type = 1 ;
	private String rootpath; // 文件绝对路径
	private String finger; // 客户端固有特征码
	private String computername;
	/**
	 * Numeric version parts passed to login_cloud; filled in onCreate before the login thread
	 * starts.
	 */
	private short[] version;
	/**
	 * Error codes returned by LibFreeRDP.thinapp_last_error(); ErrHandler matches them to toast
	 * texts.
	 */
	private static final int  CLD_ERROR_NOERROR         =0;
	private static final int  CLD_ERROR_UNKNOW          =1;     ///< 未知错误
	private static final int  CLD_ERROR_CLOUD_REFUSE    =2;     ///< 云端拒绝服务 
	private static final int  CLD_ERROR_USER_PASSWD     =3;     ///< 用户名密码错误 
	private static final int  CLD_ERROR_LICENSE_EXPIRED =4;     ///< 用户授权过期 
	private static final int  CLD_ERROR_SERVER_DISCONN  =5;     ///< 服务器端没有连接到云端 
	private static final int  CLD_ERROR_MUST_UPGRADE    =6;     ///< 必须升级到新版本
	private static final int  CLD_ERROR_NO_CLOUD_SERVER =7;     ///< 云端没有可用服务器
	private static final int  CLD_ERROR_CLIENT_TYPE     =8;     ///< 登陆请求中的from类型错误
	private static final int  CLD_ERROR_NO_APPLICATION  =9;    ///< 没有发布的应用
	private static final int  CLD_ERROR_DATABASE        =10;    ///< 数据库错误
	private static final int  CLD_ERROR_QRCODE_INVALID  =11;    ///< 无效的二维码
	private static final int  CLD_ERROR_QRCODE_OUTTIME  =12;    ///< 二维码过期
	private static final int  CLD_ERROR_INVALID_CLIENT  =13;    ///< 无效的客户端
	private static final int  CLD_ERROR_NO_USER_SERVER  =14;    ///< 指定应用无可用服务器
	private static final int  CLD_ERROR_USER_INACTIVE   =15;    ///< 用户被停用
	private static final int  CLD_ERROR_TOO_MANY_CONN   =16;    ///< 用户连接数过多
	private static final int  CLD_ERROR_DIS_REMOTE      =17;    ///< 客户端要求应用服务器主动断开远程会话
	private static final int  CLD_ERROR_BANED_CLIENT    =18;    ///< 客户端被禁止登陆
	private static final int  CLD_ERROR_CONNECTAPPSERVERFAIL =19;  ///< 客户端连接应用服务器失败
	private static final int  CLD_ERROR_CONNECTBALANCEFAIL   =20;   ///< 客户端连接负载服务器失败
	private static final int  CLD_ERROR_NATFAIL         =21;        ///< NAT穿透失败
	/**
	 * Both header codes show the same generic failure text.
	 */
	private static final int  CLD_SRVHEADER       = 45;
	private static final int  CLD_SRVHEADERRSP    = 46;
	private static final int  CLD_ERROR_CONNECTCLOUDFAIL = 47;   //连接云端服务器失败

	/** 用户登陆服务器线程 */
	private Runnable SplashUserLoginCloudRunnable = new Runnable(){
		@Override
		public void run() {
			// Logs in only when the native status is zero or below; otherwise the thread ends
			// without posting any message.
			if (LibFreeRDP.get_thinapp_status()<=0) {
				// Uses the stored credentials of the last user plus the fingerprint, device model,
				// user login type 0 and the parsed version.
				boolean success = LibFreeRDP.login_cloud(
						passwordInfo.get_last_username(),passwordInfo.get_last_password(),
						finger, computername, login_type_user, true,version);
				if (success) {
						ActivityHandler.sendEmptyMessage(300);
				} else {
						// The error toast is posted before the navigation message, so it is queued
						// ahead of it on the main thread where both Handlers were created.
						ErrHandler.sendEmptyMessage(LibFreeRDP.thinapp_last_error());
						ActivityHandler.sendEmptyMessage(200);
				}
			}
		}
	};

	/**
	 * Each case records the flag that the next launch reads in onCreate, then calls finish() so
	 * Back does not return to the splash.
	 */
	public Handler ActivityHandler = new Handler(){    //用于处理页面跳转
		public void handleMessage(Message msg){
			
			switch (msg.what){
			case 200:  //跳转到登陆界面
				intent = new Intent(SplashActivity.this,LoginActivity.class);
				fileutil.setactivityflag("login");
				startActivity(intent);
				finish();
				break;
			case 300:  //跳转到应用列表页面
				intent = new Intent(SplashActivity.this,AppListActivity.class);
				// The next launch will try an automatic cloud login instead of showing the login
				// screen.
				fileutil.setactivityflag("applist");
				startActivity(intent);
				finish();
				break;
			case 100:  //跳转到欢迎界面
				intent = new Intent(SplashActivity.this,WelcomeActivity.class);
				// Leaving the welcome screen sets "login", so later launches skip it and open the
				// login screen.
				fileutil.setactivityflag("login");
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Codes without a case, including CLD_ERROR_NOERROR, show no toast.
	 */
	private Handler ErrHandler = new Handler(){ // 用于处理登录错误显示信息提示框
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case CLD_ERROR_UNKNOW:
					Toast.makeText(SplashActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_CLOUD_REFUSE:
					Toast.makeText(SplashActivity.this, "云端拒绝服务", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_USER_PASSWD:
					Toast.makeText(SplashActivity.this, "用户名密码错误", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_LICENSE_EXPIRED:
					Toast.makeText(SplashActivity.this, "用户授权过期", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_SERVER_DISCONN:
					Toast.makeText(SplashActivity.this, "服务器端没有连接到云端", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_MUST_UPGRADE:
					Toast.makeText(SplashActivity.this, "必须升级到新版本", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_NO_CLOUD_SERVER:
					Toast.makeText(SplashActivity.this, "云端没有可用服务器", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_CLIENT_TYPE:
					Toast.makeText(SplashActivity.this, "登陆请求中的from类型错误", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_NO_APPLICATION:
					Toast.makeText(SplashActivity.this, "没有发布的应用", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_DATABASE:
					Toast.makeText(SplashActivity.this, "数据库错误", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_QRCODE_INVALID:
					Toast.makeText(SplashActivity.this, "无效的二维码", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_QRCODE_OUTTIME:
					Toast.makeText(SplashActivity.this, "二维码过期", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_INVALID_CLIENT:
					Toast.makeText(SplashActivity.this, "无效的客户端", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_NO_USER_SERVER:
					Toast.makeText(SplashActivity.this, "指定应用无可用服务器", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_USER_INACTIVE:
					Toast.makeText(SplashActivity.this, "用户被停用", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_TOO_MANY_CONN:
					Toast.makeText(SplashActivity.this, "用户连接数过多", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_DIS_REMOTE:
					Toast.makeText(SplashActivity.this, "客户端要求应用服务器主动断开远程会话", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_BANED_CLIENT:
					Toast.makeText(SplashActivity.this, "客户端被禁止登陆", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_CONNECTAPPSERVERFAIL:
					Toast.makeText(SplashActivity.this, "连接应用服务器失败", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_CONNECTBALANCEFAIL:
					Toast.makeText(SplashActivity.this, "连接负载服务器失败", Toast.LENGTH_SHORT).show();
		        	break;
				case CLD_ERROR_NATFAIL:
					Toast.makeText(SplashActivity.this, "NAT穿透失败", Toast.LENGTH_SHORT).show();
		        	break;
				// Literal codes with no named constant; this 100 is a timeout text and has nothing
				// to do with message 100 in ActivityHandler.
				case 100:
					Toast.makeText(SplashActivity.this, "连接服务器超时", Toast.LENGTH_SHORT).show();
		        	break;
				case 0x8001:
					Toast.makeText(SplashActivity.this, "连接负载服务器错误", Toast.LENGTH_SHORT).show();
		        	break;
				case 0x8002:
					Toast.makeText(SplashActivity.this, "连接Cloud服务器错误", Toast.LENGTH_SHORT).show();
		        	break;
				case 0x8003:
					Toast.makeText(SplashActivity.this, "登陆超时", Toast.LENGTH_SHORT).show();
					break;
				case 0x8004:
					Toast.makeText(SplashActivity.this, "Select函数错误", Toast.LENGTH_SHORT).show();
					break;
				case 0x8005:
					Toast.makeText(SplashActivity.this, "Cloud服务器连接被中断", Toast.LENGTH_SHORT).show();
					break;
				case CLD_SRVHEADER:
					Toast.makeText(SplashActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
					break;
				case CLD_SRVHEADERRSP:
					Toast.makeText(SplashActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
					break;
				case CLD_ERROR_CONNECTCLOUDFAIL:
					Toast.makeText(SplashActivity.this, "连接云端服务器失败", Toast.LENGTH_SHORT).show();
		        	break;
			}
			super.handleMessage(msg);
		};
	};
	
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wcloudsplash);
	    // fileutil must exist before any handler message arrives, since every navigation case
	    // writes the flag through it.
	    fileutil = new FileUtil(this);	
	    passwordInfo = new PasswordInfo();  
	    rootpath = fileutil.privatePath() + "/"; // 文件绝对路径
		finger = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); // 获取客户端固有特征码
		// Keeps only the first nine characters of the ANDROID_ID as the fingerprint sent on login.
		finger = finger.substring(0,9);
		computername = Build.MODEL;
		
		// For example, a version name "2.0.15" gives ver {"2","0","15"} and version {2,0,15}; each
		// part must parse as a short.
		ver = getCurrentVersion(getApplicationContext()).split("\\.");
		version = new short[ver.length];
		for (int k = 0; k<ver.length;k++) {
			version[k] = Short.valueOf(ver[k]);
		}
		if (fileutil.FirstRun()) {  //第一次运行进入欢迎界面
			// The three-second delay keeps the splash layout visible before navigating.
			ActivityHandler.sendEmptyMessageDelayed(100, 3000);
		} else {
			if (fileutil.getactivityflag().equalsIgnoreCase("applist")) {
				String ipAddress = getLocalIpAddress();
				// Native setup uses the private directory, client type 2, local port 0 and the
				// first non-loopback IPv4 address, and it must run before the saved user is
				// requested.
				LibFreeRDP.initialize_thinappconn(rootpath,client_type,local_port,ipAddress,1);
				// Replaces the empty PasswordInfo from above, so the login thread reads the saved
				// credentials.
				passwordInfo = LibFreeRDP.request_last_user_logined(rootpath);		//获取到上次登陆的用户信息
				SplashLoginCloudThread = new Thread(SplashUserLoginCloudRunnable);	//登陆到Cloud服务器
				SplashLoginCloudThread.start();
		    }
			else if (fileutil.getactivityflag().equalsIgnoreCase("login")) {	//跳转到登陆页面
				ActivityHandler.sendEmptyMessageDelayed(200, 3000);
			}
	}
    }
    /**
     * Walks each interface and each of its addresses in enumeration order and returns the first
     * non-loopback IPv4 one; it returns null when none matches or when the walk throws.
     */
    public String getLocalIpAddress() {
		try {
	           for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	               NetworkInterface intf = en.nextElement();
	               for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                   InetAddress inetAddress = enumIpAddr.nextElement();
	                   if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
	                       return inetAddress.getHostAddress();
	                   }
	               }
	           }
	       } catch (Exception e) {
	           e.printStackTrace();
	       }
	     return null;
   }
	
	/**
	 * Looks up the versionName of the package by its fixed name; if the package is not found the
	 * result stays an empty string.
	 */
	public String getCurrentVersion(Context context) {
		 String versionName = "";
		 try {
		    versionName = context.getPackageManager().getPackageInfo("com.solvotor.gwtclient", 0).versionName;
		 } catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
	  }
	   return versionName;
  }
}
