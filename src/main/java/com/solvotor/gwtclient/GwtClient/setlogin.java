/*
 * Login screen that fills its form from the first saved server entry in ServerDao, toggles a
 * save-password flag, takes unit, host and port from a scanned code, and writes the form back to
 * that entry. The login button starts MyThread, which asks the server for an application list and
 * passes the reply to AppListActivity. When exactly one application is listed, it instead calls
 * getGwtApplication and goAndConnect and starts SessionActivity. These steps share fields: FIni
 * holds the last parsed reply, FAppIDList the app id, FLoginPara and newvirtualflag the connection
 * values, and host the saved entry. Network failures post message 300, which shows a toast.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.dao.HostInfo;
import com.solvotor.gwtclient.db.ServerDao;
import com.solvotor.gwtclient.presentation.SessionActivity;
import com.solvotor.gwtclient.util.DialogUtil;
import com.solvotor.gwtclient.zxing.CaptureActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class setlogin extends Activity{
	EditText name;
	EditText user;
	EditText password;
	EditText hostname;
	EditText port;
	ImageButton button_switch;
	/**
	 * Save-password flag, 0 or 1, kept in step with the switch image (login_19 for 1, login_20 for
	 * 0) and written to the saved entry by the save button.
	 */
	int checked;
	//扫一扫和保存按钮
	ImageView mButton_Saoyisao;
	Button mButton_save;
	CheckBox mCheckBox_savepassword;
	Button mButton_Login;
	Intent mServerListIntent;
	
	int count;
	//数据库管理
	ServerDao serverDao;
	//进度条
	ProgressBar Fprogress = null; 
	//获取域名的实体变量
	HostInfo host;
	String applicationReply = null;
	//获取服务器列表变量
			 private String url;
			 
	 /**
	  * Raw GETAppList reply; MyThread appends a [Login] section to it before parsing.
	  */
	 String appListReply = null;
		/**
		 * Filled by getGwtApplication: 0 host, 1 port, 2 user, 3 password, 4 session id, 5 shell
		 * path, 6 Finger value, 7 server type, 8 domain; MyThread copies these slots into the
		 * SessionActivity extras.
		 */
		private String[] FLoginPara;

		byte[] convertstring = new byte[100];
	 /**
	  * app_id of the first listed application, sent as AppID in GETApplication and passed on to
	  * SessionActivity.
	  */
	 private String FAppIDList;
	 private String LName;
	 private String LPWD;
	 //网关服务器
		HttpGetClass http = null;
		

		/**
		 * Reassigned by MyThread and three times in getGwtApplication, so each lookup reads
		 * whichever reply was parsed last.
		 */
		private IniClass FIni;
	/**
	 * Replaced in onCreate by the handler that reacts to message 300; postMessage always goes
	 * through this field.
	 */
	private Handler handler=new Handler();
	static Context context;
	private String newvirtualflag;
	//---------加密解密方法实例------
	EnDeCryptClass crypt;
	
	protected void onCreate(Bundle savedInstanceState) {
				//登录线程：获取应用列表，只有一个应用时直接连接
				class MyThread extends Thread {
					public void run() {
						String encodedName = null;
						EnDeCryptClass crypt = new EnDeCryptClass();
						String LoginName = user.getText().toString();
						String LoginPWD = password.getText().toString();
						//密码策略：长度及是否含大写、小写、数字、特殊字符
						String pwdpolicy = String.valueOf(LoginPWD.length());
						int lowcount = 0;
						int capcount = 0;
						int numcount = 0;
						int speccount = 0;
						// Each character counts as ASCII lowercase, uppercase, digit or other;
						// letters outside A-Z and a-z count as other.
						for (int i = 0; i < LoginPWD.length(); i++) {
							char ch = LoginPWD.charAt(i);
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
						// The policy is the length, then y or n for uppercase, lowercase, digit
						// and other, in that order: "Abc12!" gives "6,y,y,y,y" and "abc" gives
						// "3,n,y,n,n".
						if (capcount > 0) {
							pwdpolicy = pwdpolicy + ",y";
						} else {
							pwdpolicy = pwdpolicy + ",n";
						}
						if (lowcount > 0) {
							pwdpolicy = pwdpolicy + ",y";
						} else {
							pwdpolicy = pwdpolicy + ",n";
						}
						if (numcount > 0) {
							pwdpolicy = pwdpolicy + ",y";
						} else {
							pwdpolicy = pwdpolicy + ",n";
						}
						if (speccount > 0) {
							pwdpolicy = pwdpolicy + ",y";
						} else {
							pwdpolicy = pwdpolicy + ",n";
						}
						try {
							encodedName = URLEncoder.encode(LoginName, "GB2312");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// From here LoginPWD holds crypt.MD5 of the password field; that value
						// goes into the URL and into the [Login] section, so getGwtApplication
						// later sends the same value.
						LoginPWD = crypt.MD5(password.getText().toString());
						// Since authtype itself begins with &AuthType=, the query carries an empty
						// AuthFlag followed by AuthType=0.
						String authtype = "&AuthType=0";
						url = "http://" + hostname.getText().toString() + ":" + port.getText().toString()
								+ "/RAPAGENT.xgi?CMD=GETAppList&Language=ZH-CN" + "&User=" + encodedName
								+ "&PWD=" + LoginPWD + "&Domain=ry.com&AuthFlag=" + authtype
								+ "&Policy=" + pwdpolicy + "&OS=Android";
						http = new HttpGetClass(url);
						// ClientProtocolException is ignored and IOException posts 300 for the
						// error toast; either way the code goes on to read gethttpstr.
						try {
							http.Execute();
						} catch (ClientProtocolException e) {
						} catch (IOException e) {
							postMessage(300, 10);
						}
						appListReply = http.gethttpstr();
						if (appListReply != null) {
							// Math.min keeps substring valid for replies shorter than eight
							// characters. A reply is accepted only if it starts with [result], in
							// any case, and lacks the fixed marker string.
							String prefix = appListReply.substring(0, Math.min(8, appListReply.length()));
							int index = appListReply.indexOf("\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
							if (index == -1 && prefix.equalsIgnoreCase("[result]")) {
								Intent intent = new Intent(setlogin.this, AppListActivity.class);
								// Adding the login name and the crypt.MD5 password as a [Login]
								// section lets getGwtApplication and AppListActivity read them
								// from the same text.
								appListReply = appListReply + "\n[Login]\n" + "LName=" + LoginName + "\nLPWD=" + LoginPWD + "\n";
								ArrayList<String> apps = new ArrayList<String>();
								InputStream newis = new ByteArrayInputStream(appListReply.getBytes());
								FIni = new IniClass(newis);
								String result = FIni.getValue("result", "result");
								// A result of "2" ends the thread with no further action.
								if (!result.equalsIgnoreCase("2")) {
									// Collects the values of APP0, APP1, ... in section
									// AppList_NULL until a key is missing: with APP0=a and APP1=b,
									// apps becomes [a, b] and the loop stops at APP2. Each value
									// also names the section that holds that app's app_id.
									while (true) {
										String key = FIni.getValue("AppList_NULL", "APP" + apps.size());
										if (key == null) {
											if (apps.size() > 0) {
												FAppIDList = FIni.getValue(apps.get(0), "app_id").trim();
											}
											int count = apps.size();
											// With exactly one application the list screen is
											// skipped. getGwtApplication must run first because it
											// fills FLoginPara and newvirtualflag; a non-zero
											// result means an error was already posted.
											if (count == 1) {
												if (getGwtApplication() != 0) {
													return;
												}
												// goAndConnect sets host from the first saved entry
												// before host goes into the extras.
												goAndConnect();
												Intent intent1 = new Intent(setlogin.this, SessionActivity.class);
												intent1.putExtra("host", host);
												intent1.putExtra("newvirtualflag", newvirtualflag);
												intent1.putExtra("hostname", FLoginPara[0]);
												intent1.putExtra("GWTport", FLoginPara[1]);
												intent1.putExtra("loginusename", FLoginPara[2]);
												intent1.putExtra("pwd", FLoginPara[3]);
												intent1.putExtra("sessionid", FLoginPara[4]);
												intent1.putExtra("ShellPath", FLoginPara[5]);
												intent1.putExtra("AndroidMemi", FLoginPara[6]);
												intent1.putExtra("appid", FAppIDList);
												intent1.putExtra("Servertype", FLoginPara[7]);
												intent1.putExtra("domain", FLoginPara[8]);
												intent1.putExtra("isdesktop", "0");
												startActivity(intent1);
												return;
											}
											// Zero or several applications go to AppListActivity
											// with the whole ini text, including the [Login]
											// section, under request code 1.
											intent.putExtra("IniContent", appListReply);
											String appcount = String.valueOf(count);
											intent.putExtra("TheAgentPage", "RAPAGENT.xgi");
											intent.putExtra("Count", appcount);
											intent.putExtra("IsDesktop", "0");
											intent.putExtra("Host", hostname.getText().toString());
											intent.putExtra("Port", port.getText().toString());
											intent.putExtra("serverposition", "0");
											startActivityForResult(intent, 1);
											return;
										}
										apps.add(key);
									}
								}
							}
						}
					}
				}
				super.onCreate(savedInstanceState);
			    // requestWindowFeature has to be called before setContentView.
			    requestWindowFeature(Window.FEATURE_NO_TITLE);
				 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.setlogin);
				mButton_Saoyisao=(ImageView) findViewById(R.id.button_saoyisaoInfo1); 
				mButton_save=(Button) findViewById(R.id.button_save);
				name=(EditText) findViewById(R.id.edit_unitname1);
				user=(EditText) findViewById(R.id.edit_user1);
				password=(EditText) findViewById(R.id.edit_password1);
				hostname=(EditText) findViewById(R.id.edit_ip1);
				port=(EditText) findViewById(R.id.edit_port1);
				button_switch=(ImageButton)findViewById(R.id.button_switch1);
				mButton_Login=(Button) findViewById(R.id.button_login);
				mButton_Login.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						new MyThread().start();
					}
				});
				// The unit name cannot be typed; it comes from the saved entry or a scanned code.
				name.setFocusable(false);
				context = this;
				 //实例化serverDao
			    serverDao = new ServerDao(getApplicationContext());
			    //首先打开数据库，然后尝试查询数据，这样避免空指针异常
	    		serverDao.open();
	    		//获取数据量
	    		Cursor cur=serverDao.fetchAllData();
	    		int mcount=cur.getCount();
	    		// With no saved entry the save-password flag starts at 0 and the form stays empty.
	    		if (mcount==0) {
	    			//若数据库中没有数据，则将默认保存中不选
					checked=0;
				}
				//---------------------数据库初始化完成--------------------------------
				handler=new Handler()
				    {
			        	// The handler is created on the main thread in onCreate, so messages
			        	// posted from MyThread are handled there, where a toast can be shown.
			        	// Codes other than 300, such as the 100 sent by the save button, fall to
			        	// the default handling.
			        	public void handleMessage(Message msg)
			        	{			        		
			        		if (!Thread.currentThread().isInterrupted())
			        		{
			        			switch (msg.what)
			        			{
			        				case 300:
			        					//网络请求失败
			        					Toast.makeText(setlogin.this, R.string.httpError, Toast.LENGTH_SHORT).show();
			        					break;
			        				default:
			        					super.handleMessage(msg);
			        					break;
			        			}
			        		}	
			        	}    	
			    	  };
			    	  //若有数据，则加载并展开
				    	if (mcount!=0) {
				    		// fetch all data from database
							if(cur.moveToFirst()){									
									name.setText(cur.getString(cur.getColumnIndex("name")));
									user.setText(cur.getString(cur.getColumnIndex("username")));
									password.setText(cur.getString(cur.getColumnIndex("password")));
									hostname.setText(cur.getString(cur.getColumnIndex("ip")));
									port.setText(cur.getString(cur.getColumnIndex("domain")));
									// savepassword is stored as text; only a parsed value of 1
									// selects the checked state.
									if ((Integer.parseInt(cur.getString(cur.getColumnIndex("savepassword")))
				    						)==1) {
				    					checked=1;
				    					button_switch.setImageResource(R.drawable.login_19);
				    				} else {
				    					checked=0;
				    					button_switch.setImageResource(R.drawable.login_20);
									}
									}
				    		}
				    	cur.close();
				    	serverDao.close();
				    	button_switch.setOnClickListener(new OnClickListener() {
							public void onClick(View arg0) {
								if (checked==0) {
									checked=1;
									button_switch.setImageResource(R.drawable.login_19);
								} else {
									checked=0;
									button_switch.setImageResource(R.drawable.login_20);
								}
							}
						});
				    	mButton_Saoyisao.setOnClickListener(new OnClickListener() 
				    	{
				    		public void onClick(View v)
				    		{
				    			Intent intent = new Intent();
								intent.setClass(setlogin.this, CaptureActivity.class);
								// Request code 2 marks the scan; the scanner's reply comes back to
								// onActivityResult.
								startActivityForResult(intent,2);
				    			
				    		}
				    	});
				    	//保存按钮的监听器
				    		mButton_save.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									//实例化serverDao
								    serverDao = new ServerDao(getApplicationContext());
								    postMessage(100, 10);
					    		   //首先打开数据库，然后尝试查询数据，这样避免空指针异常
					    		    serverDao.open();
					    		   //获取数据量
					    		   Cursor cur=serverDao.fetchAllData();
					    		   int mcount=cur.getCount();
					    		  // Only the first stored row is updated, by its id; with an empty
					    		  // table nothing is written and the activity still finishes.
					    		  if(mcount!=0){
											    if(cur.moveToFirst()){									
											    	serverDao.updateLogin(cur.getInt(cur.getColumnIndex("id")), name.getText().toString(), hostname.getText().toString(), user.getText().toString(), password.getText().toString(), port.getText().toString(), checked);
								    				}
								    		}	
					    		  cur.close();
					    		  serverDao.close();
					    		  finish();
								}
							});

	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// 扫描二维码/条码回传
        if (resultCode == RESULT_OK) 
        { 
        	// requestCode is not checked, so any RESULT_OK reply carrying a status extra is parsed
        	// as a scanned code.
        	final String result=data.getStringExtra("status");
        	if (result != null)
        	{
        		// Parsing is queued on handler and runs after this callback returns.
        		handler.post(new Runnable()
        		{
					public void run() 
					{
						try
						{
							//先进行解码
							byte[] decoderesultbyte=Base64.decode(result, Base64.DEFAULT);
							String decoderesult = new String(decoderesultbyte);
							int num=decoderesult.indexOf(";");
			    			//截取
			    			name.setText(decoderesult.substring(0,num));//截取域名地址
			    			String decoderesult2 = decoderesult.substring(num+1);
			    			num=decoderesult2.indexOf(";");
			    			//截取
			    			hostname.setText(decoderesult2.substring(0,num));//截取服务器地址
			    			String decoderesult3 = decoderesult2.substring(num+1);
			    			port.setText(decoderesult3);
						}
						catch (Exception e) 
						{
							DialogUtil.Alert(setlogin.this, setlogin.this.getResources()
									.getString(R.string.prompt), "\u0268\ufffd\ufffd\ufffd\ufffd\ufffd", setlogin.this.getResources()
											.getString(R.string.yes),
							new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									dialog.dismiss();
								}
							});
						}
					}
				});
        	}
        }
	}
	//封装Msg信息
	   public void postMessage(int what,int delay)
	   {
		   // Queues message what on handler to run delay milliseconds later; MyThread and
		   // getGwtApplication call it from the worker thread with 300 for network errors.
		   Message message = handler.obtainMessage(what);
		   handler.sendMessageDelayed(message, delay);
	   }
	   protected void onNewIntent(Intent intent)
	   {
		   super.onNewIntent(intent);
		   // A relaunch carrying FLAG_ACTIVITY_CLEAR_TOP closes this screen.
		   if ((Intent.FLAG_ACTIVITY_CLEAR_TOP & intent.getFlags()) != 0) {
			   finish();
		   }
	   }
	 /**
	  * Returns 0 once FLoginPara and newvirtualflag are filled, or 1 after posting 300 when either
	  * HTTP request throws. FIni must hold the parsed GETAppList reply with its [Login] section,
	  * and FAppIDList must be set.
	  */
	 private int getGwtApplication()
     {
      crypt=new EnDeCryptClass();
     	FLoginPara = new String[10];
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Finger value is the first eight characters of crypt.MD5 of ANDROID_ID, uppercased
        // and prefixed with N, so a value starting 3fa9c01b gives N3FA9C01B.
        FLoginPara[6] = crypt.MD5(androidId);
        FLoginPara[6] = FLoginPara[6].substring(0, 8);
        FLoginPara[6] = FLoginPara[6].toUpperCase();
        FLoginPara[6]= "N" + FLoginPara[6];
        // LName and LPWD must be read here, before FIni is replaced by the version reply and the
        // [Login] section is gone.
        LName = FIni.getValue("Login", "LName");
      //用户名编码
        try {
			LName = URLEncoder.encode(LName, "GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		LPWD = FIni.getValue("Login", "LPWD");
     	String Auth_Flag="&AuthType=0";
         String url = "http://" + hostname.getText().toString()
 				+ ":" + port.getText().toString()
 				+ "/RAPAgent.XGI?CMD=GETApplication&Language=ZH-CN&User=";
         String User = LName + "&PWD=";
         String Para = LPWD + "&Auth_Flag="+Auth_Flag+"&AppID="+FAppIDList+"&Computer=Android"+ "&Finger="+ FLoginPara[6];
         url=url+User+Para;
         		 
 		//获取登录的APP的参数
 	   	HttpGetClass http = new HttpGetClass(url);
         try {
			http.Execute();
		} catch (Exception e) {
				postMessage(300, 10);
				return 1;
		}
 		
         applicationReply= http.gethttpstr();
         //用户名编码
         try {
 			LName = URLEncoder.encode(LName, "GB2312");
 		} catch (UnsupportedEncodingException e) {
 			e.printStackTrace();
 		}
         String ver_url = "http://" + hostname.getText().toString()
 				+ ":" + port.getText().toString()
 				+ "/RAPAgent.XGI?CMD=GetClientExeVer&Language=ZH-CN";
      
         //获取版本号
      	   HttpGetClass http2 = new HttpGetClass(ver_url);
         
          try {
 			http2.Execute();
 		} catch (Exception e) {
 				postMessage(300, 10);
 				return 1;
 		}
  		
          String ver_data= http2.gethttpstr();
          
      	InputStream mis = new ByteArrayInputStream(ver_data.getBytes());
		FIni = new IniClass(mis);
		ver_data=FIni.getValue("result","Version");
 		//判断版本号
 		int vernum=Integer.parseInt(ver_data.split("\\.")[0]);
 		if (vernum < 6) {
			newvirtualflag=String.valueOf(0);
		}else {
			newvirtualflag=String.valueOf(1);
		}
 		//处理登录返回的参数
      	InputStream is = new ByteArrayInputStream(applicationReply.getBytes());
 		FIni = new IniClass(is);
 		FLoginPara[0] = FIni.getValue("Server","Server_address");
 		
        // Server_address must hold host:port: "h1:1234" puts h1 in slot 0 and 1234 in slot 1.
        // Without a colon, param[1] does not exist.
        String[] param = FLoginPara[0].split(":");
		
		FLoginPara[0] = param[0];
		FLoginPara[1] = param[1];
		
		// If decryption reports an unsupported encoding, the slot stays null and is still passed
		// on by MyThread.
		try {
			FLoginPara[2] =crypt.getDeCrityStr(FIni.getValue("Server","Login_user"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		 try {
			 
				FLoginPara[3] =crypt.getDeCrityStr( FIni.getValue("Server","Login_password"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		 try {
			 
				FLoginPara[8] =crypt.getDeCrityStr( FIni.getValue("Server","Login_domain"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		FLoginPara[4] = FIni.getValue("Farm","SessionID");
		 
		String rapshell = FIni.getValue("Server","RapShellPath");
		try {
			convertstring=rapshell.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e2) 
		{
			e2.printStackTrace();
		}
		try {
			rapshell=new String(convertstring, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The shell path goes through EnDeCryptClass.decode and then EnDeCryptClass.crypt before
		// it is stored.
		byte [] decoded = EnDeCryptClass.decode(rapshell.toCharArray());
		FLoginPara[5] = EnDeCryptClass.crypt(decoded);
		String servertype =FIni. getValue("Server","ServerIPType");
		FLoginPara[7] = servertype;
		
		return 0;
        
     }
			 /**
			  * Builds host from the first row of the saved server table, converting the numeric
			  * columns, stored as text, with Integer.parseInt.
			  */
			 protected void goAndConnect()
			 {
			 
			      DisplayMetrics dm = getResources().getDisplayMetrics();
			      float widthPixel=dm.widthPixels;
			      float heightPixel=dm.heightPixels;
			      
				    //实例化serverDao
				    serverDao = new ServerDao(getApplicationContext());
		    		//首先打开数据库，然后尝试查询数据，这样避免空指针异常
		    		serverDao.open();
		    		//获取数据量
		    		Cursor cur=serverDao.fetchAllData();
		    		// fetch all data from database
						if (!cur.moveToFirst()) {
							// With an empty table the method returns here and host keeps its
							// previous value.
							return;
						}
						String myname=cur.getString(cur.getColumnIndex("name"));
						host = new HostInfo(cur.getInt(cur.getColumnIndex("id")), 
								myname, 
								cur.getString(cur.getColumnIndex("ip")),
								cur.getString(cur.getColumnIndex("username")),
								cur.getString(cur.getColumnIndex("password")),
								cur.getString(cur.getColumnIndex("domain")),
								"",
								Integer.parseInt(cur.getString(cur.getColumnIndex("resolution_width"))),
								Integer.parseInt(cur.getString(cur.getColumnIndex("resolution_height"))),
								Integer.parseInt(cur.getString(cur.getColumnIndex("color"))),
								cur.getString(cur.getColumnIndex("keyboard")),
								Integer.parseInt((cur.getString(cur.getColumnIndex("freshdelay")))),
								Integer.parseInt((cur.getString(cur.getColumnIndex("authentication")))),
								Integer.parseInt((cur.getString(cur.getColumnIndex("savepassword"))))
								);
						cur.close();
						serverDao.close();
		    		}
					
			
}
