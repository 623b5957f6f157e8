/*
 * Builds rows from layout_marker for nearby users, caching the child views in a ViewHolder stored
 * in the row's tag. Each row shows the avatar, the nickname (or the user name when the nickname is
 * empty), a coach badge, and the distance from the current location set through the constructor or
 * setLatLng. The action button depends on who the row is. The logged-in user's own row, matched by
 * the user_code preference, gets no action. A friend's row opens ChatActivity. Any other row sends
 * a friend request through httpAddFriend, which posts with the stored token.
 */
package com.welranex.changyou.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.changyou.activity.ChatActivity;
import com.welranex.changyou.entity.NearbyMemberEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.ui.view.CircleImageView;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.util.List;

import org.json.JSONObject;

/**
 * 自定义覆盖物布局
 * 
 */
public class NearbyMemberAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<NearbyMemberEntity> mNearbyList;
	private Activity mContext;
	private LatLng mLatLng;

	public NearbyMemberAdapter(Context context, List<NearbyMemberEntity> nearbyList, LatLng latLng) {
		// The context is cast to Activity, so passing any other Context throws ClassCastException.
		// The Activity is later used to start ChatActivity and to show toasts.
		mContext = (Activity) context;
		mInflater = LayoutInflater.from(context);
		mNearbyList = nearbyList;
		mLatLng = latLng;
	}
	
	/**
	 * A new location affects only rows bound after it is set. The list view must be refreshed to
	 * update distances that are already shown.
	 */
	public void setLatLng(LatLng ll){
		mLatLng = ll;
	}
	
	public void setNearbyList(List<NearbyMemberEntity> list){
		mNearbyList = list;
	}

	@Override
	public int getCount() {
		return mNearbyList.size();
	};

	@Override
	public Object getItem(int position) {
		return mNearbyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows return id 0, so rows are told apart by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final NearbyMemberEntity entity = mNearbyList.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_marker, null);
			holder = new ViewHolder();
			holder.img = (CircleImageView) convertView.findViewById(R.id.img_marker_user_icon);
			holder.name = (TextView) convertView.findViewById(R.id.tv_marker_user_name);
			holder.isCoach = (ImageView) convertView.findViewById(R.id.img_marker_user_type);
			holder.distance = (TextView) convertView.findViewById(R.id.tv_marker_distance);
			holder.btn = (TextView) convertView.findViewById(R.id.tv_marker_add_friend);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		//头像
		String url = entity.getHeadImage();
		// Only the empty string falls back to the empty-image picture. A null path still gets the
		// server prefix.
		if(!"".equals(url)){
			url = HttpUrlUtil.URL_IMG_PRE + url;
			ImageLoader.getInstance().displayImage(url, holder.img,
					ImageLoaderDisplayOptions.getOptions());
		} else {
			ImageLoader.getInstance().displayImage(null, holder.img, ImageLoaderDisplayOptions.getOptions());
		}
		//用户名
		if ("".equals(entity.getNickName())){
			holder.name.setText(entity.getUserName());
		}else{
			holder.name.setText(entity.getNickName());
		}
		//用户类型(教练还是学员)
		if (entity.getUserType() == 0) {
			holder.isCoach.setVisibility(View.GONE);
		} else {
			holder.isCoach.setVisibility(View.VISIBLE);
		}
		//距离自己位置距离
		double lat = Double.parseDouble(entity.getLatitude());
		double lgt = Double.parseDouble(entity.getLongitude());
		LatLng other = new LatLng(lat,lgt);

		// Without a current location the distance text is not set on this bind.
		if(mLatLng!=null){
			
			double d = DistanceUtil.getDistance(mLatLng, other);
			
			// Distances above 1000 m are shown in whole kilometres, truncated. For example, 2500 m
			// gives 2.5 and then "2km", while exactly 1000 m gives "1000m" and 999.9 m gives
			// "999m".
			if(d>1000){
				d = d/1000;
				holder.distance.setText(String.valueOf((int)d) + "km");
			}else{
				holder.distance.setText(String.valueOf((int)d) + "m");
			}
		}
		
		// getUserCode must not be null, because equals is called on it. The preference defaults to
		// "", so with no stored code no row counts as the user's own.
		if (entity.getUserCode().equals(PrefUtils.getPrefString(mContext, "user_code", ""))) {
			holder.btn.setText("自己");
			// The listener is cleared because a recycled row may still hold a chat or add-friend
			// listener from another user.
			holder.btn.setOnClickListener(null);
		} else if (entity.isFriend()) {
			holder.btn.setText("发起聊天");
			holder.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The chat screen gets the other user's code under the "userId" extra.
					mContext.startActivity(new Intent(mContext, ChatActivity.class).putExtra("userId",
							entity.getUserCode()));
				}
			});
		} else {
			holder.btn.setText("加为好友");
			holder.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//发送添加请求
					httpAddFriend(entity.getUserCode());
				}
			});
		}

		return convertView;
	}



	/**
	 * Caches the avatar, the name, the distance, the coach badge and the action button of one row.
	 */
	class ViewHolder {
		CircleImageView img;
		TextView name;
		TextView distance;
		ImageView isCoach;
		TextView btn;
	}

	/**
	 * Posts the target's user code and the stored token to the add-friend endpoint. Only a
	 * successful response is handled here, with a short toast.
	 */
	private void httpAddFriend(String friendUserCode){
		
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_ADD_FRIEND);
		RequestParams params = new RequestParams();
		params.put("friendUserCode", friendUserCode);
		params.put("token", PrefUtils.getPrefString(mContext, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(mContext) {	
			@Override
			public void onSuccess(JSONObject response) {
				T.showShort(mContext, "发送好友申请成功");
			}
			
		});
	}
}
