/*
 * Activity that shows one web page: it reads the URL from the launching intent's Weburl extra,
 * loads it into a WebView with JavaScript enabled and makes that WebView the whole screen.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

public class messageweb extends Activity {
private WebView webview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//获取intent对象
		Intent intent=this.getIntent();
		webview=new WebView(this);
		//在WebView加载web资源，需要有webview配置（开启JS或缓存等）
		webview.getSettings().setJavaScriptEnabled(true);  //开启JS交互功能
		final String Url=intent.getStringExtra("Weburl");
		 // The URL is used as the log tag and the class name as the message.
		 Log.v(Url, "messageweb");
		webview.loadUrl(Url);  //指定在WebView打开指定的界面
		setContentView(webview);//加载web资源》显示到webview

	}
}
