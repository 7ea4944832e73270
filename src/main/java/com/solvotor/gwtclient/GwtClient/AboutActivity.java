/*
 * Shows the installed version name under a Chinese label. The screen closes when the escape layout
 * is tapped or back is pressed.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvotor.gwtclient.R;

public class AboutActivity extends Activity {
	private TextView textview_about_version;
	private LinearLayout layout_about_esc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutview);

		// The label is built once at creation; if the package lookup fails, only the prefix shows,
		// because getCurrentVersion then returns an empty string.
		String version = "当前版本：" + getCurrentVersion(getApplicationContext());
		textview_about_version = (TextView) findViewById(R.id.textview_about_version);
		textview_about_version.setText(version);

		layout_about_esc = (LinearLayout) findViewById(R.id.layout_about_esc);
		layout_about_esc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event of a press is consumed, so auto-repeat events fall through to
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Reads versionName for a hard-coded package name rather than for the context's own package.
	 * If that package is not installed, it logs and returns an empty string.
	 */
	public String getCurrentVersion(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    "com.solvotor.gwtclient", 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("msg", e.getMessage());

        }

        return version;
    }
}
