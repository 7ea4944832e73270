/*
 * Loading dialog built from the myprogressdialog layout, using the MyProgressDialog style unless a
 * theme is passed. The constructor writes the message into the text view when the layout has one.
 * The dialog dismisses itself as soon as its window loses focus. The setLayoutParams overloads
 * resize the root LinearLayout that is looked up at construction.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvotor.gwtclient.R;

public class myprogressDialog extends Dialog {
	private LinearLayout myprogress;
	public myprogressDialog(Context context, String strMessage) {
		this(context,R.style.MyProgressDialog, strMessage);
	}
	public myprogressDialog(Context context, int theme, String strMessage) {
		super(context, theme);
		//设置为自定义布局
        this.setContentView(R.layout.myprogressdialog);
        //获取整个布局用来设定大小
        myprogress=(LinearLayout)findViewById(R.id.myprogress);
        //根据id读取相应控件
        TextView tvMsg=(TextView)this.findViewById(R.id.id_tv_loadingmsg);
        if (tvMsg!=null) 
        {
        	//将显示的值设定为传入的值
			tvMsg.setText(strMessage);
		}

	}
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		if (!hasFocus) 
		{
			//当window_focused为false的时候释放控件
			dismiss();
		}
	}
	public void setLayoutParams(int Width,int Height) 
	{
		 myprogress.setLayoutParams(new LinearLayout.LayoutParams(Width,Height));
	}
	public void setLayoutParams(LinearLayout.LayoutParams layout) 
	{
		 myprogress.setLayoutParams(layout);
	}
}
