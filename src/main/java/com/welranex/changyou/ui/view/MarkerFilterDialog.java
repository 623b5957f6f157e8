/*
 * Offers a single-choice list of map-marker filters in a bottom sheet. The dialog keeps the
 * caller's list of MarkerFilter objects and renders it through an inner adapter. On a tap it flips
 * the checked flags in place and redraws the list. After a short delay it reports the tapped index
 * to the registered listener and closes. Because the flags change on the caller's own objects, the
 * chosen filter is still marked the next time the same list is shown.
 */
package com.welranex.changyou.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welranex.changyousports.R;

import java.util.List;

/**
 * 地图筛选地图标记
 * 
 */
public class MarkerFilterDialog extends Dialog {
	private LayoutInflater inflater;
	private List<MarkerFilter> dataList;
	private IMarkerFilterListener listener;
	private ListView listView;
	private MarkerFilterAdapter adapter;
	/**
	 * Created on the constructing thread, so the delayed callback runs on that thread's looper,
	 * normally the UI thread.
	 */
	private Handler handler = new Handler();

	public MarkerFilterDialog(Context context, List<MarkerFilter> dataList) {
		super(context, R.style.ActionSheet);
		this.dataList = dataList;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout dialog = (LinearLayout) this.inflater.inflate(
				R.layout.dialog_marker_filter, null);
		// The oversized minimum width makes the sheet span the full width the window allows.
		dialog.setMinimumWidth(10000);

		listView = (ListView) dialog.findViewById(R.id.list_marker_filter);
		adapter = new MarkerFilterAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {

				// Clearing every flag before setting one leaves exactly one entry checked,
				// whatever the list held before.
				for (int i = 0; i < MarkerFilterDialog.this.dataList.size(); i++) {
					MarkerFilterDialog.this.dataList.get(i).setChecked(false);
				}

				MarkerFilterDialog.this.dataList.get(position).setChecked(true);
				MarkerFilterDialog.this.adapter.notifyDataSetChanged();

				// The 500 ms pause keeps the dialog up long enough for the new checkmark to be
				// drawn before the listener fires and the dialog closes. Setting a listener is
				// optional.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (MarkerFilterDialog.this.listener != null) {
							MarkerFilterDialog.this.listener
									.markerFilterClick(position);
						}

						MarkerFilterDialog.this.dismiss();
					}
				}, 500);
			}

		});

		TextView cancel = (TextView) dialog
				.findViewById(R.id.tv_marker_filter_cancel);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkerFilterDialog.this.dismiss();
			}
		});

		listView = (ListView) dialog.findViewById(R.id.list_marker_filter);

		android.view.WindowManager.LayoutParams params = getWindow()
				.getAttributes();
		params.x = 0;
		params.y = -1000;
		params.gravity = Gravity.BOTTOM;

		onWindowAttributesChanged(params);
		setCanceledOnTouchOutside(true);

		setContentView(dialog);
	}

	class MarkerFilterAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return MarkerFilterDialog.this.dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
			// only when no old row is offered.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.marker_filter_item,
						null);
				holder = new ViewHolder();
				holder.tv = (TextView) convertView
						.findViewById(R.id.tv_marker_filter_item);
				holder.img = (ImageView) convertView
						.findViewById(R.id.img_marker_filter_checked);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tv.setText(dataList.get(position).getText());
			boolean checked = dataList.get(position).isChecked();
			if (checked) {
				holder.img.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the checkmark's space, so row text does not
				// shift as the selection moves.
				holder.img.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
	}

	public void setMarkerFilterListener(IMarkerFilterListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives the index into the list that was passed to the constructor.
	 */
	public interface IMarkerFilterListener {
		public void markerFilterClick(int position);
	}

	class ViewHolder {
		TextView tv;
		ImageView img;
	}

	/**
	 * One filter row, holding its label and whether it is the current choice; the dialog changes
	 * checked directly.
	 */
	public static class MarkerFilter {
		String text;
		boolean checked;

		public MarkerFilter(String text, boolean checked) {
			this.text = text;
			this.checked = checked;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

	}

}
