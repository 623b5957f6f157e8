/*
 * Stand-in for the Android-PickerView library's TimePopupWindow: a PopupWindow (content built in code)
 * with a DatePicker, a TimePicker and a confirm button that hands the chosen Date to the
 * OnTimeSelectListener and dismisses the popup.
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePopupWindow extends PopupWindow {

	/** Which fields the popup picks; ALL = date and time. */
	public enum Type {
		ALL
	}

	public interface OnTimeSelectListener {
		void onTimeSelect(Date date);
	}

	private final DatePicker mDatePicker;
	private final TimePicker mTimePicker;
	private OnTimeSelectListener mTimeSelectListener;

	public TimePopupWindow(Context context, Type type) {
		super(context);
		// The type argument is ignored here, and the platform DatePicker and TimePicker always
		// show both date and time, unlike the library, whose popup shows only the wheels that the
		// Type names.
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		Button confirm = new Button(context);
		confirm.setText("确定");
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTimeSelectListener != null) {
					mTimeSelectListener.onTimeSelect(getSelectedDate());
				}
				dismiss();
			}
		});
		content.addView(confirm, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mDatePicker = new DatePicker(context);
		content.addView(mDatePicker);
		mTimePicker = new TimePicker(context);
		mTimePicker.setIs24HourView(true);
		content.addView(mTimePicker);

		setContentView(content);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void setOnTimeSelectListener(OnTimeSelectListener listener) {
		mTimeSelectListener = listener;
	}

	/** Shows the popup with the pickers set to date. */
	public void showAtLocation(View parent, int gravity, int x, int y, Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		showAtLocation(parent, gravity, x, y);
	}

	private Date getSelectedDate() {
		return new GregorianCalendar(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
				mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute()).getTime();
	}
}
