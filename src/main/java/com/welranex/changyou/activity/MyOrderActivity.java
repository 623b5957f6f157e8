/*
 * Lists the user's orders in a pull-to-refresh list with paged loading, and lets each row's button
 * start payment or confirmation. httpMyOrder fills mList page by page using the shared cursor and
 * no-more flag, which resume and pull-down reset. In the adapter, state 0 opens the pay-password
 * dialog, whose OK runs httpKillPay. State 1 without an address id either opens
 * ConfirmOrderActivitiy directly when an address is cached, or first fetches addresses through
 * httpUserAddress. Every path to ConfirmOrderActivitiy passes the order's thumbnail, money, title
 * and kill id, plus whether an address is on file.
 */
package com.welranex.changyou.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.changyou.entity.AddressEntity;
import com.welranex.changyou.entity.MyOrderListEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.ui.view.paypassword.PayPasswordDialog;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends BaseActivity {
    /**
     * Page size; a reply shorter than this sets mNoMoreData.
     */
    public static final int ROWS = 10;

    private PullToRefreshListView mListView;
    private MyOrderAdapter mAdapter;
    /**
     * Backing list shared with MyOrderAdapter; the row buttons and the network callbacks use
     * positions as indexes into it.
     */
    private List<MyOrderListEntity> mList;

    private Handler mHandler;

    /**
     * Next page to request, 1-based.
     */
    private int mCurrentPage = 1;
    private boolean mNoMoreData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_my_order);

        setTitle("我的订单");
        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mHandler = new Handler();

        initView();
    }

    private void initView() {
        mListView = (PullToRefreshListView) findViewById(R.id.list_my_order);

        mListView.setPullToRefreshOverScrollEnabled(false);

        mList = new ArrayList<MyOrderListEntity>();
        mAdapter = new MyOrderAdapter(this, mList);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyOrderActivity.this, MyOrderDescActivity.class);
                // Positions here run one ahead of mList, so the first order arrives as position 1
                // and maps to index 0.
                intent.putExtra("killId", mList.get(position - 1).getKillId());
                startActivity(intent);
            }
        });

        PullToRefreshBase.OnRefreshListener2<ListView> li = new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mNoMoreData = false;
                mCurrentPage = 1;
                httpMyOrder(mCurrentPage, ROWS, true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // After a short page, no request is made; the indicator is closed 500 ms later on
                // mHandler.
                if (mNoMoreData) {
                    T.showShort(MyOrderActivity.this, "已经没有更多了");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListView.onRefreshComplete();
                        }
                    }, 500L);
                } else {
                    // clearData false appends the next page to mList.
                    httpMyOrder(mCurrentPage, ROWS, false);
                }
            }
        };
        mListView.setOnRefreshListener(li);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each return to the screen reloads page 1 and replaces the list, so state changes made on
        // the pay or confirm screens show up.
        mCurrentPage = 1;
        mNoMoreData = false;

        httpMyOrder(mCurrentPage, ROWS, true);
    }

    /**
     * position is the mList index bound to the row; the dialog's OK hands the typed password and
     * this index to httpKillPay.
     */
    private void showPayDialog(final int position) {
        PayPasswordDialog dialog = new PayPasswordDialog(this, R.style.mystyle, R.layout.pay_password_customdialog);
        PayPasswordDialog.InputDialogListener inputDialogListener = new PayPasswordDialog.InputDialogListener() {
            @Override
            public void onOK(String password) {
                httpKillPay(password, position);
            }
        };

        dialog.setListener(inputDialogListener);
        dialog.show();
    }

    /**
     * Sends the order's killId, the password hashed by MD5Util, and the token; the reply's
     * data.address is a JSON list of addresses. A non-empty list is stored as raw JSON in the
     * user_address preference, which later lets the confirm button skip the address request.
     */
    private void httpKillPay(String payPassword, final int position) {
        String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_KILL_PAY);
        RequestParams params = new RequestParams();
        params.put("killId", mList.get(position).getKillId());
        params.put("payPassword", MD5Util.getMD5String(payPassword));
        params.put("token", PrefUtils.getPrefString(this, "token", ""));
        HttpUtil.post(url, params, new JsonHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                Gson gson = new Gson();
                String data = JsonUtils.getData(response);
                try {
                    JSONObject object = new JSONObject(data);
                    String address = JsonUtils.getData(object, "address");
                    List<AddressEntity> list = gson.fromJson(address, new TypeToken<List<AddressEntity>>() {
                    }.getType());
                    Intent intent = new Intent(MyOrderActivity.this, ConfirmOrderActivitiy.class);
                    // Example: "[]" gives an empty list and address=false; a one-entry list gives
                    // address=true, and its JSON string is stored as is.
                    if (list.size() <= 0) {
                        intent.putExtra("address", false);
                    } else {
                        intent.putExtra("address", true);
                        PrefUtils.setPrefString(MyOrderActivity.this, "user_address", address);
                    }
                    // The same four order extras are sent by httpUserAddress and by the confirm
                    // button, so ConfirmOrderActivitiy gets the same extras from all three paths.
                    intent.putExtra("thumbnail", mList.get(position).getThumbnail());
                    intent.putExtra("money", mList.get(position).getRequireMoney());
                    intent.putExtra("title", mList.get(position).getTitle());
                    intent.putExtra("killId", mList.get(position).getKillId());
                    startActivity(intent);
                } catch (JSONException e) {
                    // On a parse failure nothing is stored and no screen is opened.
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 我的订单
     *
     * @param page
     * @param rows
     */
    private void httpMyOrder(int page, int rows, final boolean clearData) {
        // Posts page, rows and token; the reply's data.rows is a JSON list of MyOrderListEntity.
        String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_MY_ORDER);
        RequestParams params = new RequestParams();
        params.put("page", page);
        params.put("rows", rows);
        params.put("token", PrefUtils.getPrefString(this, "token", ""));
        HttpUtil.post(url, params, new JsonHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                String data = JsonUtils.getData(response);
                try {
                    JSONObject object = new JSONObject(data);
                    String rows = JsonUtils.getData(object, "rows");
                    Gson gson = new Gson();
                    List<MyOrderListEntity> list = gson.fromJson(rows, new TypeToken<List<MyOrderListEntity>>() {
                    }.getType());
                    // Example: with cursor 1, a reply of 10 orders moves it to 2; a following
                    // reply of 4 moves it to 3 and sets mNoMoreData; an empty page leaves it. The
                    // increment starts from the field, not from the page argument.
                    if (list.size() > 0) {
                        mCurrentPage = mCurrentPage + 1;
                    }

                    if (list.size() < ROWS) {
                        mNoMoreData = true;
                    }

                    // Clearing happens only after parsing succeeds, so a failed reload keeps the
                    // current rows.
                    if (clearData) {
                        mList.clear();
                    }
                    mList.addAll(list);
                    mAdapter.setData(mList);
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Closes the pull indicator when the request ends, including when parsing fails.
                mListView.onRefreshComplete();
            }
        });
    }

    /**
     * 获取用户的收货地址
     */
    private void httpUserAddress(final int position) {
        // Unlike httpKillPay, the data field itself is the address list, passed to Gson without a
        // JSONObject step. The launch and the user_address caching otherwise match httpKillPay.
        String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_USER_ADDRESS);

        RequestParams params = new RequestParams();
        params.put("token", PrefUtils.getPrefString(this, "token", ""));
        HttpUtil.post(url, params, new JsonHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                String address = JsonUtils.getData(response);
                Gson gson = new Gson();
                List<AddressEntity> list = gson.fromJson(address, new TypeToken<List<AddressEntity>>() {
                }.getType());
                Intent intent = new Intent(MyOrderActivity.this, ConfirmOrderActivitiy.class);
                if (list.size() <= 0) {
                    intent.putExtra("address", false);
                } else {
                    intent.putExtra("address", true);
                    PrefUtils.setPrefString(MyOrderActivity.this, "user_address", address);
                }
                intent.putExtra("thumbnail", mList.get(position).getThumbnail());
                intent.putExtra("money", mList.get(position).getRequireMoney());
                intent.putExtra("title", mList.get(position).getTitle());
                intent.putExtra("killId", mList.get(position).getKillId());
                startActivity(intent);
            }
        });
    }

    /**
     * Row adapter that holds a reference to the activity's list; position is used directly as the
     * index, and getItemId returns 0 for every row.
     */
    class MyOrderAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<MyOrderListEntity> mList;

        public MyOrderAdapter(Context context, List<MyOrderListEntity> list) {
            mInflater = LayoutInflater.from(context);
            mList = list;
        }

        /**
         * Only swaps the reference; the caller must call notifyDataSetChanged afterwards, as
         * httpMyOrder does.
         */
        public void setData(List<MyOrderListEntity> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused through the ViewHolder tag; a new row inflates adapter_my_order and
            // caches its four child views.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.adapter_my_order, null);
                holder = new ViewHolder();
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.img_my_order);
                holder.title = (TextView) convertView.findViewById(R.id.tv_my_order_name);
                holder.money = (TextView) convertView.findViewById(R.id.tv_my_money);
                holder.btn = (TextView) convertView.findViewById(R.id.tv_my_order_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String thumbnail = mList.get(position).getThumbnail();
            // A null or empty thumbnail shows the empty-image picture instead of a recycled row's.
            // Otherwise the relative path is appended to the fixed server prefix.
            if ((thumbnail != null) && !"".equals(thumbnail)) {
                ImageLoader.getInstance().displayImage(HttpUrlUtil.URL_IMG_PRE + thumbnail, holder.thumbnail,
                        ImageLoaderDisplayOptions.getOptions());
            } else {
                ImageLoader.getInstance().displayImage(null, holder.thumbnail, ImageLoaderDisplayOptions.getOptions());
            }
            holder.title.setText(mList.get(position).getTitle());
            holder.money.setText(mList.get(position).getRequireMoney());
            // 复用的视图可能带有其他行的点击事件
            holder.btn.setOnClickListener(null);
            // The button follows the order state: 0 pay, 1 confirm or confirmed, 2 processed, 3
            // expired. States 2 and 3 keep the listener cleared above, so their button does
            // nothing when tapped.
            int state = mList.get(position).getState();
            switch (state) {
                case 0:
                    holder.btn.setText("付款");
                    // position is final, so the listener pays for the row it was bound to;
                    // showPayDialog passes it on to httpKillPay.
                    holder.btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPayDialog(position);
                        }
                    });
                    break;
                case 1:
                    String address = mList.get(position).getAddressId();
                    // An address id on the order means it is already confirmed, so the button
                    // shows the confirmed text and gets no listener.
                    if ((address != null) && !"".equals(address)) {
                        holder.btn.setText("已确认");
                    } else {
                        holder.btn.setText("确认");
                        holder.btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The cached address is read at click time; an empty string means
                                // none is cached yet, so httpUserAddress fetches it and opens the
                                // confirm screen from its reply.
                                String address = PrefUtils.getPrefString(MyOrderActivity.this, "user_address", "");
                                if ("".equals(address)) {
                                    httpUserAddress(position);
                                } else {
                                    Intent intent = new Intent(MyOrderActivity.this, ConfirmOrderActivitiy.class);
                                    // With a cached address, the confirm screen opens directly
                                    // with address=true and no network call.
                                    intent.putExtra("address", true);
                                    intent.putExtra("thumbnail", mList.get(position).getThumbnail());
                                    intent.putExtra("money", mList.get(position).getRequireMoney());
                                    intent.putExtra("title", mList.get(position).getTitle());
                                    intent.putExtra("killId", mList.get(position).getKillId());
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                    break;
                case 2:
                    holder.btn.setText("已处理");
                    break;
                case 3:
                    holder.btn.setText("已失效");
                    break;
            }
            return convertView;
        }

        /**
         * Holds a row's child views so getView skips findViewById on reused rows.
         */
        class ViewHolder {
            ImageView thumbnail;
            TextView title;
            TextView money;
            TextView btn;
        }
    }
}
