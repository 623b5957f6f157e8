/*
 * Builds a loading dialog that shows a caller-supplied message beside an animated image. All setup
 * happens in the constructor, so the message is fixed once the dialog exists, and callers only
 * show and dismiss it.
 */
package com.welranex.changyou.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.welranex.changyousports.R;

/**
 * 自定义Loading界面
 * 
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, String msg) {
		super(context, R.style.progress_dialog);

		LayoutInflater inflater = LayoutInflater.from(context);
		View custom = inflater.inflate(R.layout.dialog_loading, null);
		setContentView(custom);
		TextView msgTV = (TextView) custom.findViewById(R.id.progress_dialog_txt);
		ImageView img = (ImageView) custom.findViewById(R.id.progress_dialog_img);

		Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_dialog_progressbar);
		img.setAnimation(anim);
		msgTV.setText(msg);

		// Outside taps do not close the dialog, but the back key still can unless the caller makes
		// it non-cancelable.
		setCanceledOnTouchOutside(false);
		setContentView(custom);
	}

}
