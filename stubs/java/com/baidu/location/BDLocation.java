/* Stand-in for the Baidu location SDK's BDLocation: one position fix (latitude, longitude and its
 * accuracy radius in metres) as taken from Android's LocationManager. Coordinates are passed on as
 * the device reports them; no conversion to another datum is made. */
package com.baidu.location;

public class BDLocation {

    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;

    BDLocation(double latitude, double longitude, float radius) {
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** Accuracy of the fix in metres. */
    public float getRadius() {
        return mRadius;
    }
}
