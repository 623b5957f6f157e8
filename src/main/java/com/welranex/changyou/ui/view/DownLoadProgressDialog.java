/*
 * Shows update-download progress in a dialog that outside taps cannot close. The constructor
 * inflates the layout and keeps its progress bar, and setProgress passes each new value into that
 * bar as the download advances.
 */
package com.welranex.changyou.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.welranex.changyousports.R;

/**
 * 版本更新下载进度Dialog<br>
 * 自定义Dialog样式
 * 
 */
public class DownLoadProgressDialog extends Dialog {

	ProgressBar progressBar;

	public DownLoadProgressDialog(Activity context) {
		super(context, R.style.download_progress_dialog);

		View custom = LayoutInflater.from(context).inflate(
				R.layout.dialog_download_progress, null);
		progressBar = (ProgressBar) custom
				.findViewById(R.id.progress_bar_download);

		setCanceledOnTouchOutside(false);
		setContentView(custom);

	}

	/**
	 * Values are measured against the bar's maximum as set in the layout.
	 */
	public void setProgress(int progress) {

		progressBar.setProgress(progress);

	}

}
