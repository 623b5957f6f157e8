/*
 * Builds its whole UI in the constructor: a transparent, cursorless EditText one pixel wide that
 * receives the keys, followed by six equal-width bordered cells. A watcher on that field redraws
 * the cells from its text and then informs the listener, so setPassword, clearPassword and typing
 * all reach the listener the same way. Visibility only changes how showCells draws, and the
 * password type only changes the field's input type.
 */
package com.welranex.changyou.ui.view.paypassword;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A six-cell password field: one hidden EditText takes the input (at most six characters, digits
 * by default) and six cells show a dot per typed character, or the character itself while the
 * password is visible. Tapping the view opens the keyboard on it.
 */
public class GridPasswordView extends LinearLayout implements PasswordView {

	/**
	 * Both callbacks come from the field's watcher after the cells are redrawn; onMaxLength
	 * follows onChanged in the same call.
	 */
	public interface OnPasswordChangedListener {
		/** Called on every change of the password. */
		void onChanged(String psw);

		/** Called when the password reaches six characters. */
		void onMaxLength(String psw);
	}

	private static final int PASSWORD_LENGTH = 6;
	private static final String DOT = "\u25CF";

	private EditText inputEdit;
	private TextView[] cells = new TextView[PASSWORD_LENGTH];
	private boolean passwordVisible;
	private OnPasswordChangedListener listener;

	public GridPasswordView(Context context) {
		this(context, null);
	}

	public GridPasswordView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GridPasswordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(HORIZONTAL);

		inputEdit = new EditText(context);
		inputEdit.setBackgroundColor(Color.TRANSPARENT);
		inputEdit.setTextColor(Color.TRANSPARENT);
		inputEdit.setCursorVisible(false);
		inputEdit.setPadding(0, 0, 0, 0);
		// The length filter keeps the text at six characters at most, so reaching six is the point
		// where onMaxLength fires.
		inputEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PASSWORD_LENGTH) });
		// A width of 1 leaves the field almost no room; with transparent text and background, only
		// the cells show the input.
		addView(inputEdit, new LayoutParams(1, LayoutParams.MATCH_PARENT));

		int cellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
				getResources().getDisplayMetrics());
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			TextView cell = new TextView(context);
			cell.setGravity(Gravity.CENTER);
			cell.setTextColor(Color.BLACK);
			cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			GradientDrawable border = new GradientDrawable();
			border.setColor(Color.WHITE);
			border.setStroke(1, Color.LTGRAY);
			cell.setBackground(border);
			// Width 0 with weight 1 makes the six cells share the remaining width equally; height
			// is 48 dp converted to pixels.
			LayoutParams lp = new LayoutParams(0, cellHeight, 1);
			addView(cell, lp);
			cells[i] = cell;
		}
		setPasswordType(PasswordType.NUMBER);

		inputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String psw = s.toString();
				showCells();
				if (listener != null) {
					listener.onChanged(psw);
					// Fires whenever the text has exactly six characters, so deleting and retyping
					// the sixth one fires it again.
					if (psw.length() == PASSWORD_LENGTH) {
						listener.onMaxLength(psw);
					}
				}
			}
		});

		// A tap anywhere on the row opens the keyboard, since the hidden field itself is too
		// narrow to tap.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showKeyboard();
			}
		});
	}

	/** Focuses the hidden field and asks for the soft keyboard. */
	private void showKeyboard() {
		inputEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
	}

	private void showCells() {
		String psw = inputEdit.getText().toString();
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			if (i < psw.length()) {
				// Example: with "123" hidden, cells 0 to 2 show a dot and cells 3 to 5 are
				// emptied; when visible they show 1, 2 and 3.
				cells[i].setText(passwordVisible ? String.valueOf(psw.charAt(i)) : DOT);
			} else {
				cells[i].setText("");
			}
		}
	}

	@Override
	public void setPassword(String pass) {
		inputEdit.setText(pass);
		// The cursor goes to the end so further typing appends after the set text.
		inputEdit.setSelection(inputEdit.getText().length());
	}

	@Override
	public String getPassWord() {
		return inputEdit.getText().toString();
	}

	@Override
	public void clearPassword() {
		// Goes through the watcher, so the cells empty and the listener's onChanged receives an
		// empty string.
		inputEdit.setText("");
	}

	@Override
	public void setPasswordVisibility(boolean visible) {
		passwordVisible = visible;
		showCells();
	}

	@Override
	public void togglePasswordVisibility() {
		setPasswordVisibility(!passwordVisible);
	}

	@Override
	public void setPasswordType(PasswordType type) {
		int inputType;
		switch (type) {
		case TEXT:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			break;
		case TEXTVISIBLE:
			inputType = InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			break;
		case TEXTWEB:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
			break;
		// NUMBER and any type not listed above get numeric password input.
		default:
			inputType = InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			break;
		}
		inputEdit.setInputType(inputType);
	}

	@Override
	public void setOnPasswordChangedListener(OnPasswordChangedListener onPasswordChangedListener) {
		listener = onPasswordChangedListener;
	}
}
