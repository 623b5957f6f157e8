/*
 * Shows a flash-sale product's detail page and drives its buy button through joining the sale,
 * paying, and moving on to order confirmation. The page itself loads in a WebView, and
 * httpKillDesc separately fetches the item's state to set up the button. The web page can also
 * report state through the "changyou" JavaScript bridge, which goes through mHandler. mProcess
 * records how far the user has got, and each button click checks it. On leaving, setReturn hands
 * the reminder state and list position back to the caller.
 */
package com.welranex.changyou.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.welranex.changyou.entity.AddressEntity;
import com.welranex.changyou.entity.GoodDescEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.money.ReChargeActivtiy;
import com.welranex.changyou.ui.view.ReLoginDialog;
import com.welranex.changyou.ui.view.paypassword.PayPasswordDialog;
import com.welranex.changyou.utils.L;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodDescActivtiy extends BaseActivity {

	private WebView mWebView;
	private String recordId;
	private Button mBuyBtn;
	/**
	 * Message codes for mHandler, sent by the JavaScript bridge when the page reports the sale as
	 * ended (16) or running (17).
	 */
	public static final int MSG_GOTO_END = 16;
	public static final int MSG_GOTO_KILLING = 17;
	public static final int PROCESS_UNJOIN = 0;
	public static final int PROCESS_JOIN_SUCCESS = 1;
	public static final int PROCESS_PAY_SUCCESS = 2;
	/**
	 * Moves only forward: UNJOIN to JOIN_SUCCESS in httpJoinKill, then to PAY_SUCCESS in
	 * httpKillPay. Button clicks and bridge notices branch on it.
	 */
	private int mProcess = PROCESS_UNJOIN;
	private GoodDescEntity mEntity;
	/**
	 * Set from the join response, and sent as the order id when paying and when opening
	 * ConfirmOrderActivitiy.
	 */
	private String mKillId;
	private ProgressBar mPb;
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_goods_desc);
		setTitle("商品详情");
		getLeftLayout().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setReturn();
			}
		});
		setSwipeBackEnable(false);
		recordId = getIntent().getStringExtra("recordId");
		// Defaults to -1 when the caller passes no position; it is only echoed back in setReturn.
		position = getIntent().getIntExtra("position", -1);
		initView();
		// An empty entity exists before the detail request returns, so setReturn still has an
		// object to read if the user leaves early.
		mEntity = new GoodDescEntity();
		httpKillDesc(recordId);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initView() {
		mWebView = (WebView) findViewById(R.id.web_goods_desc);
		mPb = (ProgressBar) findViewById(R.id.pb_web);
		// The stored login token goes into the page URL's query string; it is empty if none is
		// saved.
		String url = HttpUrlUtil.URL_GOODS_DESC + "recordId=" + recordId + "&token="
				+ PrefUtils.getPrefString(this, "token", "");
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.getSettings().setDisplayZoomControls(false);
		}
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 只打开本应用服务器的页面，其他网站的页面拿不到 changyou 接口
				if (url.startsWith(HttpUrlUtil.SERVER + "/")) {
					view.loadUrl(url);
				}
				// Always returning true stops the WebView from navigating by itself, so links
				// outside the server prefix do nothing.
				return true;
			}
		});
		// Page scripts call changStateNotice on the object named "changyou".
		mWebView.addJavascriptInterface(new WebAppInterface(), "changyou");
		mWebView.loadUrl(url);
		mBuyBtn = (Button) findViewById(R.id.btn_buy);
	}

	class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			mPb.setProgress(newProgress);
			if (newProgress == 100) {
				mPb.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			T.showShort(GoodDescActivtiy.this, message);
			result.confirm();
			return true;
		}
	}

	public class WebAppInterface {
		/**
		 * 网页通知商品状态，切换购买按钮
		 * 
		 * @param openState
		 *            0->已结束 1->秒杀中
		 */
		@JavascriptInterface
		public void changStateNotice(String openState, String recordId) {
			// Once the user has joined, page notices are ignored so they cannot reset the button's
			// text or listener. Bridge methods run off the UI thread, so view changes go through
			// mHandler.
			if (mProcess == PROCESS_UNJOIN) {
				if ("0".equals(openState)) {
					mHandler.sendEmptyMessage(MSG_GOTO_END);
				} else if ("1".equals(openState)) {
					mHandler.sendEmptyMessage(MSG_GOTO_KILLING);
				}
			}
		}
	}

	/**
	 * Created during construction on the activity's thread, so handleMessage runs where the button
	 * can be changed.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GOTO_END:
				mBuyBtn.setVisibility(View.VISIBLE);
				mBuyBtn.setBackgroundResource(R.color.btn_unable);
				mBuyBtn.setEnabled(false);
				mBuyBtn.setText("已结束");
				break;
			case MSG_GOTO_KILLING:
				mBuyBtn.setVisibility(View.VISIBLE);
				mBuyBtn.setBackgroundResource(R.color.btn_buy);
				mBuyBtn.setText("立刻秒杀");
				// Same click logic as state 1 in httpKillDesc. The first click disables the button
				// and joins, a click after joining reopens the pay dialog, and after payment
				// clicks do nothing.
				mBuyBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mProcess == PROCESS_UNJOIN) {
							mBuyBtn.setEnabled(false);
							httpJoinKill(recordId);
						} else if (mProcess == PROCESS_JOIN_SUCCESS) {
							showPayDialog();
						}
					}
				});
				break;
			default:
				L.e("js to app off good status error!!!");
				break;
			}
		}

	};

	private void showPayDialog() {
		PayPasswordDialog dialog = new PayPasswordDialog(this, R.style.mystyle, R.layout.pay_password_customdialog);
		PayPasswordDialog.InputDialogListener inputDialogListener = new PayPasswordDialog.InputDialogListener() {

			@Override
			public void onOK(String payPassWord) {
				// Pays using mKillId from the earlier join, so this dialog only makes sense after
				// httpJoinKill succeeds.
				httpKillPay(mKillId, payPassWord);
			}
		};
		dialog.setListener(inputDialogListener);
		dialog.show();

	}

	private void httpKillPay(String killId, String payPassWord) {
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_KILL_PAY);
		RequestParams params = new RequestParams();
		params.put("killId", killId);
		// Only the MD5 hash of the entered password is sent.
		params.put("payPassword", MD5Util.getMD5String(payPassWord));
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				// Marked paid before the response body is parsed, so the button stays disabled
				// even if parsing below fails.
				mProcess = PROCESS_PAY_SUCCESS;
				mBuyBtn.setText("付款成功");
				mBuyBtn.setEnabled(false);
				Gson gson = new Gson();
				String rst = JsonUtils.getData(response);
				JSONObject obj;
				try {
					obj = new JSONObject(rst);
					String addressStr = JsonUtils.getData(obj, "address");
					List<AddressEntity> address = gson.fromJson(addressStr,
							new TypeToken<List<AddressEntity>>() {
							}.getType());

					Intent intent = new Intent(GoodDescActivtiy.this, ConfirmOrderActivitiy.class);
					// A null or empty address list sends false. Otherwise the raw address JSON is
					// saved under "user_address" for the next screen to read.
					if (address == null || address.size() <= 0) {
						intent.putExtra("address", false);
					} else {
						intent.putExtra("address", true);
						PrefUtils.setPrefString(GoodDescActivtiy.this, "user_address", addressStr);
					}
					// Thumbnail, money and title come from the entity filled by httpKillDesc.
					intent.putExtra("thumbnail", mEntity.getThumbnail());
					intent.putExtra("money", mEntity.getMoney());
					intent.putExtra("title", mEntity.getTitle());
					intent.putExtra("killId", mKillId);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void httpJoinKill(String recordId) {
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_KILL_JOIN);
		RequestParams params = new RequestParams();
		params.put("recordId", recordId);
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				// After joining, the button shows "pay now" and the pay dialog opens at once. A
				// later click reopens the dialog through the JOIN_SUCCESS branch.
				mProcess = PROCESS_JOIN_SUCCESS;
				mBuyBtn.setText("秒杀成功，请付款");
				JSONObject obj;
				String rst = JsonUtils.getData(response);
				try {
					obj = new JSONObject(rst);
					mKillId = JsonUtils.getData(obj, "killId");
					showPayDialog();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(JSONObject response) {
				super.onFailure(response);
				String code = JsonUtils.getData(response, "resultCode");
				// Result code "122" opens a dialog whose button leads to ReChargeActivtiy; any
				// other failure only gets the base handler's behaviour.
				if ("122".equals(code)) {
					ReLoginDialog reLogindialog = new ReLoginDialog(GoodDescActivtiy.this, "余额不足，是否立刻充值?", "立刻充值",
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									startActivity(new Intent(GoodDescActivtiy.this, ReChargeActivtiy.class));
								}
							});
					reLogindialog.show();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after success or failure, undoing the disable from the click. Failure
				// therefore allows a retry, and success allows reopening the pay dialog.
				mBuyBtn.setEnabled(true);
			}
		});
	}

	private void httpKillDesc(final String recordId) {
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_KILL_DESC);
		RequestParams params = new RequestParams();
		params.put("recordId", recordId);
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				Gson gson = new Gson();
				String rst = JsonUtils.getData(response);
				// With no data, the button stays hidden, as the layout left it.
				if (rst == null) {
					return;
				}
				mEntity = gson.fromJson(rst, GoodDescEntity.class);
				// currentState 0 means ended (button disabled), 1 means running (join flow) and 2
				// means not started (reminder toggle). Any other value hides the button.
				switch (mEntity.getCurrentState()) {
				case 0:
					mBuyBtn.setVisibility(View.VISIBLE);
					mBuyBtn.setBackgroundResource(R.color.btn_unable);
					mBuyBtn.setEnabled(false);
					mBuyBtn.setText("已结束");
					break;
				case 1:
					mBuyBtn.setVisibility(View.VISIBLE);
					mBuyBtn.setBackgroundResource(R.color.btn_buy);
					mBuyBtn.setText("立刻秒杀");
					mBuyBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mProcess == PROCESS_UNJOIN) {
								mBuyBtn.setEnabled(false);
								httpJoinKill(recordId);
							} else if (mProcess == PROCESS_JOIN_SUCCESS) {
								showPayDialog();
							}
						}
					});
					break;
				case 2:
					mBuyBtn.setVisibility(View.VISIBLE);
					// hasSetNotice 0 offers "remind me"; any other value offers "cancel reminder".
					if (mEntity.getHasSetNotice() == 0) {
						mBuyBtn.setBackgroundResource(R.color.btn_buy);
						mBuyBtn.setText("提醒我");
					} else {
						mBuyBtn.setBackgroundResource(R.color.notice_text);
						mBuyBtn.setText("取消提醒");
					}
					mBuyBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							httpNoticeGoods(mEntity.getRecordId());
						}
					});
					break;
				default:
					mBuyBtn.setVisibility(View.GONE);
					break;
				}
			}
		});
	}

	private void httpNoticeGoods(final String id) {
		String url;
		// The current flag picks the endpoint. With 0, it subscribes and the flag becomes 1; with
		// 1, it cancels and the flag goes back to 0.
		if (mEntity.getHasSetNotice() == 0) {
			url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_NOTICE_GOODS);
		} else {
			url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_NOTICE_CANCEL);
		}
		RequestParams params = new RequestParams();
		params.put("secondKillId", id);
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				String rst = JsonUtils.getData(response);
				// The response data is taken as the new reminder count. Null or empty data leaves
				// the flag, count and button unchanged.
				if (rst == null || "".equals(rst)) {
					return;
				}
				mEntity.setNoticeCount(rst);
				if (mEntity.getHasSetNotice() == 0) {
					mEntity.setHasSetNotice(1);// 已设置
					mBuyBtn.setBackgroundResource(R.color.notice_text);
					mBuyBtn.setText("取消提醒");
				} else {
					mEntity.setHasSetNotice(0);// 已取消
					mBuyBtn.setBackgroundResource(R.color.btn_buy);
					mBuyBtn.setText("提醒我");
				}
			}
		});
	}

	/**
	 * 返回前一个页面，改变提醒状态
	 */
	private void setReturn() {
		// Returns RESULT_OK with the reminder flag, count and original position, so the caller can
		// update that row of its list.
		Intent intent = new Intent();
		intent.putExtra("hasSetNotice", mEntity.getHasSetNotice());
		intent.putExtra("position", position);
		intent.putExtra("noticeCount", mEntity.getNoticeCount());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The result is set before the default back handling runs, so the caller receives it.
		setReturn();
		super.onBackPressed();
	}
}
