/*
 * Adapts a list of HostInfo entries to rows of the serverlist_item layout, each showing the host's
 * name. getView reuses a recycled row only when its tag is the very same HostInfo object, so a
 * reused row already shows the right name. Any other case inflates a fresh row.
 */
package com.solvotor.gwtclient.GwtClient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.dao.HostInfo;

import java.util.List;

public class ServerListAdapter extends ArrayAdapter<HostInfo>
{
	private Context mContext;
	private LayoutInflater inflater;
	private HostInfo model;

	public ServerListAdapter(Context context, List<HostInfo> objects)
	{
		// Resource id 0 is passed because getView inflates the rows itself.
		super(context, 0, objects);
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		System.gc();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		model = getItem(position);
		LinearLayout view;
		if (convertView != null && convertView.getTag() == model)
		{
			view = (LinearLayout) convertView;
		}
		else
		{
			view = (LinearLayout) inflater.inflate(R.layout.serverlist_item, null);
			TextView Title = (TextView) view.findViewById(R.id.serverlist_item_name);
			Title.setText(model.getName());
		}
		// Tagging the row with its item lets a later getView recognise it by object identity.
		view.setTag(model);
		return view;
	}
}
