/* Stand-in for the Baidu location SDK's LocationClient: a plain client of Android's
 * LocationManager. start() asks the network provider (and the GPS provider when the option opens
 * GPS) for updates on the main looper; each fix goes to the registered listeners as a BDLocation.
 * With a scan span below 1000 ms the first fix ends the request until the next start(). */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context mContext;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;
    /** The request of the current start(), or null when none is listening. */
    private LocationListener mRequest;

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        final boolean once = mOption.mScanSpan < 1000;
        final long minTime = once ? 0 : mOption.mScanSpan;
        final LocationManager manager = locationManager();
        mRequest = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A fix already queued for an ended request is dropped.
                if (mRequest != this) {
                    return;
                }
                if (once) {
                    manager.removeUpdates(this);
                    mRequest = null;
                }
                BDLocation fix = new BDLocation(location.getLatitude(),
                        location.getLongitude(), location.getAccuracy());
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                    listener.onReceiveLocation(fix);
                }
            }

            // Abstract in LocationListener before API 30.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        List<String> providers = manager.getAllProviders();
        if (mOption.mOpenGps && providers.contains(LocationManager.GPS_PROVIDER)) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0f,
                    mRequest, Looper.getMainLooper());
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0f,
                    mRequest, Looper.getMainLooper());
        }
    }

    public void stop() {
        if (mRequest != null) {
            locationManager().removeUpdates(mRequest);
            mRequest = null;
        }
        mStarted = false;
    }

    private LocationManager locationManager() {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }
}
