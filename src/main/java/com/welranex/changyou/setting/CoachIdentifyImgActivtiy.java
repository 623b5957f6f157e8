/*
 * Collects photos for coach verification in a grid and submits them together with the name, ID
 * number, bank number and description that arrive as intent extras. The list always ends with a
 * "plus" placeholder entry. Tapping it opens a dialog that starts either the gallery picker or the
 * camera, and onActivityResult turns the result into a 200x200 thumbnail inserted just before the
 * placeholder. On submit, every entry except the placeholder is Base64-encoded into AuthData and
 * serialized with Gson. The JSON is then posted while the shared HTTP client's response timeout is
 * raised to 60 s, and it is set back to 12 s when the request ends and in onDestroy.
 */
package com.welranex.changyou.setting;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.ui.view.LoadingDialog;
import com.welranex.changyou.ui.view.UpLoadImgDialog;
import com.welranex.changyou.utils.ImageUtils;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import sun.misc.BASE64Encoder;

/**
 * 教练上传图片页面
 */
public class CoachIdentifyImgActivtiy extends BaseActivity {

	//拍照
	public final static int RESULT_CAMERA_ACTIVITY = 0x01;
	//相册
	public final static int RESULT_GALLERY_ACTIVITY = 0x02;
	//照相Uri
	private Uri mCameraUri = null;

	//所有图片列表
	private List<CoachImg> mImgList;
	/**
	 * Shares one list instance with mImgAdapter, so changing mImgList and calling
	 * notifyDataSetChanged is enough to refresh the grid.
	 */
	private GridView mImgGridView;
	private CoachImgAdapter mImgAdapter;

	//图片弹出窗口
	private UpLoadImgDialog mUpLoadImgDialog;

	//姓名
	private String mReallyName;
	//身份证
	private String mCardNumber;
	//银行卡
	private String mBankNumber;
	//个人简介
	private String mUserDesc;
	/**
	 * Used only to delay the jump to the profile screen after a successful upload.
	 */
	private Handler mHandler;
	/**
	 * Created for each upload and set to null in onFinish, so the null check there avoids
	 * dismissing it twice.
	 */
	private LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target row saved in onSaveInstanceState, so a camera result still
		// finds its image after the activity is recreated.
		if (savedInstanceState != null) {
			mCameraUri = savedInstanceState.getParcelable("camera_uri");
		}
		mReallyName = getIntent().getStringExtra("really_name");
		mCardNumber = getIntent().getStringExtra("card_number");
		mBankNumber = getIntent().getStringExtra("bank_number");
		mUserDesc = getIntent().getStringExtra("user_desc");
		setContentLayout(R.layout.activity_coach_identify_img);

		getLeftLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitle("教练认证");
		showRightView("提交");

