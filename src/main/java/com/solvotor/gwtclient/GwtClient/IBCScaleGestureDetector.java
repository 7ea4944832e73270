/*
 * Turns raw touch events into pinch steps for one listener. On every event with two or more
 * pointers, onTouchEvent measures the span and midpoint of the first two. mPrevSpan holds the span
 * of the last step the listener accepted, so getScaleFactor is relative to that step. mInProgress
 * links the calls: only a pinch that has begun receives onScale and onScaleEnd.
 */
package com.solvotor.gwtclient.GwtClient;

import android.view.MotionEvent;

/**
 * Follows a two-finger pinch and reports it to an OnScaleGestureListener: onScaleBegin when the
 * second finger goes down, onScale on each move, onScaleEnd when a finger lifts or the gesture is
 * cancelled. If onScaleBegin returns false the pinch is ignored; while onScale returns false the
 * factor keeps growing from the last step that it accepted.
 */
public class IBCScaleGestureDetector {
	private final OnScaleGestureListener mListener;
	private boolean mInProgress;
	private float mPrevSpan;
	private float mCurrSpan;
	private float mFocusX;
	private float mFocusY;

	public IBCScaleGestureDetector(OnScaleGestureListener listener) {
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Lifting any finger ends the pinch, even when two or more fingers stay down.
		if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			if (!mInProgress)
				return false;
			mInProgress = false;
			mListener.onScaleEnd(this);
			return true;
		}
		if (event.getPointerCount() < 2)
			return false;
		float dx = event.getX(1) - event.getX(0);
		float dy = event.getY(1) - event.getY(0);
		mCurrSpan = (float) Math.sqrt(dx * dx + dy * dy);
		mFocusX = (event.getX(0) + event.getX(1)) / 2;
		mFocusY = (event.getY(0) + event.getY(1)) / 2;
		if (action == MotionEvent.ACTION_POINTER_DOWN && !mInProgress) {
			// The span at begin becomes the base, so the first onScale factor is measured from
			// where the fingers started; e.g. 200 px growing to 300 px gives 1.5.
			mPrevSpan = mCurrSpan;
			mInProgress = mListener.onScaleBegin(this);
		} else if (action == MotionEvent.ACTION_MOVE && mInProgress) {
			if (mListener.onScale(this))
				mPrevSpan = mCurrSpan;
		}
		return mInProgress;
	}

	/** The distance between the fingers now, over that of the last accepted step. */
	public float getScaleFactor() {
		return mPrevSpan > 0 ? mCurrSpan / mPrevSpan : 1f;
	}

	public float getFocusX() {
		return mFocusX;
	}

	public float getFocusY() {
		return mFocusY;
	}
}
