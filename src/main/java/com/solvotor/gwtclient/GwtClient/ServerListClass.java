/*
 * Stores a list of server entries in SharedPreferences, with five string keys per entry
 * ("server<N>Title", "Address", "UserName", "PassWord" and "Port") plus "idx", the highest N
 * handed out. AppendNode always takes the next N, and deletion removes an entry's keys and leaves
 * a gap. ReadNodes skips gaps by treating an empty or missing title as no entry. DeleteNode and
 * UpdateNode find an entry by title, taking the lowest N when titles repeat.
 */
package com.solvotor.gwtclient.GwtClient;

import android.content.SharedPreferences;

public class ServerListClass
{
	SharedPreferences FSP;
	SharedPreferences.Editor FEditor;
	/**
	 * The highest slot number assigned, cached from "idx"; slots are never reused, and only
	 * AppendNode changes it.
	 */
	int FIndex;

	public ServerListClass(SharedPreferences sp)
	{
		FSP = sp;
		FEditor = FSP.edit();
		FIndex = sp.getInt("idx", 0);
	}

	public DataModelClass[] ReadNodes()
	{

		int i;

		String Str;
		int Cnt = 0;
		// The first pass counts filled slots so the array can be sized.
		for (i = 1; i <= FIndex; i++)
		{
			Str = FSP.getString("server" + i + "Title", "");
			if (Str.length() != 0)
				Cnt++;
		}

		DataModelClass[] dataList = new DataModelClass[Cnt];
		int k = 0;
		for (i = 0; i < Cnt; i++)
		{
			// Advances k to the next filled slot: with idx 3 and slot 2 deleted, Cnt is 2 and k
			// visits 1 then 3. This relies on the first pass having seen the same data.
			do k++; while (FSP.getString("server" + k + "Title", "").length() == 0);
			dataList[i] = new DataModelClass();
			dataList[i].FSTitle = FSP.getString("server" + k + "Title", "");
			dataList[i].FSIP = FSP.getString("server" + k + "Address", "");
			dataList[i].FSUsername = FSP.getString("server" + k + "UserName", "");
			dataList[i].FSPwd = FSP.getString("server" + k + "PassWord", "");
			dataList[i].FSPort = FSP.getString("server" + k + "Port", "");
		}
		return dataList;
	}

	/**
	 * ValueList must hold title, address, user name, password and port, in that order.
	 */
	public void AppendNode(String[] ValueList)
	{
		FIndex = FIndex + 1;
		FEditor.putInt("idx", FIndex);
		String KeyName = "server" + FIndex;
		FEditor.putString(KeyName + "Title", ValueList[0]);
		FEditor.putString(KeyName + "Address", ValueList[1]);
		FEditor.putString(KeyName + "UserName", ValueList[2]);
		FEditor.putString(KeyName + "PassWord", ValueList[3]);
		FEditor.putString(KeyName + "Port", ValueList[4]);
		FEditor.commit();
	}

	public void DeleteNode(String KeyValue)
	{
		String KeyName = null;
		for (int i = 1; i <= FIndex; i++)
		{
			if (FSP.getString("server" + i + "Title", "").equals(KeyValue))
			{
				KeyName = "server" + i;
				break;
			}
		}
		FEditor.remove(KeyName + "Title");
		FEditor.remove(KeyName + "Address");
		FEditor.remove(KeyName + "UserName");
		FEditor.remove(KeyName + "PassWord");
		FEditor.remove(KeyName + "Port");
		FEditor.commit();
	}

	public void DeleteNodeAll()
	{
		FEditor.clear();
		FEditor.commit();
	}

	public void UpdateNode(String[] ValueList)
	{
		String KeyName = null;
		for (int i = 1; i <= FIndex; i++)
		{
			String server_name = FSP.getString("server" + i + "Title", "").trim();

			// Stored titles are trimmed before comparing with ValueList[0], which is not trimmed;
			// the title itself is never rewritten.
			if (server_name.equals(ValueList[0]))
			{
				KeyName = "server" + i;
				break;
			}
		}
		// If no title matches, the store is left unchanged.
		if (KeyName == null)
			return;
		FEditor.putString(KeyName + "Address", ValueList[1]);
		FEditor.putString(KeyName + "UserName", ValueList[2]);
		FEditor.putString(KeyName + "PassWord", ValueList[3]);
		FEditor.putString(KeyName + "Port", ValueList[4]);
		FEditor.commit();
	}
}