		mHandler = new Handler();
		getRightLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AuthData authData = new AuthData();
				authData.setCardNumber(mCardNumber);
				authData.setReallyName(mReallyName);
				authData.setBankCard(mBankNumber);
				authData.setUserDesc(mUserDesc);
				List<ImageDatas> list = new ArrayList<ImageDatas>();
				// A size above 1 means at least one real photo besides the placeholder; with 3
				// entries the loop runs i = 0 and 1 and skips the placeholder at index 2.
				if (mImgList.size() > 1) {
					for (int i=0; i<mImgList.size() - 1; i++) {
						ImageDatas authImg = new ImageDatas();
						authImg.setFileName(mImgList.get(i).getFileName());
						// What is sent is the thumbnail bitmap held in the list, re-encoded to
						// bytes, not the original image file.
						authImg.setFileContent(
								new BASE64Encoder().encode(ImageUtils.bitmap2Bytes(mImgList.get(i).getFileBitmap())));
						list.add(authImg);
					}
					authData.setImageDatas(list);

					Gson gson = new Gson();
					String jsonAuthData = gson.toJson(authData);
					// Returns here so the "please upload pictures" toast is shown only when no
					// photo was added.
					httpIdentifyCoach(HttpUrlUtil.INFACED_ID_COACH_IDENTIFY, jsonAuthData);
					return;
				}
				T.showShort(CoachIdentifyImgActivtiy.this, "教练身份需要人工审核，请上传相关图片");
			}
		});

		mImgGridView = (GridView) findViewById(R.id.gridview_coach_img);
		mImgList = new ArrayList<>();
		// The placeholder is appended once here and never removed, because the click handler only
		// removes positions other than the last one.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plus);
		CoachImg coachImg = new CoachImg("add.png", bitmap);
		mImgList.add(coachImg);
		mImgAdapter = new CoachImgAdapter(this, mImgList);
		mImgGridView.setAdapter(mImgAdapter);
		mImgGridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 去焦点
		mImgGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Cells at position 5 and above are hidden by the adapter and ignored here. With 5
				// photos the placeholder sits at index 5 and cannot be tapped, so at most 5 photos
				// can be added.
				if (position < 5) {
					if (position == mImgList.size() - 1) {
						showImgDialog();
					} else {
						mImgList.remove(position);
						mImgAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * 显示照片选择弹窗
	 */
	private void showImgDialog()
	{
		// The dialog is created on first use and reused after that.
		if (mUpLoadImgDialog == null)
		{
			mUpLoadImgDialog = new UpLoadImgDialog(this, new UpLoadImgListener());
		}
		mUpLoadImgDialog.show();
	}

	/**
	 * 弹出功能选择监听
	 */
	class UpLoadImgListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tv_dialog_gallery:
				{
					if (mUpLoadImgDialog != null) {
						mUpLoadImgDialog.dismiss();
					}
					Intent pick = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(pick, RESULT_GALLERY_ACTIVITY);
					break;
				}

				case R.id.tv_dialog_camera:
				{
					if (mUpLoadImgDialog != null) {
						mUpLoadImgDialog.dismiss();
					}
					// The camera writes the full image into a new MediaStore row whose URI is kept
					// in mCameraUri; the formatted time is only the row's title.
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					//以当前系统时间作为照片标题
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
					String strTime = dateFormat.format(new Date());
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, strTime);
					mCameraUri = getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
					startActivityForResult(cameraIntent, RESULT_CAMERA_ACTIVITY);
					break;
				}
			}
		}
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

		// Cancelled or failed picks add nothing.
		if (resultCode == Activity.RESULT_OK) {
			Bitmap bitmap = null;
			String fileName = null;
			if (requestCode == RESULT_GALLERY_ACTIVITY) {
				Uri contentUri = data.getData();
				Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
				// Reads the path only if the DATA column exists; otherwise bitmap stays null and
				// no entry is added.
				if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
					String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					bitmap = ImageUtils.getImageThumbnail(filePath, 200, 200);
				}
				if (cursor != null) {
					cursor.close();
				}
			}

			if (requestCode == RESULT_CAMERA_ACTIVITY) {
				Uri contentUri = null;
				// If the camera returns no data, the code falls back to the row created before
				// launching it.
				if (data != null && data.getData() != null) {
					contentUri = data.getData();
				} else {
					contentUri = mCameraUri;
				}

				Cursor cursor = getContentResolver().
						query(contentUri, null, null, null, null);
				if (cursor != null && cursor.moveToNext()) {
					String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					// The rotation is read from the file before scaling, and the thumbnail is
					// turned by that many degrees when it is nonzero.
					int degree = ImageUtils.getBitmapDegree(filePath);
					bitmap = ImageUtils.getImageThumbnail(filePath, 200, 200);
					if (degree != 0) {
						bitmap = ImageUtils.rotateBitmapByDegree(bitmap, degree);
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			}

			if (bitmap != null) {
				CoachImg coachImg = new CoachImg(fileName, bitmap);
				// Inserting at size - 1 keeps the placeholder last; e.g., [A, plus] becomes [A, B,
				// plus].
				mImgList.add(mImgList.size() - 1, coachImg);
				mImgAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows a loading dialog and posts the JSON under "authData" along with the stored "token".
	 * The submit button is disabled until onFinish turns it back on.
	 */
	private void httpIdentifyCoach(String itfaceId, String authData) {
		//设置网络连接超时
		HttpUtil.getClient().setResponseTimeout(60 * 1000);
		// Disabling the button blocks a second submit while this request is running.
		getRightLayout().setEnabled(false);
		mLoadingDialog = new LoadingDialog(this, "正在上传审核资料...");
		mLoadingDialog.show();

		String url = HttpUrlUtil.getUrl(itfaceId);
		RequestParams params = new RequestParams();
		params.put("authData", authData);
		params.put("token", PrefUtils.getPrefString(this, "token", ""));

		HttpUtil.post(url, params, new JsonHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				// On success, stores user_state 3 and opens ProfileActivity 2000 ms later, while
				// the long toast is still showing.
				T.showLong(CoachIdentifyImgActivtiy.this, "您的资料已经提交审核，审核通过后会通过App或者短信方式进行提醒”");
				//设置用户身份
				PrefUtils.setPrefInt(CoachIdentifyImgActivtiy.this, "user_state", 3);
				//跳转到个人资料页面(更新个人信息)
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(CoachIdentifyImgActivtiy.this, ProfileActivity.class);
						startActivity(intent);
					}
				}, 2000);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after either outcome, so it puts back the 12 s timeout, the button and the
				// dialog in all cases.
				HttpUtil.getClient().setResponseTimeout(12 * 1000);
				getRightLayout().setEnabled(true);
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}
			}

			@Override
			public void onFailure() {
				super.onFailure();
				// Resets the timeout here as well and reports the failure to the user.
				HttpUtil.getClient().setResponseTimeout(12 * 1000);
				T.showShort(CoachIdentifyImgActivtiy.this, "上传认证资料失败...");
			}
		});
	}

	/**
	 * 实体类
	 */
	public static class CoachImg {
		/**
		 * Display name from MediaStore, or "add.png" for the placeholder, plus the bitmap shown in
		 * the grid.
		 */
		String fileName;
		Bitmap fileBitmap;
		public CoachImg(String fileName, Bitmap fileBitmap) {
			this.fileName = fileName;
			this.fileBitmap = fileBitmap;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public Bitmap getFileBitmap() {
			return fileBitmap;
		}

		public void setFileBitmap(Bitmap fileBitmap) {
			this.fileBitmap = fileBitmap;
		}
	}

	/**
	 * Draws each list entry as an ImageView and reads the activity's list directly, not a copy.
	 */
	public static class CoachImgAdapter extends BaseAdapter {
		private List<CoachImg> list = new ArrayList<>();
		private LayoutInflater inflater;

		public CoachImgAdapter(Context context, List<CoachImg> list) {
			inflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return fixed values; the click handler works from the position
			// alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_coach_img, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.img = (ImageView)convertView.findViewById(R.id.img_coach);
				convertView.setTag(viewHolder);
			} else {
				ViewHolder viewHolder = (ViewHolder)convertView.getTag();
			}
			// Reads the holder from the tag for both newly inflated and recycled views.
			ViewHolder viewHolder = (ViewHolder)convertView.getTag();

			// Positions 5 and up are drawn INVISIBLE, which matches the position < 5 guard in the
			// click handler.
			if (position >= 5) {
				viewHolder.img.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.img.setVisibility(View.VISIBLE);
				viewHolder.img.setImageBitmap(list.get(position).getFileBitmap());
			}
			return convertView;
		}

		class ViewHolder {
			ImageView img;
		}
	}

	/**
	 * One uploaded image in the JSON body: its file name and the Base64 text of the thumbnail;
	 * Gson uses the field names as keys.
	 */
	public static class ImageDatas {
		private String fileName;
		private String fileContent;

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFileContent() {
			return fileContent;
		}

		public void setFileContent(String fileContent) {
			this.fileContent = fileContent;
		}
	}

	/**
	 * Request body that Gson serializes with the keys reallyName, cardNumber, bankCard, userDesc
	 * and imageDatas.
	 */
	public class AuthData {
		private String reallyName;
		private String cardNumber;
		private String bankCard;
		private String userDesc;
		private List<ImageDatas> imageDatas;

		public String getReallyName() {
			return reallyName;
		}

		public void setReallyName(String reallyName) {
			this.reallyName = reallyName;
		}

		public String getCardNumber() {
			return cardNumber;
		}

		public void setCardNumber(String cardNumber) {
			this.cardNumber = cardNumber;
		}

		public String getBankCard() {
			return bankCard;
		}

		public void setBankCard(String bankCard) {
			this.bankCard = bankCard;
		}

		public String getUserDesc() {
			return userDesc;
		}

		public void setUserDesc(String userDesc) {
			this.userDesc = userDesc;
		}

		public List<ImageDatas> getImageDatas() {
			return imageDatas;
		}

		public void setImageDatas(List<ImageDatas> imgList) {
			this.imageDatas = imgList;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sets back the 12 s default in case the screen closes while the 60 s upload is still
		// running.
		HttpUtil.getClient().setResponseTimeout(12 * 1000);
	}
}
