/*
 * Stand-in for the SwipeMenuListView library's SwipeMenuListView: a ListView whose adapter is wrapped
 * so each row is a horizontal LinearLayout of the original row view and the row's menu buttons (made
 * by the SwipeMenuCreator, GONE until opened). A left swipe on a row opens its menu (one row at a
 * time), a right swipe closes it; tapping a button calls the OnMenuItemClickListener, and a false
 * answer closes the menu.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private int mOpenPosition = INVALID_POSITION;

	private final int mTouchSlop;
	private float mDownX, mDownY;
	private int mDownPosition;
	private boolean mSwiping;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		mMenuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mOpenPosition = INVALID_POSITION;
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
			mSwiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - mDownX;
			if (!mSwiping && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
				// A horizontal swipe: the list must not scroll or click on it.
				mSwiping = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (mSwiping) {
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					mSwiping = false;
					if (dx < 0 && mDownPosition != INVALID_POSITION) {
						openMenu(mDownPosition);
					} else if (dx > 0 && mDownPosition == mOpenPosition) {
						openMenu(INVALID_POSITION);
					}
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mSwiping = false;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** Shows the menu of the row at position (INVALID_POSITION closes all). */
	private void openMenu(int position) {
		// Menus show and hide at once by visibility, and only when the finger lifts; in the
		// SwipeMenuListView library the menu instead slides in under the finger and is animated
		// open or closed.
		mOpenPosition = position;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof MenuRow) {
				MenuRow row = (MenuRow) child;
				row.setMenuOpen(row.mPosition == mOpenPosition);
			}
		}
	}

	/** One row: the original row view followed by its menu buttons. */
	private class MenuRow extends LinearLayout {
		View mContent;
		int mPosition;

		MenuRow(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
		}

		void setContent(View content) {
			if (mContent == content) {
				return;
			}
			if (mContent != null) {
				removeView(mContent);
			}
			ViewGroup.LayoutParams old = content.getLayoutParams();
			int height = old == null ? LayoutParams.WRAP_CONTENT : old.height;
			addView(content, 0, new LayoutParams(0, height, 1f));
			mContent = content;
		}

		void setMenu(final SwipeMenu menu) {
			removeViews(1, getChildCount() - 1);
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				TextView button = new TextView(getContext());
				button.setGravity(Gravity.CENTER);
				button.setText(item.getTitle());
				if (item.getTitleSize() > 0) {
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				}
				button.setTextColor(item.getTitleColor());
				button.setBackgroundDrawable(item.getBackground());
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnMenuItemClickListener != null
								&& !mOnMenuItemClickListener.onMenuItemClick(mPosition, menu, index)) {
							openMenu(INVALID_POSITION);
						}
					}
				});
				addView(button, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
			}
		}

		void setMenuOpen(boolean open) {
			for (int i = 1; i < getChildCount(); i++) {
				getChildAt(i).setVisibility(open ? VISIBLE : GONE);
			}
		}
	}

	/** Wraps the caller's adapter; data, ids, view types and observers stay the caller's. */
	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : new MenuRow(parent.getContext());
			row.mPosition = position;
			row.setContent(mAdapter.getView(position, row.mContent, parent));
			// The creator gets this menu without the row's view type set, unlike the library,
			// which sets the view type on the menu first so that one creator can build a different
			// menu for each view type.
			SwipeMenu menu = new SwipeMenu();
			if (mMenuCreator != null) {
				mMenuCreator.create(menu);
			}
			row.setMenu(menu);
			row.setMenuOpen(position == mOpenPosition);
			return row;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}
}
