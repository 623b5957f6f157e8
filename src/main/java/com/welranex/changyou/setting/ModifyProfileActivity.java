/*
 * Lets the user change one profile field (nickname, hobby, signature or head image), picked by the
 * "key" extra of the launching intent. onCreate maps that key to whichIndex and shows either the
 * text editor or the image picker. For images, UpLoadImgListener starts the camera or the gallery,
 * and onActivityResult turns the returned picture into a thumbnail stored Base64 encoded in
 * mPersonalImg. The submit button checks the input and calls httpModifyProfile, which posts the
 * one field with the saved token. On success it writes the server's value into the preference key
 * that ProfileActivity reads in onResume, then finishes.
 */
package com.welranex.changyou.setting;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.activity.BuildGroupActivity;
import com.welranex.changyou.entity.UserEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.ui.view.CircleImageView;
import com.welranex.changyou.ui.view.LoadingDialog;
import com.welranex.changyou.ui.view.UpLoadImgDialog;
import com.welranex.changyou.utils.IllegalTextUtil;
import com.welranex.changyou.utils.ImageUtils;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import sun.misc.BASE64Encoder;

/**
 * 修改用户信息
 * 
 */
public class ModifyProfileActivity extends BaseActivity {
	/**
	 * Values of the "key" extra; ProfileActivity sends the same four strings, so both sets must
	 * stay equal.
	 */
	public static final String NICK_NAME = "nick_name";
	public static final String HOBBY = "hobby";
	public static final String SIGN = "sign";
	public static final String HEAD_IMAGE = "head_image";
	/*** 拍照请求码 **/
	public static final int RESULT_CAMERA_ACTIVITY = 1;
	/*** 打开本地相册请求码 **/
	public static final int RESULT_GALLERY_ACTIVITY = 2;
	private TextView mModifyText;
	private EditText mModifyEdit;
	private View mUpLoadImgLayout;
	private TextView mUpLoadImgText;
	private CircleImageView mUploadImg;
	private UpLoadImgDialog mUpLoadImgDialog;
	/**
	 * Media row the camera is told to write into; saved in onSaveInstanceState so the result can
	 * still be found after recreation.
	 */
	private Uri mCameraUri = null;
	/**
	 * Picked picture as file name plus Base64 content; for whichIndex 0, submit is refused while
	 * this is null.
	 */
	private BuildGroupActivity.GroupImg mPersonalImg = null;
	private Bitmap mBitmap;
	/**
	 * 0 head image, 1 nickname, 2 hobby, 3 signature; stays -1 for any other key, and submit then
	 * takes the text branch and posts only the token.
	 */
	private int whichIndex = -1;
	private LoadingDialog mLoadingDialog;
	private RelativeLayout mOtherLayout;
	/**
	 * Cleaned text captured at submit time and read by httpModifyProfile.
	 */
	private String mData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Brings back the camera row so a photo taken before the activity was recreated can still
		// be read.
		if (savedInstanceState != null) {
			mCameraUri = savedInstanceState.getParcelable("camera_uri");
		}
		setContentLayout(R.layout.activity_modify_profile);
		getLeftLayout().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitle("修改个人资料");
		showRightView("提交");

