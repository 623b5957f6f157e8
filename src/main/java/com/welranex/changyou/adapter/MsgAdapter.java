/*
 * Binds message entries to rows built from adapter_msg, with a ViewHolder cached in each row's
 * tag. For each message it loads the related image, maps the numeric content type to a category
 * title, and shows the content and the creation date. It then turns the message's operation list
 * into zero, one or two buttons. Each button carries a MsgProcessListener that holds the row
 * position and the operation index. A click passes both to the OnMsgProcessListener set through
 * setOnMsgProcessListener, or does nothing while none is set.
 */
package com.welranex.changyou.adapter;

import com.welranex.changyou.http.HttpUrlUtil;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.changyou.entity.MsgEntity;
import com.welranex.changyou.ui.view.CircleImageView;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyousports.R;

import java.util.List;

public class MsgAdapter extends BaseAdapter {
	private List<MsgEntity> mDataList;
	private LayoutInflater mInflater;

	public MsgAdapter(Context context,List<MsgEntity> dataList){
		mInflater = LayoutInflater.from(context);
		mDataList = dataList;
	}
	/**
	 * Replaces the list reference only. The list view redraws after notifyDataSetChanged.
	 */
	public void setData(List<MsgEntity> dataList){
		mDataList = dataList;
	}
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so position is the only way to identify a row.
		return 0;
	}

	/**
	 * Caches the six child views of one message row so that findViewById runs only when a row is
	 * inflated.
	 */
	class ViewHolder {
		CircleImageView img;// 消息类型
		TextView msgTarget;// 消息类别
		TextView msgContent;// 消息内容
		TextView date;// 时间
		Button btn1;
		Button btn2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int p = position;
		ViewHolder holder =null;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.adapter_msg, null);
			holder = new ViewHolder();
			holder.img = (CircleImageView) convertView.findViewById(R.id.img_msg_type);
			holder.msgTarget = (TextView) convertView.findViewById(R.id.tv_msg_target);
			holder.msgContent = (TextView) convertView.findViewById(R.id.tv_msg_content);
			holder.date = (TextView) convertView.findViewById(R.id.tv_msg_date);
			holder.btn1 = (Button) convertView.findViewById(R.id.btn_msg_1);
			holder.btn2 = (Button) convertView.findViewById(R.id.btn_msg_2);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String url = mDataList.get(position).getRelationImgUrl();
		// Only null shows the empty-image picture. An empty path still loads the bare server base URL.
		if (url!=null){
			url = HttpUrlUtil.URL_IMG_PRE + url;
			ImageLoader.getInstance().displayImage(url, holder.img, ImageLoaderDisplayOptions.getOptions());
		} else {
			ImageLoader.getInstance().displayImage(null, holder.img, ImageLoaderDisplayOptions.getOptions());
		}
		
		// The content type arrives as a String. For example, "3" gives 充值成功通知 and "12" gives 好友通知.
		// Several types share the 群组通知 title.
		String contentType = mDataList.get(position).getContentType();
		try{
			int type = Integer.parseInt(contentType);
			switch(type){
			case 0:
			case 1:
			case 2:
			case 5:
			case 7:
				holder.msgTarget.setText("群组通知");

				break;
			case 3:
				holder.msgTarget.setText("充值成功通知");
				break;
			case 4:
				holder.msgTarget.setText("付款成功通知");
				break;
			case 6:
				holder.msgTarget.setText("分帐记录通知");
				break;
			case 8:
				holder.msgTarget.setText("教练认证通知");				
				break;
			case 9:
				holder.msgTarget.setText("用户状态通知");
				break;
			case 10:
				holder.msgTarget.setText("群组审核通知");
				break;
			case 11:
			case 12:
				holder.msgTarget.setText("好友通知");
				break;
			case 13:
				holder.msgTarget.setText("商品秒杀提醒");
				break;
			// Unlisted numbers clear the title so that a recycled row does not keep the previous
			// message's category.
			default:
				holder.msgTarget.setText("");
			}
		}catch(Exception e){
			holder.msgTarget.setText("");
		}
		
		holder.msgContent.setText(mDataList.get(position).getMsgContent());
		holder.date.setText(mDataList.get(position).getCreateDate());

		List<MsgEntity.Operations> ops = mDataList.get(position).getOperations();
		// At most two operations are shown: more than two show the first two. A single one goes
		// into btn2, so it keeps the second button's place. getOperations must not be null.
		switch (Math.min(ops.size(), 2)) {
		case 0:
			// With no operations both buttons are GONE, so the row takes no space for them.
			holder.btn1.setVisibility(View.GONE);
			holder.btn2.setVisibility(View.GONE);
			break;
		case 1:
			holder.btn1.setVisibility(View.GONE);
			holder.btn2.setVisibility(View.VISIBLE);
			holder.btn2.setText(ops.get(0).getOperationName());
			holder.btn2.setEnabled(ops.get(0).isEnable());
			// The item index passed here is 0 even though the button is btn2, so the callback
			// always gets the index into getOperations.
			holder.btn2.setOnClickListener(new MsgProcessListener(p, 0));
			break;
		case 2:
			holder.btn1.setVisibility(View.VISIBLE);
			holder.btn1.setText(ops.get(0).getOperationName());
			holder.btn1.setEnabled(ops.get(0).isEnable());
			holder.btn1.setOnClickListener(new MsgProcessListener(p, 0));
			holder.btn2.setVisibility(View.VISIBLE);
			holder.btn2.setText(ops.get(1).getOperationName());
			holder.btn2.setEnabled(ops.get(1).isEnable());
			holder.btn2.setOnClickListener(new MsgProcessListener(p, 1));
			break;
		default:
			break;
		}
		return convertView;
	}

	/**
	 * Binds a button to one row and one operation, so that a single listener type can tell the
	 * callback which row and which of the two operations was clicked.
	 */
	class MsgProcessListener implements View.OnClickListener{
		int position;
		int item;
		public MsgProcessListener(int position,int item){
			this.position = position;
			this.item = item;
		}
		@Override
		public void onClick(View v) {
			if(listener != null)
				listener.onMsgClick(position, item);
		}
		
	}
	
	/**
	 * Stays null until setOnMsgProcessListener is called. MsgProcessListener checks for that
	 * before calling it.
	 */
	OnMsgProcessListener listener;
	public void setOnMsgProcessListener(OnMsgProcessListener msgListener){
		this.listener = msgListener;
	}
	public interface OnMsgProcessListener{
		void onMsgClick(int position,int item);
	}
}
