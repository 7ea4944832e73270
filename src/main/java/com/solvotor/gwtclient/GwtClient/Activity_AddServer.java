/*
 * Form screen for creating or editing a saved server entry, stored through ServerDao as a
 * HostInfo. onCreate reads the launching intent to choose add or edit mode and, when a record is
 * passed, fills the text fields and spinners from it. initSpinners runs first in both branches, so
 * the later setSelection calls have adapters to index into. Save runs doSave, which parses the
 * spinners, rejects empty required fields with a toast, inserts or updates the record, then
 * finishes and opens EditActivity; the back key also returns to EditActivity.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.dao.HostInfo;
import com.solvotor.gwtclient.db.ServerDao;

import java.util.Arrays;

public class Activity_AddServer extends Activity{

	
	//Database
	static Context context;
	/**
	 * Created fresh for each save and closed right after the insert or update.
	 */
	ServerDao serverDao;
	/**
	 * Record being edited; when it is null doSave writes id 0, otherwise it keeps this record's
	 * id.
	 */
	HostInfo host;
	
	//Intent
	Intent mServerListIntent;
	public int SERVER_OPERATE_ADD = 2001;
	public int SERVER_OPERATE_EDIT = 2002;
	/**
	 * Chooses insert or update in doSave and decides whether the index helpers read host; set from
	 * the SERVER_OPERATE extra, with add as the default.
	 */
	public int operate_type=SERVER_OPERATE_ADD;
	//Widgets
	Button mButton_Save;
	Button mButton_Connect;
	EditText mServerName;
	EditText mServerAddress;
	EditText mServerUsername;
	EditText mServerPassword;
	EditText mServerDomain;
	EditText mServerPort;
	EditText mServerDes;
	Spinner spinner_resolution;
	Spinner spinner_fresh;
	Spinner spinner_color;
	Spinner spinner_keyboard;
	Spinner spinner_authentication;
	CheckBox mCheckBox_usehttps,mCheckBox_Console;
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_server);
		
		mServerListIntent = getIntent();
		host = (HostInfo) mServerListIntent.getSerializableExtra("SERVER_INFO");
		operate_type = mServerListIntent.getIntExtra("SERVER_OPERATE", SERVER_OPERATE_ADD);
		
		mButton_Save = (Button) findViewById(R.id.button_save);
		mServerName = (EditText) findViewById(R.id.editText_name);
		mServerAddress = (EditText) findViewById(R.id.editText_address);
		mServerUsername = (EditText) findViewById(R.id.editText_username);
		mServerPassword = (EditText) findViewById(R.id.editText_password);
		mServerPort = (EditText) findViewById(R.id.editText_port);
		mServerDomain = (EditText) findViewById(R.id.editText_domain);
		spinner_fresh = (Spinner) findViewById(R.id.spinner_fresh);
		spinner_authentication = (Spinner)findViewById(R.id.spinner_Authentication);
		spinner_resolution = (Spinner) findViewById(R.id.spinner_resolution);
		spinner_color = (Spinner) findViewById(R.id.spinner_color);
		mCheckBox_usehttps = (CheckBox) findViewById(R.id.usehttps);
		display = getWindowManager().getDefaultDisplay();

		// Replaces the SERVER_INFO value read above. getSerializableExtra yields null when
		// editserver is absent, which leads to the blank-form branch.
		host = (HostInfo) getIntent().getSerializableExtra("editserver") ;
		
			if (host != null) {
				initSpinners();
				mButton_Save  = (Button) findViewById(R.id.button_save);
				// Both index helpers return 0 unless operate_type is edit, so in add mode these
				// spinners land on their first entries, overriding the fresh default of 3.
				int thepostion = getSelectedfreshIndex();
				spinner_fresh.setSelection(thepostion);
				
				thepostion = getSelectedauthenticationIndex();
				spinner_authentication.setSelection(thepostion);
				
				mServerName.setText(host.name);
				mServerAddress.setText(host.ip);
				mServerUsername.setText(host.username);
				mServerPassword.setText(host.password);
				mServerPort.setText(host.domain);
				mServerDomain.setText(host.des);
				// The stored width picks the resolution position: 0 selects index 0, 800 selects
				// 1, 1024 selects 2 and any other width selects 3. This relies on the order of the
				// resolution array.
				if(host.resolution_width==0){
					spinner_resolution.setSelection(0);
				}else {
					if(host.resolution_width==800){
						spinner_resolution.setSelection(1);
					}else{ 
						if(host.resolution_width==1024){
							spinner_resolution.setSelection(2);
						}else{
							spinner_resolution.setSelection(3);
						}
					}
					}
				spinner_color = (Spinner) findViewById(R.id.spinner_color);
				// indexOf returns -1 when the stored color is not a listed entry, and Math.max
				// turns that into position 0.
				spinner_color.setSelection(Math.max(0, Arrays.asList(getResources()
						.getStringArray(R.array.select_dialog_color)).indexOf(String.valueOf(host.color))));
				if(host.getusehttps()==1){
					mCheckBox_usehttps.setChecked(true);
				}
				else{
					mCheckBox_usehttps.setChecked(false);
				}
				}else{
					initSpinners();
				}
		initButtons();
		
		if( operate_type == SERVER_OPERATE_EDIT )
		   initEditForm();
		
	}
	
	
	/**
	 * Refills the text boxes from host's getters after the prefill in onCreate; when host is null
	 * it does nothing and leaves the form blank.
	 */
	private void initEditForm() {

		if(host != null)
		{
			mServerName.setText(host.getName());
			mServerAddress.setText(host.getIp());
			mServerUsername.setText(host.getUsername());
			mServerPassword.setText(host.getPassword());
			mServerPort.setText(host.getDomain());
			mServerDomain.setText(host.getDes());
		}

	}

	private void doSave() {
		// checkFormsErrors always returns true, so the empty-field checks below are the only
		// validation.
		if (checkFormsErrors()) {

			String resolutionString = null;
			int resolution_width = 0, resolution_height = 0;

			// Automatic, in any letter case, stores 0x0; otherwise an entry such as 1024x768 is
			// split on x into width 1024 and height 768.
			if (!(spinner_resolution.getSelectedItem().toString().equalsIgnoreCase("Automatic"))) {
				resolutionString = spinner_resolution.getSelectedItem().toString();
				String[] resolution = resolutionString.split("x");
				resolution_width = Integer.parseInt(resolution[0]);
				resolution_height = Integer.parseInt(resolution[1]);
			}

			String username= mServerUsername.getText().toString();
			String freshString = spinner_fresh.getSelectedItem().toString();
			int freshdelay=Integer.parseInt(freshString);
			// The spinner position itself is stored, which is why getSelectedauthenticationIndex
			// can reuse the stored value as a position.
			int authentication=spinner_authentication.getSelectedItemPosition();
			
			
			// Name, address, username, password and port must be non-empty, and each failure shows
			// the same toast and returns before anything is written. Domain may be left empty.
			if (mServerName.getText().toString().equals("")) {
				Toast.makeText(this, R.string.powerup, Toast.LENGTH_SHORT).show();
				return;
			}
			if (mServerAddress.getText().toString().equals("")) {
				Toast.makeText(this, R.string.powerup, Toast.LENGTH_SHORT).show();
				return;
			}
			if (mServerUsername.getText().toString().equals("")) {
				Toast.makeText(this, R.string.powerup, Toast.LENGTH_SHORT).show();
				return;
			}
			if (mServerPassword.getText().toString().equals("")) {
				Toast.makeText(this, R.string.powerup, Toast.LENGTH_SHORT).show();
				return;
			}if (mServerPort.getText().toString().equals("")) {
				Toast.makeText(this, R.string.powerup, Toast.LENGTH_SHORT).show();
				return;
			}
			// The id is 0 when adding with no passed record; otherwise it is the existing id, so
			// updateData can target that row.
			HostInfo server = new HostInfo(host == null ? 0 : host.id, mServerName.getText().toString(),
					mServerAddress.getText().toString(), mServerUsername.getText().toString(),
					mServerPassword.getText().toString(), mServerPort.getText().toString(),
					mServerDomain.getText().toString(), resolution_width, resolution_height,
					Integer.parseInt(spinner_color.getSelectedItem().toString()), "", freshdelay, authentication, 0);
			serverDao = new ServerDao(this.getApplicationContext());
			serverDao.open();
			// usehttps is set to 1 only when the box is checked; both branches do this before
			// writing.
			if (operate_type == SERVER_OPERATE_ADD) {
				if(mCheckBox_usehttps.isChecked()){
					server.usehttps = 1;
				}
				serverDao.insertData(server);
			}else{
				if(mCheckBox_usehttps.isChecked()){
					server.usehttps = 1;
				}
				serverDao.updateData(server);
			}
			
			serverDao.close();
			// toggleSoftInput flips the soft keyboard's current state rather than forcing it
			// hidden.
			InputMethodManager manager = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
			manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			finish();
			
			// pos, the last chosen resolution position, goes to EditActivity under httpstr.
			Intent intent = new Intent(Activity_AddServer.this, EditActivity.class);
			intent.putExtra("httpstr",pos);
			startActivity(intent);
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event of a press is handled; back reopens EditActivity with no
		// extras instead of just closing.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Intent intent = new Intent(Activity_AddServer.this, EditActivity.class);
			finish();
			startActivity(intent);

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void initButtons() {
		mButton_Save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSave();
			}
		});
	}
	
	protected void goAndConnect(String ip, HostInfo p_host) {

	}
	
	protected boolean checkFormsErrors() {
		return true;
	}
	
	Display display;
	int count;
	/**
	 * Last position picked on the resolution spinner; its listener updates it, and doSave sends it
	 * as httpstr.
	 */
	int pos=0;
	private void initSpinners() {
		ArrayAdapter<CharSequence> adapter_resolution = ArrayAdapter.createFromResource(
                this, R.array.select_dialog_resolution, android.R.layout.simple_spinner_item);            
		adapter_resolution.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);            
		spinner_resolution.setAdapter(adapter_resolution);
		
		Intent intent = getIntent();
	    intent.getIntExtra("httpstr", 0);
		// Defaults are resolution 0, color at pos, fresh 3 and authentication 0; onCreate
		// overrides them when it prefills a record.
		spinner_resolution.setSelection(0);
		spinner_resolution.setOnItemSelectedListener(
	        	new AdapterView.OnItemSelectedListener() {     
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	                pos = position;
	            }     
	                 
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) {     
	            }     
	        });     
		
		ArrayAdapter<CharSequence> adapter_color = ArrayAdapter.createFromResource(
                this, R.array.select_dialog_color, android.R.layout.simple_spinner_item);            
		adapter_color.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);            
		spinner_color.setAdapter(adapter_color);
		spinner_color.setSelection(pos);
		spinner_color.setOnItemSelectedListener(
	        	new AdapterView.OnItemSelectedListener() {     
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            }     
	                 
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) {     
	            }     
	        });
		
		ArrayAdapter<CharSequence> adapter_fresh = ArrayAdapter.createFromResource(
                this, R.array.select_dialog_fresh, android.R.layout.simple_spinner_item);            
		adapter_fresh.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);            
		spinner_fresh.setAdapter(adapter_fresh);
		spinner_fresh.setSelection(3);
		spinner_fresh.setOnItemSelectedListener(
	        	new AdapterView.OnItemSelectedListener() {     
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            }     
	                 
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) {     
	            }     
	        });
		
		ArrayAdapter<CharSequence> adapter_authentication = ArrayAdapter.createFromResource(
                this, R.array.Authentication_mode, android.R.layout.simple_spinner_item);            
		adapter_authentication.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_authentication.setAdapter(adapter_authentication);
		spinner_authentication.setSelection(0);//默认选中该条目
		spinner_authentication.setOnItemSelectedListener(
	        	new AdapterView.OnItemSelectedListener() {     
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            }     
	            
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) {     
	            }     
	        });
	}
	/**
	 * Builds a WxH string from host and returns its position in the resolution array, so 800x600
	 * matches an entry 800x600. It returns 0 in add mode, when either dimension is 0, or when no
	 * entry matches.
	 */
	private int getSelectedResolutionIndex() {
		int width,height,index=0;
		if( operate_type == SERVER_OPERATE_EDIT ) {
			String[] resolutionArray =  getResources().getStringArray(R.array.select_dialog_resolution);
			width = host.getResolution_width();
			height = host.getResolution_height();
			if ((width == 0) || (height == 0)) return 0;
			String resolutiuonString = width + "x" + height;
			for (int i=0; i<resolutionArray.length; i++) {
				if (resolutionArray[i].equals(resolutiuonString)) {
					index = i; break;
				}
			}
			resolutionArray =  getResources().getStringArray(R.array.select_dialog_resolution);
		}
		return index;
	}
	
	/**
	 * Looks up host's refresh delay as a decimal string among the fresh entries, so a delay of 500
	 * matches an entry "500". It returns 0 in add mode or when no entry matches.
	 */
	private int getSelectedfreshIndex() {
		int Intfreshdelay,index=0;
		if( operate_type == SERVER_OPERATE_EDIT ) {
			String[] freshArray =  getResources().getStringArray(R.array.select_dialog_fresh);
			Intfreshdelay = host.getfreshdelay();
			String freshdelay1=String.valueOf(Intfreshdelay);
			for (int i=0; i<freshArray.length; i++) {
				if (freshArray[i].equals(freshdelay1)) {
					index = i; break;
				}
			}
			freshArray =  getResources().getStringArray(R.array.select_dialog_resolution);
		}
		return index;
	}
	
	/**
	 * The stored authentication value is already a spinner position, so edit mode returns it
	 * directly; add mode returns 0.
	 */
	private int getSelectedauthenticationIndex(){
		int index=0;
		if( operate_type == SERVER_OPERATE_EDIT ) {
			index = host.getauthentication();
		}
		
		return index;
	}
	
	
	void showToast(CharSequence msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
}
