/*
 * Hosts the four main pages in a ViewPager with a tab row, a title-bar menu and QR-code scanning,
 * and runs the application's location client while it lives. Tab taps and page swipes both go
 * through selectTab, which colors the tabs and shows the title bar only over the discover page.
 * The menu's scan item opens a camera or gallery dialog. The picture comes back to
 * onActivityResult, which loads a scaled bitmap, decodes it with ZXing and turns the QR text's
 * JSON into an Intent for the payment, group or user screen. mCameraUri carries the camera target
 * across that round trip and is saved with instance state.
 */
package com.welranex.changyou.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.LocationClientOption;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welranex.changyou.app.ChangyouApplication;
import com.welranex.changyou.fragment.ClubFragment;
import com.welranex.changyou.fragment.DiscoverFragment;
import com.welranex.changyou.fragment.KillFragment;
import com.welranex.changyou.fragment.ProfileFragment;
import com.welranex.changyou.money.PayMoneyActivity;
import com.welranex.changyou.money.QRActivity;
import com.welranex.changyou.ui.view.MessagePopWindow;
import com.welranex.changyou.ui.view.UpLoadImgDialog;
import com.welranex.changyou.utils.ChangYouUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面：俱乐部、发现、秒杀、我的
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
	/*** 拍照请求码 **/
	public static final int RESULT_CAMERA_ACTIVITY = 1;
	/*** 打开本地相册请求码 **/
	public static final int RESULT_GALLERY_ACTIVITY = 2;
	/** Page of DiscoverFragment, the only page without a title bar of its own. */
	private static final int PAGE_DISCOVER = 1;

	private ViewPager mViewPager;
	private TextView[] mTabTexts;
	private View mTitleLayout;
	private MessagePopWindow mMessagePopWindow;
	private UpLoadImgDialog mUpLoadImgDialog;
	/**
	 * Target of the last camera capture; onActivityResult falls back to it when the result carries
	 * no data Uri.
	 */
	private Uri mCameraUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Read before the layout is built; after a recreation onActivityResult runs only once
			// onCreate has finished, so it sees this value.
			mCameraUri = savedInstanceState.getParcelable("camera_uri");
		}
		setContentLayout(R.layout.activity_main);
		setSwipeBackEnable(false);
		hideLeftView();
		// Fixed to the discover title, because selectTab shows this title bar only over that page.
		setTitle("发现");
		showRightView();
		setRigheResouse(R.drawable.plus);
		getRightLayout().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMessagePopWindow(v);
			}
		});
		// Looked up before selectTab(0) runs, so the first call can already hide the bar.
		mTitleLayout = findViewById(R.id.rl_base);

		// Tab order must match the fragments array below: tab i selects page i.
		mTabTexts = new TextView[] { (TextView) findViewById(R.id.tv_tab_club),
				(TextView) findViewById(R.id.tv_tab_discover), (TextView) findViewById(R.id.tv_tab_kill),
				(TextView) findViewById(R.id.tv_tab_profile) };
		for (TextView tab : mTabTexts) {
			tab.setOnClickListener(this);
		}

		final Fragment[] fragments = new Fragment[] { new ClubFragment(), new DiscoverFragment(),
				new KillFragment(), new ProfileFragment() };
		mViewPager = (ViewPager) findViewById(R.id.vp_main);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// Starts on the club page, index 0, so the title bar begins hidden.
		selectTab(0);

		// The application's listener sends the heartbeat (at most every 30 s) from these fixes.
		ChangyouApplication application = (ChangyouApplication) getApplication();
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// 30 * 1000 = 30000 milliseconds between location requests.
		option.setScanSpan(30 * 1000);
		application.mLocationClient.setLocOption(option);
		application.mLocationClient.start();
	}

	@Override
	protected void onDestroy() {
		((ChangyouApplication) getApplication()).mLocationClient.stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Matches the clicked view against each tab by identity; setCurrentItem with false jumps
		// to the page without the slide animation.
		for (int i = 0; i < mTabTexts.length; i++) {
			if (mTabTexts[i] == v) {
				mViewPager.setCurrentItem(i, false);
				selectTab(i);
			}
		}
	}

	/**
	 * Marks the tab of the shown page. Club, flash sale and profile pages draw their own title
	 * bar, so this screen's title bar (with the menu button) shows only over the discover page.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < mTabTexts.length; i++) {
			// The first color marks the selected tab, the second all the others.
			mTabTexts[i].setTextColor(i == position ? 0xff1aa3e8 : 0xff666666);
		}
		if (mTitleLayout != null) {
			mTitleLayout.setVisibility(position == PAGE_DISCOVER ? View.VISIBLE : View.GONE);
		}
	}

	private void showMessagePopWindow(View parent) {
		// Built on the first tap and reused afterwards, so its listener and the scan dialog are
		// set up once.
		if (mMessagePopWindow == null) {
			mMessagePopWindow = new MessagePopWindow(this);
			mMessagePopWindow.setOnTitleClickListener(new MessagePopWindow.onTitleClickListener() {

				@Override
				public void onTitleItemClick(int index) {
					switch (index) {
					case 0: // 扫一扫
						if (mUpLoadImgDialog == null) {
							mUpLoadImgDialog = new UpLoadImgDialog(MainActivity.this, new UpLoadImgListener());
						}
						mUpLoadImgDialog.show();
						break;
					case 1: // 领教费
						startActivity(new Intent(MainActivity.this, QRActivity.class).putExtra(
								ChangYouUtils.QR_TYPE, ChangYouUtils.QR_TYPE_GAIN_MONEY));
						break;
					case 2: // 加好友
						startActivity(new Intent(MainActivity.this, AddFriendActitity.class));
						break;
					default:
						break;
					}
				}
			});
		}
		mMessagePopWindow.show(parent);
	}

	/** 相机可能不带数据返回，照片只在 mCameraUri 中；界面被系统回收后要能找回它 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("camera_uri", mCameraUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores cancelled pickers and request codes that this screen did not start.
		if (resultCode != RESULT_OK
				|| (requestCode != RESULT_CAMERA_ACTIVITY && requestCode != RESULT_GALLERY_ACTIVITY)) {
			return;
		}
		// With EXTRA_OUTPUT set, the camera may return no data Intent; the row inserted before
		// launching it holds the photo then.
		Uri uri = (data != null && data.getData() != null) ? data.getData() : mCameraUri;
		// For a gallery pick, data.getData() is the chosen image; loadBitmap returns null on an IO
		// error or an undecodable picture, and both cases end in the same toast.
		Bitmap bitmap = uri == null ? null : loadBitmap(uri);
		if (bitmap == null) {
			T.showShort(this, "无法读取图片");
			return;
		}
		scanQRImage(bitmap);
	}

	/** Decodes the picture at uri, scaled down to about 1024 pixels on its longer side. */
	private Bitmap loadBitmap(Uri uri) {
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size, without allocating pixels.
			options.inJustDecodeBounds = true;
			in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			// A decode consumes the stream, so it is closed and opened again for the real decode;
			// the finally block closes the second stream.
			in.close();
			// Example: 2048 x 1536 gives 2048 / 1024 = 2 and decodes at 1024 x 768; 800 x 600
			// gives 0, which is raised to 1 for full size.
			options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1024);
			options.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the QR code in bitmap and opens the screen its type names. Returns false (after a
	 * toast) when the picture holds no QR code or one of an unknown kind.
	 */
	public boolean scanQRImage(Bitmap bitmap) {
		String text = decodeQR(bitmap);
		if (text == null) {
			T.showShort(this, "未识别到二维码");
			return false;
		}
		// openQR shows its own toast for an unreadable or unknown code, so none is needed here.
		return openQR(text);
	}

	/** The text of the QR code in bitmap, or null when none is found. */
	public static String decodeQR(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One ARGB int per pixel, read row by row with stride width; a 1024 x 768 bitmap needs
		// 786432 ints.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// RGBLuminanceSource reduces the colors to brightness, and HybridBinarizer turns that into
		// black and white for the reader.
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height,
				pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// TRY_HARDER spends more time searching the picture; CHARACTER_SET makes byte content
		// decode as UTF-8.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			return new QRCodeReader().decode(binaryBitmap, hints).getText();
		} catch (ReaderException e) {
			// ReaderException covers a missing code as well as checksum and format errors, and all
			// of them are reported as null.
			return null;
		}
	}

	/**
	 * Opens the screen for a QR text made by 006 (see QRActivity): a JSON object whose "type" is
	 * "1" (pay a coach), "2" (a group) or "3" (a user).
	 */
	public boolean openQR(String text) {
		Intent intent = null;
		try {
			// Text that is not a JSON object, such as a plain web address, throws here and leaves
			// intent null.
			JSONObject qr = new JSONObject(text);
			// optString does not throw for a missing key, so an absent field never aborts the
			// parse.
			String type = qr.optString(ChangYouUtils.QR_TYPE);
			// Each branch copies the QR fields into extras under the same names; an unknown type
			// matches no branch and leaves intent null.
			if (ChangYouUtils.QR_TYPE_GAIN_MONEY.equals(type)) {
				intent = new Intent(this, PayMoneyActivity.class);
				intent.putExtra("userName", qr.optString("userName"));
				intent.putExtra("amount", qr.optString("amount"));
				intent.putExtra("desc", qr.optString("desc"));
				intent.putExtra("serialData", qr.optString("serialData"));
			} else if (ChangYouUtils.QR_TYPE_GROUP.equals(type)) {
				intent = new Intent(this, GroupDescUnaddActivity.class);
				intent.putExtra("group_id", qr.optString("group_id"));
			} else if (ChangYouUtils.QR_TYPE_USER.equals(type)) {
				intent = new Intent(this, UserInfoActivity.class);
				intent.putExtra("user_code", qr.optString("user_code"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (intent == null) {
			T.showShort(this, "无法识别的二维码");
			return false;
		}
		startActivity(intent);
		return true;
	}

	class UpLoadImgListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_dialog_camera:
				if (mUpLoadImgDialog != null) {
					mUpLoadImgDialog.dismiss();
				}
				// 拍照
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, timeStampFormat.format(new Date()));
				// Inserting an empty MediaStore row first gives the camera a content Uri to write
				// the full photo into.
				mCameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
				startActivityForResult(intent, RESULT_CAMERA_ACTIVITY);
				break;
			case R.id.tv_dialog_gallery:
				if (mUpLoadImgDialog != null) {
					mUpLoadImgDialog.dismiss();
				}
				// 本地相册
				Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent2, RESULT_GALLERY_ACTIVITY);
				break;
			default:
				break;
			}
		}
	}
}
