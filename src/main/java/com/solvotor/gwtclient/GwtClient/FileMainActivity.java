/*
 * Shows a fullscreen menu of three fixed entries and, on a tap, moves to another activity chosen
 * by that entry's flag. saveList fills getinfos before the inner Adapter is built over that same
 * list, and the ViewWwapper holder caches each row's text view. The launching intent is kept in
 * the static appIntent and reused as the outgoing intent, so its own extras travel along. Each tap
 * handler copies ip, port and userId into that intent, then finishes this activity before starting
 * the next one.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvotor.gwtclient.R;

import java.util.ArrayList;

public class FileMainActivity extends Activity {
	/**
	 * Holds the intent this activity was launched with. Each click handler redirects this same
	 * object with setClass, so extras already on it are kept.
	 */
	public static Intent appIntent;

	private String ip;
	private int port;
	private String userId;

	public ListView listView;
	public Adapter listAdapter = null;
	public ArrayList<info> getinfos = new ArrayList<info>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.file_main);

		Intent intent = getIntent();
		appIntent = intent;
		ip = intent.getStringExtra("ip");
		// Falls back to port 0 when the launching intent carries no "port" extra.
		port = intent.getIntExtra("port", 0);
		userId = intent.getStringExtra("userId");

		// Must run before the Adapter is built, because the adapter keeps a reference to getinfos
		// rather than a copy.
		saveList();

		listView = (ListView) findViewById(R.id.filelist);
		listView.setBackgroundColor(Color.WHITE);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(null);
		listAdapter = new Adapter(this, getinfos);
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The flag set in saveList picks the destination: 0, 2 and 3 each have a case, and
				// any other value is ignored.
				int flag = getinfos.get(position).getDelete();
				switch (flag) {
					case 0:
						Intent app = appIntent;
						app.setClass(FileMainActivity.this, PhotoAlbumActivity.class);

						app.putExtra("port", port);
						app.putExtra("ip", ip);
						app.putExtra("userId", userId);
						// root, rootname and newname are sent empty and pri as "0".
						app.putExtra("root", "");
						app.putExtra("rootname", "");
						app.putExtra("newname", "");
						app.putExtra("pri", "0");

						ProgressDialog mypDialog = new ProgressDialog(FileMainActivity.this);
						mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mypDialog.setMessage("\ufffd\ufffd\ufffd\u06bc\ufffd\ufffd\ufffd...");
						mypDialog.setIndeterminate(false);
						mypDialog.setCancelable(false);

						mypDialog.show();
						// Finishing before starting the next screen means Back from that screen
						// does not return to this menu.
						FileMainActivity.this.finish();
						FileMainActivity.this.startActivity(app);
						mypDialog.dismiss();
						break;

					case 2:
						app = appIntent;
						app.setClass(FileMainActivity.this, FileServerMainActivity.class);
						app.putExtra("port", port);
						app.putExtra("ip", ip);
						app.putExtra("userId", userId);
						app.putExtra("root", "");
						app.putExtra("rootname", "");
						app.putExtra("newname", "");
						app.putExtra("pri", "0");
						FileMainActivity.this.finish();
						FileMainActivity.this.startActivity(app);
						break;

					// This branch sets only port, ip and userId. Any root or pri extras already on
					// the reused launch intent still go along.
					case 3:
						app = appIntent;
						app.setClass(FileMainActivity.this, FileCilentMainActivity.class);
						app.putExtra("port", port);
						app.putExtra("ip", ip);
						app.putExtra("userId", userId);
						FileMainActivity.this.finish();
						FileMainActivity.this.startActivity(app);
						break;
				}
			}
		});

	}

	/**
	 * Appends three entries, each with a title and a flag of 0, 2 or 3, matching the click cases.
	 * Calling it again would add duplicates.
	 */
	public void saveList() {
		info info = new info();
		info.setMTitle("\ufffd\u05bb\ufffd\ufffd\ufffd\ufffd");
		info.setDelete(0);
		getinfos.add(info);

		info = new info();
		info.setMTitle("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd");
		info.setDelete(2);
		getinfos.add(info);

		info = new info();
		info.setMTitle("\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd");
		info.setDelete(3);
		getinfos.add(info);
	}

	/** 按钮监听 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads rows straight from the list it was given, so changes to that list show after the next
	 * redraw.
	 */
	public class Adapter extends BaseAdapter {
		private LayoutInflater FInflater;
		private ArrayList<info> cArrayList = null;

		private info info;

		public Adapter(Context context, ArrayList<info> arrayList) {
			cArrayList = arrayList;
			FInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return cArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return cArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Swaps the backing list without calling notifyDataSetChanged.
		 */
		public void setData(ArrayList<info> arrayList) {
			cArrayList = arrayList;
		}

		/**
		 * removeAll on itself empties the list in place. Since it is the same object as the
		 * activity's getinfos, the menu entries are cleared too.
		 */
		public void setData() {
			cArrayList.removeAll(cArrayList);
		}

		/** 初始化元素 **/
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows get a holder stored in the view's tag, and recycled rows take their holder
			// back from that tag.
			ViewWwapper cViewWwapper;
			if (convertView == null) {
				cViewWwapper = new ViewWwapper();
				convertView = cViewWwapper.getView();
				convertView.setTag(cViewWwapper);
			} else {
				cViewWwapper = (ViewWwapper) convertView.getTag();
			}

			cViewWwapper.getTextViewName().setText(
					cArrayList.get(position).getMTitle());

			return convertView;
		}

		/**
		 * Inflates file_main_item once per holder and looks up the text view once, caching both.
		 */
		private class ViewWwapper {

			View cView;
			TextView cTextViewName;

			private View getView() {
				if (cView == null) {
					cView = FInflater.inflate(R.layout.file_main_item, null);
				}
				return cView;
			}

			private TextView getTextViewName() {
				if (cTextViewName == null) {
					cTextViewName = (TextView) getView().findViewById(
							R.id.file_main_item_text);
				}
				return cTextViewName;
			}
		}
	}

}
