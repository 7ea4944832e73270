/*
 * Lists files from a remote server alongside the files already downloaded to local storage, and
 * uploads a chosen local file to the server. onCreate reads the ip, port and user id from the
 * launching intent, collects the local files into getinfos and starts the first listing job.
 * startTh is the only way to start server work: it is gated by the check flag, records the action
 * and row index in shared fields, and spawns a MyThread that opens a DeskSocket and posts the
 * reply to mHandler. mHandler runs on the main thread, chains follow-up jobs (a second listing,
 * then folder creation) and reopens the gate. The Adapter draws getinfos rows, and the mode chosen
 * from the top-right menu decides which action buttons each row shows.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.db.ServerDao;
import com.solvotor.gwtclient.util.ByteUtil;
import com.solvotor.gwtclient.util.DeskSocket;
import com.solvotor.gwtclient.util.DialogUtil;
import com.solvotor.gwtclient.util.FileUtil;
import com.solvotor.gwtclient.utils.MainTopRightDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件系统主控件
 * **/
public class FileCilentMainActivity extends Activity {
	
	/**
	 * Connection parameters taken from the launching intent in onCreate and handed to the
	 * DeskSocket that each MyThread run creates.
	 */
	String ip;
	int port;
	String userId;
	
	public FileUtil fileUtil;
	public ListView listView;
	public Adapter listAdapter = null;
	public ProgressDialog mypDialog; 
	/**
	 * Rows shown by the list, each a map with the keys name, path, auth and id; the adapter holds
	 * this same list object, so removing from it here changes what the adapter draws.
	 */
	public ArrayList<Map<String,String>> getinfos =  new ArrayList<Map<String,String>>();
	public Button more;
	public TextView textView;
	public Button back;
	/**
	 * True while the more button opens the menu; set to false after a menu choice, so the next tap
	 * resets the row mode instead.
	 */
	boolean cancel = true;
	public static boolean checkRoot = true;
	/**
	 * path and newname carry the upload source from startTh into MyThread; newname also names the
	 * folder to create in action 5.
	 */
	String path;
	/**
	 * root and pri start as "" and "0" and are replaced by the first listing reply once a private
	 * folder is found; both are sent with later listing calls.
	 */
	String root;
	String newname ;
	String rootname ;
	String pri ;
	String oldrootname;
	String savepath = "";
	String newuser = "";
	
	ServerDao serverDao = null;
	public Intent appIntent;
	/**
	 * The check flag gates this method. When it is true, it is cleared at once, so only one job
	 * runs at a time, and mHandler sets it back when the reply arrives. A call made while a job is
	 * running is dropped silently. The action goes into columnNum and the index into place and
	 * listNum. Action 5 raises dirNum and picks the first folder name when newname is still empty,
	 * otherwise the second. Action -1 copies the path and name of row place into path and newname.
	 */
	public void startTh(int action,int index){
		if(check){
			check = false;
			this.columnNum = action;
			this.place = index;
			listNum = index;
			if(action == 5){
				dirNum++;
				if(ByteUtil.emptyStr(newname)){
					newname = "\ufffd\u05bb\ufffd\ufffd\ufffd\ufffd";
				}else{
					newname = "\ufffd\u05bb\ufffd\ufffd\u013c\ufffd";
				}
			}
			if(action == -1){
				path = getinfos.get(place).get("path");
				newname = getinfos.get(place).get("name");
			}
			// The fields above are set before the thread starts, because MyThread reads path,
			// newname, place, root and rootname from the activity rather than from its own state.
			new Thread( new MyThread(action)).start();//启动新线程
			}
		}
	/**
	 * Row index of the current job; MyThread case 2, mHandler case 2 and Adapter.changeStatus all
	 * index getinfos with it.
	 */
	public int place; 
	public int columnNum; 
	public Handler proHandler =new Handler();
	/**
	 * Progress percentage of the download row at the head of the adapter's queue; listHandler
	 * raises it by 5 per tick until it reaches 100.
	 */
	public int prostatus =0;
	/**
	 * One server job: column selects which DeskSocket call is made and becomes the what of the
	 * reply message.
	 */
	class MyThread implements Runnable{
			int column;
			
