/*
 * Rewrites an amount field after each edit: a leading dot gains a zero and digits past the second
 * decimal place are cut off.
 */
package com.welranex.changyou.ui.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 金额输入：小数点后最多两位，开头的 "." 变为 "0."
 */
public class PriceTextWatcher implements TextWatcher {

	private final EditText editText;

	public PriceTextWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		String fixed = text;
		if (fixed.startsWith(".")) {
			fixed = "0" + fixed;
		}
		int point = fixed.indexOf('.');
		// Example: ".567" first becomes "0.567"; the point is at index 1 with three digits after
		// it, so substring(0, 4) keeps "0.56".
		if (point >= 0 && fixed.length() - point - 1 > 2) {
			fixed = fixed.substring(0, point + 3);
		}
		if (!fixed.equals(text)) {
			// setText calls this watcher again, with text that needs no change.
			editText.setText(fixed);
			// Moves the cursor to the end of the rewritten text so typing continues after it.
			editText.setSelection(fixed.length());
		}
	}
}
