/*
 * Shows one group's details for the id passed in the "group_id" extra, and lets the current user
 * invite people, mark the group as their main group, leave it or, as owner, disband it. onCreate
 * binds the views and reads the id, and every onResume reloads the page through
 * httpGroupDescription. That call's success callback fills the views, stores the parsed entity and
 * records relationId for the current user's membership. It also attaches the listeners that depend
 * on the loaded data, so the main-group toggle and the leave button only carry real data after a
 * load has finished. The invite, main-group, leave and disband requests post the stored token and
 * count a data value of exactly "true" as success.
 */
package com.welranex.changyou.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import com.welranex.changyou.ui.view.ReLoginDialog;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyou.utils.L;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.util.List;

import org.json.JSONObject;

/**
 * 群组详情
 * 
 */
public class GroupDescActivity extends BaseActivity {

	/**
	 * Group id from the "group_id" extra; the click listeners read it when tapped, so it being
	 * unset while initView attaches them causes no problem.
	 */
	private String mGroupId;

	/**
	 * Id of the current user's membership record, sent by the main-group toggle and passed to the
	 * leave listener. It stays empty until a load finds the user's code in the member list, and a
	 * later load that does not find the user keeps the earlier value.
	 */
	private String relationId = "";

	private CircleImageView mGroupHeadImg;

	private TextView mGroupNameText;

	private TextView mMyGroupNameText;

	private TextView mGroupDescText;

	private TextView mGroupUserCount;

	private TextView mJoinOutGroupText;
	
	private TextView mGroupOwnerText;

	private LinearLayout mGroupUsersLayout;

	private RelativeLayout mJumpGroupUsersLayout;

	private ToggleButton togBtnMainGroup;

	private ImageView mInviteImg;

	private LinearLayout mGroupLabelLayout;

	private RelativeLayout mGroupQrLayout;

	private TextView mSendMsgText;

	private RelativeLayout mGroupActivityLayout;

	// 群组活动
	private RelativeLayout mBuildActyLayout;

	private TextView mBuildActyText;

	private RelativeLayout mActyLayout;

	private ImageView mActyThumb;

	private TextView mActyNameText;

	private TextView mActyAddressText;

	private TextView mActyTimeText;

