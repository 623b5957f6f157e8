/* Stand-in for the Baidu map SDK's MarkerOptions: the icon, position and z-index of a marker to
 * add with BaiduMap.addOverlay. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions {

    LatLng mPosition;
    BitmapDescriptor mIcon;
    int mZIndex;

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
