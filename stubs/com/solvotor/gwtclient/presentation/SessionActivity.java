package com.solvotor.gwtclient.presentation;

// Stand-in for the remote desktop session (a renderer that draws the application server's screen).
// It draws nothing: it shows the connection it was asked for, and its folder button opens the
// cloud disk (FileMainActivity) with the intent it got (ip, port, userId).

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.GwtClient.FileMainActivity;

public class SessionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.session);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.session_text1)).setText(
				intent.getStringExtra("hostname") + ":" + intent.getStringExtra("GWTport")
				+ "\n" + intent.getStringExtra("loginusename")
				+ "\n" + intent.getStringExtra("appid"));
		findViewById(R.id.top_img_filefolder).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent files = new Intent(getIntent());
				files.setClass(SessionActivity.this, FileMainActivity.class);
				startActivity(files);
			}
		});
	}
}
