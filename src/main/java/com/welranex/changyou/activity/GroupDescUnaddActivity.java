/*
 * Shows a club's details to a user who has not joined and lets them apply to join. onCreate reads
 * "group_id" from the intent, binds the views, then posts the detail query. The success callback
 * stores the parsed entity, fills in the head image, names, description and labels, and wires the
 * join and QR clicks. Joining sends the stored entity's id, so nothing can be applied for until a
 * detail response has arrived. The join text stays disabled while an application is pending, and
 * only a "0" reply or a failure enables it again.
 */
package com.welranex.changyou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.changyou.entity.GroupDescEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.money.QRActivity;
import com.welranex.changyou.ui.view.CircleImageView;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyou.utils.L;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import org.json.JSONObject;

public class GroupDescUnaddActivity extends BaseActivity {
	private CircleImageView mGroupHeadImg;// 头像
	private TextView mGroupNameText;// 群名
	private TextView mGroupOnwerNameText;// 群主名字
	private TextView mGroupDescText;// 群描述
	private LinearLayout mGroupLabelLayout;// 标签
	private TextView mJoinGroupText;// 加入
	private RelativeLayout mGroupQrLayout;// 群二维码

	/**
	 * Set only in the detail query's success callback; JoinListener checks it for null and reads
	 * its id.
	 */
	private GroupDescEntity mGroupDescEntity;// 群的属性

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_group_des_unadded);
		setTitle("俱乐部详情");

		getLeftLayout().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				finish();
			}
		});

		// 群的ID
		String groupId = getIntent().getStringExtra("group_id");

		initView();
		// Must come after initView, because the callback writes into the view fields that initView
		// assigns.
		httpGroupDescription(HttpUrlUtil.INFACED_ID_QUERY_GROUPS_DESC, groupId);
	}

	private void initView() {
		mGroupHeadImg = (CircleImageView) findViewById(R.id.img_group_unadded_head_img);
		mGroupNameText = (TextView) findViewById(R.id.tv_group_unadded_name);
		mGroupOnwerNameText = (TextView) findViewById(R.id.tv_group_unadded_owner_name);
		mGroupDescText = (TextView) findViewById(R.id.tv_group_unadded_desc);
		mJoinGroupText = (TextView) findViewById(R.id.tv_add_group_unadded);
		mGroupLabelLayout = (LinearLayout) findViewById(R.id.ll_group_unadd_label);
		mGroupQrLayout = (RelativeLayout) findViewById(R.id.rl_group_qr_unadd);
	}

	private void httpGroupDescription(String itfaceId, String groupId) {
		String url = HttpUrlUtil.getUrl(itfaceId);
		RequestParams params = new RequestParams();
		params.put("groupId", groupId);
		params.put("token", PrefUtils.getPrefString(this, "token", ""));

		HttpUtil.post(url, params, new JsonHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				// The "data" payload is parsed as a JSON object into the entity; everything below
				// reads from that one entity.
				String data = JsonUtils.getData(response);

				Gson gson = new Gson();
				GroupDescEntity entity = gson.fromJson(data, GroupDescEntity.class);

				// Kept in the field so the later join click sends this entity's id rather than the
				// group id from the intent.
				mGroupDescEntity = entity;

				// 设置头像
				String headImgUrl = HttpUrlUtil.URL_IMG_PRE + entity.getGroupImages();
				// The image path from the response is appended to the shared image URL prefix
				// before loading into the round head view.
				ImageLoader.getInstance().displayImage(headImgUrl, mGroupHeadImg, ImageLoaderDisplayOptions.getOptions());

				// 设置群名
				mGroupNameText.setText(entity.getGroupName());
				// 群主名字
				mGroupOnwerNameText.setText(entity.getOwnerName());
				// 群描述
				mGroupDescText.setText("".equals(entity.getGroupDesc().trim()) ? "群主很懒，什么也没有留下。" : entity.getGroupDesc());
				// 加入
				mJoinGroupText.setOnClickListener(JoinListener);

				// Keys map by position onto label views that already exist in the layout. For
				// "a,,b", child 0 shows "a", child 1 keeps its layout state and child 2 shows "b".
				// Java's split drops trailing empty strings, so "a,b," yields only two keys.
				String[] keys = mGroupDescEntity.getGroupKey().split(",");
				for (int i = 0; i < keys.length; i++) {
					if (!"".equals(keys[i])) {
						TextView tv = (TextView) mGroupLabelLayout.getChildAt(i);
						setLabelText(tv, keys[i]);
					}
				}

				// Set only after details load, so the QR screen cannot open before the query
				// succeeds.
				mGroupQrLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends type "2" and the group id taken from the intent, not from the
						// entity.
						startActivity(new Intent(GroupDescUnaddActivity.this, QRActivity.class).putExtra("type", "2").putExtra(
								"group_id", groupId));
					}
				});
			}
		});
	}

	/**
	 * 设置标签
	 */
	private void setLabelText(TextView tv, String label) {
		tv.setText(label);
		tv.setVisibility(View.VISIBLE);
	}

	/**
	 * Attached to the join text only in the detail success callback.
	 */
	OnClickListener JoinListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mGroupDescEntity != null) {
				httpApplyJoinGroup(HttpUrlUtil.INFACED_ID_APPLY_JION_GROUP, mGroupDescEntity.getId());
			}
		}
	};

	private void httpApplyJoinGroup(String itfaceId, String groupId) {
		// Disabled before posting so repeated taps cannot send duplicate applications. It is
		// enabled again only on a "0" reply or on failure. For "1", "2" or "3" it stays disabled
		// and its text shows the outcome, and any other reply leaves it disabled without a
		// message.
		mJoinGroupText.setEnabled(false);
		String url = HttpUrlUtil.getUrl(itfaceId);
		RequestParams params = new RequestParams();
		params.put("groupId", groupId);
		params.put("token", PrefUtils.getPrefString(this, "token", ""));

		L.d("params--->" + params);

		HttpUtil.post(url, params, new JsonHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {
				String data = JsonUtils.getData(response);
				// Going by the toasts, "0" means the join failed, "1" joined, "2" the request
				// waits for the owner's approval and "3" already a member. Each of "1" to "3" sets
				// RESULT_OK for the launching screen.
				if ("0".equals(data)) {
					T.showShort(GroupDescUnaddActivity.this, "加入失败");
					mJoinGroupText.setEnabled(true);
				} else if ("1".equals(data)) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					T.showShort(GroupDescUnaddActivity.this, "加入成功");
					mJoinGroupText.setText("加入成功");
				} else if ("2".equals(data)) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					T.showShort(GroupDescUnaddActivity.this, "申请加入消息成功，等待群主同意");
					mJoinGroupText.setText("等待群主同意");
				} else if ("3".equals(data)) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					T.showShort(GroupDescUnaddActivity.this, "已经加入");
					mJoinGroupText.setText("已经加入");
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();

			}

			@Override
			public void onFailure() {
				super.onFailure();
				// Lets the user retry after a request failure.
				mJoinGroupText.setEnabled(true);
			}
		});
	}
}
