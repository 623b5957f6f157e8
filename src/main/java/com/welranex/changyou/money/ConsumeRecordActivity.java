/*
 * Shows the user's consumption records in a pull-to-refresh list that is loaded page by page.
 * onCreate requests the first page. Pulling down restarts from page 1 and replaces the list, while
 * pulling up asks for the next page and appends it. mCurrentPage and mNoMoreData are shared: the
 * response handler advances the page and sets the end flag, and the pull listener reads both to
 * decide the next request.
 */
package com.welranex.changyou.money;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.ui.view.CircleImageView;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeRecordActivity extends BaseActivity {

    /**
     * Values for the queryType parameter; every request sends mDefaultType, which nothing in this
     * class reassigns from "total".
     */
    public static final String QUERY_TYPE_TOTAL = "total";
    public static final String QUERY_TYPE_CONSUME = "consume";
    public static final String QUERY_TYPE_CASH = "cash";
    public static final String QUERY_TYPE_RECEIVE = "receive";
    public static final String QUERY_TYPE_PAY = "pay";

    private List<ConsumeRecordEntity> mRecordList;
    private PullToRefreshListView mRecordListView;
    private ConsumeAdapter mConsumeAdapter;
    private TextView mNullRecordText;

    /**
     * Page size sent as rows, and also the end-of-data threshold: a page with fewer than ROWS
     * records sets mNoMoreData.
     */
    public static final int ROWS = 10;
    /**
     * 1-based number of the next page to request; apart from the pull-down reset, it changes only
     * when a response brings at least one record.
     */
    private int mCurrentPage = 1;
    private String mDefaultType = QUERY_TYPE_TOTAL;
    private boolean mNoMoreData = false;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_consume_record);

        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsumeRecordActivity.this.finish();
            }
        });
        setTitle("消费记录");

        mHandler = new Handler();

        initView();
        httpConsumeRecord(mDefaultType, mCurrentPage, ROWS, false);
    }

    private void initView() {
        mRecordListView = (PullToRefreshListView) findViewById(R.id.list_consume_record);
        mNullRecordText = (TextView) findViewById(R.id.tv_none_consume_record);
        // The empty view takes the list's place while the adapter reports zero rows, so
        // mNullRecordText shows until a non-empty page arrives.
        mRecordListView.setEmptyView(mNullRecordText);
        mRecordList = new ArrayList<ConsumeRecordEntity>();
        // The adapter keeps a reference to this same list object, so clearing and appending
        // mRecordList changes what it shows once notifyDataSetChanged is called.
        mConsumeAdapter = new ConsumeAdapter(this, mRecordList);
        mRecordListView.setAdapter(mConsumeAdapter);
        mRecordListView.setPullToRefreshOverScrollEnabled(false);

        PullToRefreshBase.OnRefreshListener2<ListView> li = new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting both the flag and the page before requesting page 1 with isRefresh
                // true lets a list that had reached its end be paged again.
                mNoMoreData = false;
                mCurrentPage = 1;
                httpConsumeRecord(mDefaultType, mCurrentPage, ROWS, true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Once the end was reached no request is made; the pull indicator is closed
                // through mHandler after 500 ms.
                if (mNoMoreData) {
                    T.showShort(ConsumeRecordActivity.this, "已经没有更多了");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRecordListView.onRefreshComplete();
                        }
                    }, 500);

                } else {
                    httpConsumeRecord(mDefaultType, mCurrentPage, ROWS, false);
                }
            }
        };
        mRecordListView.setOnRefreshListener(li);
    }

    /**
     * Posts queryType, page, rows and the stored token, then parses the "rows" array inside the
     * reply's "data" object into entities with Gson. isRefresh only decides whether existing
     * records are dropped; the page to request comes from the caller.
     */
    private void httpConsumeRecord(String queryType, int page, int rows, final boolean isRefresh) {
        String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_QUERY_CONSUME_RECORD);
        RequestParams params = new RequestParams();
        params.put("queryType", queryType);
        params.put("page", page);
        params.put("rows", rows);
        params.put("token", PrefUtils.getPrefString(this, "token", ""));
        HttpUtil.post(url, params, new JsonHandler(this) {
            @Override
            public void onSuccess(JSONObject jObject) {
                String data = JsonUtils.getData(jObject);
                String mRows = null;
                List<ConsumeRecordEntity> newDatas = null;
                try {
                    mRows = JsonUtils.getData(new JSONObject(data), "rows");
                    Gson gson = new Gson();
                    newDatas = gson.fromJson(mRows, new TypeToken<List<ConsumeRecordEntity>>() {}.getType());
                    // With ROWS 10, page 1 returns 10 records, so mCurrentPage becomes 2 and the
                    // flag stays clear. Page 2 returns 4, so mCurrentPage becomes 3 and
                    // mNoMoreData is set, and the next pull-up only shows a toast. An empty page
                    // leaves mCurrentPage unchanged and also sets the flag.
                    if(newDatas.size() > 0) {
                        mCurrentPage++;
                    }
                    if(newDatas.size() < ROWS) {
                        mNoMoreData = true;
                    }
                    // The list is cleared only after the new page has arrived, so on pull-down the
                    // old records stay visible until the reply is parsed.
                    if(isRefresh) {
                        mRecordList.clear();
                    }
                    mRecordList.addAll(newDatas);
                    // setData hands the adapter the list it already holds; notifyDataSetChanged is
                    // what makes the new rows appear.
                    mConsumeAdapter.setData(mRecordList);
                    mConsumeAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                mRecordListView.onRefreshComplete();
            }
        });
    }

    /**
     * Child views cached on each inflated row through setTag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        CircleImageView img;
        TextView msg;
        TextView amount;
        TextView recordDate;
    }

    class ConsumeAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Shares the activity's record list; getCount reads its current size on each call.
         */
        private List<ConsumeRecordEntity> mDataList;

        public ConsumeAdapter(Context context, List<ConsumeRecordEntity> list) {
            this.mInflater = LayoutInflater.from(context);
            mDataList = list;
        }

        public void setData(List<ConsumeRecordEntity> data) {
            mDataList = data;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View viewI, ViewGroup viewGroup) {
            ViewHolder holder;
            // A null viewI means no row is available for reuse, so one is inflated and its holder
            // built; otherwise the holder stored in its tag is reused.
            if (viewI == null) {
                viewI = mInflater.inflate(R.layout.adapter_consume_record, null);
                holder = new ViewHolder();
                holder.img = (CircleImageView) viewI.findViewById(R.id.img_consume_type);
                holder.msg = (TextView) viewI.findViewById(R.id.tv_consume_msg);
                holder.amount = (TextView) viewI.findViewById(R.id.tv_consume_amount);
                holder.recordDate = (TextView) viewI.findViewById(R.id.tv_consume_date);
                viewI.setTag(holder);
            } else {
                holder = (ViewHolder) viewI.getTag();
            }

            // relationImgUrl is appended to URL_IMG_PRE as is, so it has to be a path relative to
            // "/cy/"; a null value becomes the text "null" inside the address.
            String imgUrl = HttpUrlUtil.URL_IMG_PRE + mDataList.get(i).getRelationImgUrl();
            ImageLoader.getInstance().displayImage(imgUrl, holder.img, ImageLoaderDisplayOptions.getOptions());
            holder.msg.setText(mDataList.get(i).getContent());
            holder.amount.setText(mDataList.get(i).getRelationAmount());
            holder.recordDate.setText(mDataList.get(i).getRecordDate());

            return viewI;
        }
    }

    /**
     * Record shape filled by Gson: with no naming annotations, each field takes the JSON key of
     * the same name from the "rows" array, and keys with no matching field are ignored.
     */
    public class ConsumeRecordEntity {

        String selfUserCode;
        String targetUserCode;
        String recordId;
        String relationImgUrl;
        String content;
        String recordDate;
        String beizhu;
        String relationAmount;
        int recordType;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getRecordId() {
            return recordId;
        }

        public void setRecordId(String recordId) {
            this.recordId = recordId;
        }

        public String getRelationImgUrl() {
            return relationImgUrl;
        }

        public void setRelationImgUrl(String relationImgUrl) {
            this.relationImgUrl = relationImgUrl;
        }

        public String getRecordDate() {
            return recordDate;
        }

        public void setRecordDate(String recordDate) {
            this.recordDate = recordDate;
        }

        public String getBeizhu() {
            return beizhu;
        }

        public void setBeizhu(String beizhu) {
            this.beizhu = beizhu;
        }

        public String getTargetUserCode() {
            return targetUserCode;
        }

        public void setTargetUserCode(String targetUserCode) {
            this.targetUserCode = targetUserCode;
        }

        public int getRecordType() {
            return recordType;
        }

        public void setRecordType(int recordType) {
            this.recordType = recordType;
        }

        public String getRelationAmount() {
            return relationAmount;
        }

        public void setRelationAmount(String relationAmount) {
            this.relationAmount = relationAmount;
        }

        public String getSelfUserCode() {
            return selfUserCode;
        }

        public void setSelfUserCode(String selfUserCode) {
            this.selfUserCode = selfUserCode;
        }
    }

}
