/*
 * Shows the guide layout. When its button is pressed, it starts LoginActivity and finishes itself,
 * so back from the sign-in screen does not return here.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solvotor.gwtclient.R;

/** The first-run screen: it introduces the app and goes on to the sign-in screen. */
public class WelcomeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		findViewById(R.id.button_welcome).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
				finish();
			}
		});
	}
}
