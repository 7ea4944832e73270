/*
 * Extends ListView with a header whose height follows a downward drag, and with a sideways swipe
 * that reports a row. onTouchEvent records the finger at ACTION_DOWN; moves at the top of the list
 * resize the header through setHeaderHeight. ACTION_UP then starts a refresh, collapses the
 * header, or treats a long, mostly sideways move as a swipe. cRefreshing and cVisibleHeight are
 * shared by the touch code, setHeaderHeight and cHandler, and only cHandler ends a refresh.
 */
package com.solvotor.gwtclient.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvotor.gwtclient.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListView with a pull-to-refresh header: pulled down past the header's height and let go, it
 * calls onRefresh and shows the header until cRefreshCompleteMessage is sent to cHandler. A
 * sideways swipe on a row calls deleteRow with the row's position (header left out).
 */
public class MyListView extends ListView {

	public interface MyListViewListener {
		public void onRefresh(int id);

		public void onLoadMore(int id);
	}

	public interface Delete {
		public void deleteRow(int position);
	}

	/**
	 * The only what value cHandler acts on; it is also ignored when no refresh is running.
	 */
	public static final int cRefreshCompleteMessage = 1;
	/** The header grows by half the finger's move. */
	private static final float PULL_RATIO = 2f;

	private View cHeader;
	private TextView cHint;
	private TextView cTime;
	private ImageView cArrow;
	private ProgressBar cProgress;
	private int cHeaderHeight;
	private int cVisibleHeight = 0;
	private int cSwipeMin;
	private boolean cPullRefreshEnable = false;
	private boolean cRefreshing = false;
	private MyListViewListener cListener;
	private int cDownloadID;
	private Delete cDelete;
	/**
	 * The down point feeds the swipe test at ACTION_UP, while cLastY moves with every event, so dy
	 * is the step since the last move, not the total.
	 */
	private float cDownX, cDownY, cLastY;

	/**
	 * Bound to the main looper, so the completion message may be sent from any thread while the
	 * header still changes on the UI thread.
	 */
	public Handler cHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == cRefreshCompleteMessage && cRefreshing) {
				cRefreshing = false;
				setRefreshTime();
				setHeaderHeight(0);
			}
		}
	};

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View header = LayoutInflater.from(context).inflate(R.layout.refresh_header, null);
		cHeader = header.findViewById(R.id.mylistview_header_layout);
		cHint = (TextView) header.findViewById(R.id.mylistview_header_hint);
		cTime = (TextView) header.findViewById(R.id.mylistview_header_time);
		cArrow = (ImageView) header.findViewById(R.id.mylistview_header_jiantou);
		cProgress = (ProgressBar) header.findViewById(R.id.mylistview_header_progressbar);
		float density = getResources().getDisplayMetrics().density;
		// Both thresholds are 60 dp in pixels, truncated by the cast: at density 2.5 each is 150.
		cHeaderHeight = (int) (60 * density);
		cSwipeMin = (int) (60 * density);
		// Added as a non-selectable header, so it counts in getCount and in positions; the swipe
		// code subtracts getHeaderViewsCount for that reason.
		addHeaderView(header, null, false);
		setHeaderHeight(0);
	}

	public void setPullRefreshEnable(boolean enable) {
		cPullRefreshEnable = enable;
		// Disabling collapses a partly pulled header, but a running refresh keeps cRefreshing
		// until the completion message arrives.
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setMyListViewListenerAndDownloadID(MyListViewListener listener, int id) {
		cListener = listener;
		cDownloadID = id;
	}

	public void setDeleteListene(Delete delete) {
		cDelete = delete;
	}

	public void setRefreshTime() {
		cTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}

	private void setHeaderHeight(int height) {
		// An upward drag past zero clamps to 0. cVisibleHeight is what the touch code reads back,
		// so it must always match the layout height set here.
		cVisibleHeight = Math.max(height, 0);
		ViewGroup.LayoutParams lp = cHeader.getLayoutParams();
		lp.height = cVisibleHeight;
		cHeader.setLayoutParams(lp);
		cArrow.setVisibility(cRefreshing ? View.GONE : View.VISIBLE);
		cProgress.setVisibility(cRefreshing ? View.VISIBLE : View.GONE);
		// While refreshing, the progress bar replaces the arrow. Otherwise the hint and the
		// arrow's direction switch once the height reaches cHeaderHeight, the same point at which
		// ACTION_UP starts a refresh.
		if (cRefreshing) {
			cHint.setText(R.string.refreshing);
		} else if (cVisibleHeight >= cHeaderHeight) {
			cHint.setText("松开刷新");
			cArrow.setRotation(180);
		} else {
			cHint.setText("下拉刷新");
			cArrow.setRotation(0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			cDownX = ev.getX();
			cDownY = cLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - cLastY;
			cLastY = ev.getY();
			// Resizes only when the list is at its top and either the header is already open or
			// the finger moves down, so an upward move on a closed header scrolls normally.
			// Example: a 40 px move down adds 20 px. Returning true keeps ListView from scrolling
			// during the pull.
			if (cPullRefreshEnable && !cRefreshing && getFirstVisiblePosition() == 0
					&& (cVisibleHeight > 0 || dy > 0)) {
				setHeaderHeight(cVisibleHeight + (int) (dy / PULL_RATIO));
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (cVisibleHeight > 0 && !cRefreshing) {
				// With no listener, a full pull just collapses, since no one would send the
				// completion message.
				if (cVisibleHeight >= cHeaderHeight && cListener != null) {
					cRefreshing = true;
					setHeaderHeight(cHeaderHeight);
					cListener.onRefresh(cDownloadID);
				} else {
					setHeaderHeight(0);
				}
				// A pull returns here before the swipe test, so one gesture is never both.
				return cancel(ev);
			}
			float dx = ev.getX() - cDownX;
			// A swipe needs more than cSwipeMin sideways and more than twice the vertical
			// distance. With cSwipeMin 60, 100 px across and 40 down passes, but 100 across and 60
			// down does not.
			if (cDelete != null && Math.abs(dx) > cSwipeMin
					&& Math.abs(dx) > 2 * Math.abs(ev.getY() - cDownY)) {
				// The row comes from the down point, so it is the row where the swipe started, and
				// subtracting the header makes the first message 0. Off any row, pointToPosition
				// gives INVALID_POSITION (-1), which the range check drops.
				int position = pointToPosition((int) cDownX, (int) cDownY) - getHeaderViewsCount();
				if (position >= 0 && position < getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
					cDelete.deleteRow(position);
				}
				return cancel(ev);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/** Ends the list's own handling of a touch that was a pull or a swipe, so it is no tap. */
	private boolean cancel(MotionEvent ev) {
		// The copy keeps the event's coordinates. recycle is needed because obtain takes the copy
		// from a shared pool.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}
}
