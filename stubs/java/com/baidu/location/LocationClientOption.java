/* Stand-in for the Baidu location SDK's LocationClientOption: the settings a LocationClient uses
 * when it asks the device for fixes. */
package com.baidu.location;

public class LocationClientOption {

    boolean mOpenGps;
    String mCoorType;
    int mScanSpan;

    /** Whether the GPS provider is asked for fixes as well as the network provider. */
    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    /** Kept only; fixes are passed on in the device's own coordinates. */
    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    /** Milliseconds between fixes; below 1000 (for example 0) a start gives one fix only. */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }
}
