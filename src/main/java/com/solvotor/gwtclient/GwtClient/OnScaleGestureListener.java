/*
 * Callbacks for a scale gesture reported by an IBCScaleGestureDetector: begin, each step, and end.
 */
package com.solvotor.gwtclient.GwtClient;

public interface OnScaleGestureListener {

	public boolean onScale(IBCScaleGestureDetector detector);

	public boolean onScaleBegin(IBCScaleGestureDetector detector);

	public void onScaleEnd(IBCScaleGestureDetector detector);
}
