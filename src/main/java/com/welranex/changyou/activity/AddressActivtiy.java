/*
 * Lists the user's shipping addresses, lets the user tick one, and hands the ticked address back
 * to the caller on exit. Each onResume reloads the list from the server, so addresses added on the
 * build screen show up on return, and a reload moves the tick back to the first entry. Tapping a
 * row stores its index in mDefaultPosition and has the adapter re-mark each entry's remark as
 * checked or unchecked, which getView reads to show the tick image. On back or the left title
 * button, setReturn puts the ticked entry's name, phone, description and id into the result
 * Intent.
 */
package com.welranex.changyou.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.welranex.changyou.entity.AddressEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 地址管理
 */
public class AddressActivtiy extends BaseActivity {
	private ListView mAddressListView;
	private AddressAdapter mAdapter;
	private List<AddressEntity> mList;

	/**
	 * Passed on unchanged to the build-address screen; null when the starting Intent has no such
	 * extra.
	 */
	private String killId = null;

	/**
	 * Index into mList of the ticked address, read by setReturn, so it must stay below
	 * mList.size().
	 */
	private int mDefaultPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_address);
		setTitle("地址管理");
		getLeftLayout().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setReturn();
				finish();
			}
		});
		killId = getIntent().getStringExtra("killId");
		showRightView("新增");
		getRightLayout().setOnClickListener(buildAddressListener);
		initView();
	}

	private void initView() {
		mAddressListView = (ListView) findViewById(R.id.list_address);
		mList = new ArrayList<AddressEntity>();
		// The adapter starts out sharing this list object. setData clears the adapter's own list
		// before copying, so it must be given a different list. After the first load, mList points
		// to the parsed list instead.
		mAdapter = new AddressAdapter(this, mList);
		mAddressListView.setAdapter(mAdapter);
		mAddressListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the tick moves; the order stays the same, so row 0 keeps its [默认] label.
				mDefaultPosition = position;
				mAdapter.setData(mList, position);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		httpUserAddress();
	}

	/**
	 * 设置返回值
	 */
	private void setReturn() {
		// 没有地址时不返回数据
		if (mList == null || mList.isEmpty()) {
			// Finishing without setResult leaves the caller with the default canceled result.
			finish();
			return;
		}
		// 数据是使用Intent返回
		Intent intent = new Intent();
		// 把返回数据存入Intent
		intent.putExtra("userName", mList.get(mDefaultPosition).getUserName());
		intent.putExtra("mobileNumber", mList.get(mDefaultPosition).getMobileNumber());
		intent.putExtra("addressDesc", mList.get(mDefaultPosition).getAddressDesc());
		intent.putExtra("addressId", mList.get(mDefaultPosition).getAddressId());
		// 设置返回数据
		AddressActivtiy.this.setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The result must be set before the activity finishes, so setReturn runs ahead of the
		// default back handling.
		setReturn();
		super.onBackPressed();
	}

	/**
	 * 获取用户的地址列表
	 */
	private void httpUserAddress() {
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_USER_ADDRESS);
		RequestParams params = new RequestParams();
		params.put("token",
				PrefUtils.getPrefString(this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(AddressActivtiy.this) {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				// The payload string is parsed by Gson as a JSON array of AddressEntity.
				String data = JsonUtils.getData(response);
				Gson gson = new Gson();
				List<AddressEntity> list = gson.fromJson(data,
						new TypeToken<List<AddressEntity>>() {
						}.getType());
				// The activity now holds the parsed list; the adapter copies its elements into its
				// own list rather than sharing it.
				mList = list;
				// Every reload marks the first address as checked, and it is the one sent back.
				mDefaultPosition = 0;
				mAdapter.setData(list, 0);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	// 地址适配器
	class AddressAdapter extends BaseAdapter {
		private List<AddressEntity> mList;
		private LayoutInflater mInflater;

		public AddressAdapter(Context context, List<AddressEntity> list) {
			mInflater = LayoutInflater.from(context);
			mList = list;
		}

		/**
		 * 设置数据并标记选中项
		 * 
		 * @param list 地址列表
		 * @param position 选中的位置
		 */
		public void setData(List<AddressEntity> list, int position) {
			// Clearing first makes a repeat call replace the rows rather than add to them. The
			// entries are shared with the caller's list, so their remark changes there too.
			// Example: three entries with position 1 become unchecked, checked, unchecked.
			mList.clear();
			for (int i = 0; i < list.size(); i++) {
				if (i == position) {
					list.get(i).setRemark("checked");
				} else {
					list.get(i).setRemark("unchecked");
				}
				mList.add(list.get(i));
			}
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the item click handler uses the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated once and then reused through the ViewHolder kept as the tag.
			// Because of that, every visibility below is set in both branches, or a recycled row
			// would keep its old state.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.adapter_address, null);
				holder = new ViewHolder();
				holder.img = (ImageView) convertView
						.findViewById(R.id.img_address_adapter_default);
				holder.phone = (TextView) convertView
						.findViewById(R.id.tv_address_adapter_user_phone);
				holder.address = (TextView) convertView
						.findViewById(R.id.tv_address_adapter_user_address);
				holder.divide = convertView
						.findViewById(R.id.view_address_adapter_divide);
				holder.name = (TextView) convertView
						.findViewById(R.id.tv_address_adapter_user_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Row 0 always gets the default label and the divider, whichever row is ticked.
			if (position == 0) {
				holder.divide.setVisibility(View.VISIBLE);
				holder.address.setText("[默认] 收货地址："
						+ mList.get(position).getAddressDesc());
			} else {
				holder.divide.setVisibility(View.GONE);
				holder.address.setText("收货地址："
						+ mList.get(position).getAddressDesc());
			}
			holder.phone.setText(mList.get(position).getMobileNumber());
			holder.name.setText("收货人："+ mList.get(position).getUserName());
			// The remark string written by setData decides whether the tick shows. INVISIBLE keeps
			// the image's space, so the rows stay aligned.
			if ("checked".equals(mList.get(position).getRemark())) {
				holder.img.setVisibility(View.VISIBLE);
			} else {
				holder.img.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		class ViewHolder {
			TextView phone, address, name;
			ImageView img;
			View divide;
		}
	}

	OnClickListener buildAddressListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AddressActivtiy.this,
					BuildAddressActivtiy.class);
			// Forwards killId, which may be null, to the new-address screen; the list refreshes in
			// onResume when that screen closes.
			intent.putExtra("killId", killId);
			startActivity(intent);
		}
	};

}
