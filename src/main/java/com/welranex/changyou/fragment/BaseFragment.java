/*
 * Base for fragments that share a title bar with an optional right-hand button above a content
 * frame. onCreateView inflates the shell and caches its views. A subclass calls super.onCreateView
 * first, then setContentLayout to put its own layout into the frame, and returns getParentView.
 * The setters skip missing views, so calls made before the shell exists do nothing; setTitle(int)
 * is the exception.
 */
package com.welranex.changyou.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welranex.changyousports.R;

public class BaseFragment extends Fragment {

	private TextView mTitleView;
	private RelativeLayout mRightLayout;
	private ImageView mRightImageView;
	/**
	 * Set only by the inflating overload of setContentLayout.
	 */
	private View mContentView;
	private FrameLayout mParentLayout;

	private View parentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework attaches the returned view itself.
		View v = inflater.inflate(R.layout.fragment_base, container, false);
		// 获取view
		mTitleView = (TextView) v.findViewById(R.id.tv_fragment_title);
		mRightLayout = (RelativeLayout) v.findViewById(R.id.rl_right_fragment_layout);
		mRightImageView = (ImageView) v.findViewById(R.id.btn_fragment_right);
		mParentLayout = (FrameLayout) v.findViewById(R.id.ll_fragment_content);
		parentView = v;
		return parentView;
	}

	public View getParentView() {
		return this.parentView;
	}

	/**
	 * Inflates with no parent, so the XML root's layout params are dropped and replaced by
	 * MATCH_PARENT both ways. If the shell is not inflated yet, the view is still returned but is
	 * never attached.
	 */
	public View setContentLayout(LayoutInflater inflater, int id) {
		mContentView = inflater.inflate(id, null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mContentView.setLayoutParams(layoutParams);
		if (mParentLayout != null) {
			mParentLayout.addView(mContentView);
		}
		return mContentView;
	}

	/**
	 * Does not update mContentView, so getContentView keeps its earlier value or null.
	 */
	public void setContentLayout(View view) {
		if (mParentLayout != null) {
			mParentLayout.addView(view);
		}
	}

	public View getContentView() {
		return mContentView;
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
	 * Unlike the String overload, this does not check mTitleView, so onCreateView must have run
	 * first.
	 */
	public void setTitle(int titleRes) {
		mTitleView.setText(getString(titleRes));
	}

	public void showRightView() {
		if (mRightLayout != null)
			mRightLayout.setVisibility(View.VISIBLE);
	}

	public void hideRightView() {
		// INVISIBLE keeps the button's space in the bar, so the title does not shift.
		if (mRightLayout != null)
			mRightLayout.setVisibility(View.INVISIBLE);
	}

	public void setRighrResouse(int resouse) {
		if (mRightImageView != null) {
			mRightImageView.setBackgroundResource(resouse);
		}
	}

}
