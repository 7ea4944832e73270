/*
 * Contract for an input mode: it reports a name and description and receives key, touch and
 * trackball events, returning whether it handled each one.
 */
package com.solvotor.gwtclient.GwtClient;

import android.view.KeyEvent;
import android.view.MotionEvent;

interface AbstractInputHandler {
	CharSequence getHandlerDescription();

	String getName();

	boolean onKeyDown(int keyCode, KeyEvent event);

	boolean onKeyUp(int keyCode, KeyEvent event);

	boolean onTouchEvent(MotionEvent aMotionEvent);

	boolean onTrackballEvent(MotionEvent event);
}