	/**
	 * Last parsed response; the chat button reads the group's geohash from it at click time, so it
	 * reflects the most recent load.
	 */
	private GroupDescEntity mGroupDescEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_group_description);
		setTitle("俱乐部详情");
		getLeftLayout().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyBoard();
				finish();

			}
		});
		// Views must be bound before onResume, which hides the avatar slots and starts the load.
		initView();
		mGroupId = getIntent().getStringExtra("group_id");
	}

	private void initView() {
		mGroupHeadImg = (CircleImageView) findViewById(R.id.img_group_head_img);
		mGroupNameText = (TextView) findViewById(R.id.tv_group_name);
		mMyGroupNameText = (TextView) findViewById(R.id.tv_my_group_name);
		mGroupDescText = (TextView) findViewById(R.id.tv_group_desc);
		mGroupUserCount = (TextView) findViewById(R.id.tv_group_user_count);
		mJoinOutGroupText = (TextView) findViewById(R.id.tv_join_out_group);
		mGroupOwnerText = (TextView) findViewById(R.id.tv_my_group_owner);
		mGroupUsersLayout = (LinearLayout) findViewById(R.id.group_users_layout);

		mJumpGroupUsersLayout = (RelativeLayout) findViewById(R.id.rl_goto_group_users);
		mJumpGroupUsersLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(GroupDescActivity.this,
						GroupUsersActivtiy.class);
				i.putExtra("group_id", mGroupId);
				startActivity(i);
			}
		});

		togBtnMainGroup = (ToggleButton) findViewById(R.id.tog_btn_main_group);
		togBtnMainGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ToggleButton tb = (ToggleButton) v;
				// Sends the state the button has just switched to; httpSetMainGroup flips it back
				// if the server does not confirm.
				httpSetMainGroup(relationId, tb.isChecked());
			}
		});
		mInviteImg = (ImageView) findViewById(R.id.img_invite);
		mGroupLabelLayout = (LinearLayout) findViewById(R.id.ll_group_label);
		mGroupQrLayout = (RelativeLayout) findViewById(R.id.rl_group_qr);
		mSendMsgText = (TextView) findViewById(R.id.tv_send_msg);
		mGroupActivityLayout = (RelativeLayout) findViewById(R.id.rl_group_activity);
		mGroupActivityLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(GroupDescActivity.this,
						GroupActyActivity.class).putExtra("group_id", mGroupId));
			}
		});

		mBuildActyLayout = (RelativeLayout) findViewById(R.id.rl_no_acty);
		mBuildActyText = (TextView) findViewById(R.id.tv_build_acty);
		mActyLayout = (RelativeLayout) findViewById(R.id.rl_acty);
		mActyThumb = (ImageView) findViewById(R.id.img_acty_thumb);
		mActyNameText = (TextView) findViewById(R.id.tv_acty_name);
		mActyAddressText = (TextView) findViewById(R.id.tv_acty_address);
		mActyTimeText = (TextView) findViewById(R.id.tv_acty_time);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the five avatar slots before each reload so that a group with fewer members than
		// before shows no leftover faces; setImage makes visible again only the slots it fills.
		// The layout must have at least five children.
		for (int i = 0; i < 5; i++) {
			mGroupUsersLayout.getChildAt(i).setVisibility(View.INVISIBLE);
		}
		httpGroupDescription(mGroupId);
	}

	/**
	 * 显示邀请对话框
	 */
	private void showInviteDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_edittext, null);
		dialog.setView(layout);
		TextView hintText = (TextView) layout
				.findViewById(R.id.dialog_edit_title);
		hintText.setText("请输入邀请人的手机号码");
		final EditText editContent = (EditText) layout
				.findViewById(R.id.dialog_edit_content);
		dialog.setView(layout);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyBoard();
				String userPhone = editContent.getText().toString().trim();
				// A blank or all-space entry sends nothing; otherwise the trimmed text goes
				// unchanged as the userPhones value.
				if (!"".equals(userPhone)) {
					httpInviteMember(mGroupId, userPhone);
				}
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyBoard();
			}
		});
		dialog.show();
	}

	/**
	 * 邀请成员
	 * 
	 * @param groupId
	 * @param userPhones
	 */
	private void httpInviteMember(String groupId, String userPhones) {
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_INVITE_BY_GROUPOWNER);
		RequestParams params = new RequestParams();
		params.put("groupId", groupId);
		params.put("userPhones", userPhones);
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(GroupDescActivity.this) {

			@Override
			public void onSuccess(JSONObject response) {
				String data = JsonUtils.getData(response);
				// Any data other than the exact string "true", including a missing value, is
				// reported as a failed invite.
				boolean success = "true".equals(data);
				T.showShort(GroupDescActivity.this, "发送邀请"
						+ (success ? "成功" : "失败"));
			}
		});
	}
	
	
	private void httpSetMainGroup(String relationId, final boolean isChecked) {
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_EDIT_GROUP_USER);
		RequestParams params = new RequestParams();
		params.put("relationId", relationId);
		// A checked toggle is sent as "1" and an unchecked one as "2"; the loader treats "1" as
		// main group when it sets the toggle.
		params.put("mainGroup", isChecked ? "1" : "2");
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {
				// The main group changed only when data is exactly the string "true".
				boolean success = "true".equals(JsonUtils.getData(response));
				if (!success) {
					// Restores the toggle to its previous state. setChecked does not fire the
					// OnClickListener, so this does not send a second request.
					togBtnMainGroup.setChecked(!isChecked);
				}
				T.showShort(GroupDescActivity.this, (isChecked ? "设置"
						: "取消") + "主群" + (success ? "成功" : "失败"));

			}

		});
	}

	/**
	 * 俱乐部详情
	 * 
	 * @param groupId
	 */
	private void httpGroupDescription(final String groupId) {
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_QUERY_GROUPS_DESC);
		RequestParams params = new RequestParams();
		params.put("groupId", groupId);
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(GroupDescActivity.this) {

			@Override
			public void onSuccess(JSONObject response) {
				String data = JsonUtils.getData(response);
				Gson gson = new Gson();
				// The data string is parsed straight into the entity, and its fields are used
				// below without null checks, except for the activity list.
				final GroupDescEntity entity = gson.fromJson(data,
						GroupDescEntity.class);
				mGroupDescEntity = entity;
				String headImgUrl = HttpUrlUtil.URL_IMG_PRE + entity.getGroupImages();
				ImageLoader.getInstance().displayImage(headImgUrl,
						mGroupHeadImg, ImageLoaderDisplayOptions.getOptions());
				mGroupNameText.setText(entity.getGroupName());
				mGroupOwnerText.setText(entity.getOwnerName());
				// A description that is empty after trimming is replaced by the fixed placeholder
				// text; otherwise the untrimmed text is shown.
				mGroupDescText.setText("".equals(entity.getGroupDesc().trim()) ? "群主很懒，什么也没有留下。"
						: entity.getGroupDesc());
				// 标签
				String groupKey = mGroupDescEntity.getGroupKey();
				// Key i goes into child i of the label layout, and empty keys leave their slot
				// untouched. For example, "a,,b" fills children 0 and 2, and "a,b," gives two keys
				// because split drops trailing empty strings. The layout needs at least as many
				// children as there are keys.
				String[] keys = groupKey.split(",");
				for (int i = 0; i < keys.length; i++) {
					if (!"".equals(keys[i])) {
						TextView tv = (TextView) mGroupLabelLayout
								.getChildAt(i);
						setLabelText(tv, keys[i]);
					}
				}

				// 群二维码
				mGroupQrLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GroupDescActivity.this,
								QRActivity.class);
						// The QR screen receives type "2" together with the group id.
						intent.putExtra("type", "2");
						intent.putExtra("group_id", mGroupId);
						startActivity(intent);
					}
				});

				// 发起群聊
				mSendMsgText.setVisibility(View.VISIBLE);
				mSendMsgText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GroupDescActivity.this,
								ChatActivity.class);
						intent.putExtra("chatType", 2);
						// The chat screen is opened with chatType 2, and the group's geohash value
						// is passed under the "groupId" extra.
						intent.putExtra("groupId",
								mGroupDescEntity.getGroupPointGeohash());
						startActivity(intent);
					}
				});

				// 成员
				List<GroupDescEntity.GroupUsers> groupUsers = entity
						.getGroupUsers();
				// The shown count is the size of the returned member list, so eight members show
				// "8人".
				mGroupUserCount.setText(groupUsers.size() + "人");
				boolean isMainGroup = false;
				boolean isMyGroup = false;
				// A single pass matches the stored user_code to find the user's own entry and
				// fills the avatars of the first five members. With eight members, members 0 to 4
				// get avatars and the rest only count toward the total.
				for (int i = 0; i < groupUsers.size(); i++) {
					GroupDescEntity.GroupUsers u = groupUsers.get(i);
					if (u.getUserCode().equals(
							PrefUtils.getPrefString(GroupDescActivity.this,
									"user_code", ""))) {
						isMyGroup = true;
						mMyGroupNameText.setText(u.getGroupUserName());
						relationId = u.getId();
						isMainGroup = "1".equals(u.getMainGroup());
					}
					if (i < 5) {
						CircleImageView iv = (CircleImageView) mGroupUsersLayout
								.getChildAt(i);
						setImage(iv, u.getHeadImage());
					}
				}
				// Set after the loop so it reflects the matching member's mainGroup value, and
				// false when the user is not in the list.
				togBtnMainGroup.setChecked(isMainGroup);
				// The owner gets the disband action. Everyone else gets a leave action bound to
				// the relationId known at this moment, because JoinOutListener copies it.
				if (entity.getOwner().equals(
						PrefUtils
						.getPrefString(GroupDescActivity.this, "user_code", ""))) {
					mJoinOutGroupText.setText("解散该群");
					mJoinOutGroupText.setOnClickListener(disbandGroupListener);
				} else {
					mJoinOutGroupText.setText("退出该群");
					mJoinOutGroupText.setOnClickListener(new JoinOutListener(
							relationId));
				}
				// This runs after the owner/member branch and overrides its text. A user missing
				// from the member list sees the waiting text, a disabled button and no chat entry;
				// a member (once approved) gets the button back.
				if (!isMyGroup) {
					mJoinOutGroupText.setText("等待群主审批同意");
					mJoinOutGroupText.setEnabled(false);
					mJoinOutGroupText
					.setBackgroundResource(R.drawable.goods_end_btn_style);
					mSendMsgText.setVisibility(View.GONE);
				} else {
					mJoinOutGroupText.setEnabled(true);
					mJoinOutGroupText.setBackgroundResource(R.color.btn_buy);
				}

				// 邀请
				mInviteImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showInviteDialog();
					}
				});
				// 群活动
				List<GroupDescEntity.GroupActivities> actyList = entity.getGroupActivities();
				// Only the first activity in the list is shown. The thumbnail is loaded only when
				// its name is non-empty; otherwise the image view keeps whatever it showed before.
				if (actyList != null && actyList.size() > 0) {
					mBuildActyLayout.setVisibility(View.GONE);
					mActyLayout.setVisibility(View.VISIBLE);
					mActyNameText.setText(actyList.get(0).getActivityName());
					mActyTimeText.setText(actyList.get(0).getFormatStartDate());
					mActyAddressText.setText(actyList.get(0)
							.getActivityPosition());
					if (!TextUtils.isEmpty(actyList.get(0).getThumbnail())) {
						String url = HttpUrlUtil.URL_IMG_PRE + actyList.get(0).getThumbnail();
						ImageLoader.getInstance().displayImage(url, mActyThumb,
								ImageLoaderDisplayOptions.getOptions());
					}
				} else {
					// With no activities, the owner can tap the empty area to open
					// BuildActyActivity for this group. Other users get the no-activity text and a
					// click listener of null.
					if (PrefUtils.getPrefString(GroupDescActivity.this,
							"user_code", "").equals(entity.getOwner())) {
						mBuildActyLayout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startActivity(new Intent(
										GroupDescActivity.this,
										BuildActyActivity.class)
								.putExtra("group_id", groupId));
							}
						});
					} else {
						mBuildActyText.setText("该群目前没有任何活动");
						mBuildActyLayout.setOnClickListener(null);
					}
				}
			}
		});
	}

	/**
	 * Labels start hidden in the layout and become visible only when a key is written into them.
	 */
	private void setLabelText(TextView tv, String label) {
		tv.setText(label);
		tv.setVisibility(View.VISIBLE);
	}

	private void setImage(CircleImageView mHeadImg, String userIconImg) {
		mHeadImg.setVisibility(View.VISIBLE);
		// Avatar paths from the server are relative and get the image prefix, as the group head
		// image does.
		String s = HttpUrlUtil.URL_IMG_PRE + userIconImg;
		ImageLoader.getInstance().displayImage(s, mHeadImg,
				ImageLoaderDisplayOptions.getOptions());
	}

	/**
	 * 退出群
	 * 
	 * @param relationId
	 */
	private void httpJionOutGroup(String relationId) {
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_JION_OUT_GROUP);
		RequestParams params = new RequestParams();
		params.put("relationId", relationId);
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		// The relationId sent here is the one captured by JoinOutListener when the page was last
		// loaded.
		L.d("httpJionOutGroup   relationId --->" + relationId);
		HttpUtil.post(url, params, new JsonHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {
				L.d("httpJionOutGroup--->" + response.toString());
				if ("true".equals(JsonUtils.getData(response))) {
					T.showShort(GroupDescActivity.this, "退出成功");
					Intent intent = new Intent();
					// The caller receives RESULT_OK only after a confirmed leave, and the page
					// closes; on failure it stays open.
					setResult(RESULT_OK, intent);
					finish();
				} else {
					T.showShort(GroupDescActivity.this, "退出失败");
				}
			}
		});
	}
	
	
	/**
	 * Disbands the whole group by its id rather than by a membership relation. Success returns
	 * RESULT_OK and closes the page, as leaving does.
	 */
	private void httpDisbandGroup(String groupId) {
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_DISBAND_GROUP);
		RequestParams params = new RequestParams();
		params.put("groupId", groupId);
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {
				if ("true".equals(JsonUtils.getData(response))) {
					T.showShort(GroupDescActivity.this, "解散群成功");
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				} else {
					T.showShort(GroupDescActivity.this, "解散群失败");
				}
			}
		});
	}

	/**
	 * Holds its own copy of relationId, so the confirmation uses the value from the load that
	 * created this listener, even if the field changes later.
	 */
	class JoinOutListener implements View.OnClickListener {

		String relationId;

		public JoinOutListener(String relationId) {
			this.relationId = relationId;
		}

		@Override
		public void onClick(View v) {
			// Hands the prompt, the button text and a ConfirmJionOutListener to ReLoginDialog; the
			// leave request is sent only from that listener.
			new ReLoginDialog(GroupDescActivity.this, "确定要退出当前群组吗?", "确定退出",
					new ConfirmJionOutListener(relationId)).show();
		}

	}

	class ConfirmJionOutListener implements View.OnClickListener {

		String relationId;

		public ConfirmJionOutListener(String relationId) {
			this.relationId = relationId;
		}

		@Override
		public void onClick(View v) {
			httpJionOutGroup(relationId);
		}

	}
	
	/**
	 * The disband confirmation listener is declared below this field but only read inside onClick,
	 * by which time both fields have been initialised.
	 */
	View.OnClickListener disbandGroupListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			new ReLoginDialog(GroupDescActivity.this, "确定要解散当前群组吗?", "确定解散", confirmDisbandListener).show();
		}
	};
	
	View.OnClickListener confirmDisbandListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Reads mGroupId at click time, so it always targets the group this page was opened
			// for.
			httpDisbandGroup(mGroupId);
		}
	};
}
