/*
 * Application subclass that holds four boolean flags, all false at start, each set and read
 * through a matching setter and getter. Because it is the Application, one instance lives for the
 * whole process and its onCreate gives HttpGetClass a context.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Application;

public class ThreadFlag extends Application {
	private boolean ApplistUserInfoThread_Flag = false;
	private boolean ApplistAppInfoThread_Flag = false;
	private boolean ApplistCheckCloudThread_Flag = false;
	private boolean ApplistGetQrStatus_Flag = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Application onCreate runs before any activity, so the static context is set before the
		// screens need it.
		HttpGetClass.context = this;
	}

	public void Set_ApplistGetQrStatusThread_Flag(boolean flag) {
		ApplistGetQrStatus_Flag = flag;
	}

	public boolean Get_ApplistGetQrStatusThread_Flag() {
		return ApplistGetQrStatus_Flag;
	}

	public void Set_ApplistUserInfoThread_Flag(boolean flag) {
		ApplistUserInfoThread_Flag = flag;
	}
	
	public boolean Get_ApplistUserInfoThread_Flag(){
		return ApplistUserInfoThread_Flag;
	}
	public void Set_ApplistAppInfoThread_Flag(boolean flag) {
		ApplistAppInfoThread_Flag = flag;
	}
	public boolean Get_ApplistAppInfoThread_Flag(){
		return ApplistAppInfoThread_Flag;
	}
	public void Set_ApplistCheckCloudThread_Flag(boolean flag) {
		ApplistCheckCloudThread_Flag = flag;
	}

	public boolean Get_ApplistCheckCloudThread_Flag() {
		return ApplistCheckCloudThread_Flag;
	}
}
