/*
 * Runs the app's launch path under Robolectric. It starts SplashActivity with the launcher Intent
 * and advances the main looper three seconds at a time. After each step it builds the activity
 * named by the next started Intent, passing that Intent. It stops after five steps or when nothing
 * was started, then prints the screen name and the visible, non-empty texts of the final screen's
 * view tree.
 */
package com.solvotor.gwtclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvotor.gwtclient.GwtClient.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, as Android does it: the launcher's intent opens SplashActivity, its timers run, and
 * every screen it goes on to is opened in turn. The texts of the screen it ends on are printed.
 * Run with: mvn -B -q test -Dtest=LaunchApp -DskipGateway -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void start() {
		// A device has an ANDROID_ID; the splash sends its first nine characters as the finger.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "4f2a9c61d07e8b35");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		// Five steps bound the chain of screens, so a loop of screens opening each other still
		// ends.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next == null) {
				break;
			}
			// The next activity is built with the Intent that started it, so the extras set by the
			// previous screen reach it.
			screen = (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
		}
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(View view) {
		// A hidden view's whole subtree is skipped, even its visible children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
