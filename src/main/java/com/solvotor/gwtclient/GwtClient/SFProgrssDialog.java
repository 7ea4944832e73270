/*
 * The private constructor forces creation through createProgrssDialog, which applies the custom
 * style and content layout; setMessage relies on that layout to find its text view.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.solvotor.gwtclient.R;

/** A small progress dialog with a message. */
public class SFProgrssDialog extends Dialog {

	private SFProgrssDialog(Context context, int theme) {
		super(context, theme);
	}

	public static SFProgrssDialog createProgrssDialog(Context context) {
		SFProgrssDialog dialog = new SFProgrssDialog(context, R.style.SF_pressDialogCustom);
		dialog.setContentView(R.layout.sf_view_custom_progress_dialog);
		return dialog;
	}

	public void setMessage(String msg) {
		((TextView) findViewById(R.id.sf_tv_progress_dialog_loading)).setText(msg);
	}
}
