/*
 * Collects a club's name, description, tags, join-verification switch and an optional icon, then
 * posts them to the server to create the club. The icon comes from the camera or the gallery
 * through startActivityForResult; onActivityResult finds the image file through a MediaStore
 * query, shows a thumbnail and stores its name and Base64 bytes in mGroupImg. The tag list always
 * ends with an empty placeholder that the grid draws as the add button, and showLableDialog
 * inserts new tags before it. The submit listener filters and checks the text, serializes
 * mGroupImg to JSON, disables the submit view and calls httpBuildGroup, whose onFinish enables it
 * again.
 */
package com.welranex.changyou.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import sun.misc.BASE64Encoder;

/**
 * 新建俱乐部页面
 */

public class BuildGroupActivity extends BaseActivity implements OnClickListener{

	private CircleImageView mAddGroupIconImg;
	/**
	 * Row inserted into external MediaStore before the camera starts; onActivityResult reads the
	 * photo from it when the camera returns no URI of its own.
	 */
	private Uri mCameraUri = null;
	private EditText mGroupNameEdit;
	private EditText mGroupDescEdit;
	private UpLoadImgDialog mUpLoadImgDialog;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell
	 * camera results from gallery results.
	 */
	public static final int RESULT_CAMERA_ACTIVITY = 1;//相机
	public static final int RESULT_GALLERY_ACTIVITY = 2; //图库
	private LoadingDialog mLoadingDialog;
	/**
	 * Stays null until an OK image result arrives; submit then sends an empty string instead of
	 * JSON for the icon.
	 */
	private GroupImg mGroupImg = null; //选择的图片对象
	private ToggleButton mIdentifyTogBtn;
	/**
	 * Sent as joinState: "0" while the verification toggle is checked, "1" when unchecked; it
	 * stays "0" until the toggle first changes.
	 */
	private String mJoinState = "0";
	private GridView mLableGridView;
	/**
	 * Tags typed by the user followed by one empty placeholder for the add cell; LableAdapter is
	 * given this same list, so changes here show after notifyDataSetChanged.
	 */
	private List<String> mLableList;
	private LableAdapter mLableAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera output URI so a photo taken before the activity was recreated can
		// still be located.
		if (savedInstanceState != null) {
			mCameraUri = savedInstanceState.getParcelable("camera_uri");
		}
		setContentLayout(R.layout.activity_build_group);
		getLeftLayout().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				finish();
			}
		});
		// The title bar's right-side view acts as the submit button for the whole form.
		getRightLayout().setOnClickListener(mBuildGroupClickListener);
		setTitle("创建俱乐部");
		showRightView("提交");
		initView();
	}
	
	/**
	 * 初始化
	 */
	private void initView() {
		//添加头像图片
		mAddGroupIconImg = (CircleImageView) findViewById(R.id.img_upload_img);
		mAddGroupIconImg.setOnClickListener(this);
		//俱乐部昵称输入框
		mGroupNameEdit = (EditText) findViewById(R.id.et_build_group_name);
		//俱乐部描述输入框
		mGroupDescEdit = (EditText) findViewById(R.id.et_build_group_desc);
		//标签
		mLableGridView = (GridView) findViewById(R.id.gridview_label);
		// Seed with the empty placeholder; it stays last because new tags are inserted before it
		// and only earlier positions are ever removed.
		mLableList = new ArrayList<String>();
		mLableList.add("");
		mLableAdapter = new LableAdapter(BuildGroupActivity.this, mLableList);
		mLableGridView.setAdapter(mLableAdapter);
		mLableGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mLableGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only the first five cells respond. Tapping the last cell opens the add dialog,
				// any other removes that tag. Example: list [a, b, ""] — position 2 opens the
				// dialog, position 0 removes a, leaving [b, ""]. With five tags the placeholder
				// sits at position 5, which is hidden and ignored, so no sixth tag can be added.
				if(position < 5){
					if(position == mLableList.size()-1){
						showLableDialog();	
					}else{
						mLableList.remove(position);
						mLableAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		
		//是否需要验证
		mIdentifyTogBtn = (ToggleButton) findViewById(R.id.tog_btn_identify);
		mIdentifyTogBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					mJoinState = "0"; //需要验证
				}else{
					mJoinState = "1";
				}
			}
		});
	}
	
	/**
	 * 显示标签编辑框
	 */
	private void showLableDialog(){
		//编辑框
		AlertDialog.Builder dialog = new AlertDialog.Builder(BuildGroupActivity.this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_label, null);
		dialog.setView(layout);
		// Final so the positive-button listener can read the text once the dialog closes.
		final EditText labelEdit = (EditText) layout.findViewById(R.id.et_label);

		//添加,取消按钮
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyBoard();
				String label = labelEdit.getText().toString().trim();
				// Filter illegal words, then drop commas, because tags are later joined into one
				// comma-separated string; a tag left empty is not added.
				label = IllegalTextUtil.getText(label);
				label = label.replace(",", "");
				if(!"".equals(label)){
					// Insert before the trailing placeholder so the add cell stays last.
					mLableList.add(mLableList.size()-1, label);
					mLableAdapter.notifyDataSetChanged();
				}
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyBoard();
			}
		});
		dialog.show();
	}
	
	//提交按钮的点击事件监听
	OnClickListener mBuildGroupClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hideKeyBoard();
			//群头像
			String groupIconImg = "";
			// Gson turns GroupImg's fields into a JSON object with fileName and fileContent keys,
			// sent as groupImagesFile.
			if(mGroupImg != null){
				Gson gson = new Gson();
				groupIconImg = gson.toJson(mGroupImg);
			}
			//群最大人数
			String maxUsers = "500";
			//群名称
			String name = mGroupNameEdit.getText().toString().trim();
			//过滤非法字
			name = IllegalTextUtil.getText(name);
			// Write the filtered name back so the field shows what will actually be sent.
			mGroupNameEdit.setText(name);
			
			// Names shorter than two characters after filtering are rejected with a toast and no
			// request is made.
			if(name.length() < 2){
				T.showShort(BuildGroupActivity.this, "俱乐部名称为2～10个字");
			}else{
				//群描述
				String desc = mGroupDescEdit.getText().toString().trim();
				//过滤非法字
				desc = IllegalTextUtil.getText(desc);
				mGroupDescEdit.setText(desc);
				// An empty description is replaced by a fixed default text before sending.
				if("".equals(desc)){
					desc = "这个群主很懒，什么都没有留下";
				}
				//俱乐部标签
				String labelStr = "";
				// Every entry, the empty placeholder included, is followed by a comma: [run, swim,
				// ""] gives "run,swim,,".
				for(String label:mLableList){
					labelStr = labelStr + label + ",";
				}
				//定位
				String point = "0,0";
				//俱乐部类型
				String type = "";
				// Disable submit so a second tap cannot send a duplicate request; httpBuildGroup's
				// onFinish enables it again.
				getRightLayout().setEnabled(false);
				httpBuildGroup(HttpUrlUtil.INFACED_ID_BUILD_GROUP_BY_COACH, groupIconImg, maxUsers, name, desc, labelStr, point, type, mJoinState);
			}
		}
	};
	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.img_upload_img:
				// The picker dialog is created on first use and reused afterwards.
				if(mUpLoadImgDialog == null){
					mUpLoadImgDialog = new UpLoadImgDialog(BuildGroupActivity.this, new UpLoadImgListener());
				}
				mUpLoadImgDialog.show();
				break;
		}
	}
	
	/**
	 * 上传头像的监听
	 */
	class UpLoadImgListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.tv_dialog_camera:
					//关闭对话框
					if(mUpLoadImgDialog != null){
						mUpLoadImgDialog.dismiss();
					}
					//拍照
					Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					//文件名
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
					String filename = formatter.format(new Date());
					//存储图片
					ContentValues values = new ContentValues();
					values.put(Media.TITLE, filename);
					mCameraUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
					photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
					startActivityForResult(photoIntent, RESULT_CAMERA_ACTIVITY);
					break;
				case R.id.tv_dialog_gallery:
					//关闭对话框
					if(mUpLoadImgDialog != null){
						mUpLoadImgDialog.dismiss();
					}
					//相册
					Intent galleryIntent = new Intent(Intent.ACTION_PICK, Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(galleryIntent, RESULT_GALLERY_ACTIVITY);
					break;
			}
		}
	}
	
	/** 相机可能不带数据返回，照片只在 mCameraUri 中；界面被系统回收后要能找回它 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("camera_uri", mCameraUri);
	}

	/**
	 * 回调结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result leaves the icon view and mGroupImg as they were.
		if(resultCode == RESULT_OK){
			Bitmap bitmap = null;
			String imgName = null;
			//相册是资源管理器
			if(requestCode == RESULT_GALLERY_ACTIVITY){
				Uri fileUri = data.getData();
				ContentResolver resolver = getContentResolver();
				// The gallery result is read through MediaStore columns; a URI the resolver cannot
				// read, or one without DATA, gives no picture.
				Cursor cursor = resolver.query(fileUri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(Media.DATA) >= 0) {
					String imagePath = cursor.getString(cursor.getColumnIndex(Media.DATA));
					imgName = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME));
					// Decode a thumbnail sized to the icon view's current width and height rather
					// than loading the full image.
					bitmap = ImageUtils.getImageThumbnail(imagePath, mAddGroupIconImg.getWidth(), mAddGroupIconImg.getHeight());
				}
				if (cursor != null) {
					cursor.close(); //关闭Cursor
				}
			}
			//拍照
			if(requestCode == RESULT_CAMERA_ACTIVITY){
				Uri uri;
				// Prefer a URI returned by the camera; otherwise fall back to the row inserted
				// before launch.
				if(data != null && data.getData() != null){
					uri = data.getData();
				}else{
					uri = mCameraUri;
				}
				ContentResolver resolver = getContentResolver();
				Cursor cursor = resolver.query(uri, null, null, null, null);
				if (cursor != null && cursor.moveToNext()) {
					String imagePath = cursor.getString(cursor.getColumnIndex(Media.DATA));
					imgName = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME));
					// When getBitmapDegree reports a non-zero angle, the thumbnail is rotated by
					// that angle before display.
					int degree = ImageUtils.getBitmapDegree(imagePath);
					bitmap = ImageUtils.getImageThumbnail(imagePath, mAddGroupIconImg.getWidth(), mAddGroupIconImg.getHeight());
					if(degree != 0){
						bitmap = ImageUtils.rotateBitmapByDegree(bitmap, degree);
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			// Replaced on every OK result; if no bitmap was decoded it keeps only the file name
			// and fileContent stays null.
			mGroupImg = new GroupImg();
			mGroupImg.setFileName(imgName);
			if(bitmap != null){
				mAddGroupIconImg.setImageBitmap(bitmap);
				// The thumbnail, not the original file, is turned into bytes and Base64-encoded as
				// fileContent.
				BASE64Encoder encoder = new BASE64Encoder();
				byte[] bytes = ImageUtils.bitmap2Bytes(bitmap);
				String content = encoder.encode(bytes);
				mGroupImg.setFileContent(content);
			}
		}
	}

	/**
	 * Icon payload serialized by Gson on submit; its field names become the JSON keys fileName and
	 * fileContent.
	 */
	public static class GroupImg{
		private String fileName; //文件名称
		private String fileContent;//Base64编码内容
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
	 * 请求数据
	 */
	private void httpBuildGroup(String itfaceId, String groupIconImg, String maxUsers, String name, String desc, String label, String point, String type, String joinState){
		// A new loading dialog is shown for each request and cleared in onFinish.
		mLoadingDialog = new LoadingDialog(BuildGroupActivity.this, "正在上传群资料...");
		mLoadingDialog.show();
		String url = HttpUrlUtil.getUrl(itfaceId);
		RequestParams params = new RequestParams();
		params.put("groupImagesFile", groupIconImg);
		params.put("maxUsers", maxUsers);
		params.put("groupName", name);
		params.put("groupDesc", desc);
		params.put("groupKey", label);
		params.put("groupPoint", point);
		params.put("groupSort", type);
		params.put("joinState", joinState);
		// Token is read from preferences and falls back to an empty string when none is stored.
		params.put("token", PrefUtils.getPrefString(BuildGroupActivity.this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(BuildGroupActivity.this){
			@Override
			public void onSuccess(JSONObject response) {
				// Only a response reported as successful by JsonUtils opens MyClubActivity and
				// closes this screen; otherwise the form stays open.
				if(JsonUtils.getDataSuccess(response)){
					T.showShort(BuildGroupActivity.this, "群创建成功");
					startActivity(new Intent(BuildGroupActivity.this, MyClubActivity.class));
					finish();
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// Re-enables submit and dismisses the loading dialog once the request ends, so the
				// user can retry.
				getRightLayout().setEnabled(true);
				if(mLoadingDialog != null){
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}
			}
		});
	}
 
	
	//标签的adapter
	class LableAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<String> list = new ArrayList<String>();
		public LableAdapter(Context c,List<String> list){
			this.inflater = LayoutInflater.from(c);
			this.list = list;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// getView reads the list directly, so getItem and getItemId return fixed values.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int postion, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflate and cache child views only for a new cell; recycled cells reuse the
			// ViewHolder stored in the tag.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.adapter_label, null);	
				viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.adapter_label_img);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.adapter_label_tv);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder = (ViewHolder) convertView.getTag();
			if(postion >= 5){
				viewHolder.imageView.setVisibility(View.INVISIBLE);
				viewHolder.textView.setVisibility(View.INVISIBLE);
			}else{
				if(postion == list.size()-1){
					viewHolder.textView.setVisibility(View.INVISIBLE);
					viewHolder.imageView.setVisibility(View.VISIBLE);
				}else{
					viewHolder.textView.setText(list.get(postion));
					viewHolder.imageView.setVisibility(View.INVISIBLE);
					viewHolder.textView.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}
		
		class ViewHolder{
			ImageView imageView;
			TextView textView;
		}
	}
}
