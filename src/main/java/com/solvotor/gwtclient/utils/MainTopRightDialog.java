/*
 * An activity used as a menu: tapping an option's text or its icon sets RESULT_OK with that
 * option's status code and finishes, so the caller reads the choice in onActivityResult. The flag
 * extra read in onCreate decides which options are visible and how the first one is labelled.
 */
package com.solvotor.gwtclient.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvotor.gwtclient.R;

/**
 * The options that the file screens' "more" button opens, started for a result. Extra flag: 0 from
 * the server files, 1 from the local files. The choice comes back as extra status: -1 album
 * (upload on the local files), 3 download, 2 delete, 5 new folder. Back returns nothing.
 * **/
public class MainTopRightDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_top_right_dialog);
		// A missing extra counts as 0, the server-file layout.
		int flag = getIntent().getIntExtra("flag", 0);

		// The local files can only be uploaded or deleted.
		if (flag == 1) {
			((TextView) findViewById(R.id.top_right_upload)).setText(R.string.file_server_text_upload);
			findViewById(R.id.top_right_download_img).setVisibility(View.GONE);
			findViewById(R.id.top_right_download).setVisibility(View.GONE);
			findViewById(R.id.top_right_dialog_createDir).setVisibility(View.GONE);
		}
		// Hidden views still get listeners; hiding them is what keeps those choices out of reach
		// from the local files.
		choice(R.id.top_right_upload, R.id.top_right_upload_img, -1);
		choice(R.id.top_right_download, R.id.top_right_download_img, 3);
		choice(R.id.top_right_delete, R.id.top_right_delete_img, 2);
		choice(R.id.top_right_newdir, R.id.top_right_newdir_img, 5);
	}

	/**
	 * Text and icon share one listener, so either tap returns the same status.
	 */
	private void choice(int text, int img, final int status) {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("status", status);
				setResult(RESULT_OK, data);
				finish();
			}
		};
		findViewById(text).setOnClickListener(listener);
		findViewById(img).setOnClickListener(listener);
	}
}
