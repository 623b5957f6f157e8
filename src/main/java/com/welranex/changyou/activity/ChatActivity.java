/*
 * Shows one conversation kept by EMChatManager and lets the user add text messages to it. onCreate
 * picks the conversation id from the Intent: the groupId extra when chatType is CHAT_TYPE_GROUP,
 * otherwise the userId extra. The whole message list is read again from EMChatManager on start and
 * after each successful send. The adapter reads mMsgList directly, so the screen updates by
 * replacing that field and notifying. For a single chat the title starts as a placeholder and
 * becomes the friend's nickname when the profile request answers.
 */
package com.welranex.changyou.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.applib.GroupInfo;
import com.easemob.applib.UserUtils;
import com.easemob.chat.EMChatManager;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.welranex.changyou.entity.UserEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 聊天：单聊（userId 为好友的用户编号）或群聊（chatType 为 2，groupId 为群的聊天编号）
 */
public class ChatActivity extends BaseActivity {

    public static final int CHAT_TYPE_GROUP = 2;

    private ListView mMsgListView;
    private EditText mContentEdit;
    private Button mSendButton;
    private ChatMsgAdapter mAdapter;
    /**
     * Starts empty so the adapter has a list before the first refresh; refreshMsgList replaces the
     * reference rather than filling it.
     */
    private List<EMChatManager.ChatMessage> mMsgList = new ArrayList<>();
    // 单聊为好友的用户编号，群聊为群编号
    private String mToChatId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_chat);
        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                finish();
            }
        });

        // chatType defaults to 1, so a missing extra or any value other than 2 opens a single
        // chat.
        if (getIntent().getIntExtra("chatType", 1) == CHAT_TYPE_GROUP) {
            mToChatId = getIntent().getStringExtra("groupId");
            GroupInfo group = UserUtils.getGroupInfo(mToChatId);
            // Falls back to a generic group title when no group info or name is found for the id.
            setTitle(group != null && group.getGroupName() != null ? group.getGroupName() : "群聊");
        } else {
            mToChatId = getIntent().getStringExtra("userId");
            setTitle("聊天");
            // The placeholder title stays if the request fails or the reply has no nickname.
            httpUserNickName(mToChatId);
        }

        // mToChatId must be set before these calls, and initView must run before refreshMsgList,
        // which uses the adapter and list view that initView creates.
        initView();
        refreshMsgList();
    }

    private void initView() {
        mMsgListView = (ListView) findViewById(R.id.list_view_chat_msg);
        mContentEdit = (EditText) findViewById(R.id.et_chat_content);
        mSendButton = (Button) findViewById(R.id.btn_chat_send);

        mAdapter = new ChatMsgAdapter();
        mMsgListView.setAdapter(mAdapter);

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText(mContentEdit.getText().toString());
            }
        });
    }

    private void sendText(String text) {
        // Whitespace-only input such as "  " trims to length 0, so nothing is sent and the box is
        // left as it is.
        if (text.trim().length() == 0) {
            return;
        }
        // A null return counts as failure; the text stays in the box so it can be sent again.
        if (EMChatManager.getInstance().sendMessage(mToChatId, text) == null) {
            T.showShort(this, "发送失败");
            return;
        }
        mContentEdit.setText("");
        refreshMsgList();
    }

    private void refreshMsgList() {
        // Fetches the full conversation again instead of appending the sent message, so the list
        // mirrors what EMChatManager holds.
        mMsgList = EMChatManager.getInstance().getConversation(mToChatId);
        mAdapter.notifyDataSetChanged();
        // Scrolls to the newest message; an empty list is skipped because size - 1 would be -1.
        if (mMsgList.size() > 0) {
            mMsgListView.setSelection(mMsgList.size() - 1);
        }
    }

    /**
     * 标题显示好友昵称
     */
    private void httpUserNickName(String userCode) {
        String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_USER_DESC);
        RequestParams params = new RequestParams();
        // queryKey carries the friend's id, and the saved login token is read with an empty
        // default.
        params.put("queryKey", userCode);
        params.put("token", PrefUtils.getPrefString(this, "token", ""));
        HttpUtil.post(url, params, new JsonHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                // Only a reply that JsonHandler accepts reaches here; JsonHandler shows refused
                // replies and network errors as toasts instead.
                String data = JsonUtils.getData(response);
                if (data != null) {
                    UserEntity user = new Gson().fromJson(data, UserEntity.class);
                    if (user != null && user.getNickName() != null) {
                        setTitle(user.getNickName());
                    }
                }
            }
        });
    }

    private class ChatMsgAdapter extends BaseAdapter {

        /**
         * One formatter serves every row; msg.time is passed to Date as milliseconds and shown to
         * the minute.
         */
        private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

        @Override
        public int getCount() {
            return mMsgList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMsgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated only when no recycled view is offered; attachToRoot false leaves adding
                // the row to the ListView.
                convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.adapter_chat_msg, parent, false);
            }
            EMChatManager.ChatMessage msg = mMsgList.get(position);
            ((TextView) convertView.findViewById(R.id.tv_chat_msg_time)).setText(mTimeFormat.format(new Date(msg.time)));
            ((TextView) convertView.findViewById(R.id.tv_chat_msg_text)).setText(msg.text);
            return convertView;
        }
    }
}