			public MyThread(int column) {
				super();
				this.column = column;
			}

			/**
			 * Each job opens its own DeskSocket and posts its result to mHandler, with what equal
			 * to the column code. If a call throws, an empty result is posted, so mHandler still
			 * resets check and the upload spinner is dismissed.
			 */
			public synchronized void run() {
				DeskSocket ds = new DeskSocket(ip, port,null);
				ds.setConnection();
				try {
					String msginfo = "";
					Message msg;
					switch(column){
						case 5:
							
							// The create reply string goes to mHandler case 5, where any value
							// other than "0" may start the second create call.
							msginfo = ds.createDirFile(userId, root, "1", rootname, newname);
							msg = new Message();
							msg.what = 5;
							msg.obj = msginfo;
							mHandler.sendMessage(msg);
							break;
						case -1:
							// Raised on the worker thread before the call and reset to 0 by
							// mHandler case -1; clickListener refuses a new upload while it is
							// above zero.
							uploadnum++;
							// The remote target is the second folder name from the create chain,
							// then a backslash, then the file name, so an upload lands in the
							// folder the create chain makes.
							msginfo = ds.uploadFile(userId, root,"1", "\ufffd\u05bb\ufffd\ufffd\u013c\ufffd"+"\\"+newname,path);
							msg = new Message();
							msg.what = -1;
							msg.obj = msginfo;
							mHandler.sendMessage(msg);
							break;
						case 0:
							// The first listing runs with pri "0" and root ""; the second runs
							// with the values that the first reply set.
							msginfo = ds.listFile(userId, root, pri, rootname);
							msg = new Message();
							msg.what = 0; 
							msg.obj = msginfo;
							mHandler.sendMessage(msg);
							break;
						case 2:
							String status = "1";
							// The status is the constant "1", so mHandler removes the row unless
							// parseInt or deleteFileInfo throws, in which case the catch posts ""
							// instead. Ids are the index strings assigned in onCreate.
							deleteFileInfo(Integer.parseInt(getinfos.get(place).get("id")));
							msg = new Message();
							msg.what = 2; 
							msg.obj = status;
							mHandler.sendMessage(msg);
							break;
					}
					}catch(Exception e){
						e.printStackTrace();
						mHandler.sendMessage(mHandler.obtainMessage(column, ""));
					}
					}
				}
		/**
		 * Created on the main thread along with the activity, so handleMessage runs on the UI
		 * thread and may touch views. Each branch ends by setting check to true, or it hands the
		 * gate to a follow-up startTh.
		 */
		public Handler mHandler = new  Handler(){///更新界面呈现信息
		// The most recently parsed listing, kept between messages.
		ArrayList<Map<String,String>> entries ;
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:
					// An empty reply, including the "" posted after a failure, skips parsing and
					// only reopens the gate.
					if(!ByteUtil.emptyStr(String.valueOf(msg.obj))){
					entries=ByteUtil.strConvert(String.valueOf(msg.obj), "");
						// listNum 0 marks the first listing. Example: if the first reply holds an
						// entry whose padded auth passes ifPrivateDir, root becomes that entry's
						// name and pri becomes "1", and then startTh(0, 1) lists again with those
						// values.
						if(listNum == 0){
							for(int i = 0 ; i < entries.size();i++){
								if(ByteUtil.ifPrivateDir(ByteUtil.replenishStr(entries.get(i).get("auth")))){
									pri = "1";
									root = entries.get(i).get("name");
									break;
								}
							}
							// The second listing is let through the gate, which then stays closed
							// until its reply.
							check = true;
							startTh(0, 1);
							break;
						}else{
							// Counts entries whose name matches either of the two fixed folder
							// names. Only when neither exists is a create chain started, and check
							// is reset first so the startTh gate lets it through; it then stays
							// closed until that job's reply.
							int existing = 0;
							for(int i = 0 ; i < entries.size();i++){
								if(!entries.get(i).get("name").equals("\ufffd\u05bb\ufffd\ufffd\ufffd\ufffd")&&!entries.get(i).get("name").equals("\ufffd\u05bb\ufffd\ufffd\u013c\ufffd")){
								}else{
									existing++;
								}
							}
							if(existing == 0){
								check = true;
								startTh(5, 0);
								break;
							}
						}
						check = true;
					}
					check = true;
					break;
				case -1:
					// Only the reply "1" counts as success. The alert's button reopens the launch
					// intent toward FileServerMainActivity on the uploaded-to folder. The spinner
					// stays up on this path until onDestroy dismisses it.
					if(String.valueOf(msg.obj).equals("1")){
						DialogUtil.Alert(FileCilentMainActivity.this, getResources().getString(R.string.prompt), "\ufffd\u03f4\ufffd\ufffd\u0279\ufffd",
								getResources().getString(R.string.yes), 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// appIntent is the object returned by getIntent, so the
										// ip, port and userId extras carry over to the next
										// screen.
										Intent intent2 = appIntent;
										intent2.setClass(FileCilentMainActivity.this,FileServerMainActivity.class);
										intent2.putExtra("rootname", "\ufffd\u05bb\ufffd\ufffd\u013c\ufffd");
										intent2.putExtra("pri",pri);
										intent2.putExtra("root",root);
										finish();
										startActivity(intent2);
										dialog.dismiss();
									}
								});
					}else{
						// Any other reply, including the "" posted after an exception, dismisses
						// the spinner here.
						Toast.makeText(FileCilentMainActivity.this, "\ufffd\u03f4\ufffd\u02a7\ufffd\ufffd", Toast.LENGTH_LONG).show();
						mypDialog.dismiss();
					}
					// Clearing the counter lets the next upload tap pass the uploadnum test in
					// clickListener.
					uploadnum = 0;
					check = true;
					break;
				case 5:
					// The reply "0" ends the create chain at once.
					if(!String.valueOf(msg.obj).equals("0") ){
						// dirNum counts create calls, which allows at most two in a chain. The
						// first call runs with newname empty, so dirNum becomes 1 and the first
						// fixed name is used. Any answer other than "0" then triggers the second
						// call, which raises dirNum to 2 and uses the second name, with check
						// closed until its reply. Nothing further is started after that.
						if(dirNum < 2){
							check = true;
							startTh(5,0);
							break;
						}
					}
					check = true;
					break;
				case 2:
					// Success deletes the local file at the row's path, removes the row at place,
					// and then reattaches the adapter so the list redraws. setData also resets
					// txtNum.
					if(String.valueOf(msg.obj).equals("1") ){
						fileUtil.delSDFile(getinfos.get(place).get("path"));
						getinfos.remove(place);
						getinfos.trimToSize();
						listAdapter.setData(getinfos);
						listView.setAdapter(listAdapter);
					}else{
						Toast.makeText(FileCilentMainActivity.this, "\u027e\ufffd\ufffd\u02a7\ufffd\ufffd", Toast.LENGTH_LONG).show();
					}
					check = true;
					break;
					}
			}
		};

	/**
	 * Counts create calls within the chain; it is compared with 2 in mHandler case 5.
	 */
	public int dirNum = 0;
	/**
	 * Index of the listing in flight: 0 for the first, 1 for the second.
	 */
	public int listNum = 0;
	/**
	 * Number of uploads in flight; it is 0 or 1 because clickListener refuses a tap while it is
	 * positive.
	 */
	public int uploadnum = 0;
	   /**
	    * A port extra that is absent becomes 0.
	    */
	   @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.file_server_main);
	        Intent intent = getIntent();
			this.appIntent = intent;
	        ip = intent.getStringExtra("ip");
	        port = intent.getIntExtra("port", 0);
	        userId = intent.getStringExtra("userId");
	        // These defaults must be set before startTh(0, 0), because the first listing sends
	        // pri, root and rootname.
	        pri = "0";
	        rootname = "";
	        root = "";
	        newname = "";
	        if(pri == null){
	        	pri = "0";
	        }
	        // The listing job starts before the views and adapter exist. Its reply is handled on
	        // the main thread only after onCreate returns, and case 0 touches no views.
	        startTh(0, 0);//搜索服务器上的文件        
	        fileUtil = new FileUtil(this);
	        // The local files are the downloaded ones, kept under realimg and realtxt of the SD path.
	        for (String dir : new String[] { "//realimg", "//realtxt" }) {
	        	// listFiles returns null when the folder is missing or is not a directory; the
	        	// loop condition then skips that folder.
	        	java.io.File[] files = new java.io.File(fileUtil.getSDPath() + dir).listFiles();
	        	for (int i = 0; files != null && i < files.length; i++) {
	        		Map<String,String> map = new HashMap<String,String>();
	        		map.put("name", files[i].getName());
	        		map.put("path", files[i].getPath());
	        		// Local rows get the upload and delete flags combined with bitwise OR as their
	        		// auth, which the adapter tests to choose icons and buttons.
	        		map.put("auth", String.valueOf(DeskSocket.spfs_auth_upload | DeskSocket.spfs_auth_delete));
	        		// The id is the list size at insertion, so ids run 0, 1, 2 across both
	        		// folders. Example: two images and one text file give ids 0, 1 and 2.
	        		map.put("id", String.valueOf(getinfos.size()));
	        		getinfos.add(map);
	        	}
	        }
	        
			serverDao = new ServerDao(getApplicationContext());
			// Opened here and closed in onDestroy.
			serverDao.open();

	        listView = (ListView) findViewById(R.id.fileserverlist);
	        more = (Button)findViewById(R.id.file_server_main_more);
	        back = (Button)findViewById(R.id.file_server_main_back);
	        textView = (TextView)findViewById(R.id.file_server_main_title);
	        // Navigation back goes through the hardware back key, which onKeyDown sends to
	        // FileMainActivity.
	        back.setVisibility(View.GONE);
	        textView.setText("\ufffd\u037b\ufffd\ufffd\ufffd\ufffd\u013c\ufffd");
	        
	        more.setOnClickListener(new View.OnClickListener() {
				
				// The first tap opens the menu with request code 2. After a choice, the next tap
				// resets the row mode to 0 and restores the label.
				public void onClick(View arg0) {
					if(cancel){
						Intent intennt = new Intent(FileCilentMainActivity.this,MainTopRightDialog.class);
						intennt.putExtra("flag", 1);
				    	startActivityForResult(intennt, 2);
					}else{
						cancel = true;
						columnNum = 0;
						place = 0;
						listAdapter.changeStatus(0);
						more.setText("\ufffd\ufffd\ufffd\ufffd");					
					}
				}
			});
	        listView.setBackgroundColor(Color.WHITE);
	        listView.setCacheColorHint(Color.TRANSPARENT);  
	        listView.setDivider(null);  
	        listAdapter = new Adapter(FileCilentMainActivity.this, getinfos);//文件收发主控件的适配器
	        
	        listView.setAdapter(listAdapter);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    		
	    		public void onItemClick(AdapterView<?> parent, View v,
	    				int position, long arg3) {
				}
			});
	   }
		/**
		 * 顶部功能按钮切换后，系统拥获得的反馈信息
		 * */
		@Override
		protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		if(resultCode == Activity.RESULT_OK){
			if (requestCode==2) {
				cancel = false;
				more.setText("\ufffd\ufffd\ufffd");
			// The status from the menu sets the mode. -1 turns on the upload buttons. 5 and 3 only
			// switch the more button to its cancel state. Other values apply only when the list
			// has rows. Example: 2 with three rows shows the delete buttons, while 2 with an empty
			// list restores the button and shows a toast.
			int num = data.getIntExtra("status", 0);
			if(num == -1 || num == 5 ||num == 3){
				if(num == -1){
					listAdapter.changeStatus(num);
				}
			}else if(getinfos!=null && getinfos.size()!=0){
					listAdapter.changeStatus(num);
			}else{
				more.setText("\ufffd\ufffd\ufffd\ufffd");
				cancel = true;
				Toast.makeText(FileCilentMainActivity.this, "\ufffd\u07bf\u0272\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
			}
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
		/**
		 * 首次调用时返回true并记录标记，之后返回false
		 * */
	public boolean FirstCreateDir(){
		boolean firstRun = false;
		SharedPreferences share = getSharedPreferences("share",MODE_PRIVATE);
		// The flag lives under isFirstCreateDir in the private "share" preferences and defaults to
		// true, so it survives restarts; commit writes it synchronously.
		boolean isCreate = share.getBoolean("isFirstCreateDir", true);
		SharedPreferences.Editor edit = share.edit();
		if(isCreate){
			edit.putBoolean("isFirstCreateDir",false);
			edit.commit();
			firstRun = true;
		}
		return firstRun;
	}
	
	public void deleteFileInfo(int id){
		serverDao.open();
		serverDao.close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reuses the launch intent, and its extras, to return to FileMainActivity and finishes
		// this screen.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = appIntent;
			intent.setClass(this, FileMainActivity.class);
			finish();
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The dialog exists only after an upload tap.
		if(mypDialog != null){
			mypDialog.dismiss();
		}
		serverDao.close();
		super.onDestroy();
	}
	/**
	 * 自定义发送和下载的控件
	 * */
	  boolean check = true;
	    /**
	     * Binds cArrayList rows to item views. status picks which action buttons appear, down
	     * shows download buttons on file rows, and downList queues rows whose progress bars are
	     * animated one at a time.
	     */
	    public class Adapter extends BaseAdapter{
	    	private ArrayList<Map<String,String>> cArrayList = null;
	    	/**
	    	 * Queue of download rows; only the head's progress bar is animated, by setProPlan and
	    	 * listHandler.
	    	 */
	    	private ArrayList<Map<String,ViewWwapper>> downList = new ArrayList<Map<String,ViewWwapper>>();
	    	private boolean down =false;
	    	int status = 0;
	    	private boolean planFlag = true;
	    	
	        public int getTxtNum() {
				return txtNum;
			}

			public void setTxtNum(int txtNum) {
				this.txtNum = txtNum;
			}

			/**
			 * Counts file rows drawn by getView. A row is counted each time it is drawn, not once,
			 * and only setData(list) resets it.
			 */
			public int txtNum = 0;
	    	private LayoutInflater FInflater;
	    	public Adapter(Context context){
	    		FInflater = LayoutInflater.from(context);
	    	}
	    	public Adapter(Context context,ArrayList<Map<String,String>> arrayList){
	    		cArrayList = arrayList;
	    		FInflater = LayoutInflater.from(context);
	    	}
	    	public int getCount() {
	    		return cArrayList.size();
	    	}
	    	/**
	    	 * Only flag 3 turns on download buttons for file rows.
	    	 */
	    	public void downStatus(int flag){
	    		if(flag == 3){
	    			down = true;
	    		}else{
	    			down = false;
	    		}
	    		this.notifyDataSetChanged();
	    	}
	    	/**
	    	 * Mode 5 also renames row place in the list to newname and gives it auth "1", so it is
	    	 * drawn as a folder.
	    	 */
	    	public void changeStatus(int status1){
	    		status = status1;
	    		down = false;
	    		if(status1 == 5){
	    			cArrayList.get(place).put("auth", String.valueOf(1));
	    			cArrayList.get(place).put("name",newname);
	    		}
	    		this.notifyDataSetChanged();
	    	}
	    	public void deleteData(int status1,int pox){
	    		status = status1;
	    		cArrayList.remove(pox);
	    		this.notifyDataSetChanged();
	    	}
	    	public Object getItem(int position) {
	    		return cArrayList.get(position);
	    	}
	    	public long getItemId(int position) {
	    		return position;
	    	}
	    	public void setData(ArrayList<Map<String,String>> arrayList){
	    		txtNum = 0;
	    		cArrayList = arrayList;
	    	}
	    	/**
	    	 * Removing a list from itself empties it; because the list is shared, this also
	    	 * empties getinfos.
	    	 */
	    	public void setData(){
	    		cArrayList.removeAll(cArrayList);
	    	}
	    	/**
	    	 * Sets the head row's bar to prostatus and posts a tick to listHandler. Example:
	    	 * starting from 5, the bar shows 5, 10 and so on up to 100, and the tick after 100
	    	 * calls successInfo.
	    	 */
	    	public void setProPlan(){
	    		new Thread(new Runnable(){
					@Override
					public void run() {
						downList.get(0).get("info").getLoad().setProgress(prostatus);
						Message msg = new Message();
						msg.what = 0;
						listHandler.sendMessage(msg);
					}
	    		}).start(); 
	    	}
	    	/**
	    	 * Hides the head row's progress and download views and drops that row from the queue.
	    	 * If more rows wait, it starts the next one with setPlan and startTh(3, 0).
	    	 */
	    	public void successInfo(){
	    	downList.get(0).get("info").getGressTextName().setText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
	    	downList.get(0).get("info").getLoad().setVisibility(View.GONE);
	    	downList.get(0).get("info").getGressTextName().setText("");
	    	downList.get(0).get("info").getGressTextName().setVisibility(View.GONE);
	    	downList.get(0).get("info").getDownload().setVisibility(View.GONE);
	    	downList.remove(0);
			downList.trimToSize();
			if(downList != null && downList.size()>0){
					setPlan(downList.get(0).get("info"), 1, 1); 
					startTh(3, 0);
			}
	    	}
	    	/**
	    	 * A null row only clears planFlag and ticks once. With a non-empty queue, flag 0
	    	 * appends the row behind the one being animated. With an empty queue, the row's name
	    	 * goes into newname, flag 0 queues it, and the animation starts at 5.
	    	 */
	    	public void setPlan(ViewWwapper info,int size,int flag){
	    		if(info != null){
	    		info.getLoad().setMax(100);
	    		if(downList.size()>0){
	    			if(flag == 0){
	    				Map<String,ViewWwapper> map = new HashMap<String,ViewWwapper>();
	    				map.put("info", info);
	    				downList.add(map);
	    				downList.trimToSize();
	    			}
	    		}else if(downList.size() == 1){
	    					newname = info.getTextViewName().getText().toString();
	    					prostatus = 5;
	    					setProPlan();
	    		}else{
	    					newname = info.getTextViewName().getText().toString();
	    					if(flag == 0){
	    						Map<String,ViewWwapper> map = new HashMap<String,ViewWwapper>();
	    						map.put("info", info);
	    						downList.add(map);
	    						downList.trimToSize();
		    				}
	    					prostatus = 5;
	    					setProPlan();
	    				}
		    		}else{
		    			planFlag = false;
		    			setProPlan();
		    		}
	    			
	    		}
	    	public void cancelDownButton(){
	    	}
	        /**
	         * Holds one inflated row and finds each child view lazily on first use; it is stored
	         * in the view's tag so that recycled rows keep it.
	         */
	        private class ViewWwapper
	        {
	            View cView; 
	            TextView cTextViewName;
	            ImageView imageView;
	            EditText editText;
	            ProgressBar progressBar;
	            TextView save;
	            TextView delete;
	            TextView download;
	            TextView send;
	            TextView gresstext;
	            TextView uploadtext;
	            private View getView()
	            {
	                if(cView == null)
	                {
	                    cView = FInflater.inflate(R.layout.file_server_main_item, null);
	                }
	                return cView;
	            }
	            private TextView getTextViewName()
	            {
	                if(cTextViewName == null)
	                {
	                    cTextViewName = (TextView)getView().findViewById(R.id.file_server_main_item_text);
	                }
	                return cTextViewName;
	            }
	            private TextView getGressTextName()
	            {
	                if(gresstext == null)
	                {
	                    gresstext = (TextView)getView().findViewById(R.id.file_server_main_item_gress_text);
	                }
	                return gresstext;
	            }
	            private TextView getuploadtext()
	            {
	                if(uploadtext == null)
	                {
	                    uploadtext = (TextView)getView().findViewById(R.id.file_server_main_item_client_upload);
	                }
	                return uploadtext;
	            }
	            private EditText getEditViewName()
	            {
	                if(editText == null)
	                {
	                    editText = (EditText)getView().findViewById(R.id.file_server_main_item_text_edit);
	                }
	                return editText;
	            }
	            private ProgressBar getLoad()
	            {
	                if(progressBar == null)
	                {
	                    progressBar = (ProgressBar)getView().findViewById(R.id.file_server_main_item_gress);
	                }
	                return progressBar;
	            }
	            private TextView getSend()
	            {
	                if(send == null)
	                {
	                    send = (TextView)getView().findViewById(R.id.file_server_main_item_text_send);
	                }
	                return send;
	            }
	            private TextView getDownload()
	            {
	                if(download == null)
	                {
	                    download = (TextView)getView().findViewById(R.id.file_server_main_item_text_download);
	                }
	                return download;
	            }
	            private TextView getSave()
	            {
	                if(save == null)
	                {
	                    save = (TextView)getView().findViewById(R.id.file_server_main_item_text_rename);
	                }
	                return save;
	            }
	            private TextView getDelete()
	            {
	                if(delete == null)
	                {
	                    delete = (TextView)getView().findViewById(R.id.file_server_main_item_text_delete);
	                }
	                return delete;
	            }
	            private ImageView getImageViewName()
	            {
	                if(imageView == null)
	                {
	                    imageView = (ImageView)getView().findViewById(R.id.file_server_main_item_img);
	                }
	                return imageView;
	            }
	        }
			/**
			 * Runs each tick on the main thread: it steps prostatus by 5 and redraws until 100,
			 * then resets and finishes the head row.
			 */
			Handler listHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
						switch(msg.what){
							case 0:
						       	if(prostatus<100){
						    			prostatus+=5;
						    			setProPlan();
						    		}else {
						    			planFlag = true;
						    			prostatus = 0;
						    			successInfo();
						    		}
								break;
							default:
								
						}
				}
				
			};
	       @Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
	    	   // A recycled convertView brings back its ViewWwapper from the tag, so every view
	    	   // state below must be set on each bind.
	    	   ViewWwapper cViewWwapper;
	    	   int positionInfo = position;
	    	 if(convertView == null){
	        	cViewWwapper = new ViewWwapper();
	            convertView = cViewWwapper.getView();
	            convertView.setTag(cViewWwapper);
	    	 }else{
	            cViewWwapper = (ViewWwapper)convertView.getTag();
	    	 }
	        cViewWwapper.getTextViewName().setText(cArrayList.get(positionInfo).get("name"));
	        cViewWwapper.getEditViewName().setText(cArrayList.get(positionInfo).get("name"));
	        // A row counts as a folder when the padded auth passes ifDir or when auth is "0" or
	        // "1". Any other row is a file and gets download or progress views according to down.
	        if(ByteUtil.ifDir(ByteUtil.replenishStr(cArrayList.get(positionInfo).get("auth"))) || cArrayList.get(positionInfo).get("auth").equals("0") || (cArrayList.get(positionInfo).get("auth").equals("1"))){
	        	cViewWwapper.getImageViewName().setBackgroundResource(R.drawable.floder);
	        }else{
	        	txtNum++;
	        	cViewWwapper.getImageViewName().setBackgroundResource(R.drawable.file);
	        		if(down){
	        			cViewWwapper.getDownload().setVisibility(View.VISIBLE);
	        		}else{
	        			cViewWwapper.getLoad().setVisibility(View.GONE);
	        			cViewWwapper.getGressTextName().setVisibility(View.GONE);
	        			cViewWwapper.getDownload().setVisibility(View.GONE);
	            		cViewWwapper.getGressTextName().setText("");
	        		}
	        }
	        final ViewWwapper wwapper = cViewWwapper;
	        wwapper.getEditViewName().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					wwapper.getEditViewName().setFocusable(true);
					wwapper.getEditViewName().setEnabled(true);
					wwapper.getEditViewName().requestFocus();
				}
			});
	        // Listeners are rebuilt on each bind because a recycled view may now show another
	        // position. clickListener acts only on -1 and 2.
	        cViewWwapper.getSave().setOnClickListener(new  clickListener(5, positionInfo,cViewWwapper));
	        cViewWwapper.getDelete().setOnClickListener(new  clickListener(2, positionInfo,cViewWwapper));
	        cViewWwapper.getDownload().setOnClickListener(new  clickListener(3, positionInfo,cViewWwapper));
	        cViewWwapper.getSend().setOnClickListener(new  clickListener(4, positionInfo,cViewWwapper));
	        cViewWwapper.getuploadtext().setOnClickListener(new  clickListener(-1, positionInfo,cViewWwapper));
	        // These buttons are hidden first so that state left from an earlier row cannot show
	        // through; the status switch then reveals what the mode needs.
	        cViewWwapper.getDelete().setVisibility(View.GONE);
			cViewWwapper.getSend().setVisibility(View.GONE);
			cViewWwapper.getuploadtext().setVisibility(View.GONE);
			if(cArrayList.get(positionInfo).get("auth").equals("0")){
				cViewWwapper.getEditViewName().setVisibility(View.VISIBLE);
				cViewWwapper.getSave().setVisibility(View.VISIBLE);
				cViewWwapper.getTextViewName().setVisibility(View.GONE);
			}else{
				cViewWwapper.getSave().setVisibility(View.GONE);
				cViewWwapper.getTextViewName().setVisibility(View.VISIBLE);
				cViewWwapper.getEditViewName().setVisibility(View.GONE);
			}
				switch(status){
		        		case 1:
				        	cViewWwapper.getEditViewName().setVisibility(View.VISIBLE);
				        	cViewWwapper.getSave().setVisibility(View.VISIBLE);
				        	cViewWwapper.getTextViewName().setVisibility(View.GONE);
		        			break;
		        		case 2:
				        	cViewWwapper.getDelete().setVisibility(View.VISIBLE);
		        			break;
		        		case 3:
		        			cViewWwapper.getDownload().setVisibility(View.VISIBLE);
		        			break;
		        	    // Case 4 has no break, so it shows the upload button as well as send.
		        	    case 4:
				        	cViewWwapper.getSend().setVisibility(View.VISIBLE);
		        		case -1:
		        			cViewWwapper.getuploadtext().setVisibility(View.VISIBLE);
		        			break;
		        		default :
		        			if(cArrayList.get(positionInfo).get("auth").equals("0")){
		        				cViewWwapper.getEditViewName().setVisibility(View.VISIBLE);
		        				cViewWwapper.getSave().setVisibility(View.VISIBLE);
		        				cViewWwapper.getTextViewName().setVisibility(View.GONE);
		        				cViewWwapper.getEditViewName().setFocusable(true);
		        				cViewWwapper.getEditViewName().setEnabled(true);
		        				cViewWwapper.getEditViewName().requestFocus();
		        				}else{
		        				cViewWwapper.getSave().setVisibility(View.GONE);
		        				cViewWwapper.getTextViewName().setVisibility(View.VISIBLE);
					        	cViewWwapper.getEditViewName().setVisibility(View.GONE);
		        			}
		        			break;
					}
	            return convertView;
	        }
	        /**
	         * Carries the action code and row position for a button; the position is passed to
	         * startTh as the row index.
	         */
	        class  clickListener implements android.view.View.OnClickListener{

	        	int num = 0;
	        	int po = 0;
	        	ViewWwapper cViewWwapper;
				public clickListener(int num, int po,ViewWwapper v) {
					super();
					this.num = num;
					this.po = po;
					 cViewWwapper = v;
				}
				@Override
				public void onClick(View v) {
					switch(num){
						case -1:
							// Only one upload may run at a time. While another job holds check,
							// the tap is dropped before the spinner is shown.
							if(uploadnum > 0){
								Toast.makeText(FileCilentMainActivity.this, "\ufffd\u03f4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT).show();
							}else if(check){
								// The spinner cannot be cancelled; it is closed by a failed upload
								// reply or by onDestroy.
								mypDialog = new ProgressDialog(FileCilentMainActivity.this);  
								mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
								mypDialog.setMessage("\ufffd\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd..."); 
								mypDialog.setIndeterminate(false);     
								mypDialog.setCancelable(false);       
								mypDialog.show();
								startTh(num, po);
							}
							break;
						case 2:
							// Delete goes straight to startTh and is dropped if another job holds
							// check.
							startTh(num, po);
							break;
					}
				}
			}
	    }
}
