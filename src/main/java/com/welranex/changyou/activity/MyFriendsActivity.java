/*
 * Lists the signed-in user's friends and opens a friend's profile on tap. onCreate builds the list
 * view first and then posts the token to the friends endpoint. When a reply is accepted, the JSON
 * array in its data replaces mFriendList, and the adapter, which reads that field directly, is
 * notified. Each row shows the head image, the nickname and the real name.
 */
package com.welranex.changyou.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.changyou.entity.UserEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的好友列表
 */
public class MyFriendsActivity extends BaseActivity {

    private ListView mFriendListView;
    private FriendAdapter mAdapter;
    /**
     * Empty until the reply arrives, so the list first shows no rows and no tap can happen.
     */
    private List<UserEntity> mFriendList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_my_friends);
        setTitle("我的好友");
        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                finish();
            }
        });
        // The adapter must exist before the request, because the reply handler calls
        // notifyDataSetChanged on it.
        initView();
        httpMyFriends();
    }

    private void initView() {
        mFriendListView = (ListView) findViewById(R.id.list_view_my_friends);
        mAdapter = new FriendAdapter();
        mFriendListView.setAdapter(mAdapter);
        mFriendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyFriendsActivity.this, UserInfoActivity.class);
                // position indexes the same mFriendList the adapter draws, so the tapped row's
                // user code is sent; is_friend is true for every row.
                intent.putExtra("user_code", mFriendList.get(position).getUserCode());
                intent.putExtra("is_friend", true);
                startActivity(intent);
            }
        });
    }

    private void httpMyFriends() {
        // Only the stored token is posted.
        String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_CHAT_INFO);
        RequestParams params = new RequestParams();
        params.put("token", PrefUtils.getPrefString(this, "token", ""));
        HttpUtil.post(url, params, new JsonHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                String data = JsonUtils.getData(response);
                if (data != null) {
                    // The TypeToken subclass keeps the List<UserEntity> element type that erasure
                    // would drop, so Gson builds UserEntity items instead of maps.
                    List<UserEntity> friends = new Gson().fromJson(data, new TypeToken<List<UserEntity>>() {
                    }.getType());
                    // A null parse result becomes an empty list, so getCount never sees null; a
                    // null data value skips the update and keeps the old list.
                    mFriendList = friends != null ? friends : new ArrayList<UserEntity>();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private class FriendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFriendList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFriendList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MyFriendsActivity.this).inflate(R.layout.adapter_friend, parent, false);
            }
            UserEntity user = mFriendList.get(position);
            // The image address is URL_IMG_PRE followed by the stored head path; ImageLoader ties
            // each load to its ImageView, so a recycled row shows its current user's picture.
            ImageLoader.getInstance().displayImage(HttpUrlUtil.URL_IMG_PRE + user.getHeadImage(),
                    (ImageView) convertView.findViewById(R.id.img_my_friend_head),
                    ImageLoaderDisplayOptions.getOptions());
            ((TextView) convertView.findViewById(R.id.tv_my_friend_nick_name)).setText(user.getNickName());
            ((TextView) convertView.findViewById(R.id.tv_my_friend_user_name)).setText(user.getUserName());
            return convertView;
        }
    }
}
