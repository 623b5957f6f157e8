/*
 * Offers a prompt with a confirm and a cancel button. It is used either to send an expired session
 * back to login or, through the second constructor, with caller text and a caller action. Both
 * buttons close the dialog first; outside taps never do.
 */
package com.welranex.changyou.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welranex.changyou.app.ChangyouApplication;
import com.welranex.changyou.welcome.LoginActivity;
import com.welranex.changyousports.R;

/**
 * 过期重新登陆
 * 
 */
public class ReLoginDialog extends Dialog {

	public ReLoginDialog(final Activity context) {
		super(context, R.style.progress_dialog);
		View custom = LayoutInflater.from(context).inflate(
				R.layout.dialog_relogin, null);

		TextView reloginTv = (TextView) custom
				.findViewById(R.id.tv_dialog_relogin);
		reloginTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				((ChangyouApplication) context.getApplicationContext())
						.setLastTime(0L);
				Intent reLoginIntent = new Intent(context, LoginActivity.class);
				reLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(reLoginIntent);
				context.finish();
			}
		});
		TextView cancel = (TextView) custom
				.findViewById(R.id.tv_dialog_relogin_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(custom);
		setCanceledOnTouchOutside(false);
		setContentView(custom);
	}

	/**
	 * The listener must be non-null: the confirm button calls it after dismissing, and a null
	 * listener throws on tap.
	 */
	public ReLoginDialog(Activity context, String message, String positiveMsg,
			final View.OnClickListener listener) {
		super(context, R.style.progress_dialog);
		View custom = LayoutInflater.from(context).inflate(
				R.layout.dialog_relogin, null);

		// Only this form sets the message text; the first constructor keeps the layout's message
		// and button label.
		TextView msgTv = (TextView) custom.findViewById(R.id.tv_dialog_message);
		msgTv.setText(message);

		TextView reloginTv = (TextView) custom
				.findViewById(R.id.tv_dialog_relogin);
		reloginTv.setText(positiveMsg);
		reloginTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onClick(v);
			}
		});
		TextView cancel = (TextView) custom
				.findViewById(R.id.tv_dialog_relogin_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(custom);
		setCanceledOnTouchOutside(false);
		setContentView(custom);
	}

}
