/*
 * Club tab: a keyword-searchable, paged list of clubs plus entries to friends and to my clubs.
 * Every reload path resets mCurrentPage to 1 and mNoMoreData to false, then calls
 * httpSearchHotGroup with clearData true: onResume, the search key action, pull-down and a
 * RESULT_OK return from a group page. Pull-up requests mCurrentPage and appends, unless
 * mNoMoreData is set. The reply callback advances the page, marks a short page as the end,
 * refreshes the adapter and list height, and onFinish ends the pull animation. key keeps the last
 * submitted search text and is reused by every later load.
 */
package com.welranex.changyou.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.welranex.changyou.activity.BuildGroupActivity;
import com.welranex.changyou.activity.GroupDescUnaddActivity;
import com.welranex.changyou.activity.MyClubActivity;
import com.welranex.changyou.activity.MyFriendsActivity;
import com.welranex.changyou.adapter.GroupAdapter;
import com.welranex.changyou.entity.GroupListEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.utils.ListViewUtils;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClubFragment extends BaseFragment implements View.OnClickListener {

	private RelativeLayout mFriendLayout;
	private RelativeLayout mMyClubLayout;
	/**
	 * Created in onCreate and used only to delay ending the pull animation.
	 */
	Handler mHandler;
	private PullToRefreshScrollView mPullRefreshScrollView;

	private List<GroupListEntity> mHotList;
	private GroupAdapter mHotClubAdapter;
	private ListView mHotListView;
	private EditText mEditText;

	/**
	 * Next page to request, starting at 1; changed only by reload resets and by replies.
	 */
	private int mCurrentPage = 1;
	public static final int ROWS = 10;
	/**
	 * Set when a reply holds fewer than ROWS items; pull-up then only shows a toast.
	 */
	private boolean mNoMoreData = false;
	/**
	 * Starts empty, so the first loads send an empty keyword in all three search fields.
	 */
	private String key = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must come first: it inflates the shell and sets the content frame, without which
		// setContentLayout would not attach the club layout.
		super.onCreateView(inflater, container, savedInstanceState);
		View v = setContentLayout(inflater, R.layout.fragment_club);
		setTitle("俱乐部");
		getRightLayout().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), BuildGroupActivity.class));
			}
		});
		initView(v);
		// Re-applies the current hint now that getRightLayout is non-null, because an earlier call
		// made before the view existed skipped the button update.
		setUserVisibleHint(getUserVisibleHint());
		return getParentView();
	}

	@Override
	public void onResume() {
		super.onResume();
		mNoMoreData = false;
		mCurrentPage = 1;
		httpSearchHotGroup(HttpUrlUtil.INFACED_ID_QUERY_ALL_GROUPS,// 搜索俱乐部
				mCurrentPage, ROWS, key, true);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This can be called before onCreateView, when the right layout is still null; the check
		// skips that case.
		if (isVisibleToUser && getRightLayout() != null) {
			int userType = PrefUtils.getPrefInt(getActivity(), "user_type", 0);
			// user_type 0, which is also the default when nothing is stored, hides the
			// create-group button; any other value shows it.
			if (userType == 0) {
				hideRightView();
			} else {
				showRightView();
			}
		}
	}

	private void initView(final View v) {
		mPullRefreshScrollView = (PullToRefreshScrollView) v.findViewById(R.id.pull_refresh_scrollview_club);
		mPullRefreshScrollView.setPullToRefreshOverScrollEnabled(false);
		mEditText = (EditText) v.findViewById(R.id.search_edit_text);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				// Trimmed text becomes the key for this load and for every later reload, pull-down
				// or pull-up.
				key = tv.getText().toString().trim();
				mNoMoreData = false;
				mCurrentPage = 1;
				httpSearchHotGroup(HttpUrlUtil.INFACED_ID_QUERY_ALL_GROUPS, mCurrentPage, ROWS, key, true);
				closeBoard(v.getContext());
				// Returning true consumes the action, so the editor does no default handling of
				// its own.
				return true;
			}
		});
		PullToRefreshBase.OnRefreshListener2<ScrollView> li = new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				mNoMoreData = false;
				mCurrentPage = 1;
				httpSearchHotGroup(HttpUrlUtil.INFACED_ID_QUERY_ALL_GROUPS, mCurrentPage, ROWS, key, true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// With no more data there is no request, so nothing would end the refresh; the
				// delayed onRefreshComplete does that after 500 ms.
				if (mNoMoreData) {
					T.showShort(getActivity(), "已经没有更多了");
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mPullRefreshScrollView.onRefreshComplete();
						}
					}, 500);
				} else {
					// clearData false: the new page is appended after the items already shown.
					httpSearchHotGroup(HttpUrlUtil.INFACED_ID_QUERY_ALL_GROUPS, mCurrentPage, ROWS, key, false);
				}
			}
		};
		mPullRefreshScrollView.setOnRefreshListener(li);
		mHotListView = (ListView) v.findViewById(R.id.listview_hot_club);
		mHotList = new ArrayList<GroupListEntity>();
		mHotClubAdapter = new GroupAdapter(getActivity(), mHotList);
		mHotListView.setAdapter(mHotClubAdapter);
		mHotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent groupDesIntent = new Intent(getActivity(), GroupDescUnaddActivity.class);
				// position indexes mHotList directly, the same list the adapter shows.
				groupDesIntent.putExtra("group_id", mHotList.get(position).getId());
				startActivityForResult(groupDesIntent, REQUEST_CODE_GROUP_UNADDED);
			}
		});
		// The list sits inside a scroll view, so its height is set from its rows; this is redone
		// after every reply at the end of onSuccess.
		ListViewUtils.setListViewHeightBasedOnChildren(mHotListView);
		mFriendLayout = (RelativeLayout) v.findViewById(R.id.rl_friends);
		mFriendLayout.setOnClickListener(this);
		mMyClubLayout = (RelativeLayout) v.findViewById(R.id.rl_club_fragment);
		mMyClubLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_friends:
			// 好友：
			startActivity(new Intent(getActivity(), MyFriendsActivity.class));
			break;
		case R.id.rl_club_fragment:
			// 我的俱乐部：
			startActivity(new Intent(getActivity(), MyClubActivity.class));
			break;
		default:
			break;
		}
	}

	public static final int REQUEST_CODE_GROUP_UNADDED = 1;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK triggers a reload; a cancelled return leaves the list as it is.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case REQUEST_CODE_GROUP_UNADDED://群未加入，点击返回，刷新数据
				mNoMoreData = false;
				mCurrentPage = 1;
				httpSearchHotGroup(HttpUrlUtil.INFACED_ID_QUERY_ALL_GROUPS, mCurrentPage, ROWS, key, true);
				break;
			}
		}
	}

	/**
	 * 按关键字分页搜索俱乐部
	 * 
	 * @param key
	 *            搜索的关键字
	 * @param clearData
	 *            是否先清空已有列表
	 */
	private void httpSearchHotGroup(String itfaceId, final int page, int rows, String key, final boolean clearData) {
		// The same keyword goes into groupCode, groupName and groupKey, so one text box can match
		// any of the three.
		String url = HttpUrlUtil.getUrl(itfaceId);
		RequestParams params = new RequestParams();
		params.put("page", page);
		params.put("rows", rows);
		params.put("groupCode", key);
		params.put("groupName", key);
		params.put("groupKey", key);
		String token = PrefUtils.getPrefString(getActivity(), "token", "");
		params.put("token", token);
		HttpUtil.post(url, params, new JsonHandler(getActivity()) {

			@Override
			public void onSuccess(JSONObject response) {
				// The reply's data part is parsed again as an object, and its rows entry is turned
				// into the club list.
				String rowsData = JsonUtils.getData(response);
				try {
					JSONObject rowsObject = new JSONObject(rowsData);
					String groupData = JsonUtils.getData(rowsObject, "rows");

					Gson gson = new Gson();
					List<GroupListEntity> groupList = gson.fromJson(groupData, new TypeToken<List<GroupListEntity>>() {
					}.getType());
					// Clearing happens only when a reply succeeds, so old items stay visible while
					// a reload is in flight.
					if (clearData) {
						mHotList.clear();
					}
					// 下一页跟随这次回复的页，两次刷新第一页后仍是第二页
					if (groupList.size() > 0) {
						// Example: requesting page 1 and getting 10 items sets the next page to 2;
						// an empty reply leaves the page unchanged.
						mCurrentPage = page + 1;
					}
					// Example: 7 items is fewer than 10, so loading stops. Exactly 10 keeps it
					// open; a later empty reply then sets the flag without moving the page.
					if (groupList.size() < ROWS) {
						mNoMoreData = true;
					}
					mHotList.addAll(groupList);
					mHotClubAdapter.setData(mHotList);
					mHotClubAdapter.notifyDataSetChanged();
					ListViewUtils.setListViewHeightBasedOnChildren(mHotListView);
				} catch (JSONException e) {
					// On malformed JSON the list and paging state stay unchanged and the trace is
					// only printed.
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Runs for every request path, including onResume and search, not only pulls.
				mPullRefreshScrollView.onRefreshComplete();
			}
		});
	}

	/**
	 * Static and context-based so it needs no fragment state. It toggles the soft keyboard only
	 * while the input method reports itself active.
	 */
	public static void closeBoard(Context mcontext) {
		InputMethodManager imm = (InputMethodManager) mcontext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 隐藏软键盘
		if (imm.isActive()) {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
