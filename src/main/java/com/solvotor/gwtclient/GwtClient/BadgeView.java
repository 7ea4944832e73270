/*
 * Creates a red rounded count label and splices it over a target view. The constructor swaps the
 * target out of its parent for a FrameLayout that holds the target and, at its top right, the
 * badge. A count of 0 or less leaves the badge hidden.
 */
package com.solvotor.gwtclient.GwtClient;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Count badge on the top right corner of a view (the message screen's title); none for 0. */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target, int count) {
		super(context);
		GradientDrawable round = new GradientDrawable();
		round.setColor(Color.RED);
		round.setCornerRadius(20);
		setBackground(round);
		setTextColor(Color.WHITE);
		setPadding(12, 2, 12, 2);
		setText(String.valueOf(count));
		setVisibility(count > 0 ? View.VISIBLE : View.GONE);

		// The target and the badge go together in a frame where the target stood.
		ViewGroup parent = (ViewGroup) target.getParent();
		// Index and layout params are read before removeView, so the frame takes the target's
		// exact place and params in the parent.
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout frame = new FrameLayout(context);
		// Inside the frame the target keeps its width and height, while the frame itself takes
		// over the target's original params.
		frame.addView(target, new FrameLayout.LayoutParams(lp.width, lp.height));
		frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		parent.addView(frame, index, lp);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
