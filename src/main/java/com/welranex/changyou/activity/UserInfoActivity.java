/*
 * Shows another user's profile, identified by the "user_code" Intent extra, and lets the viewer
 * add or delete that user as a friend, open a chat when they are friends, or open their QR code.
 * onCreate starts two independent requests: httpUserProfile fills the avatar, name, nickname,
 * signature and hobby, and httpIsFriend sets isFriend and calls setText, which builds the action
 * buttons for that state. The add and delete requests use the same token-carrying POST pattern. A
 * successful delete sets isFriend false and rebuilds the buttons, while an add only shows a toast.
 */
package com.welranex.changyou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.changyou.entity.UserEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.money.QRActivity;
import com.welranex.changyou.ui.view.CircleImageView;
import com.welranex.changyou.ui.view.ReLoginDialog;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import org.json.JSONObject;

/**
 * 好友查看好友资料
 */
public class UserInfoActivity extends BaseActivity {

    private CircleImageView headImg;
    /**
     * sendMsgText and joinText get their visibility, label and click handling only from setText,
     * which first runs when the friend check replies.
     */
    private TextView realNameText, nickNameText, signText, hobbyText, sendMsgText, joinText;
    private RelativeLayout qrLayout;
    /**
     * initView's QR listener reads this field at click time, so assigning it after initView still
     * reaches that listener.
     */
    private String userCode;

    /**
     * The "is_friend" extra only seeds this; httpIsFriend overwrites it with the server's answer
     * before setText first runs.
     */
    private boolean isFriend = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentLayout(R.layout.activity_friend_desc);
        this.setTitle("个人资料");
        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                finish();
            }
        });
        initView();

        userCode = getIntent().getStringExtra("user_code");

        isFriend = getIntent().getBooleanExtra("is_friend", false);

        // The two requests are independent and may reply in either order, since the profile fields
        // and the buttons are set separately.
        httpUserProfile(userCode);
        httpIsFriend(userCode);
    }

    private void initView() {
        headImg = (CircleImageView) findViewById(R.id.img_friend_head_img);
        realNameText = (TextView) findViewById(R.id.tv_friend_real_name);
        nickNameText = (TextView) findViewById(R.id.tv_friend_nick_name);
        signText = (TextView) findViewById(R.id.tv_friend_sign);
        hobbyText = (TextView) findViewById(R.id.tv_friend_hobby);
        sendMsgText = (TextView) findViewById(R.id.tv_send_msg);
        joinText = (TextView) findViewById(R.id.tv_join);
        qrLayout = (RelativeLayout) findViewById(R.id.rl_friend_qr);

        qrLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, QRActivity.class);
                intent.putExtra("type", "3");
                intent.putExtra("user_code", userCode);
                startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds the two buttons from isFriend: a friend gets a chat button and a delete button
     * behind a confirmation dialog, anyone else only an add button. Each call replaces joinText's
     * click listener, so it can run again whenever the state changes.
     */
    private void setText() {
        if (isFriend) {
            sendMsgText.setVisibility(View.VISIBLE);
            sendMsgText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳转到聊天
                    startActivity(new Intent(UserInfoActivity.this, ChatActivity.class).putExtra("userId", userCode));
                }
            });
            joinText.setVisibility(View.VISIBLE);
            joinText.setText("删除好友");
            joinText.setOnClickListener(deleteFriendDialogListener);
        } else {
            sendMsgText.setVisibility(View.GONE);
            joinText.setVisibility(View.VISIBLE);
            joinText.setText("加为好友");
            joinText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    httpAddFriend(userCode);
                }
            });
        }

    }

    /**
     * deleteFriendDialogListener refers to confirmDeleteListener only inside onClick, so that
     * later-declared field is already set by the time a click happens.
     */
    View.OnClickListener deleteFriendDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog gets the question, a confirm label and confirmDeleteListener, which sends
            // the delete request.
            ReLoginDialog dialog = new ReLoginDialog(UserInfoActivity.this, "确定要删除好友吗?", "确定删除", confirmDeleteListener);
            dialog.show();
        }
    };

    View.OnClickListener confirmDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            httpDeleteFriend(userCode);
        }
    };

    private void httpUserProfile(String userCode) {
        String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_USER_DESC);
        RequestParams params = new RequestParams();
        // The user code is sent as queryKey; the token falls back to "" when none is saved.
        params.put("queryKey", userCode);
        params.put("token", PrefUtils.getPrefString(this, "token", ""));
        HttpUtil.post(url, params, new JsonHandler(UserInfoActivity.this) {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String data = JsonUtils.getData(response);
                    // A null data field leaves the views unchanged, and any parse or view
                    // exception is caught and dropped inside the callback.
                    if (data != null) {
                        Gson gson = new Gson();
                        UserEntity user = gson.fromJson(data, UserEntity.class);
                        ImageLoader.getInstance().displayImage(HttpUrlUtil.URL_IMG_PRE+ user.getHeadImage(), headImg, ImageLoaderDisplayOptions.getOptions());
                        realNameText.setText(user.getUserName());
                        nickNameText.setText(user.getNickName());
                        signText.setText(user.getSign());
                        hobbyText.setText(user.getHobby());
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void httpIsFriend(String friendUserCode) {
        //true 是 是好友  false 是非好友
        String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_IS_FRIEND);
        RequestParams params = new RequestParams();
        params.put("friendUserCode", friendUserCode);
        params.put("token", PrefUtils.getPrefString(this, "token", ""));
        HttpUtil.post(url, params, new JsonHandler(UserInfoActivity.this) {
            @Override
            public void onSuccess(JSONObject response) {
                String data = JsonUtils.getData(response);
                // Only the exact string "true" counts as a friend; null, "false" or anything else
                // gives false, and the buttons are then rebuilt.
                isFriend = "true".equals(data) ? true : false;
                setText();
            }
        });
    }

    private void httpDeleteFriend(String friendUserCode) {
        String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_DELETE_FRIEND);
        RequestParams params = new RequestParams();
        params.put("friendUserCode", friendUserCode);
        params.put("token", PrefUtils.getPrefString(this, "token", ""));
        HttpUtil.post(url, params, new JsonHandler(UserInfoActivity.this) {
            @Override
            public void onSuccess(JSONObject response) {
                String data = JsonUtils.getData(response);
                // The toast reports success or failure from the same "true" check, but only
                // success clears isFriend and switches the buttons to the add form.
                T.showShort(UserInfoActivity.this, "删除好友" + ("true".equals(data) ? "成功" : "失败"));
                if ("true".equals(data)) {
                    isFriend = false;
                    setText();
                }
            }
        });
    }

    private void httpAddFriend(String friendUserCode) {
        String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_ADD_FRIEND);
        RequestParams params = new RequestParams();
        params.put("friendUserCode", friendUserCode);
        params.put("token", PrefUtils.getPrefString(this, "token", ""));
        HttpUtil.post(url, params, new JsonHandler(UserInfoActivity.this) {
            @Override
            public void onSuccess(JSONObject response) {
                // isFriend isn't changed here, so the screen keeps showing the add button after a
                // request is sent.
                T.showShort(UserInfoActivity.this, "发送好友申请成功");
            }
        });
    }
}
