/*
 * Builds the form for creating an activity. The user fills in the text fields, picks start and end
 * times from one shared TimePopupWindow, and can attach a thumbnail and any number of gallery
 * images from the camera or the photo picker. Tapping the thumbnail or the upload area sets
 * defaultImgType, and onActivityResult uses it to decide where a returned picture goes;
 * onSaveInstanceState keeps that value and mCameraUri if the screen is recreated. The right title
 * button runs buildActy, which requires every text field to be non-empty before httpBuildActy
 * posts the form with the images as Base64 JSON.
 */
package com.welranex.changyou.activity;

import com.welranex.changyou.http.HttpUrlUtil;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePopupWindow;
import com.bigkoo.pickerview.TimePopupWindow.OnTimeSelectListener;
import com.bigkoo.pickerview.TimePopupWindow.Type;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.setting.CoachIdentifyImgActivtiy.CoachImg;
import com.welranex.changyou.setting.CoachIdentifyImgActivtiy.CoachImgAdapter;
import com.welranex.changyou.ui.view.LoadingDialog;
import com.welranex.changyou.ui.view.UpLoadImgDialog;
import com.welranex.changyou.utils.ImageUtils;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

import sun.misc.BASE64Encoder;

/**
 * 活动创建
 *
 *
 */
public class BuildActyActivity extends BaseActivity implements View.OnClickListener {
	
	/** 操作类型 1 缩略图 2图集文件 */
	private int defaultImgType = 0;
	
	/** 上传缩略图 **/
	public static final int UPLOAD_IMG_THUMB = 1;
	/** 上传图集文件 **/
	public static final int UPLOAD_IMG_FILE = 2;
	/** 相册 **/
	public static final int RESULT_GALLERY_ACTIVITY = 2;
	/** 相机 **/
	public static final int RESULT_CAMERA_ACTIVITY = 1;
	/**
	 * Content Uri of the MediaStore row created for a camera shot. It is read back when the camera
	 * result carries no data, and it is saved with the instance state.
	 */
	private Uri mCameraUri = null;
	/** 组id **/
	private String groupId;
	
	/** 活动名称 **/
	private EditText titleEdit;
	/** 活动开始时间 **/
	private RelativeLayout startTimeLayout;
	private TextView startTimeText;
	/**
	 * Last start time accepted by the start picker. The end picker compares its choice against
	 * this value.
	 */
	private Date startDate;
	/** 活动结束时间 **/
	private RelativeLayout endTimeLayout;
	private TextView endTimeText;
	/** 弹框 **/
	private TimePopupWindow timePopupWindow;
	/** 活动地址 **/
	private EditText addressEdit;
	/** 活动价格 **/
	private EditText moneyEdit;
	/** 活动人数 **/
	private EditText personEdit;
	/** 活动内容 **/
	private EditText contentEdit;
	/** 缩略图 **/
	private ImageView thumbImg;
	/**
	 * Thumbnail chosen for upload. While it is null, no thumbnail entry is sent.
	 */
	private CoachImg thumbCoachImg;
	/** 上传图集区域 **/
	private RelativeLayout uploadLayout;
	private UpLoadImgDialog upLoadImgDialog;
	private GridView imgGridView;
	/**
	 * Gallery images in the order they were added. Each one's index plus one becomes its fileN key
	 * in the upload.
	 */
	private List<CoachImg> imgList;
	private CoachImgAdapter adapter;
	private LoadingDialog loadingDialog;
	
