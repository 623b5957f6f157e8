/*
 * Shows nearby users of the service as coach markers on a Baidu map and as a filtered list,
 * switched by a radio group. When the map has settled at zoom 15 or closer, or the fragment
 * becomes visible, getNearbyMember takes the visible map centre and half the visible height in
 * metres and posts them to the server. The response replaces mNearbyList. setOverLay then redraws
 * markers by mDefaultMapFilter, and setList copies the matching entries into mListModeList for the
 * adapter. Each marker's zIndex holds its index in mNearbyList, which is how a marker tap finds
 * its entity. The two filter codes are static, so every instance shares them.
 */
package com.welranex.changyou.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.welranex.changyou.activity.UserInfoActivity;
import com.welranex.changyou.adapter.NearbyMemberAdapter;
import com.welranex.changyou.entity.NearbyMemberEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.ui.view.MarkerFilterDialog;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 发现界面
 */
public class DiscoverFragment extends Fragment
{

    /**
     * Filter codes. The list dialog's item position is stored directly as one of these values, so
     * its seven items must stay in this 0–6 order.
     */
    public static final int MARKER_FILTER_ONLY_WOMAN_MEMBER = 0;
    public static final int MARKER_FILTER_ONLY_MAN_MEMBER = 1;
    public static final int MARKER_FILTER_ONLY_MEMBER = 2;
    public static final int MARKER_FILTER_ONLY_WOMAN_COACH = 3;
    public static final int MARKER_FILTER_ONLY_MAN_COACH = 4;
    public static final int MARKER_FILTER_ONLY_COACH = 5;
    public static final int MARKER_FILTER_ALL = 6;


    /**
     * Static, so the choice outlives a single fragment view. The map default of all coaches
     * matches the item the map dialog preselects.
     */
    public static int mDefaultMapFilter = DiscoverFragment.MARKER_FILTER_ONLY_COACH;
    public static int mDefaultListFilter = DiscoverFragment.MARKER_FILTER_ALL;

