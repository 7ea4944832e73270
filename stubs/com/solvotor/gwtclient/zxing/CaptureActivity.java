/*
 * Stand-in for the camera QR-code scanner (a device): the text a scan would read is typed in,
 * and "确定" returns it to the caller as extra "status" with RESULT_OK; "返回" cancels.
 */
package com.solvotor.gwtclient.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.solvotor.gwtclient.R;

public class CaptureActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		final EditText text = (EditText) findViewById(R.id.status_view);
		findViewById(R.id.return_scan_result).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("status", text.getText().toString()));
				finish();
			}
		});
		findViewById(R.id.capture_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
