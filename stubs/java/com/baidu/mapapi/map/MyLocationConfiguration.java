/* Stand-in for the Baidu map SDK's MyLocationConfiguration: how the own-location dot is shown. */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

    public enum LocationMode {
        NORMAL
    }

    final LocationMode mMode;
    final boolean mDirectionEnabled;
    final BitmapDescriptor mMarker;

    public MyLocationConfiguration(LocationMode mode, boolean directionEnabled,
            BitmapDescriptor marker) {
        mMode = mode;
        mDirectionEnabled = directionEnabled;
        mMarker = marker;
    }
}
