/*
 * Sets up process-wide services and sends location beats. onCreate stores the application context
 * in a static field and initializes the chat helper, image loader, push and map SDKs. It then
 * creates a location client and registers MyLocationListener on it. Each fix becomes a "lat,lng"
 * string that httpBeat posts with the saved token, at most once per 30 seconds, using mLastTime as
 * the throttle stamp shared by the listener and the getter and setter.
 */
package com.welranex.changyou.app;

import com.welranex.changyou.http.HttpUrlUtil;
import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.easemob.applib.DemoHXSDKHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.utils.PrefUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class ChangyouApplication extends Application {

	/**
	 * Static so other classes can reach a context without holding the application; it stays null
	 * until onCreate assigns it.
	 */
	public static Context applicationContext;
	/**
	 * Built when the class loads, but given its context only in onCreate.
	 */
	public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();
	public LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	
	/**
	 * Time in milliseconds of the last beat sent. Because it starts at 0, the first fix always
	 * passes the 30-second check, since the current time is far larger than 30000.
	 */
	public long mLastTime = 0;
	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = this;
		// applicationContext must be assigned on the line above first, or the helper would receive
		// null.
		hxSDKHelper.onInit(applicationContext);
		initImageLoader(getApplicationContext());
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		SDKInitializer.initialize(this);
		// 声明LocationClient类
        mLocationClient = new LocationClient(getApplicationContext());
        // Once registered, every fix the client delivers reaches onReceiveLocation.
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener);
	}

	/**
	 * Memory cache capped at 2 MB, disk cache at 50 MB, and cached file names are MD5 hashes. LIFO
	 * processing loads the most recently requested images first.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.memoryCacheExtraOptions(480, 800)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024).diskCacheSize(50 * 1024 * 1024)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				// connectTimeout (5 s), readTimeout (30 s)超时时间
				.imageDownloader(
						new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Sends the point together with the saved token, or an empty token when none is stored; the
	 * reply is only passed to the default handler and nothing is read from it.
	 */
	public void httpBeat(String point) {
		String url = HttpUrlUtil.URL_BEAD;
		RequestParams params = new RequestParams();
		params.put("point", point);
		String token = PrefUtils.getPrefString(getApplicationContext(), "token", "");
		params.put("token", token);
		HttpUtil.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response){
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// For example, latitude 31.2 and longitude 121.5 give "31.2,121.5".
			StringBuffer sb = new StringBuffer(32);
			sb.append(location.getLatitude());
			sb.append(",");
			sb.append(location.getLongitude());
			long systemTime = System.currentTimeMillis();
			// Worked example: last beat at 100000 ms, fix at 125000 gives 25000, which is below
			// 30000, so it is skipped; a fix at 130000 is sent and the stamp becomes 130000.
			// Skipped fixes leave the stamp alone, so they never push the window forward.
			if(systemTime - mLastTime >= 30 * 1000) {
				httpBeat(sb.toString());
				mLastTime = systemTime;
			}
		}
		
	}

	public long getLastTime() {
		return mLastTime;
	}

	/**
	 * Callers can reset the throttle; setting it to 0 makes the next fix send at once.
	 */
	public void setLastTime(long lastTime) {
		this.mLastTime = lastTime;
	}
	
	
}
