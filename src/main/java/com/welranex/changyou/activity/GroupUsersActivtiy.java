/*
 * Lists a club's members and, when the current user owns the club, adds swipe-to-delete. onCreate
 * binds the list to an empty list, then posts the group detail query and swaps in its groupUsers.
 * The owner is compared with the stored "user_code" to decide whether addDeleteAuth installs the
 * swipe menu. Swiping a row other than the owner's opens a confirm dialog, and confirming posts a
 * removal by relation id and drops the row locally when the reply is "true". Tapping any row opens
 * that member's user info by user code.
 */
package com.welranex.changyou.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.welranex.changyou.adapter.GroupUsersAdapter;
import com.welranex.changyou.entity.GroupDescEntity;
import com.welranex.changyou.entity.GroupDescEntity.GroupUsers;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.ui.view.LoadingDialog;
import com.welranex.changyou.ui.view.ReLoginDialog;
import com.welranex.changyou.utils.PixelUtil;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupUsersActivtiy extends BaseActivity {
	private SwipeMenuListView mGroupUsersListView;// 群成员列表
	/**
	 * Replaced by the entity's list after loading, and handed to the adapter through setData.
	 * Click and delete handlers index this list, so it must stay the adapter's data.
	 */
	private List<GroupUsers> mGroupUsersList;// 群成员数据
	private GroupUsersAdapter mGroupUsersAdapter;// 群成员Adapter
	/**
	 * Exists only while the member query runs; onFinish dismisses it and clears the field.
	 */
	private LoadingDialog mDialog;

	private GroupDescEntity mGroupDescEntity;// 群的属性
	private String mGroupId;// 群Id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_group_users);
		setTitle("俱乐部成员");

		// 返回
		getLeftLayout().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				finish();
			}
		});

		// 初始化View
		initView();

		// Read after initView and used only for the member query.
		mGroupId = getIntent().getStringExtra("group_id");

		// Uses the same INFACED_ID_QUERY_GROUPS_DESC interface as the group detail screen; the member list comes
		// from its groupUsers.
		httpGroupDescription(mGroupId);
	}

	private void initView() {
		mGroupUsersListView = (SwipeMenuListView) findViewById(R.id.list_view_group_users);
		mGroupUsersList = new ArrayList<GroupUsers>();
		mGroupUsersAdapter = new GroupUsersAdapter(this, mGroupUsersList);
		mGroupUsersListView.setAdapter(mGroupUsersAdapter);

		// 详细
		mGroupUsersListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mGroupUsersList, which is the same list the adapter shows.
				startActivity(new Intent(GroupUsersActivtiy.this, UserInfoActivity.class).putExtra("user_code",
						mGroupUsersList.get(position).getUserCode()));
			}
		});

	}

	/**
	 * 删除群成员
	 */
	private void deleteGroupUsers(int position) {
		String msg = mGroupUsersList.get(position).getGroupUserName();
		msg = "是否将" + msg + "从群中删除？";
		// The listener captures this position; the delete request is sent only when the dialog's
		// confirm button is clicked.
		new ReLoginDialog(this, msg, "确认删除", new ConfirmDeleteUserListener(position)).show();

	}

	private void httpGroupDescription(String groupId) {
		mDialog = new LoadingDialog(this, "正在加载群人员列表信息...");
		mDialog.show();
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_QUERY_GROUPS_DESC);
		RequestParams params = new RequestParams();
		params.put("groupId", groupId);
		params.put("token", PrefUtils.getPrefString(this, "token", ""));

		HttpUtil.post(url, params, new JsonHandler(GroupUsersActivtiy.this) {

			@Override
			public void onSuccess(JSONObject response) {
				String data = JsonUtils.getData(response);

				Gson gson = new Gson();
				GroupDescEntity entity = gson.fromJson(data, GroupDescEntity.class);

				mGroupDescEntity = entity;

				// An empty member list keeps the initial empty list, skips the owner check and
				// installs no swipe menu.
				if (mGroupDescEntity.getGroupUsers().size() > 0) {
					mGroupUsersList = mGroupDescEntity.getGroupUsers();// 群员数据
					mGroupUsersAdapter.setData(mGroupUsersList);// 群成员
					// 如果是群主，则可以删除人，否则不能
					String userCode = PrefUtils.getPrefString(GroupUsersActivtiy.this, "user_code", "");
					// Delete rights depend only on the entity's owner code matching the user code
					// stored in preferences.
					if (mGroupDescEntity.getOwner().equals(userCode)) {
						addDeleteAuth();
					}
					mGroupUsersAdapter.notifyDataSetChanged();
				}

			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}

		});
	}

	/**
	 * 删除权限
	 */
	private void addDeleteAuth() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(GroupUsersActivtiy.this);
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(PixelUtil.dip2px(GroupUsersActivtiy.this, 80));
				// set item title
				deleteItem.setTitle("删除");
				// set item title fontsize
				deleteItem.setTitleSize(17);
				// set item title font color
				deleteItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(deleteItem);

			}
		};

		// Each row's menu gets a single 80dp red delete item, so the item index passed to the
		// click listener is never checked.
		mGroupUsersListView.setMenuCreator(creator);

		mGroupUsersListView.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The owner's own row is refused with a toast, so an owner cannot remove
				// themselves.
				if (mGroupDescEntity.getOwner().equals(mGroupUsersList.get(position).getUserCode())) {
					T.showShort(GroupUsersActivtiy.this, "群主不能删除自己");
				} else {
					deleteGroupUsers(position);
				}
				return false;
			}
		});
	}

	/**
	 * 确定删除用户
	 */
	class ConfirmDeleteUserListener implements OnClickListener {
		/**
		 * Captured when the dialog is created and used unchanged when the user confirms.
		 */
		int position;

		public ConfirmDeleteUserListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			httpDeleteGroupUsers(position);
		}
	}

	private void httpDeleteGroupUsers(final int position) {

		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_JION_OUT_GROUP);
		RequestParams params = new RequestParams();
		// 关系id
		params.put("relationId", mGroupUsersList.get(position).getId());
		params.put("token", PrefUtils.getPrefString(this, "token", ""));

		HttpUtil.post(url, params, new JsonHandler(GroupUsersActivtiy.this) {

			@Override
			public void onSuccess(JSONObject response) {
				String data = JsonUtils.getData(response);
				// Only the exact string "true" counts as success; the row at the captured position
				// is then removed from the shared list and the adapter is refreshed.
				if ("true".equals(data)) {
					T.showShort(GroupUsersActivtiy.this, "删除成功");
					// 删除数据
					mGroupUsersList.remove(position);
					mGroupUsersAdapter.notifyDataSetChanged();
				} else {
					T.showShort(GroupUsersActivtiy.this, "删除失败");
				}
			}
		});

	}

}
