/* Stand-in for the Baidu map SDK's BitmapDescriptor: names the drawable a marker is shown with. */
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