    private RadioGroup mRadioGroup;
    private RelativeLayout mFilterLayout;
    private RelativeLayout mMapLayout;
    private ListView mNearbyListView;
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private MarkerFilterDialog mMapFilterDialog;//地图标记过滤器
    private MarkerFilterDialog mListFilterDialog;//列表过滤器
    // 定位相关
    private LocationClient mLocClient;
    /**
     * While true, the next location fix recentres the map and records mLatLng. The locate button
     * sets it back to true.
     */
    private boolean isFirstLoc = true; // 是否首次定位
    private ImageView mLocationImg;
    /**
     * The user's position, set only on a recentring fix and passed to the adapter in setList.
     */
    private LatLng mLatLng;
    /**
     * Last server result. Marker zIndex values index into this list, and each response replaces
     * the reference.
     */
    private List<NearbyMemberEntity> mNearbyList;
    /**
     * Filtered view of mNearbyList. The adapter is built over this same instance, so it is cleared
     * and refilled in place, never reassigned.
     */
    private List<NearbyMemberEntity> mListModeList;
    private NearbyMemberAdapter mNearbyMemberAdapter;
    BitmapDescriptor mCoachManIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_coach_man);
    BitmapDescriptor mCoachWoManIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_coach_woman);


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The lists are created here rather than in onCreateView, so they survive the view being
        // destroyed and rebuilt while the fragment stays alive.
        mNearbyList = new ArrayList<>();
        mListModeList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_discover, container, false);
        initView(v);
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            // setUserVisibleHint can arrive before onCreateView or after onDestroyView, which
            // nulls mMapView; the check skips the request while there is no map to read the centre
            // from.
            if (mMapView != null && mNearbyListView != null)
                getNearbyMember();
        }
    }

    private void initView(View v)
    {

        mRadioGroup = (RadioGroup) v.findViewById(R.id.discover_radio_group);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // INVISIBLE keeps the hidden panel's layout space, so switching tabs does not
                // reflow the other one.
                switch (checkedId)
                {
                    case R.id.discover_radion_btn_map:
                        mMapLayout.setVisibility(View.VISIBLE);
                        mNearbyListView.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.discover_radion_btn_list:
                        mMapLayout.setVisibility(View.INVISIBLE);
                        mNearbyListView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        mFilterLayout = (RelativeLayout) v.findViewById(R.id.rl_filter);
        mFilterLayout.setOnClickListener(mMarkerFilterListener);

        // 地图初始化
        mMapLayout = (RelativeLayout) v.findViewById(R.id.rl_map_mode);
        // Map setup follows. The initial zoom of 15 equals the threshold in
        // onMapStatusChangeFinish, so the starting view is eligible for loading members.
        mMapView = (MapView) v.findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // 地图放大倍数
        perfomZoom(15f);
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 设置普通图标
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL, true, null));

        // 定位初始化
        mLocClient = new LocationClient(getActivity());
        mLocClient.registerLocationListener(new MyLocationListenner());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // A scan span of 0 yields one fix per start(), which is why the locate button stops and
        // restarts the client to get a new one.
        option.setScanSpan(0);// 不要扫描周期，只定位一次
        mLocClient.setLocOption(option);
        mLocClient.start();

        mBaiduMap.setOnMapStatusChangeListener(myMapStatusChangeListener);
        mBaiduMap.setOnMarkerClickListener(myMarkerClickListener);

        mLocationImg = (ImageView) v.findViewById(R.id.img_location);
        mLocationImg.setOnClickListener(myLocationListener);

        mNearbyListView = (ListView) v.findViewById(R.id.list_nearby_member);
        // mLatLng may still be null here, because the fix arrives later through
        // MyLocationListenner; setList hands the adapter the current value every time it runs.
        mNearbyMemberAdapter = new NearbyMemberAdapter(getActivity(), mListModeList, mLatLng);
        mNearbyListView.setAdapter(mNearbyMemberAdapter);
        mNearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position refers to the filtered mListModeList, not mNearbyList, so the entity
                // must be read from the list the adapter shows.
                NearbyMemberEntity enity = mListModeList.get(position);
                String userCode = enity.getUserCode();
                boolean isFriend = enity.isFriend();

                Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                intent.putExtra("user_code", userCode);
                intent.putExtra("is_friend", isFriend);
                startActivity(intent);
            }
        });

    }

    private void getNearbyMember()
    {
        LatLng latLng = getCenterPoint();
        StringBuffer sb = new StringBuffer();
        // Builds the "latitude,longitude" string the request expects, for example
        // "39.915,116.404".
        sb.append(latLng.latitude).append(",").append(latLng.longitude);

        double centerDistance = getCenterDistance();

        // The cast truncates the radius to whole metres, for example 1234.7 becomes 1234.
        httpNearbyMember(sb.toString(), (int) centerDistance);
    }

    /**
     * Adds overlay.
     */
    private void setOverLay()
    {
        // add markers overlay
        clearOverlay(null);
        // The clear just above removes old markers so repeated calls don't stack them. Each
        // marker's zIndex is set to its loop index i so myMarkerClickListener can map a tap back
        // to mNearbyList.
        for (int i = 0; i < mNearbyList.size(); i++)
        {
            NearbyMemberEntity entity = mNearbyList.get(i);
            double lat = 0.0f;
            double lgt = 0.0f;

            // An entry whose coordinates don't parse, including null, is skipped. Its index is
            // still consumed, so later zIndex values stay aligned with mNearbyList.
            try
            {
                lat = Double.parseDouble(entity.getLatitude());
                lgt = Double.parseDouble(entity.getLongitude());
            } catch (Exception e)
            {
                continue;
            }

            LatLng ll = new LatLng(lat, lgt);

            int sex = entity.getSex();
            int type = entity.getUserType();

            MarkerOptions oo = null;
            switch (mDefaultMapFilter)
            {
                case MARKER_FILTER_ONLY_WOMAN_MEMBER://只看女会员
                    break;
                case MARKER_FILTER_ONLY_MAN_MEMBER://只看男会员
                    break;
                case MARKER_FILTER_ONLY_MEMBER://只看会员
                    break;
                case MARKER_FILTER_ONLY_WOMAN_COACH://只看女教练
                    // sex 0 pairs with the woman icon and userType 1 marks a coach; the list
                    // filter in setList uses the same values.
                    if (sex == 0 && type == 1)
                    {
                        oo = new MarkerOptions().icon(mCoachWoManIcon);
                        oo.position(ll).zIndex(i);
                        mBaiduMap.addOverlay(oo);
                    }
                    break;
                case MARKER_FILTER_ONLY_MAN_COACH://只看男教练
                    if (sex == 1 && type == 1)
                    {
                        oo = new MarkerOptions().icon(mCoachManIcon);
                        oo.position(ll).zIndex(i);
                        mBaiduMap.addOverlay(oo);
                    }
                    break;
                case MARKER_FILTER_ONLY_COACH://只看教练
                    if (type == 1)
                    {
                        // Any sex value other than 0 gets the man icon.
                        if (sex == 0)
                        {
                            oo = new MarkerOptions().icon(mCoachWoManIcon);
                        } else
                        {
                            oo = new MarkerOptions().icon(mCoachManIcon);
                        }
                        oo.position(ll).zIndex(i);
                        mBaiduMap.addOverlay(oo);
                    }
                    break;
            }
        }
    }

    public void setList()
    {
        // Cleared in place because the adapter holds this same list instance.
        mListModeList.clear();
        for (int i = 0; i < mNearbyList.size(); i++)
        {
            NearbyMemberEntity entity = mNearbyList.get(i);

            int sex = entity.getSex();
            int type = entity.getUserType();

            // Applies the same sex/userType tests as the map, but covers all seven codes.
            // MARKER_FILTER_ALL copies every entry unconditionally.
            switch (mDefaultListFilter)
            {
                case MARKER_FILTER_ONLY_WOMAN_MEMBER:
                    if (sex == 0 && type == 0)
                        mListModeList.add(entity);
                    break;
                case MARKER_FILTER_ONLY_MAN_MEMBER:
                    if (sex == 1 && type == 0)
                        mListModeList.add(entity);
                    break;
                case MARKER_FILTER_ONLY_MEMBER:
                    if (type == 0)
                        mListModeList.add(entity);
                    break;
                case MARKER_FILTER_ONLY_WOMAN_COACH:
                    if (sex == 0 && type == 1)
                        mListModeList.add(entity);
                    break;
                case MARKER_FILTER_ONLY_MAN_COACH:
                    if (sex == 1 && type == 1)
                        mListModeList.add(entity);
                    break;
                case MARKER_FILTER_ONLY_COACH:
                    if (type == 1)
                        mListModeList.add(entity);
                    break;
                case MARKER_FILTER_ALL:
                    mListModeList.add(entity);
                    break;
            }
        }
        // Hands over the latest location, which may have arrived after the adapter was created.
        mNearbyMemberAdapter.setLatLng(mLatLng);
        mNearbyMemberAdapter.setNearbyList(mListModeList);
        mNearbyMemberAdapter.notifyDataSetChanged();
    }

    private LatLng getCenterPoint()
    {
        final int left = mMapView.getLeft();
        final int right = mMapView.getRight();
        final int top = mMapView.getTop();
        final int bottom = mMapView.getBottom();
        // Uses width and height from the view's bounds, so the point is in the view's own
        // coordinates. For example, left 0, right 1080, top 0, bottom 1500 gives (540, 750).
        int[] centerPoint = {(right - left) / 2, (bottom - top) / 2};
        Projection pro = mBaiduMap.getProjection();
        LatLng ll = pro.fromScreenLocation(new Point(centerPoint[0], centerPoint[1]));
        return ll;
    }

    /**
     * Projects the left edge's top and bottom pixels to map coordinates and halves the metre
     * distance between them. A view 3000 m tall on the map gives a 1500 m search radius.
     */
    private double getCenterDistance()
    {
        final int left = mMapView.getLeft();
        final int top = mMapView.getTop();
        final int bottom = mMapView.getBottom();
        Projection pro = mBaiduMap.getProjection();
        LatLng l1 = pro.fromScreenLocation(new Point(left, top));
        LatLng l2 = pro.fromScreenLocation(new Point(left, bottom));
        double distance = DistanceUtil.getDistance(l1, l2);
        return distance / 2;
    }

    /**
     * Clears all markers.
     */
    public void clearOverlay(View view)
    {
        // Removes every overlay on the map, so all markers go at once.
        mBaiduMap.clear();
    }

    /**
     * Resets all markers.
     */
    public void resetOverlay(View view)
    {
        // Only clears; markers come back on the next setOverLay.
        clearOverlay(null);
    }

    /**
     * Zooms the map to the given level.
     */
    private void perfomZoom(float zoomLevel)
    {
        // Animated, so the zoom is applied over time rather than immediately.
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(zoomLevel);
        mBaiduMap.animateMapStatus(u);
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener
    {

        @Override
        public void onReceiveLocation(BDLocation location)
        {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mMapView == null)
                return;
            // Each fix updates the blue location dot, whether or not it recentres the map.
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            // Only the first fix after a start recentres the map and records mLatLng, so later
            // fixes don't yank the camera away from where the user has panned.
            if (isFirstLoc)
            {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                mLatLng = ll;
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.animateMapStatus(u);
            }
        }

        public void onReceivePoi(BDLocation poiLocation)
        {
        }
    }

    @Override
    public void onPause()
    {
        // MapView must receive the host's lifecycle calls to pause and resume its rendering.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroyView()
    {
        // ViewPager 回收视图时 Fragment 还在，定位和地图随视图销毁，重建视图时 initView 再创建
        // 退出时销毁定位
        mLocClient.stop();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        // Nulling mMapView is the signal that the location callback, the HTTP success handler and
        // setUserVisibleHint check before touching the map.
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroyView();
    }

    /**
     * 请求附近会员
     *
     * @param currentPoint  当前地理坐标
     * @param limitDistance 限制距离
     */
    private void httpNearbyMember(String currentPoint, int limitDistance)
    {
        String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_NEARBY_MEMBER);
        RequestParams params = new RequestParams();
        params.put("currentPoint", currentPoint);
        params.put("limitDistance", limitDistance);
        // An empty string is sent as the token when none is stored in preferences.
        params.put("token", PrefUtils.getPrefString(getActivity(), "token", ""));

        HttpUtil.post(url, params, new JsonHandler(getActivity())
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                String data = JsonUtils.getData(response);
                // 视图已销毁时不再更新地图和列表
                if (data != null && mMapView != null)
                {
                    Gson gson = new Gson();
                    List<NearbyMemberEntity> memberEntities = gson.fromJson(data, new TypeToken<List<NearbyMemberEntity>>()
                    {
                    }.getType());

                    // The old list is emptied and then replaced by the parsed list. Markers are
                    // drawn before the list is filtered, and both read the new mNearbyList.
                    mNearbyList.clear();
                    mNearbyList = memberEntities;
                    setOverLay();
                    setList();
                }
            }
        });
    }

    /**
     * 控制覆盖物点击事件
     */
    BaiduMap.OnMarkerClickListener myMarkerClickListener = new BaiduMap.OnMarkerClickListener()
    {
        @Override
        public boolean onMarkerClick(Marker marker)
        {
            // The zIndex is the index assigned in setOverLay. The bounds check avoids reading past
            // the end if a marker outlived a list that has since been replaced by a shorter one.
            int zIndex = marker.getZIndex();
            if (zIndex < mNearbyList.size())
            {
                NearbyMemberEntity entity = mNearbyList.get(zIndex);
                String userCode = entity.getUserCode();
                boolean isFriend = entity.isFriend();

                Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                intent.putExtra("user_code", userCode);
                intent.putExtra("is_friend", isFriend);
                startActivity(intent);
            }
            // Returning true consumes the tap, so the map does not apply its own marker-click
            // behaviour.
            return true;
        }
    };
    BaiduMap.OnMapStatusChangeListener myMapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener()
    {
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus)
        {

        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus)
        {
            // Members are fetched only once a pan or zoom ends at zoom 15 or closer. Zoomed out
            // further, no request is made and the existing markers stay.
            if (mapStatus.zoom >= 15f)
                getNearbyMember();
        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus)
        {

        }
    };

    View.OnClickListener myLocationListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Restarting is needed because the scan span of 0 gives one fix per start. Resetting
            // isFirstLoc makes that new fix recentre the map.
            if (mLocClient.isStarted())
            {
                mLocClient.stop();
            }
            isFirstLoc = true;
            mLocClient.start();
        }
    };
    View.OnClickListener mMarkerFilterListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {

            // The dialog shown depends on the active tab. Each dialog is built once on first use
            // and reused afterwards, keeping its selection state.
            if (mRadioGroup.getCheckedRadioButtonId() == R.id.discover_radion_btn_map)
            {
                if (mMapFilterDialog == null)
                {
                    List<MarkerFilterDialog.MarkerFilter> mapList = new ArrayList<>();
                    mapList.add(new MarkerFilterDialog.MarkerFilter("女教练", false));
                    mapList.add(new MarkerFilterDialog.MarkerFilter("男教练", false));
                    mapList.add(new MarkerFilterDialog.MarkerFilter("所有教练", true));
                    mMapFilterDialog = new MarkerFilterDialog(getActivity(), mapList);
                    mMapFilterDialog.setMarkerFilterListener(new MarkerFilterDialog.IMarkerFilterListener()
                    {
                        @Override
                        public void markerFilterClick(int position)
                        {
                            // The map dialog's three items map to codes 3, 4 and 5, so position 0
                            // selects MARKER_FILTER_ONLY_WOMAN_COACH.
                            if (position == 0)
                                mDefaultMapFilter = MARKER_FILTER_ONLY_WOMAN_COACH;
                            else if (position == 1)
                                mDefaultMapFilter = MARKER_FILTER_ONLY_MAN_COACH;
                            else
                                mDefaultMapFilter = MARKER_FILTER_ONLY_COACH;

                            // Redraws from the current mNearbyList without a new request.
                            setOverLay();
                        }
                    });
                }

                mMapFilterDialog.show();
            } else
            {
                if (mListFilterDialog == null)
                {
                    List<MarkerFilterDialog.MarkerFilter> list = new ArrayList<>();
                    list.add(new MarkerFilterDialog.MarkerFilter("女会员", false));
                    list.add(new MarkerFilterDialog.MarkerFilter("男会员", false));
                    list.add(new MarkerFilterDialog.MarkerFilter("所有会员", false));
                    list.add(new MarkerFilterDialog.MarkerFilter("女教练", false));
                    list.add(new MarkerFilterDialog.MarkerFilter("男教练", false));
                    list.add(new MarkerFilterDialog.MarkerFilter("所有教练", false));
                    list.add(new MarkerFilterDialog.MarkerFilter("查看全部", true));
                    mListFilterDialog = new MarkerFilterDialog(getActivity(), list);
                    mListFilterDialog.setMarkerFilterListener(new MarkerFilterDialog.IMarkerFilterListener()
                    {
                        @Override
                        public void markerFilterClick(int position)
                        {
                            // The position is stored as the filter code itself. For example, item
                            // 3 "女教练" gives 3, which is MARKER_FILTER_ONLY_WOMAN_COACH.
                            mDefaultListFilter = position;
                            setList();
                        }
                    });
                }

                mListFilterDialog.show();
            }
        }
    };


}
