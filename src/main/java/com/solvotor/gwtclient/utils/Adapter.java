/*
 * Binds the message list to rows in reverse order and routes a row's delete click to the hosting
 * context. getItem and getView both map row p to list index size-1-p, so with three messages row 0
 * shows index 2. The index passed to DeleteNow is that list index, not the row position.
 */
package com.solvotor.gwtclient.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvotor.gwtclient.GwtClient.info;
import com.solvotor.gwtclient.R;

import java.util.ArrayList;

/**
 * Rows of messages, the last of the list first. A row marked by a swipe (delete 0) shows a delete
 * button, which hands the message's index in the list to the context's DeleteNow.
 */
public class Adapter extends BaseAdapter {

	public interface DeleteNow {
		public void delete(int position, info item);
	}

	private Context context;
	private ArrayList<info> infos;

	public Adapter(Context context, ArrayList<info> infos) {
		this.context = context;
		this.infos = infos;
	}

	/**
	 * Keeps the given list itself, and notifyDataSetChanged makes the list view rebind its rows
	 * from it.
	 */
	public void setData(ArrayList<info> infos) {
		this.infos = infos;
		notifyDataSetChanged();
	}

	public int getCount() {
		return infos == null ? 0 : infos.size();
	}

	public Object getItem(int position) {
		return infos.get(infos.size() - 1 - position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.messageitem, parent, false);
		}
		// index and item are final so the click listener can capture them. Rows are recycled, so a
		// fresh listener is set on every bind; a reused row never deletes the message it showed
		// before.
		final int index = infos.size() - 1 - position;
		final info item = infos.get(index);
		((TextView) convertView.findViewById(R.id.messagetitle)).setText(item.getMTitle());
		((TextView) convertView.findViewById(R.id.messagehead)).setText(item.getMContent());
		TextView delete = (TextView) convertView.findViewById(R.id.tv_row_listview_age);
		delete.setVisibility(item.getDelete() == 0 ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A context that doesn't implement DeleteNow makes the button do nothing.
				if (context instanceof DeleteNow) {
					((DeleteNow) context).delete(index, item);
				}
			}
		});
		return convertView;
	}
}
