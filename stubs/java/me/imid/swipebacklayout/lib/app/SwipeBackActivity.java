/*
 * Stand-in for the SwipeBackLayout library's SwipeBackActivity: an activity base (on support-v4's
 * FragmentActivity) that, while enabled, finishes the screen when a rightward swipe starting at the
 * left edge travels more than a third of the screen width. Touch events still pass on as usual.
 */
package me.imid.swipebacklayout.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

public class SwipeBackActivity extends FragmentActivity {
	/** Width of the left edge, in dp, where a swipe-back gesture may start. */
	private static final int EDGE_DP = 20;

	private boolean mSwipeBackEnable = true;
	private boolean mTracking;
	private float mDownX;

	public void setSwipeBackEnable(boolean enable) {
		mSwipeBackEnable = enable;
		mTracking = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mSwipeBackEnable) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				float edge = EDGE_DP * getResources().getDisplayMetrics().density;
				mDownX = ev.getX();
				mTracking = mDownX <= edge;
				break;
			case MotionEvent.ACTION_UP:
				if (mTracking) {
					mTracking = false;
					int width = getResources().getDisplayMetrics().widthPixels;
					if (ev.getX() - mDownX > width / 3f) {
						finish();
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
