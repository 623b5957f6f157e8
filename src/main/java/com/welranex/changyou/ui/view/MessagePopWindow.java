/*
 * Shows a small drop-down menu under a title-bar view, with scan, fee and add-friend rows. The
 * constructor hides the fee row and its divider for users whose stored user_type is 0. show
 * positions the popup beneath the anchor. Each row tap closes the popup and passes a fixed index
 * to the registered listener.
 */
package com.welranex.changyou.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.welranex.changyou.utils.L;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

public class MessagePopWindow extends PopupWindow implements View.OnClickListener {
	private Context mContext;
	private final int[] mLocation = new int[2];
	private Rect mRect = new Rect();
	private int popupGravity = Gravity.RIGHT | Gravity.TOP;

	private View view;

	RelativeLayout scanLayout;
	RelativeLayout moneyLayout;
	View moneyLineView;
	RelativeLayout addRosterLayout;
	onTitleClickListener titleClickListener;

	protected final int LIST_PADDING = 10;

	public MessagePopWindow(Activity context) {
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.popup_window_message, null);
		this.setContentView(view);

		this.setWidth(LayoutParams.WRAP_CONTENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		// A non-null background lets outside touches close the popup.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setOutsideTouchable(true);
		scanLayout = (RelativeLayout) view.findViewById(R.id.rl_scan);
		moneyLayout = (RelativeLayout) view.findViewById(R.id.rl_money);
		moneyLineView = view.findViewById(R.id.rl_money_line);
		int isCoach = PrefUtils.getPrefInt(context, "user_type", 0);
		if (isCoach == 0) {
			moneyLineView.setVisibility(View.GONE);
			moneyLayout.setVisibility(View.GONE);
		}
		addRosterLayout = (RelativeLayout) view.findViewById(R.id.rl_add_roster);
		scanLayout.setOnClickListener(this);
		moneyLayout.setOnClickListener(this);
		addRosterLayout.setOnClickListener(this);

	}

	public void show(View parent) {
		// The anchor's screen position gives its bottom edge. For a view at y 50 that is 100 px
		// tall, the popup is placed at y 150 from the top, right-aligned by the RIGHT|TOP gravity.
		parent.getLocationOnScreen(mLocation);
		Log.d("xxx", "view.getWidth()--->" + parent.getWidth());
		mRect.set(mLocation[0], mLocation[1],
				mLocation[0] + parent.getWidth(), mLocation[1]
						+ parent.getHeight());
		L.d(" mRect.bottom--->" + mRect.bottom);
		showAtLocation(parent, popupGravity, 0, mRect.bottom);

	}

	@Override
	public void onClick(View v) {
		// Dismissing first means the popup is gone before the listener runs, whichever row was
		// tapped.
		dismiss();
		switch (v.getId()) {
		case R.id.rl_scan: // 扫一扫
			if (titleClickListener != null) {
				titleClickListener.onTitleItemClick(0);
			}
			break;
		case R.id.rl_money: // 领教费
			if (titleClickListener != null) {
				titleClickListener.onTitleItemClick(1);
			}
			break;
		case R.id.rl_add_roster: // 加好友
			if (titleClickListener != null) {
				titleClickListener.onTitleItemClick(2);
			}
			break;
		default:
			break;
		}
	}

	public void setOnTitleClickListener(onTitleClickListener titleClickListener) {
		this.titleClickListener = titleClickListener;
	}

	/**
	 * Indices are 0 for scan, 1 for fee and 2 for add friend; no call is made when no listener is
	 * set.
	 */
	public interface onTitleClickListener {
		void onTitleItemClick(int index);
	}

}
