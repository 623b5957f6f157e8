/* Stand-in for the Baidu map SDK's BaiduMap: the state behind a MapView without a renderer. It
 * keeps the markers, the map status (centre and zoom) and the own-location data; a status change
 * is applied at once and reported to the status listener on the main looper, as the end of an
 * animation would be. Nothing is drawn, so marker taps come only through the kept click listener. */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final MapView mMapView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    /** Starts over Beijing at zoom 12 until the app moves it. */
    private MapStatus mStatus = new MapStatus(new LatLng(39.915, 116.404), 12f);
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapStatusChangeListener mStatusChangeListener;
    private boolean mMyLocationEnabled;
    private MyLocationConfiguration mMyLocationConfiguration;
    private MyLocationData mMyLocationData;

    BaiduMap(MapView mapView) {
        mMapView = mapView;
    }

    public Marker addOverlay(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /** Removes every overlay. */
    public void clear() {
        mMarkers.clear();
    }

    public void animateMapStatus(MapStatusUpdate update) {
        final MapStatus from = mStatus;
        final MapStatus to = update.applyTo(from);
        mStatus = to;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnMapStatusChangeListener listener = mStatusChangeListener;
                if (listener != null) {
                    listener.onMapStatusChangeStart(from);
                    listener.onMapStatusChange(to);
                    listener.onMapStatusChangeFinish(to);
                }
            }
        });
    }

    public Projection getProjection() {
        return new Projection(mStatus, mMapView.getWidth(), mMapView.getHeight());
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        mMyLocationConfiguration = configuration;
    }

    public void setMyLocationData(MyLocationData data) {
        mMyLocationData = data;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mStatusChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    /** Called when the MapView is destroyed: status reports not yet delivered are dropped. */
    void destroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
