/*
 * Shows a QR code whose text the server builds from the parameters sent. The intent's type decides
 * the flow. For the coach-fee type the amount and note fields appear and the request waits for the
 * confirm tap; the group and user types send their id at once. httpQR adds the token and type to
 * whatever parameters its caller filled, then posts them. On success it turns the returned data
 * string into a bitmap with createQRBitmap, hides the input fields and shows the image.
 */
package com.welranex.changyou.money;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.loopj.android.http.RequestParams;
import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.ui.view.PriceTextWatcher;
import com.welranex.changyou.utils.ChangYouUtils;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 二维码：type "1" 教练收款（先输入金额和说明），"2" 群（group_id），"3" 用户（user_code）。
 * The QR text is the "data" string 006 returns, a JSON object that MainActivity's scan reads.
 */
public class QRActivity extends BaseActivity {
	/**
	 * Requested edge in pixels; the bitmap takes the matrix's own width and height, which the
	 * encoder may make larger than this.
	 */
	private static final int QR_SIZE = 600;

	private String mType;
	private LinearLayout mInputLayout;
	private EditText mAmountEdit;
	private EditText mDescEdit;
	private TextView mConfirmText;
	private ImageView mQRImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_qr);
		getLeftLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				finish();
			}
		});
		mInputLayout = (LinearLayout) findViewById(R.id.ll_qr_input);
		mAmountEdit = (EditText) findViewById(R.id.et_qr_amount);
		mAmountEdit.addTextChangedListener(new PriceTextWatcher(mAmountEdit));
		mDescEdit = (EditText) findViewById(R.id.et_qr_desc);
		mConfirmText = (TextView) findViewById(R.id.tv_qr_confirm);
		mQRImg = (ImageView) findViewById(R.id.img_qr);

		// Any value other than the coach-fee and group constants, including a missing extra, falls
		// through to the user branch below.
		mType = getIntent().getStringExtra(ChangYouUtils.QR_TYPE);
		RequestParams params = new RequestParams();
		if (ChangYouUtils.QR_TYPE_GAIN_MONEY.equals(mType)) {
			setTitle("领教费");
			mInputLayout.setVisibility(View.VISIBLE);
			mConfirmText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String amount = mAmountEdit.getText().toString().trim();
					String desc = mDescEdit.getText().toString().trim();
					// The empty string is tested first so parseDouble is never reached with it;
					// "0.00" parses to 0 and is refused like an empty field.
					if ("".equals(amount) || Double.parseDouble(amount) <= 0) {
						T.showShort(QRActivity.this, "请输入金额");
					} else if ("".equals(desc)) {
						T.showShort(QRActivity.this, "请输入说明");
					} else {
						hideKeyBoard();
						// A fresh parameter set is built on each tap because httpQR adds token and
						// type to the object it is given.
						RequestParams params = new RequestParams();
						params.put("amount", amount);
						params.put("desc", desc);
						httpQR(params);
					}
				}
			});
		} else if (ChangYouUtils.QR_TYPE_GROUP.equals(mType)) {
			setTitle("群二维码");
			params.put("group_id", getIntent().getStringExtra("group_id"));
			httpQR(params);
		} else {
			setTitle("我的二维码");
			params.put("user_code", getIntent().getStringExtra("user_code"));
			httpQR(params);
		}
	}

	/** 006: the server answers the text to put in the QR code. */
	private void httpQR(RequestParams params) {
		// Disabled while a request runs so the coach-fee form cannot be sent twice; onFinish turns
		// it back on.
		mConfirmText.setEnabled(false);
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		params.put("type", mType);
		HttpUtil.post(HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_BUILD_QR), params, new JsonHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				String data = JsonUtils.getData(response);
				// A null data string skips encoding. It and an encoding failure end in the same
				// toast, with the input fields left in place.
				Bitmap bitmap = data == null ? null : createQRBitmap(data, QR_SIZE);
				if (bitmap == null) {
					T.showShort(QRActivity.this, "二维码生成失败");
					return;
				}
				mInputLayout.setVisibility(View.GONE);
				mQRImg.setImageBitmap(bitmap);
				mQRImg.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				mConfirmText.setEnabled(true);
			}
		});
	}

	/** A size x size black-on-white QR code of text, or null when it cannot be encoded. */
	public static Bitmap createQRBitmap(String text, int size) {
		// UTF-8 is named so non-ASCII characters in the data are encoded as UTF-8 bytes rather
		// than in the encoder's default charset.
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major index: in a 600-wide matrix the module at x 2, y 1 lands at 1 * 600 +
				// 2 = 602; set modules become opaque black, others opaque white.
				pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
