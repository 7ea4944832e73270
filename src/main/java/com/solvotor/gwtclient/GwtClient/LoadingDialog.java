/*
 * Builds a dialog from the loading layout, starts the image's animation and sets the message. The
 * dialog is not cancelable, so the back key does not dismiss it. The caller shows and dismisses
 * it.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvotor.gwtclient.R;

/** The "please wait" dialog shown while a sign-in runs: a turning image and a message. */
public class LoadingDialog {

	public static Dialog createLoadingDialog(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog_view, null);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);
		img.startAnimation(AnimationUtils.loadAnimation(context, R.anim.dialog_load_animation));
		tipTextView.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(view);
		return loadingDialog;
	}
}
