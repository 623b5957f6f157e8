/*
 * Presents a centred payment-method picker over a dimmed activity. Taps on the Alipay,
 * online-banking or empty rows update mCurrentItem and swap the check images. The pay button
 * either shows a toast saying a method is required or reports mCurrentItem to the listener. show
 * dims the activity window and installs a dismiss listener that restores it, so the popup should
 * be opened through show.
 */
package com.welranex.changyou.ui.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

public class PayPopupWindow extends PopupWindow implements View.OnClickListener {
	/** 支付宝 */
	public static final int PAY_ITME_ZHIFUBAO_CHECK = 1;
	/** 网银 */
	public static final int PAY_ITEM_WANGYIN_CHECK = 2;
	/** NULL */
	public static final int PAY_ITEM_NULL = 0;

	/**
	 * Starts at 1. The literals 0, 1 and 2 in onClick correspond to PAY_ITEM_NULL,
	 * PAY_ITME_ZHIFUBAO_CHECK and PAY_ITEM_WANGYIN_CHECK. The starting check images come from the
	 * layout, not from this value.
	 */
	private int mCurrentItem = PAY_ITME_ZHIFUBAO_CHECK;

	View view;
	private Activity context;

	private RelativeLayout mZhifubaoLayout;
	private RelativeLayout mWangyinLayout;
	private ImageView mZhifubaoImg;
	private ImageView mWangyinImg;
	private TextView mPayText;
	private RelativeLayout mNullCheckLayout;
	onPayItemClickListener payItemClickListener;

	public PayPopupWindow(Activity context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.popup_window_pay, null);
		this.setContentView(view);
		this.setWidth(LayoutParams.WRAP_CONTENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setOutsideTouchable(false);
		this.setFocusable(true);

		// The content view must be focusable in touch mode to receive the back key through its key
		// listener.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
				}
				// Returning false leaves the event unconsumed, so other handlers still see the
				// back key after the dismiss.
				return false;
			}
		});
		mZhifubaoLayout = (RelativeLayout) view.findViewById(R.id.rl_zhifubao);
		mZhifubaoLayout.setOnClickListener(this);
		mWangyinLayout = (RelativeLayout) view.findViewById(R.id.rl_wangyin);
		mWangyinLayout.setOnClickListener(this);
		mZhifubaoImg = (ImageView) view.findViewById(R.id.img_zhifubao);
		mWangyinImg = (ImageView) view.findViewById(R.id.img_wangyin);

		mPayText = (TextView) view.findViewById(R.id.tv_pay_item);
		mPayText.setOnClickListener(this);

		mNullCheckLayout = (RelativeLayout) view.findViewById(R.id.rl_img_check_null);
		mNullCheckLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_img_check_null:
			mCurrentItem = 0;
			mZhifubaoImg.setBackgroundResource(R.drawable.uncheck);
			mWangyinImg.setBackgroundResource(R.drawable.uncheck);
			break;
		case R.id.rl_zhifubao:
			mCurrentItem = 1;
			mZhifubaoImg.setBackgroundResource(R.drawable.check);
			mWangyinImg.setBackgroundResource(R.drawable.uncheck);
			break;
		case R.id.rl_wangyin:
			mCurrentItem = 2;
			mZhifubaoImg.setBackgroundResource(R.drawable.uncheck);
			mWangyinImg.setBackgroundResource(R.drawable.check);
			break;
		case R.id.tv_pay_item:
			// The popup stays open after a valid choice; the listener must close it if needed.
			if (mCurrentItem == 0) {
				T.showShort(context, "必须选择一种付款方式");
			} else {
				if (payItemClickListener != null) {
					payItemClickListener.onTitleItemClick(mCurrentItem);
				}
			}
			break;
		default:
			break;
		}
	}

	public void show() {
		this.showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		setBackgroundAlpha(0.5f);// 设置屏幕透明度
		context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);// 半透明

		// This replaces any dismiss listener set before show. On dismiss, the window alpha returns
		// to 1 and the dim flag is cleared.
		setOnDismissListener(new LoadingDismissListener());// 设置pop关闭监听，用于改变背景透明度
	}

	/**
	 * 设置添加屏幕的背景透明度
	 * 
	 * @param bgAlpha
	 */
	public void setBackgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = context.getWindow().getAttributes();
		// Alpha applies to the whole activity window: 0.5 is half-transparent and 1 is opaque.
		lp.alpha = bgAlpha; // 0.0-1.0
		context.getWindow().setAttributes(lp);
	}

	public void setOnPayItemClickListener(onPayItemClickListener listener) {
		this.payItemClickListener = listener;
	}

	class LoadingDismissListener implements OnDismissListener {
		@Override
		public void onDismiss() {
			setBackgroundAlpha(1f);
			context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

	}

	public interface onPayItemClickListener {
		void onTitleItemClick(int index);
	}

}
