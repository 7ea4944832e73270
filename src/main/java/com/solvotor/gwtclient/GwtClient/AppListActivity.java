package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvotor.gwtclient.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * The applications a sign-in opened: a gateway sign-in hands its answer in the IniContent extra
 * ([AppList_NULL] APP0, APP1… name one section each, whose name is shown); a cloud sign-in hands
 * none, and the list stays empty.
 */
public class AppListActivity extends Activity {

	ListView FAppList;
	ArrayList<String> FAppNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applist);
		FAppList = (ListView) findViewById(R.id.windowsApp_list);
		String content = getIntent().getStringExtra("IniContent");
		if (content != null) {
			IniClass FIni = new IniClass(new ByteArrayInputStream(content.getBytes()));
			String section;
			while ((section = FIni.getValue("AppList_NULL", "APP" + FAppNames.size())) != null) {
				String name = FIni.getValue(section, "name");
				FAppNames.add(name != null ? name : section);
			}
		}
		FAppList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, FAppNames));
	}
}
