/*
 * Shows the signed-in user's clubs in two lists inside a pull-to-refresh scroll view: clubs whose
 * owner matches the stored user code, and every other club returned. Four paths do a full reload:
 * resume, search submit, pull-down, and an OK result from the detail screen. Each one resets the
 * page cursor and no-more flag and calls httpSearchGroup with clearing on. Pull-up instead appends
 * the next page. httpSearchGroup's reply splits rows between the two backing lists, caches each
 * group's name and image locally, refreshes both adapters and closes the pull indicator.
 */
package com.welranex.changyou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.easemob.applib.DemoDBManager;
import com.easemob.applib.GroupInfo;
import com.easemob.applib.UserUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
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

public class MyClubActivity extends BaseActivity {

    /**
     * Request code used when opening the detail screen; onActivityResult reloads only when this
     * code comes back with RESULT_OK.
     */
    public static final int REQUEST_CODE_REFRESHING = 1;

    private EditText mEditText;

    private LinearLayout mBuildLayout;
    private ListView mBuildClubListView;
    private TextView mBuildEmptyText;
    /**
     * Backing list for clubs the user owns; httpSearchGroup fills it by comparing each group's
     * owner with mUserCode.
     */
    private List<GroupListEntity> mBuildList;
    private GroupAdapter mBuildClubAdapter;

    private ListView mAddClubListView;
    /**
     * Backing list for every returned club whose owner is not the user.
     */
    private List<GroupListEntity> mAddList;
    private GroupAdapter mAddClubAdapter;

    /**
     * Page size sent as rows; a reply shorter than this marks the end of the data.
     */
    public static final int ROWS = 10;
    /**
     * Next page to request, 1-based; reset to 1 on each full reload and advanced in
     * httpSearchGroup.
     */
    private int mCurrentPage = 1;

    private PullToRefreshScrollView mPullRefreshScrollView;
    Handler mHandler;

    private String mUserCode = null;
    private int mUserType;

    /**
     * Current search text, sent as queryKey; it starts empty and keeps its value across pulls and
     * resumes, so paging stays within the same search.
     */
    private String key = "";