	/**
	  * onCreate:(创建活动界面)
	  * @param savedInstanceState
	  * @see BaseActivity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restore the pending camera Uri and the image target before a result from a camera or
		// picker started before recreation is handled.
		if (savedInstanceState != null) {
			mCameraUri = savedInstanceState.getParcelable("camera_uri");
			defaultImgType = savedInstanceState.getInt("img_type");
		}
		setContentLayout(R.layout.activity_build_acty);
		// Group id from the caller's intent, sent as activityGroup.
		groupId = getIntent().getStringExtra("group_id");
		setTitle("创建活动");
  		getLeftLayout().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
  		showRightView("发布");
  		getRightLayout().setOnClickListener(buildActyListener);
  		imgList = new ArrayList<CoachImg>();
  		initView();
	}
	
	/**
	 * Publish button handler. All validation and the request start from buildActy.
	 */
	OnClickListener buildActyListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			buildActy();
		}
	};
	
	/**
	  * buildActy:(创建活动操作)
	  * @return void
	 */
	private void buildActy(){
		// Fields are checked in screen order, and the first empty one stops with a toast, so at
		// most one message shows per tap.
		String title = titleEdit.getText().toString().trim();
		if(TextUtils.isEmpty(title)){
			T.showShort(this, "请填写活动名称");
			return;
		}
		String startTime = startTimeText.getText().toString().trim();
		if(TextUtils.isEmpty(startTime)){
			T.showShort(this, "请编辑活动开始时间");
			return;
		}
		String endTime = endTimeText.getText().toString().trim();
		if(TextUtils.isEmpty(endTime)){
			T.showShort(this, "请编辑活动结束时间");
			return;
		}
		String address = addressEdit.getText().toString().trim();
		if(TextUtils.isEmpty(address)){
			T.showShort(this, "请填写活动地点");
			return;
		}
		String money = moneyEdit.getText().toString().trim();
		if(TextUtils.isEmpty(money)){
			T.showShort(this, "请填写活动价格");
			return;
		}
		String account = personEdit.getText().toString().trim();
		if(TextUtils.isEmpty(account)){
			T.showShort(this, "请填写活动人数");
			return;
		}
		String content = contentEdit.getText().toString().trim();
		if(TextUtils.isEmpty(content)){
			T.showShort(this, "请填写活动内容");
			return;
		}
		//请求接口
		httpBuildActy(title, startTime, endTime, address, money, account, content);
	}
	
	/**
	  * initView:(初始化控件)
	  * @return void
	 */
	private void initView(){
		titleEdit = (EditText)findViewById(R.id.et_acty_title);
		addressEdit = (EditText)findViewById(R.id.et_acty_address);
		moneyEdit = (EditText)findViewById(R.id.et_acty_money);
		personEdit = (EditText)findViewById(R.id.et_acty_account);
		contentEdit = (EditText)findViewById(R.id.et_acty_content);
		startTimeLayout = (RelativeLayout)findViewById(R.id.rl_start_time);
		startTimeLayout.setOnClickListener(this);
		startTimeText = (TextView)findViewById(R.id.tv_start_time);
		endTimeLayout = (RelativeLayout)findViewById(R.id.rl_end_time);
		endTimeLayout.setOnClickListener(this);
		endTimeText = (TextView)findViewById(R.id.tv_end_time);
		// Both time rows share this one popup. Each tap replaces its select listener, so a
		// selection always goes to the row tapped last.
		timePopupWindow = new TimePopupWindow(this, Type.ALL);
		thumbImg = (ImageView)findViewById(R.id.img_acty_thumb);
		thumbImg.setOnClickListener(this);
		uploadLayout = (RelativeLayout)findViewById(R.id.rl_acty_upload_img);
		uploadLayout.setOnClickListener(this);
		imgGridView = (GridView)findViewById(R.id.gridview_acty_img);
		adapter = new CoachImgAdapter(this, imgList);
		imgGridView.setAdapter(adapter);
		imgGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a grid image removes it right away. The images after it move down one
				// index, so their fileN keys shift too.
				imgList.remove(position);
				adapter.notifyDataSetChanged();
				
			}
		});
	}

	/**
	  * onClick:(点击监听器)
	  * @param v
	  * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_acty_thumb:
			defaultImgType = UPLOAD_IMG_THUMB;
			showUpLoadImgDialog();
			break;
		case R.id.rl_start_time:
			// startDate keeps the chosen start until another one is chosen
			final Date openDate = new Date();
			timePopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0, new Date());
			timePopupWindow.setOnTimeSelectListener(new OnTimeSelectListener() {
				
				@Override
				public void onTimeSelect(Date date) {
					// Allows choices up to one minute before the moment the row was tapped.
					// Example: if the row was tapped at 10:00:30, 09:59:45 gives -45000 ms and is
					// accepted, but 09:59:00 gives -90000 ms and is rejected.
					if((date.getTime()-openDate.getTime()) < -60*1000){
						T.showShort(BuildActyActivity.this, "开始时间必须大于当前时间");
					}else{
						startDate = date;
						startTimeText.setText(getTime(date));
						// Clearing the end time forces a new end to be picked, so the
						// end-after-start check always uses the current start.
						endTimeText.setText("");
					}
				}
			});
			break;
		case R.id.rl_end_time:
			timePopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0, new Date());
			timePopupWindow.setOnTimeSelectListener(new OnTimeSelectListener() {
				
				@Override
				public void onTimeSelect(Date date) {
					String startTime = startTimeText.getText().toString().trim(); 
					// The start text is checked first because startDate is only set once a start
					// has been accepted.
					if(TextUtils.isEmpty(startTime)){
						T.showShort(BuildActyActivity.this, "请先编辑开始时间");		
					}else{
						// The comparison is strict, so an end equal to the start is rejected.
						if (date.after(startDate)) {
							endTimeText.setText(getTime(date));
						}else{
							T.showShort(BuildActyActivity.this, "结束时间必须大于开始时间");
						}
					}
				}
			});
			break;
		case R.id.rl_acty_upload_img:
			defaultImgType = UPLOAD_IMG_FILE;
			showUpLoadImgDialog();
			break;
		}
	}
	
	/**
	  * httpBuildActy:(请求创建活动接口)
	  * @param title
	  * @param startTime
	  * @param endTime
	  * @param address
	  * @param money
	  * @param account
	  * @param content
	  * @return void
	 */
	private void httpBuildActy(String title,String startTime,String endTime,String address,String money,String account,String content){
		loadingDialog = new LoadingDialog(this, "正在上传...");
		loadingDialog.show();
		// The HTTP client is shared, so its timeout is raised to 60 s while the image upload runs
		// and set back to 12 s in onFinish.
		HttpUtil.getClient().setResponseTimeout(60 * 1000);
		String url = HttpUrlUtil.URL_BUILD_ACTY;
		RequestParams params = new RequestParams();
		params.put("activityGroup", groupId);
		params.put("activityName", title);
		params.put("startDate", startTime);
		params.put("endDate", endTime);
		params.put("activityPosition", address);
		params.put("activityPrice", money);
		params.put("limitUser", account);
		params.put("activityContent", content);
		// Session token from preferences, or an empty string if none is stored.
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		String imageDatas = null;
		// The imageDatas field is added only when at least one image exists.
		if(thumbCoachImg != null || imgList.size() > 0){
			Map<String, JsonObject> map = new HashMap<String, JsonObject>();
			Gson gson = new Gson();
			JsonObject jo;
			if(thumbCoachImg != null){
				jo = new JsonObject();
				jo.addProperty("fileName", thumbCoachImg.getFileName());
				jo.addProperty("fileContent", new BASE64Encoder().encode(ImageUtils.bitmap2Bytes(thumbCoachImg.getFileBitmap())));
				map.put("thumbnail", jo);
			}
			for(int i=0;i<imgList.size(); i++){
				jo = new JsonObject();
				jo.addProperty("fileName", imgList.get(i).getFileName());
				jo.addProperty("fileContent", new BASE64Encoder().encode(ImageUtils.bitmap2Bytes(imgList.get(i).getFileBitmap())));
				// With a thumbnail and two gallery images, the keys are thumbnail, file1 and
				// file2.
				map.put("file" + (i + 1), jo);
			}
			// Gson serialises the map into one JSON object whose values each hold fileName and
			// fileContent.
			imageDatas = gson.toJson(map);
		}
		if(imageDatas != null){
			params.put("imageDatas", imageDatas);
		}
		HttpUtil.post(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				String result = JsonUtils.getData(response, "result");
				// Only a result of "1" counts as success and closes the screen. Any other result
				// just dismisses the loading dialog through onFinish.
				if("1".equals(result)){
					T.showShort(BuildActyActivity.this, "发布活动成功,等待审核...");
					finish();
				}
			}
			
			@Override
			public void onFinish(){
				super.onFinish();
				// onFinish runs after both success and failure, so the shared timeout is always
				// restored here.
				HttpUtil.getClient().setResponseTimeout(12 * 1000);
				if(loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				loadingDialog = null;
			}
		});
	}
	
	/**
	 * showUpLoadImgDialog:(选择照片)
	 * @return void
	 */
	private void showUpLoadImgDialog(){
		// The dialog is created once and reused on later taps. Its buttons are handled by
		// UpLoadImgListener.
		if(upLoadImgDialog == null){
			upLoadImgDialog = new UpLoadImgDialog(BuildActyActivity.this, new UpLoadImgListener());
		}
		upLoadImgDialog.show();
	}
	
	/**
	 * UpLoadImgListener:(选择图片监听器)
	 *
	 */
	class UpLoadImgListener implements OnClickListener{
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_dialog_camera:// 拍照
				if (upLoadImgDialog != null){
					upLoadImgDialog.dismiss();
				}
				Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
				String filename = timeStampFormat.format(new Date());
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, filename);
				// An empty MediaStore row is inserted and passed as EXTRA_OUTPUT so the camera
				// writes the photo there. Its Uri is kept for when the result has no data.
				mCameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
				startActivityForResult(photoIntent, RESULT_CAMERA_ACTIVITY);
				break;
			case R.id.tv_dialog_gallery:// 从相册中选择
				if (upLoadImgDialog != null){
					upLoadImgDialog.dismiss();
				}
				Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(galleryIntent, RESULT_GALLERY_ACTIVITY);
				break;
			}
		}
	}
	
	/** 相机可能不带数据返回，照片只在 mCameraUri 中；界面被系统回收后要能找回它和照片的用途 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("camera_uri", mCameraUri);
		outState.putInt("img_type", defaultImgType);
	}

	/**
	  * onActivityResult:(调取图库照相机选择返回处理)
	  * @param requestCode
	  * @param resultCode
	  * @param data
	  * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks leave the bitmap null, so nothing changes.
		if (resultCode == RESULT_OK) {
			Bitmap bitmap = null;
			String fileName = null;
			if (requestCode == RESULT_GALLERY_ACTIVITY) {// 返回来自相册
				Uri uri = data.getData();
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				// Providers without a DATA column are skipped; the bitmap then stays null and no
				// image is added.
				if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA) >= 0) {
					String p_data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
					fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
					bitmap = ImageUtils.getImageThumbnail(p_data, 200, 200);
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			if (requestCode == RESULT_CAMERA_ACTIVITY) {// 返回来自于照相
				Uri uri;
				if (data != null && data.getData() != null) {
					uri = data.getData();
				} else {
					// The camera often returns no data when EXTRA_OUTPUT was given, so the Uri
					// created before launch is used instead.
					uri = mCameraUri;
				}
				Cursor cursor = getContentResolver().query(uri, null, null,null, null);
				// On a fresh cursor, moveToNext moves to the first row, the same as moveToFirst.
				if(cursor != null && cursor.moveToNext()){
					String p_data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
					fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
					int rotation = ImageUtils.getBitmapDegree(p_data);
					bitmap = ImageUtils.getImageThumbnail(p_data, 200, 200);
					if(rotation != 0){
						// A non-zero angle from getBitmapDegree rotates the thumbnail so the photo
						// is shown upright.
						bitmap = ImageUtils.rotateBitmapByDegree(bitmap, rotation);
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			if (bitmap != null) {
				// The image target set by the last tap picks where the bitmap goes. While it is
				// still 0 (nothing tapped yet), the bitmap is dropped.
				if(defaultImgType == UPLOAD_IMG_THUMB){
					thumbCoachImg = new CoachImg(fileName,bitmap);
					thumbImg.setImageBitmap(bitmap);
					thumbImg.setBackgroundResource(R.drawable.edit_normal);
				}else if(defaultImgType == UPLOAD_IMG_FILE){
					CoachImg coachImg = new CoachImg(fileName, bitmap);
					imgList.add(coachImg);
					adapter.notifyDataSetChanged();
				}
			} 
		}

	}
	
	/**
	  * getTime:(日期格式转换)
	  * @param date
	  * @return
	  * @return String
	 */
    public static String getTime(Date date) {
        // This format produces the startDate and endDate strings shown on screen and sent to the
        // server.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }
    
	@Override
	protected void onDestroy() {
		// Clearing the field makes a late onFinish skip dismissing a dialog that belongs to the
		// destroyed screen.
		loadingDialog = null;
		super.onDestroy();
	}
	
	
	

}