		mModifyText = (TextView) findViewById(R.id.tv_modify_profile_title);
		mModifyEdit = (EditText) findViewById(R.id.et_modify_profile);
		mUpLoadImgLayout = findViewById(R.id.upload_img_layout);
		mOtherLayout = (RelativeLayout) findViewById(R.id.rl_other);
		String key = getIntent().getStringExtra("key");
		if (NICK_NAME.equals(key)) {
			whichIndex = 1;
			mModifyText.setText("昵称");
			mModifyEdit.setHint("请输入昵称");
		} else if (HOBBY.equals(key)) {
			whichIndex = 2;
			mModifyText.setText("兴趣爱好");
			mModifyEdit.setHint("请输入兴趣爱好");
		} else if (SIGN.equals(key)) {
			whichIndex = 3;
			mModifyText.setText("签名");
			mModifyEdit.setHint("请输入签名");
		} else if (HEAD_IMAGE.equals(key)) {
			// Image mode shows the upload layout and hides the text row rl_other instead of the
			// editor.
			whichIndex = 0;
			mUpLoadImgLayout.setVisibility(View.VISIBLE);
			mUpLoadImgText = (TextView) findViewById(R.id.tv_upload_img_text);
			mUpLoadImgText.setText("上传个人头像");
			mUploadImg = (CircleImageView) findViewById(R.id.img_upload_img);
			mUploadImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is built on first tap and reused afterwards.
					if (mUpLoadImgDialog == null) {
						mUpLoadImgDialog = new UpLoadImgDialog(ModifyProfileActivity.this, new UpLoadImgListener());
					}
					mUpLoadImgDialog.show();
				}
			});
			mOtherLayout.setVisibility(View.INVISIBLE);
		}
		getRightLayout().setOnClickListener(rightLayoutListener);
	}

	/** 相机可能不带数据返回，照片只在 mCameraUri 中；界面被系统回收后要能找回它 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("camera_uri", mCameraUri);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled pick leaves the earlier picture and mPersonalImg
		// as they were.
		if (resultCode == RESULT_OK) {
			Bitmap bp = null;
			String fileName = null;
			if (requestCode == RESULT_GALLERY_ACTIVITY) {
				Uri uri = data.getData();
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				// The DATA column check covers providers that give no file path; then bp stays
				// null and no content is set.
				if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					// The thumbnail is scaled to the image view's current size.
					bp = ImageUtils.getImageThumbnail(path, mUploadImg.getWidth(), mUploadImg.getHeight());
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			if (requestCode == RESULT_CAMERA_ACTIVITY) {
				Uri uri = null;
				// Some camera apps return the URI in the result; otherwise the photo is in
				// mCameraUri, which was passed as EXTRA_OUTPUT.
				if (data != null && data.getData() != null) {
					uri = data.getData();
				} else {
					uri = mCameraUri;
				}
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				// On a fresh cursor moveToNext lands on the first row, so this reads the single
				// media row.
				if (cursor != null && cursor.moveToNext()) {
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					// The EXIF rotation is read from the file and applied so the thumbnail shows
					// upright.
					int degree = ImageUtils.getBitmapDegree(path);
					bp = ImageUtils.getImageThumbnail(path, mUploadImg.getWidth(), mUploadImg.getHeight());
					if (degree != 0) {
						bp = ImageUtils.rotateBitmapByDegree(bp, degree);
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			// Each result replaces the earlier pick; the file content is set only when a bitmap
			// was decoded.
			mPersonalImg = new BuildGroupActivity.GroupImg();
			mPersonalImg.setFileName(fileName);
			if (bp != null) {
				mBitmap = bp;
				mUploadImg.setImageBitmap(bp);
				// The uploaded bytes come from the thumbnail, not the original file.
				mPersonalImg.setFileContent(new BASE64Encoder().encode(ImageUtils.bitmap2Bytes(bp)));
			}
		}
	}

	View.OnClickListener rightLayoutListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Image mode needs a picked picture; text modes need non-empty text after cleaning.
			if (whichIndex == 0) {
				if (mPersonalImg == null) {
					T.showShort(ModifyProfileActivity.this, "请选择图片");
					return;
				}
			} else {
				// Text is trimmed, filtered by IllegalTextUtil and written back so the user sees
				// what is sent, e.g. "  abc " becomes "abc"; text that filters to "" is refused.
				mData = mModifyEdit.getText().toString().trim();
				mData = IllegalTextUtil.getText(mData);
				mModifyEdit.setText(mData);
				if ("".equals(mData)) {
					T.showShort(ModifyProfileActivity.this, "修改内容不能为空");
					return;
				}
			}
			httpModifyProfile();
		}
	};

	private void httpModifyProfile() {
		// Submit is disabled until onFinish so a second tap cannot post twice.
		getRightLayout().setEnabled(false);
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_MODIFY_PROFILE);
		RequestParams params = new RequestParams();
		switch (whichIndex) {
		case 0:
			Gson gson = new Gson();
			// The whole GroupImg (name and Base64 content) goes as one JSON string parameter.
			String headImgFile = gson.toJson(mPersonalImg);
			params.put("headImgFile", headImgFile);
			// A loading dialog is shown only for image uploads; onFinish dismisses it and clears
			// the field.
			mLoadingDialog = new LoadingDialog(this, "正在上传图像");
			mLoadingDialog.show();
			break;
		case 1:
			params.put("nickName", mData);
			break;
		case 2:
			params.put("hobby", mData);
			break;
		case 3:
			params.put("sign", mData);
			break;
		default:
			break;
		}
		// The token comes from preferences, empty if none is stored.
		params.put("token", PrefUtils.getPrefString(ModifyProfileActivity.this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(ModifyProfileActivity.this) {
			@Override
			public void onSuccess(JSONObject response) {
				// Only the field matching whichIndex is copied from the server's UserEntity into
				// preferences.
				String data = JsonUtils.getData(response);
				if (data != null) {
					Gson gson = new Gson();
					UserEntity userEntity = gson.fromJson(data, UserEntity.class);
					switch (whichIndex) {
					case 0:
						PrefUtils.setPrefString(ModifyProfileActivity.this, "user_icon_url",
								userEntity.getHeadImage());
						break;
					case 1:
						PrefUtils.setPrefString(ModifyProfileActivity.this, "user_nick_name",
								userEntity.getNickName());
						break;
					case 2:
						PrefUtils.setPrefString(ModifyProfileActivity.this, "user_hobby",
								userEntity.getHobby());
						break;
					case 3:
						PrefUtils.setPrefString(ModifyProfileActivity.this, "user_sign", userEntity.getSign());
						break;
					default:
						break;
					}
				}
				// The screen closes on any success response, even when data is null.
				hideKeyBoard();
				finish();
			}

			@Override
			public void onFailure() {
				super.onFailure();
				// On failure the activity stays open so the user can retry.
				T.showShort(ModifyProfileActivity.this, "修改失败");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				getRightLayout().setEnabled(true);
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}
			}
		});
	}

	/**
	 * Encodes as PNG; the quality value 100 has no effect on the lossless PNG format.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Handles the dialog's two options by view id.
	 */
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
				String filename = timeStampFormat.format(new Date());
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, filename);
				// Inserts an empty external image row titled with the timestamp; the camera writes
				// the photo into it and onActivityResult reads it back.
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