    /**
     * Set once a page returns fewer than ROWS items; pull-up then shows a notice instead of
     * sending a request.
     */
    private boolean mNoMoreData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_my_club);
        setTitle("我的俱乐部");
        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                finish();
            }
        });

        mHandler = new Handler();

        initView();

        // Read after initView and before any reply can arrive, since the first request starts in
        // onResume, which runs after onCreate; the "" default keeps the owner comparison in
        // httpSearchGroup from calling equals on null.
        mUserCode = PrefUtils.getPrefString(this, "user_code", "");
        mUserType = PrefUtils.getPrefInt(this, "user_type", 0);

        // Only user type 1 sees the owned-club section; for other types it is hidden, though owned
        // groups are still sorted into mBuildList.
        if (mUserType != 1) {
            mBuildLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every return to the screen reloads page 1 and clears both lists, so changes made on the
        // detail screen replace the older rows.
        mCurrentPage = 1;
        mNoMoreData = false;

        httpSearchGroup(HttpUrlUtil.INFACED_ID_QUERY_GROUPS, mCurrentPage, ROWS, key, true);
    }

    private void initView() {
        mEditText = (EditText) findViewById(R.id.search_edit_text);

        mBuildLayout = (LinearLayout) findViewById(R.id.ll_my_build_club);
        mBuildClubListView = (ListView) findViewById(R.id.listview_build_club);
        mBuildEmptyText = (TextView) findViewById(R.id.tv_none_build_club);
        mBuildClubListView.setEmptyView(mBuildEmptyText);

        mBuildList = new ArrayList<GroupListEntity>();
        mBuildClubAdapter = new GroupAdapter(this, mBuildList);
        mBuildClubListView.setAdapter(mBuildClubAdapter);

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                // Any editor action submits; the trimmed text becomes the new key, so an empty
                // field searches with an empty key.
                key = tv.getText().toString().trim();

                mCurrentPage = 1;
                mNoMoreData = false;

                httpSearchGroup(HttpUrlUtil.INFACED_ID_QUERY_GROUPS, mCurrentPage, ROWS, key, true);
                hideKeyBoard();
                return true;
            }
        });

        mBuildClubListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转到详情页
                Intent buildIntent = new Intent(MyClubActivity.this, GroupDescActivity.class);
                buildIntent.putExtra("group_id", mBuildList.get(position).getId());
                startActivityForResult(buildIntent, REQUEST_CODE_REFRESHING);
            }
        });

        // Run here on the empty adapter; httpSearchGroup runs it again for each list after that
        // list's data changes.
        ListViewUtils.setListViewHeightBasedOnChildren(mBuildClubListView);

        mAddClubListView = (ListView) findViewById(R.id.listview_add_club);
        mAddList = new ArrayList<GroupListEntity>();
        mAddClubAdapter = new GroupAdapter(this, mAddList);
        mAddClubListView.setAdapter(mAddClubAdapter);

        ListViewUtils.setListViewHeightBasedOnChildren(mAddClubListView);

        mAddClubListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转到详情页
                Intent addIntent = new Intent(MyClubActivity.this, GroupDescActivity.class);
                addIntent.putExtra("group_id", mAddList.get(position).getId());
                startActivityForResult(addIntent, REQUEST_CODE_REFRESHING);
            }
        });

        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView.setPullToRefreshOverScrollEnabled(false);

        PullToRefreshBase.OnRefreshListener2<ScrollView> li = new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                mNoMoreData = false;
                mCurrentPage = 1;

                httpSearchGroup(HttpUrlUtil.INFACED_ID_QUERY_GROUPS, mCurrentPage, ROWS, key, true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // After a short page, no request is made; the indicator is closed 500 ms later
                // through mHandler instead of inside this callback.
                if (mNoMoreData) {
                    T.showShort(MyClubActivity.this, "已经没有更多了");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPullRefreshScrollView.onRefreshComplete();
                        }
                    }, 500L);
                } else {
                    // clearData false keeps both lists and appends the page the cursor points to.
                    httpSearchGroup(HttpUrlUtil.INFACED_ID_QUERY_GROUPS, mCurrentPage, ROWS, key, false);
                }
            }
        };
        mPullRefreshScrollView.setOnRefreshListener(li);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as leaving the detail screen without RESULT_OK, leaves the lists
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_REFRESHING:
                    mCurrentPage = 1;
                    mNoMoreData = false;

                    httpSearchGroup(HttpUrlUtil.INFACED_ID_QUERY_GROUPS, mCurrentPage, ROWS, key, true);
                    break;
            }
        }
    }

    /**
     * 俱乐部列表
     *
     * @param itfaceId 接口ID
     */
    private void httpSearchGroup(String itfaceId, final int page, final int rows, String key, final boolean clearData) {
        // Posts page, rows, key and the stored token; the handler reads data.rows as a JSON list
        // of GroupListEntity. The key parameter hides the field of the same name, and every caller
        // passes that field.
        String url = HttpUrlUtil.getUrl(itfaceId);
        RequestParams params = new RequestParams();
        params.put("page", page);
        params.put("rows", rows);
        params.put("queryKey", key);
        params.put("token", PrefUtils.getPrefString(this, "token", ""));

        HttpUtil.post(url, params, new JsonHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                // If data is not valid JSON, the JSONException is printed and both lists and
                // adapters stay as they were.
                String data = JsonUtils.getData(response);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String rows = JsonUtils.getData(jsonObject, "rows");
                    Gson gson = new Gson();
                    List<GroupListEntity> groupList = gson.fromJson(rows, new TypeToken<List<GroupListEntity>>() {
                    }.getType());

                    // Example: page 1 returns 10 rows, so the cursor goes to 2. Page 2 returns 3
                    // rows, so the cursor goes to 3 and mNoMoreData becomes true. An empty page
                    // leaves the cursor unchanged. The cursor follows the page this reply answers,
                    // so two reloads of page 1 still leave it at 2.
                    if (groupList.size() > 0) {
                        mCurrentPage = page + 1;
                    }

                    if (groupList.size() < ROWS) {
                        mNoMoreData = true;
                    }

                    // Clearing happens only after the reply has parsed, so a failed reload keeps
                    // the old rows on screen.
                    if (clearData) {
                        mBuildList.clear();
                        mAddList.clear();
                    }

                    List<GroupInfo> list = new ArrayList<>();

                    // Example: with mUserCode "u1", a group owned by "u1" goes to mBuildList and
                    // one owned by "u2" goes to mAddList; every group also yields a GroupInfo
                    // whose id is its geohash field, not its id.
                    for (GroupListEntity group : groupList) {
                        if (mUserCode.equals(group.getOwner())) {
                            mBuildList.add(group);
                        } else {
                            mAddList.add(group);
                        }
                        GroupInfo groupinfo = new GroupInfo();
                        groupinfo.setGroupId(group.getGroupPointGeohash());
                        groupinfo.setGroupName(group.getGroupName());
                        groupinfo.setGroupAvatar(group.getGroupImages());
                        list.add(groupinfo);
                    }
                    // For an empty page, the local store write and the UserUtils refresh are
                    // skipped.
                    if (list.size() > 0) {
                        DemoDBManager.getInstance().saveGroupInfoList(list);

                        UserUtils.updateGroupInfoList();
                    }

                    // setData is given the same list the adapter was built with;
                    // notifyDataSetChanged then redraws it.
                    mBuildClubAdapter.setData(mBuildList);
                    mBuildClubAdapter.notifyDataSetChanged();

                    ListViewUtils.setListViewHeightBasedOnChildren(mBuildClubListView);

                    mAddClubAdapter.setData(mAddList);
                    mAddClubAdapter.notifyDataSetChanged();

                    ListViewUtils.setListViewHeightBasedOnChildren(mAddClubListView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Done in onFinish rather than onSuccess, so the pull gesture also ends when the
                // reply fails to parse.
                mPullRefreshScrollView.onRefreshComplete();
            }
        });
    }
}
