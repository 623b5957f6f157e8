/*
 * Binds group entries to rows built from adapter_group, caching each row's child views in a
 * ViewHolder stored in the view tag. For each group it shows the name, the avatar (prefixed with
 * the image server base), the member count, up to five labels and a state badge. The labels come
 * from splitting the group's comma-separated key string. The badge is hidden for state 0 and shows
 * a word for states 1 and 2. setData swaps the backing list. It does not refresh the view, so the
 * caller must call notifyDataSetChanged afterwards.
 */
package com.welranex.changyou.adapter;

import com.welranex.changyou.http.HttpUrlUtil;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.changyou.entity.GroupListEntity;
import com.welranex.changyou.ui.view.CircleImageView;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyousports.R;

import java.util.List;

public class GroupAdapter extends BaseAdapter {

	private List<GroupListEntity> mDataList;
	private LayoutInflater mInflater;
	public GroupAdapter(Context context, List<GroupListEntity> dataList){
		mInflater = LayoutInflater.from(context);
		mDataList = dataList;
	}
	public void setData(List<GroupListEntity> dataList){
		mDataList = dataList;
	}
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so position is the only way to identify a row.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A fresh row is inflated and its nine child views are cached once. Recycled rows reuse
		// them from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_group, null);
			holder = new ViewHolder();
			holder.groupImg = (CircleImageView) convertView.findViewById(R.id.img_adapter_group);
			holder.groupNameText = (TextView) convertView.findViewById(R.id.tv_adapter_group_name);
			holder.groupLableText1 = (TextView) convertView.findViewById(R.id.tv_adapter_group_label1);
			holder.groupLableText2 = (TextView) convertView.findViewById(R.id.tv_adapter_group_label2);
			holder.groupLableText3 = (TextView) convertView.findViewById(R.id.tv_adapter_group_label3);
			holder.groupLableText4 = (TextView) convertView.findViewById(R.id.tv_adapter_group_label4);
			holder.groupLableText5 = (TextView) convertView.findViewById(R.id.tv_adapter_group_label5);
			holder.groupUserCount = (TextView) convertView.findViewById(R.id.tv_adapter_group_count);
			holder.gourpState = (TextView) convertView.findViewById(R.id.tv_adapter_group_state);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		
		holder.groupNameText.setText(mDataList.get(position).getGroupName());
		ImageLoader.getInstance().displayImage(HttpUrlUtil.URL_IMG_PRE + mDataList.get(position).getGroupImages(),
				holder.groupImg, ImageLoaderDisplayOptions.getOptions());
		// The member count is converted to a String so that setText takes it as text and not as a
		// resource id.
		holder.groupUserCount.setText(String.valueOf(mDataList.get(position).getCurrentUserNum()));
		
		// 最多显示5个标签
		String[] keys = mDataList.get(position).getGroupKey().split(",");
		// All five labels are reset first because a recycled row may still show labels from
		// another group. INVISIBLE keeps their space, so the layout stays the same size.
		holder.groupLableText1.setVisibility(View.INVISIBLE);
		holder.groupLableText2.setVisibility(View.INVISIBLE);
		holder.groupLableText3.setVisibility(View.INVISIBLE);
		holder.groupLableText4.setVisibility(View.INVISIBLE);
		holder.groupLableText5.setVisibility(View.INVISIBLE);
		// Each index goes to its own label slot, and an empty key leaves its slot hidden. For
		// example, "跑步,,游泳" gives keys ["跑步","","游泳"], so label1 shows 跑步, label2 stays hidden and
		// label3 shows 游泳. Keys after the fifth are ignored. String.split drops trailing empty
		// strings, and an empty key string yields [""], so it shows no labels. getGroupKey must
		// not return null.
		for (int i = 0; i < keys.length; i++) {
			if (i == 0 && !"".equals(keys[i])) {
				holder.groupLableText1.setVisibility(View.VISIBLE);
				holder.groupLableText1.setText(keys[i]);
			} else if (i ==1 && !"".equals(keys[i])) {
				holder.groupLableText2.setVisibility(View.VISIBLE);
				holder.groupLableText2.setText(keys[i]);
			} else if (i == 2 && !"".equals(keys[i])) {
				holder.groupLableText3.setVisibility(View.VISIBLE);
				holder.groupLableText3.setText(keys[i]);
			} else if (i == 3 && !"".equals(keys[i])) {
				holder.groupLableText4.setVisibility(View.VISIBLE);
				holder.groupLableText4.setText(keys[i]);
			} else if (i == 4 && !"".equals(keys[i])) {
				holder.groupLableText5.setVisibility(View.VISIBLE);
				holder.groupLableText5.setText(keys[i]);
			}
		}

		switch (mDataList.get(position).getState()) {
		case 0:
			// State 0 uses GONE rather than INVISIBLE, so the badge takes no space in the row.
			holder.gourpState.setVisibility(View.GONE);
			break;
		case 1: // 禁用
			holder.gourpState.setVisibility(View.VISIBLE);
			holder.gourpState.setText("禁用");
			break;
		case 2: // 审核中
			holder.gourpState.setVisibility(View.VISIBLE);
			holder.gourpState.setText("审核中");
			break;
		default:
			break;
		}

		return convertView;
	}

	/**
	 * Caches the avatar, the name, the five label slots, the member count and the state badge of
	 * one row.
	 */
	class ViewHolder {
		CircleImageView groupImg;
		TextView groupNameText;
		TextView groupLableText1;
		TextView groupLableText2;
		TextView groupLableText3;
		TextView groupLableText4;
		TextView groupLableText5;
		TextView groupUserCount;
		TextView gourpState;
	}

}
