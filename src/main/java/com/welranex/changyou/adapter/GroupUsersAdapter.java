/*
 * Binds group members to rows built from adapter_group_users, caching the avatar, name and
 * join-date views in a ViewHolder kept in the row's tag. Each row shows the member's head image
 * from the image server, the member's name, and the join time with a fixed prefix.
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
import com.welranex.changyou.entity.GroupDescEntity;
import com.welranex.changyou.ui.view.CircleImageView;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyousports.R;

import java.util.List;

/**
 * 群组成员列表
 */
public class GroupUsersAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<GroupDescEntity.GroupUsers> mDataList;
	public GroupUsersAdapter(Context context,List<GroupDescEntity.GroupUsers> dataList){
		mInflater = LayoutInflater.from(context);
		mDataList = dataList;
	}
	
	/**
	 * Only replaces the list reference. A redraw still needs notifyDataSetChanged.
	 */
	public void setData(List<GroupDescEntity.GroupUsers> dataList){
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
		// All rows share id 0, so callers go by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.adapter_group_users, null);
			holder = new ViewHolder();
			holder.img = (CircleImageView) convertView.findViewById(R.id.img_adapter_group_user);
			holder.name = (TextView)convertView.findViewById(R.id.tv_adapter_group_user_name);
			holder.date = (TextView) convertView.findViewById(R.id.tv_adapter_jion_time);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// The head image path is always joined to the image server base, with no check for null or
		// empty, unlike GoodsAdapter.
		String imgUrl = HttpUrlUtil.URL_IMG_PRE + mDataList.get(position).getHeadImage();

		ImageLoader.getInstance().displayImage(imgUrl, holder.img,ImageLoaderDisplayOptions.getOptions());
		holder.name.setText(mDataList.get(position).getGroupUserName());
		// The join time is shown as it comes, after the "入群时间：" label.
		holder.date.setText("入群时间：" + mDataList.get(position).getJoinTime());
		return convertView;
	}

	
	class ViewHolder{
		CircleImageView img;
		TextView name;
		TextView date;
	}
	
}
