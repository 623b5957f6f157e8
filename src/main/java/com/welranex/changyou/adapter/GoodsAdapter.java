/*
 * Binds a list of goods to rows of a list view, reusing each row's child views through a
 * ViewHolder kept in the row's tag. getView loads the thumbnail and fills in the name, the price
 * and the follower count. It then styles the action button and the news line from the item's
 * state: ended, selling now, or not yet started. In the last state the button depends on whether a
 * reminder has been set. A click on the button only reports the row position to the listener
 * registered with setOnNoticeListener, and does nothing while no listener is set.
 */
package com.welranex.changyou.adapter;

import com.welranex.changyou.http.HttpUrlUtil;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.changyou.entity.GoodListEntity;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyousports.R;

import java.util.List;

/** 商品列表的适配器
 */
public class GoodsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<GoodListEntity> mList;
	private Context mContext;
	
	
	public GoodsAdapter(Context context,List<GoodListEntity> list){
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mList = list;
	}
	
	/**
	 * Only swaps the list reference. The list view shows the new rows once the adapter's
	 * notifyDataSetChanged is called.
	 */
	public void setData(List<GoodListEntity> list){
		mList = list;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must go by position rather than by item id.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final GoodListEntity entity = mList.get(position);
		// A null convertView means no row is available for reuse, so a new one is inflated and its
		// child views are looked up once and cached in the tag. A recycled row gets them back from
		// the tag.
		if(convertView == null ){			
			convertView = mInflater.inflate(R.layout.adapter_goods, null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.goods_img);
			holder.btn = (TextView) convertView.findViewById(R.id.goods_btn);
			holder.money = (TextView) convertView.findViewById(R.id.tv_goods_money);
			holder.interest = (TextView) convertView.findViewById(R.id.tv_goods_interest);
			holder.name = (TextView)convertView.findViewById(R.id.goods_name);
			holder.news = (TextView) convertView.findViewById(R.id.goods_news);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		//图片地址
		String url = entity.getThumbnail();
		if(url != null && !"".equals(url)){
			// Thumbnail is a path relative to the server base and is prefixed here. When it is
			// null or empty, the empty-image picture replaces a recycled row's.
			url = HttpUrlUtil.URL_IMG_PRE + url;
			ImageLoader.getInstance().displayImage(url, holder.img, ImageLoaderDisplayOptions.getOptions());
		} else {
			ImageLoader.getInstance().displayImage(null, holder.img, ImageLoaderDisplayOptions.getOptions());
		}
		holder.name.setText(entity.getTitle());
		holder.money.setText(entity.getMoney()); 
		
		// Follower count is shown with a fixed suffix, e.g. a notice count of 12 gives "12人关注".
		holder.interest.setText(entity.getNoticeCount()+"人关注");
		//商品的三种状态
		switch (entity.getCurrentState()) {
		case 0: // 已经结束
			// Each state branch sets the background, the colour, the text and the text size
			// together. A recycled row may still carry another state's look, such as the 14sp size
			// of the cancel-reminder button.
			holder.btn.setBackgroundResource(R.drawable.goods_end_btn_style);
			holder.btn.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.btn.setText("已结束");
			holder.btn.setTextSize(16);
			// Ended items hide the news and follower lines. States 1 and 2 make them visible again
			// because the row may be reused from an ended item.
			holder.news.setVisibility(View.INVISIBLE);
			holder.interest.setVisibility(View.INVISIBLE);
			break;
		case 1: // 正在秒杀
			holder.btn.setBackgroundResource(R.drawable.goods_during_btn_style);
			holder.btn.setTextColor(mContext.getResources().getColor(R.color.login_button));
			holder.btn.setText("马上抢");
			holder.btn.setTextSize(16);
			// Shows sold count over stock, e.g. killedCount 3 and num 10 give "已经抢购 3/10".
			holder.news.setText("已经抢购 " + entity.getKilledCount() + "/" + entity.getNum());
			holder.news.setVisibility(View.VISIBLE);
			holder.interest.setVisibility(View.VISIBLE);
			break;
		case 2: // 未开始抢购
			//是否设置提醒我
			if (entity.getHasSetNotice() == 0) { // 未设置
				holder.btn.setBackgroundResource(R.drawable.goods_notice_btn_style);
				holder.btn.setTextColor(mContext.getResources().getColor(R.color.notice_text));
				holder.btn.setText("提醒我");
				holder.btn.setTextSize(16);
			} else { // 设置了
				holder.btn.setBackgroundResource(R.drawable.goods_notice_cancel_btn_style);
				holder.btn.setTextColor(mContext.getResources().getColor(R.color.notice_text));
				holder.btn.setTextSize(14);
				holder.btn.setText("取消提醒");
			}
			holder.news.setText("开抢时间 " + entity.getEffectTime());
			holder.news.setVisibility(View.VISIBLE);
			holder.interest.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		// A new listener is attached on every bind so that it captures this row's position rather
		// than the position of the row the view was first built for.
		holder.btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onNotice(position);
			}
			
		});
		return convertView;
	}

	/**
	 * Holds the six child views of adapter_goods, so that findViewById runs only when a row is
	 * inflated.
	 */
	class ViewHolder {
		ImageView img; // 商品图片
		TextView btn; // 商品状态
		TextView money; // 商品金额
		TextView interest; // 多少人关注
		TextView name; // 商品名称
		TextView news;
	}

	/**
	 * Stays null until setOnNoticeListener is called, and onClick checks for that.
	 */
	private IOnNoticeListener listener;
	
	public void setOnNoticeListener(IOnNoticeListener msgListener){
		this.listener = msgListener;
	}
	public interface IOnNoticeListener{
		void onNotice(int position);
	}
}
