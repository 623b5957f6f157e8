/*
 * Shows flash-sale goods in a pull-to-refresh list split into three time slots that the user picks
 * with a radio group, and keeps a separate cached list and paging state for each slot. Every fetch
 * goes through httpKillGoods, which posts the slot index and page number, replaces or extends that
 * slot's list, and redraws the shared adapter only if that slot is still on screen. Taps either
 * open the detail screen, whose result is merged back in onActivityResult, or toggle a reminder
 * through httpNoticeGoods. The lists, modes and handler are built in onCreate and must exist
 * before onCreateView wires up the views.
 */
package com.welranex.changyou.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.welranex.changyou.activity.GoodDescActivtiy;
import com.welranex.changyou.adapter.GoodsAdapter;
import com.welranex.changyou.entity.GoodListEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KillFragment extends BaseFragment {
	
	
	/**商品列表*/
	private PullToRefreshListView mGoodsListView;
	private GoodsAdapter mGoodsAdapter;
	
	/**
	 * Per-slot caches; the adapter points at one of them at a time, so switching slots shows rows
	 * that are already loaded without a new request.
	 */
	private List<GoodListEntity> mDuringList;
	private List<GoodListEntity> mEndList;
	private List<GoodListEntity> mForeList;
	
	/**
	 * Created in onCreate on the main thread, so the Runnable posted by handlerRefreshUI runs on
	 * the UI thread, where it may touch the list view.
	 */
	private Handler mHandler;
	
	/**当前时段索引*/
	public static final int CURRENT_END = -1;
	/**
	 * These values serve both as the "index" parameter sent to the server and as the switch keys
	 * that pick a list and a GoodMode.
	 */
	public static final int CURRENT_DURING = 0;
	public static final int CURRENT_FORE = 1;
	/**每页数据的大小*/
	public static final int ROWS = 10;
	/**默认显示当前时段*/
	private int mDefaultIndex = CURRENT_DURING;
	/**查看详情页面的请求码*/
	public static final int RESULT_GOOD_DESC_ACTIVITY = 1;
	
	/**
	 * Paging state per slot; pull-up passes these objects so each slot continues from its own
	 * page, while pull-down uses a throwaway GoodMode.
	 */
	private GoodMode mDuringMode;
	private GoodMode mEndMode;
	private GoodMode mForeMode;
	
	private RadioGroup mRadioGroup;
	
	/**
	 * Pull-down always reloads page 1 of the current slot; pull-up loads the slot's next page
	 * unless that slot's last response was short.
	 */
	PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			// A fresh GoodMode starts at page 1 with isRefreshUI set, so the success handler
			// clears the slot's list before adding rows; the slot's own mode is then moved to page
			// 2 if any rows came back.
			GoodMode mode = new GoodMode();
			mode.isRefreshUI = true;
			httpKillGoods(mDefaultIndex,mode );
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			switch (mDefaultIndex) {
			case CURRENT_END:
				if(!mEndMode.noMoreData){
					httpKillGoods(mDefaultIndex, mEndMode);
				} else {
					T.showShort(getActivity(), "已经没有更多了");
					// No request is made here, so no onFinish will end the refresh;
					// handlerRefreshUI closes the header after a delay instead.
					handlerRefreshUI();
				}
				break;
			case CURRENT_DURING:
				if(!mDuringMode.noMoreData){
					httpKillGoods(mDefaultIndex, mDuringMode);
				} else {
					T.showShort(getActivity(), "已经没有更多了");
					handlerRefreshUI();
				}
				break;
			case CURRENT_FORE:
				if(!mForeMode.noMoreData){
					httpKillGoods(mDefaultIndex, mForeMode);
				} else {
					T.showShort(getActivity(), "已经没有更多了");
					handlerRefreshUI();
				}
				break;
			default:
				break;
			}
			
		}
		
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDuringList = new ArrayList<GoodListEntity>();
		mEndList = new ArrayList<GoodListEntity>();
		mForeList = new ArrayList<GoodListEntity>();
		
		mDuringMode = new GoodMode();
		mEndMode = new GoodMode();
		mForeMode = new GoodMode();
		
		mHandler = new Handler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = setContentLayout(inflater, R.layout.fragment_kill);
		
		setTitle("秒杀");
		hideRightView();
		
		initView(v);
		
		return getParentView();
	}
	
	private void initView(View v) {
		mRadioGroup = (RadioGroup) v.findViewById(R.id.kill_radio_group);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Shows the chosen slot's cached list at once and sends a request with that slot's
				// mode only when nothing is cached, for example the first time the ended slot is
				// picked.
				switch (checkedId) {
				case R.id.kill_radion_btn_0:
					mDefaultIndex = CURRENT_END;
					mGoodsAdapter.setData(mEndList);
					mGoodsAdapter.notifyDataSetChanged();
					
					if(mEndList.size() <= 0) {
						httpKillGoods(mDefaultIndex, mEndMode);
					}
					
					break;
				case R.id.kill_radion_btn_1:
					mDefaultIndex = CURRENT_DURING;
					
					mGoodsAdapter.setData(mDuringList);
					mGoodsAdapter.notifyDataSetChanged();
					
					if(mDuringList.size() <= 0) {
						httpKillGoods(mDefaultIndex, mDuringMode);
					}
					
					break;
				case R.id.kill_radion_btn_2:
					mDefaultIndex = CURRENT_FORE;
					
					mGoodsAdapter.setData(mForeList);
					mGoodsAdapter.notifyDataSetChanged();
					
					if(mForeList.size() <= 0) {
						httpKillGoods(mDefaultIndex, mForeMode);
					}
					
					break;
				default:
					break;
				}
			}
		});
		
		mGoodsListView = (PullToRefreshListView) v.findViewById(R.id.list_goods);
		
		mGoodsListView.setPullToRefreshOverScrollEnabled(false);
		// The adapter starts on mDuringList to match the initial mDefaultIndex; later slot
		// switches swap its data through setData.
		mGoodsAdapter = new GoodsAdapter(getActivity(), mDuringList);
		mGoodsListView.setAdapter(mGoodsAdapter);
		// The adapter's notice callback acts by slot: ended rows open details, upcoming rows
		// toggle a reminder, and current rows open details only when getCurrentState() is 1 and
		// otherwise toggle a reminder.
		mGoodsAdapter.setOnNoticeListener(new GoodsAdapter.IOnNoticeListener() {
			
			@Override
			public void onNotice(int position) {
				switch (mDefaultIndex) {
				case CURRENT_END:
					startGoodDescActivity(CURRENT_END, position);
					break;
				case CURRENT_DURING:
					if(mDuringList.get(position).getCurrentState() == 1){
						startGoodDescActivity(CURRENT_DURING, position);
					} else {
						notice(mDefaultIndex, position);
					}
					break;
				case CURRENT_FORE:
					notice(mDefaultIndex, position);
					break;
				default:
					break;
				}
			}
		});
		mGoodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the pull-to-refresh header occupies the first row
				startGoodDescActivity(mDefaultIndex, position - 1);
			}
		});
		mGoodsListView.setOnRefreshListener(refreshListener);
		
		// Initial load of the default current slot; the other slots load only when they are first
		// selected.
		httpKillGoods(mDefaultIndex, mDuringMode);
		
	}
	
	/**
	 * Looks up the record id in the given slot's list and starts the detail screen for a result;
	 * the position travels along so onActivityResult can find the same row. An unknown type leaves
	 * recordId null.
	 */
	private void startGoodDescActivity(int type, int position) {
		String recordId = null;
		switch (type) {
		case CURRENT_END:
			recordId = mEndList.get(position).getRecordId();
			break;
		case CURRENT_DURING:
			recordId = mDuringList.get(position).getRecordId();
			break;
		case CURRENT_FORE:
			recordId = mForeList.get(position).getRecordId();
			break;
		default:
			break;
		}
		Intent intent = new Intent(getActivity(), GoodDescActivtiy.class);
		intent.putExtra("recordId", recordId);
		intent.putExtra("position", position);
		startActivityForResult(intent, RESULT_GOOD_DESC_ACTIVITY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results that come back from the detail screen with RESULT_OK are merged; anything
		// else returns before super is called.
		if(resultCode != Activity.RESULT_OK || requestCode != RESULT_GOOD_DESC_ACTIVITY) {
			return;
		}
		if(data != null) {
			// The detail screen reports the row's reminder flag and count back; missing int extras
			// default to 0, so a missing position addresses the first row.
			int hasSetNotice = data.getIntExtra("hasSetNotice", 0);
			int position = data.getIntExtra("position", 0);
			String noticeCount = data.getStringExtra("noticeCount");
			// Changes go to the list of the slot shown now; the ended slot gets no reminder
			// update, and an empty noticeCount keeps the old count.
			if(mDefaultIndex == CURRENT_DURING){
				mDuringList.get(position).setHasSetNotice(hasSetNotice);
				if(!"".equals(noticeCount)){
					mDuringList.get(position).setNoticeCount(noticeCount);
				}
				mGoodsAdapter.setData(mDuringList);
			} else if(mDefaultIndex == CURRENT_FORE){
				mForeList.get(position).setHasSetNotice(hasSetNotice);
				if(!"".equals(noticeCount)){
					mForeList.get(position).setNoticeCount(noticeCount);
				}
				mGoodsAdapter.setData(mForeList);
			}
			mGoodsAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Takes the row from the current list for CURRENT_DURING and from the upcoming list for any
	 * other type, then toggles its reminder through httpNoticeGoods.
	 */
	private void notice(int type, final int position) {
		GoodListEntity entity = null;
		if(type == CURRENT_DURING) {
			entity = mDuringList.get(position);
		} else {
			entity = mForeList.get(position);
		}
		final String recordId = entity.getRecordId();
		if(entity.getHasSetNotice() == 0) {
			// Toggles the reminder. INFACED_ID_NOTICE_GOODS is used when none is set, and its success
			// sets hasSetNotice to 1; INFACED_ID_NOTICE_CANCEL clears it back to 0.
			httpNoticeGoods(mDefaultIndex,HttpUrlUtil.INFACED_ID_NOTICE_GOODS,recordId, position);
		} else {
			httpNoticeGoods(mDefaultIndex,HttpUrlUtil.INFACED_ID_NOTICE_CANCEL,recordId, position);
		}
	}
	
	
	/**
	 * Ends the pull-to-refresh animation 500 ms later through mHandler.
	 */
	private void handlerRefreshUI() {
			mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mGoodsListView.onRefreshComplete();
			}
		}, 500);
	}
	
	
	
	
	/**
	 * 获取指定时段的秒杀商品
	 * 
	 */
	private void httpKillGoods(final int index,final GoodMode mode){
		
		// Requests one page of ROWS goods for the slot, along with the stored login token (empty
		// if none is stored). The page comes from the given mode, so a refresh asks for page 1 and
		// a pull-up asks for the slot's next page.
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_KILL_GOODS);
		
		RequestParams params = new RequestParams();
		params.put("index", index);
		params.put("page", mode.currentPage);
		params.put("rows", ROWS);
		params.put("token", PrefUtils.getPrefString(getActivity(), "token", ""));
		
		HttpUtil.post(url , params, new JsonHandler(getActivity()) {
			@Override
			public void onSuccess(JSONObject response) {
				// The response's data field is parsed again as JSON, and its "rows" array is
				// mapped to entities with Gson; a JSONException is only logged and leaves the
				// lists unchanged.
				String data = JsonUtils.getData(response);
				try {
					String rows = JsonUtils.getData(new JSONObject(data), "rows");
					
					Gson gson = new Gson();
					List<GoodListEntity> list = gson.fromJson(rows, 
							new TypeToken<List<GoodListEntity>>(){}.getType());
					
					switch (index) {
					case CURRENT_END:
						if(mode.isRefreshUI) {
							mEndList.clear();
						}
						if(list.size() > 0) {
							// Always written into the slot's own mode, even for a refresh's
							// throwaway mode. For example, a refresh at currentPage 1 that returns
							// 10 rows leaves mEndMode at page 2, while an empty response leaves
							// the page as it was.
							mEndMode.currentPage = mode.currentPage + 1;
						}
						
						// A short page marks the end. For example, 7 rows when ROWS is 10 sets
						// noMoreData, and later pull-ups only show the message; a full page (after
						// a pull-down) clears it again.
						mEndMode.noMoreData = list.size() < ROWS;
						
						mEndList.addAll(list);
						// The response may arrive after the user has switched slots; the rows are
						// still cached, but the adapter is redrawn only for the visible slot.
						if(index == mDefaultIndex) {
							mGoodsAdapter.setData(mEndList);
							mGoodsAdapter.notifyDataSetChanged();
						}
						break;
					case CURRENT_DURING:
						if(mode.isRefreshUI) {
							mDuringList.clear();
						}
						if(list.size() > 0) {
							mDuringMode.currentPage = mode.currentPage + 1;
						}
						
						mDuringMode.noMoreData = list.size() < ROWS;
						
						mDuringList.addAll(list);
						if(index == mDefaultIndex) {
							mGoodsAdapter.setData(mDuringList);
							mGoodsAdapter.notifyDataSetChanged();
						}
						break;
					case CURRENT_FORE:
						if(mode.isRefreshUI) {
							mForeList.clear();
						}
						if(list.size() > 0) {
							mForeMode.currentPage = mode.currentPage + 1;
						}
						
						mForeMode.noMoreData = list.size() < ROWS;
						
						mForeList.addAll(list);
						if(index == mDefaultIndex) {
							mGoodsAdapter.setData(mForeList);
							mGoodsAdapter.notifyDataSetChanged();
						}
						
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after both success and failure, so the refresh header closes for every
				// request.
				mGoodsListView.onRefreshComplete();
			}
			
		});
	}
	
	
	/**
	 * 提醒服务
	 * @param secondKillId 商品ID
	 * @param position
	 */
	private void httpNoticeGoods(final int index,final String itfaceId,String secondKillId,final int position){
		// Calls the notice or cancel interface named by itfaceId for one record; index and
		// position are fixed at call time and applied to whichever row sits at that position when
		// the response returns.
		String url = HttpUrlUtil.getUrl(itfaceId);
		
		RequestParams params = new RequestParams();
		params.put("secondKillId", secondKillId);
		params.put("token", PrefUtils.getPrefString(getActivity(), "token", ""));
		
		HttpUtil.post(url , params, new JsonHandler(getActivity()) {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				// The response data becomes the row's new reminder count; a null or empty value
				// leaves the row untouched.
				String data = JsonUtils.getData(response);
				if(data == null || "".equals(data)) {
					return;
				}
				if(itfaceId.equals(HttpUrlUtil.INFACED_ID_NOTICE_GOODS)) {
					
					// Only the current and upcoming slots carry reminders; index is checked
					// against mDefaultIndex before redrawing because the user may have switched
					// slots in the meantime.
					if(index == CURRENT_DURING){
						mDuringList.get(position).setHasSetNotice(1);
						mDuringList.get(position).setNoticeCount(data);
						if(index == mDefaultIndex) {
							mGoodsAdapter.setData(mDuringList);
							mGoodsAdapter.notifyDataSetChanged();
						}
					} else if(index == CURRENT_FORE){
						mForeList.get(position).setHasSetNotice(1);
						mForeList.get(position).setNoticeCount(data);
						if(index == mDefaultIndex) {
							mGoodsAdapter.setData(mForeList);
							mGoodsAdapter.notifyDataSetChanged();
						}
					}
					
				} else {
					
					// Any interface other than the notice one is treated as a cancel and clears
					// the flag to 0.
					if(index == CURRENT_DURING){
						mDuringList.get(position).setHasSetNotice(0);
						mDuringList.get(position).setNoticeCount(data);
						if(index == mDefaultIndex) {
							mGoodsAdapter.setData(mDuringList);
							mGoodsAdapter.notifyDataSetChanged();
						}
					} else if(index == CURRENT_FORE){
						mForeList.get(position).setHasSetNotice(0);
						mForeList.get(position).setNoticeCount(data);
						if(index == mDefaultIndex) {
							mGoodsAdapter.setData(mForeList);
							mGoodsAdapter.notifyDataSetChanged();
						}
					}
				}
				
			}
		});
	}
	
	
	
	/**
	 * Paging state for one slot: the next page to request, whether the last page came back short,
	 * and whether a response should replace the list instead of appending to it.
	 */
	public class GoodMode {
		
		public int currentPage;
		public boolean noMoreData;
		public boolean isRefreshUI;
		
		public GoodMode() {
			currentPage = 1;
			noMoreData = false;
			isRefreshUI = false;
		}
		
		/**
		 * Restores the constructor's state: page 1, more data expected, append mode.
		 */
		public void reset() {
			currentPage = 1;
			noMoreData = false;
			isRefreshUI = false;
		}
		
		@Override
		public String toString() {
			return "currentPage-->"+currentPage+"   noMoreData-->" +
					noMoreData+"  isRefreshUI-->"+isRefreshUI;
		}
	}

}
