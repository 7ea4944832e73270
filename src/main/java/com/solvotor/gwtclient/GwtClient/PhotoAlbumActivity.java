/*
 * Lists the image files found under three SD-card folders in a grid and uploads a tapped one to
 * the cloud-disk server over DeskSocket. onCreate reads the connection and target folder from the
 * intent extras and fills pictures before setting the adapter, so the grid shows a fixed snapshot.
 * upload runs the transfer on a worker thread and posts the reply to mHandler. On the main thread,
 * mHandler clears the uploading flag, closes the progress dialog and, on success, reopens the
 * server files screen with the same intent, which the back key also reuses.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.util.ByteUtil;
import com.solvotor.gwtclient.util.DeskSocket;
import com.solvotor.gwtclient.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 相册
 * The pictures on the device (DCIM, Pictures and the downloaded realimg of the SD card). Picking one
 * uploads it into root and rootname from the extras, then the server files screen opens there.
 * **/
public class PhotoAlbumActivity extends Activity {

	public Intent appIntent;

	/**
	 * Connection and target, read from the intent: an empty root means no server folder is open,
	 * and a non-empty rootname is put before the uploaded file's name.
	 */
	String ip, userId, root, rootname, pri;

	int port;

	public GridView gridView;

	public ArrayList<File> pictures = new ArrayList<File>();

	public ProgressDialog mypDialog;

	/** true while an upload runs **/
	boolean uploading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoalbum);

		appIntent = getIntent();
		ip = appIntent.getStringExtra("ip");
		// A missing port extra reads as 0.
		port = appIntent.getIntExtra("port", 0);
		userId = appIntent.getStringExtra("userId");
		root = appIntent.getStringExtra("root");
		rootname = appIntent.getStringExtra("rootname");
		pri = appIntent.getStringExtra("pri");

		String sd = new FileUtil(this).getSDPath();
		if (!ByteUtil.emptyStr(sd)) {
			findPictures(new File(sd, "DCIM"));
			findPictures(new File(sd, "Pictures"));
			findPictures(new File(sd, "realimg"));
		}

		gridView = (GridView) findViewById(R.id.album_gridview);
		gridView.setAdapter(new Adapter(this));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				upload(pictures.get(position));
			}
		});
		if (pictures.size() == 0) {
			Toast.makeText(this, "没有图片", Toast.LENGTH_LONG).show();
		}
	}

	private void findPictures(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null for a missing or unreadable folder, which quietly ends that
		// branch.
		if (files == null) {
			return;
		}
		// Sorting by path gives each folder a stable order; subfolders are searched where they
		// fall in that order, so their pictures sit between the files around them.
		Arrays.sort(files);
		for (File f : files) {
			// The extension match ignores case, so IMG.JPG counts.
			String name = f.getName().toLowerCase();
			if (f.isDirectory()) {
				findPictures(f);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")
					|| name.endsWith(".bmp")) {
				pictures.add(f);
			}
		}
	}

	/** Sends the picture into the folder being browsed; at the top level there is none. **/
	public void upload(final File picture) {
		if (ByteUtil.emptyStr(root)) {
			Toast.makeText(this, "请先打开服务器上的文件夹", Toast.LENGTH_LONG).show();
			return;
		}
		// The flag drops taps while a transfer runs; it is set here and cleared in handleMessage,
		// both on the main thread.
		if (uploading) {
			return;
		}
		uploading = true;
		mypDialog = new ProgressDialog(this);
		mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mypDialog.setMessage("正在上传...");
		mypDialog.setCancelable(false);
		mypDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Server paths use backslashes; e.g. rootname docs\work and a.jpg give
				// docs\work\a.jpg.
				String name = ByteUtil.emptyStr(rootname) ? picture.getName() : rootname + "\\" + picture.getName();
				// The reply stays "0" when the connection or the upload fails; handleMessage
				// counts only the exact text "1" as success.
				String reply = "0";
				DeskSocket ds = new DeskSocket(ip, port, null);
				// A return of 0 from setConnection is taken as connected; any other value skips
				// the upload.
				if (ds.setConnection() == 0) {
					try {
						reply = ds.uploadFile(userId, root, pri, name, picture.getPath());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Message msg = new Message();
				msg.obj = reply;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			uploading = false;
			mypDialog.dismiss();
			if ("1".equals(msg.obj)) {
				Toast.makeText(PhotoAlbumActivity.this, "上传成功", Toast.LENGTH_LONG).show();
				// The same intent, still holding ip, port, root and the other extras, opens the
				// files screen.
				appIntent.setClass(PhotoAlbumActivity.this, FileServerMainActivity.class);
				finish();
				startActivity(appIntent);
			} else {
				Toast.makeText(PhotoAlbumActivity.this, "上传失败", Toast.LENGTH_LONG).show();
			}
		}
	};

	/** Back returns to the folder being browsed, or to the file menu. **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores auto-repeated back presses while the key is held.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			appIntent.setClass(this, ByteUtil.emptyStr(root) ? FileMainActivity.class : FileServerMainActivity.class);
			finish();
			startActivity(appIntent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class Adapter extends BaseAdapter {
		private LayoutInflater FInflater;

		Adapter(Context context) {
			FInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return pictures.size();
		}

		@Override
		public Object getItem(int position) {
			return pictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = FInflater.inflate(R.layout.photoalbum_item, null);
			}
			// Each bind decodes the thumbnail again from the file.
			File picture = pictures.get(position);
			((TextView) convertView.findViewById(R.id.photoalbum_item_name)).setText(picture.getName());
			((ImageView) convertView.findViewById(R.id.photoalbum_item_image)).setImageBitmap(thumbnail(picture.getPath()));
			return convertView;
		}

		/** The picture shrunk by a power of two to about 96 pixels, or null when unreadable **/
		private Bitmap thumbnail(String path) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sample = 1;
			// Doubles the sample while both halved sides stay at 96 or more; e.g. 4000x3000 stops
			// at 16, giving about 250x188. An unreadable file leaves both sizes at -1, so the
			// sample stays 1 and the second decode returns null.
			while (options.outWidth / (sample * 2) >= 96 && options.outHeight / (sample * 2) >= 96) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, options);
		}
	}
}
