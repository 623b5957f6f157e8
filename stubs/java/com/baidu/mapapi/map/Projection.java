/* Stand-in for the Baidu map SDK's Projection: turns a point on the MapView into a LatLng with
 * plain web-mercator math (256 px tiles), the map's centre being at the middle of the view. */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {

    private final MapStatus mStatus;
    private final int mWidth;
    private final int mHeight;

    Projection(MapStatus status, int width, int height) {
        mStatus = status;
        mWidth = width;
        mHeight = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double worldSize = 256.0 * Math.pow(2, mStatus.zoom);
        double sinLat = Math.sin(Math.toRadians(mStatus.target.latitude));
        double centerX = (mStatus.target.longitude + 180.0) / 360.0 * worldSize;
        double centerY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
        double x = centerX + (point.x - mWidth / 2.0);
        double y = centerY + (point.y - mHeight / 2.0);
        double longitude = x / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }
}
