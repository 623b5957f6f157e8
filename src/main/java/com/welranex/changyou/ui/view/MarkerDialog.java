/*
 * Builds a bottom-anchored card for a nearby rider tapped on the map. The constructor fills the
 * avatar, name, member badge and distance from the entity. It then makes the action button a plain
 * label, a chat launcher or an add-friend button, depending on who the rider is. The add-friend
 * path goes through httpAddFriend, which posts the request with the stored token and shows a toast
 * on success.
 */
package com.welranex.changyou.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import org.json.JSONObject;

/**
 * 地图上点击骑行者标记弹出的Dialog
 * 
 */
public class MarkerDialog extends Dialog {

	public MarkerDialog(final Context context, final NearbyMemberEntity entity,
			LatLng myPoint) {
		super(context, R.style.ActionSheetDimEnabled);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout body = (LinearLayout) inflater.inflate(
				R.layout.dialog_marker, null);
		// Asks for far more width than any screen has, so the card takes the full width the dialog
		// window allows.
		body.setMinimumWidth(10000);

		CircleImageView imgvUserIcon = (CircleImageView) body
				.findViewById(R.id.img_marker_user_icon);
		String imgUrl = entity.getHeadImage();
		// An empty image path leaves the avatar as the layout shows it, rather than loading the
		// bare URL prefix.
		if (!"".equals(imgUrl)) {
			imgUrl = HttpUrlUtil.URL_IMG_PRE + imgUrl;
			ImageLoader.getInstance().displayImage(imgUrl, imgvUserIcon,
					ImageLoaderDisplayOptions.getOptions());
		}

		TextView tvUserName = (TextView) body
				.findViewById(R.id.tv_marker_user_name);
		if ("".equals(entity.getNickName())) {
			tvUserName.setText(entity.getUserName());
		} else {
			tvUserName.setText(entity.getNickName());
		}

		ImageView imgvUserType = (ImageView) body
				.findViewById(R.id.img_marker_user_type);
		if (entity.getUserType() == 0) { // 普通会员
			imgvUserType.setVisibility(View.GONE);
		}

		TextView tvDistance = (TextView) body
				.findViewById(R.id.tv_marker_distance);
		// These are the tapped rider's coordinates, parsed from strings; a non-numeric value
		// throws NumberFormatException out of the constructor.
		double myLat = Double.parseDouble(entity.getLatitude());
		double myLng = Double.parseDouble(entity.getLongitude());
		LatLng counterPoint = new LatLng(myLat, myLng);
		if (myPoint != null) {
			double distance = DistanceUtil.getDistance(myPoint, counterPoint); // 获取两点的距离
			// Distances over 1000 m are truncated to whole kilometres: 2500 m becomes 2.5 and then
			// "2km". Anything up to 1000 m is shown in metres, so 800.7 shows "800m" and exactly
			// 1000 still reads "1000m". With no own position, the text stays as the layout set it.
			if (distance > 1000) { // 千米
				distance = distance / 1000.0;
				String count = String.valueOf((int) distance);
				tvDistance.setText(count + "km");
			} else { // 米
				String count = String.valueOf((int) distance);
				tvDistance.setText(count + "m");
			}
		}

		TextView btn = (TextView) body.findViewById(R.id.tv_marker_add_friend);
		// A match with the stored user_code means the rider is the current user, and that button
		// gets no click handler.
		if (entity.getUserCode().equals(
				PrefUtils.getPrefString(context, "user_code", ""))) {
			btn.setText("自己");
		} else if (entity.isFriend()) { // 是好友，则发送消息；不是好友，则添加成为好友
			btn.setText("发起聊天");
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context,
							ChatActivity.class).putExtra("userId",
							entity.getUserCode()));

				}
			});
		} else {
			btn.setText("加为好友");
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 发送添加好友的请求
					httpAddFriend(context, entity.getUserCode());
				}
			});
		}

		// 对话框显示的位置
		android.view.WindowManager.LayoutParams params = getWindow()
				.getAttributes();
		// Bottom gravity anchors the card to the lower edge; the position values reach the window
		// through onWindowAttributesChanged.
		params.x = 0;
		params.y = -1000;
		params.gravity = Gravity.BOTTOM;
		onWindowAttributesChanged(params);
		setCanceledOnTouchOutside(true);
		setContentView(body);
	}

	/**
	 * The context is cast to Activity for JsonHandler, so the dialog must have been built with an
	 * Activity or the click fails with ClassCastException. Only success is handled here; other
	 * outcomes are left to JsonHandler.
	 */
	private void httpAddFriend(Context context, String friendUserCode) {
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_ADD_FRIEND);
		RequestParams params = new RequestParams();
		params.put("friendUserCode", friendUserCode);
		params.put("token", PrefUtils.getPrefString(context, "token", ""));

		HttpUtil.post(url, params, new JsonHandler((Activity)context) {
			@Override
			public void onSuccess(JSONObject response) {
				T.showShort(context, "发送好友申请成功");

			}
		});

	}

}
