/*
 * Base screen that puts each subclass layout under a shared title bar, with left and right tap
 * areas, a title text and a content frame, on top of a swipe-back activity. onCreate must run
 * first: it inflates activity_base and looks up the views that setContentLayout, the title setters
 * and the show and hide helpers then use. The class also plays an exit animation on finish, offers
 * soft-keyboard helpers, and drops touch-down events that FaseClickUtils flags as a fast double
 * click.
 */
package com.welranex.changyou.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welranex.changyou.utils.FaseClickUtils;
import com.welranex.changyousports.R;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class BaseActivity extends SwipeBackActivity {
	private RelativeLayout mLeftLayout;
	private ImageView mLeftImageView;
	private RelativeLayout mRightLayout;
	private ImageView mRightImageView;
	private TextView mRightText, mTitleView;
	private FrameLayout mParentLayout;
	private View mContentView;
	private RelativeLayout mTitleLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		mTitleLayout = (RelativeLayout) findViewById(R.id.rl_base);
		mParentLayout = (FrameLayout) findViewById(R.id.ll_content);

		mLeftLayout = (RelativeLayout) findViewById(R.id.left_layout);
		mLeftImageView = (ImageView) findViewById(R.id.btn_left);

		mRightLayout = (RelativeLayout) findViewById(R.id.right_layout);
		mRightImageView = (ImageView) findViewById(R.id.btn_right);

		mRightText = (TextView) findViewById(R.id.tv_right_text);
		mTitleView = (TextView) findViewById(R.id.tv_title);

	}

	/**
	 * 关闭时播放退出动画
	 */
	public void finish() {
		super.finish();
		// Passing 0 gives the screen that comes back into view no enter animation, while the
		// closing screen plays left_out.
		overridePendingTransition(0, R.anim.left_out);
	}

	public void setContentLayout(int layoutResId) {
		// The subclass layout is inflated with no parent, so its root loses its own layout
		// parameters; the match-parent size is therefore set explicitly below.
		mContentView = ((LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				layoutResId, null);
		LayoutParams layoutParam = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		mContentView.setLayoutParams(layoutParam);
		// If onCreate has not run yet, the frame is null and the content is silently not added.
		if (mParentLayout != null) {
			mParentLayout.addView(mContentView);
		}
	}

	/**
	 * Unlike the resource overload, this leaves mContentView unchanged, so getContentView does not
	 * return the view added here.
	 */
	public void setContentLayout(View customerContent) {
		if (mParentLayout != null) {
			mParentLayout.addView(customerContent);
		}
	}

	public View getContentView() {
		return mContentView;
	}

	public RelativeLayout getLeftLayout() {
		return mLeftLayout;
	}

	public RelativeLayout getRightLayout() {
		return mRightLayout;
	}

	public void setTitle(String title) {

		if (mTitleView != null) {
			mTitleView.setText(title);
		}

	}

	/**
	 * 设置标题文字颜色
	 * 
	 * @param color
	 *            颜色值
	 */
	public void setTitleColor(int color) {
		// Unlike setTitle(String), this and setTitle(int) skip the null check, so they need
		// onCreate to have run.
		mTitleView.setTextColor(color);
	}

	public void setTitle(int resId) {
		mTitleView.setText(getString(resId));
	}

	public void setLeftResouse(int resId) {
		if (mLeftImageView != null) {
			mLeftImageView.setBackgroundResource(resId);
		}
	}

	public void setRigheResouse(int resId) {
		if (mRightImageView != null) {
			mRightImageView.setBackgroundResource(resId);
		}
	}

	public void setLeftResouse(Drawable drawable) {
		if (mLeftImageView != null) {
			mLeftImageView.setBackgroundDrawable(drawable);
		}
	}

	public void hideTitleView() {
		if (mTitleView != null) {
			mTitleView.setVisibility(View.GONE);
		}
	}

	public void hideLeftView() {
		if (mLeftImageView != null) {
			mLeftImageView.setVisibility(View.GONE);
		}
	}

	public void showRightView() {
		if (mRightLayout != null) {
			mRightLayout.setVisibility(View.VISIBLE);
		}
	}

	public void showRightView(String txt) {
		if (mRightLayout != null) {
			mRightLayout.setVisibility(View.VISIBLE);
			// This switches the right area to text only; nothing in this class makes the image
			// visible again.
			mRightImageView.setVisibility(View.GONE);
			mRightText.setText(txt);
		}
	}

	/**
	 * 设置标题栏背景
	 */
	public void setBackGround(Drawable res) {
		mTitleLayout.setBackgroundDrawable(res);
	}

	public void setBackGround(int resId) {
		mTitleLayout.setBackgroundResource(resId);
	}

	/**
	 * 切换软键盘
	 */
	public void changeKeyBoard() {
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(this.INPUT_METHOD_SERVICE);
		// toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown. isActive
		// first checks whether any view is active for input.
		if (inputMethodManager.isActive()) {
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 隐藏软键盘
	 */
	public void hideKeyBoard() {
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(this.INPUT_METHOD_SERVICE);
		// Each check is needed: with no focused view there is no window token to hide the keyboard
		// from, and getWindowToken would be called on null.
		if (inputMethodManager.isActive() && getCurrentFocus() != null
			&& getCurrentFocus().getWindowToken() != null) {
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Returning true for a flagged down event keeps it from reaching any view, so a tap that comes
	 * too soon after the last one is ignored. Other actions pass through unchanged.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 屏蔽快速连续点击
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (FaseClickUtils.isFastDoubleClick()) {
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

}
