/*
 * Shows a bottom-anchored action sheet with camera, gallery and cancel entries. The caller's one
 * click listener receives both camera and gallery taps and must tell them apart by view id; cancel
 * only dismisses the dialog.
 */
package com.welranex.changyou.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welranex.changyousports.R;

public class UpLoadImgDialog extends Dialog {

	public UpLoadImgDialog(Context context,View.OnClickListener itemsOnClick) {
		super(context, R.style.ActionSheet);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.dialog_upload_img, null);
		// An oversized minimum width makes the inflated sheet stretch across the whole window
		// width.
		layout.setMinimumWidth(10000);

		
		TextView cameraTv= (TextView) layout.findViewById(R.id.tv_dialog_camera);
		cameraTv.setOnClickListener(itemsOnClick);
		TextView galleryTv = (TextView) layout.findViewById(R.id.tv_dialog_gallery);
		galleryTv.setOnClickListener(itemsOnClick);
		TextView cancelTv = (TextView) layout.findViewById(R.id.tv_dialog_cancel);
		cancelTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Window attributes are applied before setContentView: bottom gravity with x 0 anchors the
		// sheet to the bottom edge.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.x = 0;
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		onWindowAttributesChanged(lp);
		// Taps outside the sheet do not close it.
		setCanceledOnTouchOutside(false);

		setContentView(layout);
	}
}
