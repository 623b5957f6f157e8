/*
 * Shows the user's system messages in a pull-to-refresh list fetched page by page from the server,
 * and lets the user answer a message's actions. mCurrentPage and mNoMoreData are shared paging
 * state: httpSearchMsg advances the page after each non-empty reply and marks the end when a page
 * comes back short. Pull-down resets both and replaces the list, while pull-up appends the next
 * page unless the end was reached. Tapping an action posts it through httMsgProcess, which on
 * success replaces that message's actions with a single disabled one naming the outcome. mMsgList
 * is the list handed to the adapter, and each change made to it here is followed by
 * notifyDataSetChanged.
 */
package com.welranex.changyou.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.welranex.changyou.adapter.MsgAdapter;
import com.welranex.changyou.entity.MsgEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.ui.view.LoadingDialog;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 系统消息列表
 */

public class SystemMsgActivity extends BaseActivity {
    private PullToRefreshListView mMsgListView;
    private MsgAdapter mMsgAdapter;
    private List<MsgEntity> mMsgList;
    /**
     * Next page to request, starting at 1; it advances only after a reply that returned at least
     * one row.
     */
    private int mCurrentPage = 1;
    public static final int ROWS = 10;
    /**
     * Set when a page returns fewer than ROWS items; while true, pull-up shows a notice instead of
     * sending a request.
     */
    private boolean mNoMoreData = false;
    /**
     * Shown only for the first load in onCreate and set to null when a request finishes, so later
     * refreshes don't show it.
     */
    private LoadingDialog mLoadingDialog;
    /**
     * Posts the delayed onRefreshComplete when pull-up has nothing more to load.
     */
    Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_system_msg);
        setTitle("系统消息");
        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                finish();
            }
        });
        initView();
        mLoadingDialog = new LoadingDialog(this,"正在请求数据...");
        mLoadingDialog.show();
        // First load asks for page 1 with isFlush false, so the rows are appended to the still
        // empty list.
        httpSearchMsg(HttpUrlUtil.INFACED_ID_QUERY_MSG,mCurrentPage,ROWS,false);
        mHandler = new Handler();

    }

    private void initView() {
        mMsgListView = (PullToRefreshListView) findViewById(R.id.list_view_msg);
        // 禁用Over-Scroll(Android 2.3+)
        mMsgListView.setPullToRefreshOverScrollEnabled(false);
        PullToRefreshListView.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //下拉刷新需要把全局的恢复原状
                mNoMoreData = false;
                // Pull-down starts over from page 1 with isFlush true, so the reply replaces the
                // list instead of adding to it.
                mCurrentPage = 1;
                httpSearchMsg(HttpUrlUtil.INFACED_ID_QUERY_MSG,mCurrentPage,ROWS,true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (mNoMoreData) {
                    T.showShort(SystemMsgActivity.this,"已经没有更多了");
                    // No request runs on this path, so nothing reaches onFinish; this posted task
                    // ends the pull-up indicator after 500 ms instead.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMsgListView.onRefreshComplete();
                        }
                    },500);
                } else {
                    httpSearchMsg(HttpUrlUtil.INFACED_ID_QUERY_MSG,mCurrentPage,ROWS,false);
                }
            }

        };
        mMsgListView.setOnRefreshListener(refreshListener);
        mMsgList = new ArrayList<>();
        mMsgAdapter = new MsgAdapter(this,mMsgList);
        mMsgListView.setAdapter(mMsgAdapter);
        // groupPosition picks the message and childPosition one of its operations; a tap is
        // ignored when childPosition is past the end, for example childPosition 2 with two
        // operations, since 2 >= 3 fails.
        mMsgAdapter.setOnMsgProcessListener(new MsgAdapter.OnMsgProcessListener() {
            @Override
            public void onMsgClick(int groupPosition, int childPosition) {
                String contentType = mMsgList.get(groupPosition).getContentType();
                String extras = mMsgList.get(groupPosition).getExtras().toString();
                String msgId = mMsgList.get(groupPosition).getMsgId();
                int optionSize = mMsgList.get(groupPosition).getOperations().size();
                if (optionSize >= childPosition+1){
                    String confirmResult = mMsgList.get(groupPosition).getOperations().get(childPosition).getConfirmResult();
                    httMsgProcess(contentType,extras,msgId,confirmResult,groupPosition,childPosition);
                }

            }
        });
    }

    /**
     * Posts the chosen operation's confirmResult with the message's type, extras and id plus the
     * token; the list isn't reloaded, only the tapped message's entry is rewritten locally.
     */
    private void httMsgProcess(String contentType, String extras, String msgId, String confirmResult,
                               final int position, final int childPosition) {
        String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_MSG_PROCESS);
        RequestParams params = new RequestParams();
        params.put("contentType",contentType);
        params.put("extras",extras);
        params.put("msgId",msgId);
        params.put("confirmResult",confirmResult);
        params.put("token",PrefUtils.getPrefString(this,"token",""));
        HttpUtil.post(url,params,new JsonHandler(this){
            @Override
            public void onSuccess(JSONObject response) {
                // The entry is changed only when the response reports success; otherwise its
                // original operations remain and can be tapped again.
                if (JsonUtils.getDataSuccess(response)){
                    mMsgList.get(position).getOperations().clear();
                    List<MsgEntity.Operations> opList = new ArrayList<>();
                    MsgEntity.Operations op = new MsgEntity.Operations();
                    //0代同意，1代拒绝
                    if (childPosition == 0){
                        op.setOperationName("已同意");
                    } else {
                        op.setOperationName("已拒绝");
                    }
                    // The single replacement operation is marked disabled and given confirmResult
                    // "1" whichever choice was made.
                    op.setEnable(false);
                    op.setConfirmResult("1");
                    opList.add(op);
                    mMsgList.get(position).setOperations(opList);
                    mMsgAdapter.setData(mMsgList);
                    mMsgAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });


    }

    /**
     * @param module 接口编号
     */
    private void httpSearchMsg(String module,int currentPage,int rows,final boolean isFlush) {
        // Posts page, rows and the saved token; the reply's data field is parsed as an object
        // whose "rows" field holds the message array.
        String url =  HttpUrlUtil.getUrl(module);
        RequestParams params = new RequestParams();
        params.put("page",currentPage);
        params.put("rows",rows);
        String token = PrefUtils.getPrefString(this,"token","");
        params.put("token",token);
        HttpUtil.post(url,params,new JsonHandler(this){
            @Override
            public void onSuccess(JSONObject response) {
                    String data = JsonUtils.getData(response);
                    try {
                        JSONObject jo = new JSONObject(data);
                        String json = JsonUtils.getData(jo,"rows");
                        Gson gson = new Gson();
                        List<MsgEntity> recordList = gson.fromJson(json, new TypeToken<List<MsgEntity>>(){}.getType());
                        // With ROWS 10: page 1 returning 10 rows moves mCurrentPage to 2 and keeps
                        // loading open; page 2 returning 4 rows moves it to 3 and sets
                        // mNoMoreData; an empty page leaves the number unchanged and also sets it.
                        if (recordList.size()>0){
                            mCurrentPage++;
                        }
                        //服务端返回的数据条数小于每页条数，表示到底了，底部不再刷新，listview显示加载完成
                        if (recordList.size()<ROWS){
                            mNoMoreData = true;
                        }
                        // isFlush is fixed per request, so a pull-down reply clears the old rows
                        // just before the new ones are added.
                        if (isFlush){
                            mMsgList.clear();
                        }
                        mMsgList.addAll(recordList);
                        mMsgAdapter.setData(mMsgList);
                        mMsgAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
            @Override
            public void onFinish() {
                super.onFinish();
                // The null check lets only the first finishing request close the loading dialog;
                // later requests find it already null.
                if (mLoadingDialog!=null){
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                // Ends the pull-down or pull-up indicator that started this request.
                mMsgListView.onRefreshComplete();

            }
        });

    }
}
