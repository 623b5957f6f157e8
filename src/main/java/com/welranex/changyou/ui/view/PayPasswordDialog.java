/*
 * Collects a payment password in a dialog and hands it to the caller. The confirm button passes
 * the trimmed text to the registered listener, and the cancel button closes the dialog.
 */
package com.welranex.changyou.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welranex.changyousports.R;

/**
 * 输入支付密码
 * 
 */
public class PayPasswordDialog extends Dialog {

	/**
	 * Public, and also settable through setPayPasswordClickListener; while it is null, confirm
	 * does nothing.
	 */
	public IPayPasswordListener payListener;

	public PayPasswordDialog(Activity context) {
		super(context, R.style.pay_password_dialog);
		View custom = LayoutInflater.from(context).inflate(R.layout.dialog_pay_password, null);

		final EditText editText = (EditText) custom.findViewById(R.id.et_dialog_pay_password);

		TextView positiveBtn = (TextView) custom.findViewById(R.id.tv_dialog_positive_btn);
		positiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because of the trim, blank input arrives as an empty string. The dialog stays
				// open, so the listener decides when to dismiss it.
				String password = editText.getText().toString().trim();
				if (payListener != null) {
					payListener.payPasswordClick(password);
				}
			}
		});

		TextView negativeBtn = (TextView) custom.findViewById(R.id.tv_dialog_negative_btn);
		negativeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(custom);
		setCanceledOnTouchOutside(false);
		setContentView(custom);
	}

	public void setPayPasswordClickListener(IPayPasswordListener listener) {
		payListener = listener;
	}

	public interface IPayPasswordListener {
		public void payPasswordClick(String password);
	}

}
