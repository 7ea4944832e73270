/*
 * Shows the help layout and closes it when layout_help_esc is tapped or on the first Back press.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.solvotor.gwtclient.R;

public class HelpActivity extends Activity {
	private LinearLayout layout_help_esc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);
		layout_help_esc = (LinearLayout) findViewById(R.id.layout_help_esc);
		layout_help_esc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** 按钮监听 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first, non-repeated Back event finishes; auto-repeats from a held key go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
