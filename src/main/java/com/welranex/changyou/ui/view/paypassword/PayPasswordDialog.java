/*
 * A dialog that builds itself from the theme and layout passed in and waits for a six-character
 * password. The layout passed in must hold views with the two ids looked up here, because the
 * results of findViewById are used directly.
 */
package com.welranex.changyou.ui.view.paypassword;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.welranex.changyousports.R;

/**
 * 输入支付密码: a dialog with the given theme and layout holding a GridPasswordView; six entered
 * characters close it and go to the listener's onOK.
 */
public class PayPasswordDialog extends Dialog {

	public interface InputDialogListener {
		void onOK(String text);
	}

	private InputDialogListener listener;

	public PayPasswordDialog(Context context, int theme, int layout) {
		super(context, theme);
		setContentView(layout);
		final GridPasswordView passwordView = (GridPasswordView) findViewById(R.id.gpv_pay_password);
		passwordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
			@Override
			public void onChanged(String psw) {
			}

			@Override
			public void onMaxLength(String psw) {
				// Dismissed before the listener runs; with no listener set, the dialog just closes
				// and the password is dropped.
				dismiss();
				if (listener != null) {
					listener.onOK(psw);
				}
			}
		});
		View cancel = findViewById(R.id.tv_pay_password_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the dialog without calling onOK.
				dismiss();
			}
		});
		setCanceledOnTouchOutside(false);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public void setListener(InputDialogListener listener) {
		this.listener = listener;
	}
}
