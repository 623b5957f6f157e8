/* Stand-in for the Baidu map SDK's Marker: a marker overlay kept by BaiduMap (not drawn). */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker {

    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private final int mZIndex;

    Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mZIndex = options.mZIndex;
    }

    public int getZIndex() {
        return mZIndex;
    }
}
