// Stands in for AMap's AMapLocationClient (com.amap.api.location): fixes from Android's LocationManager GPS provider.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/** Fixes come on the main thread, every interval ms until stopped (or once). */
public class AMapLocationClient implements LocationListener {

    private final LocationManager mManager;
    private AMapLocationListener mListener;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) {
            mOption = option;
        }
    }

    public void startLocation() {
        // Only the GPS provider is asked for fixes, unlike AMap's client, which also uses network
        // positioning.
        mManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mOption.getInterval(), 0, this, Looper.getMainLooper());
        Location last = mManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null && mOption.isLocationCacheEnable()) {
            new Handler(Looper.getMainLooper()).post(() -> onLocationChanged(last));
        }
    }

    public void stopLocation() {
        mManager.removeUpdates(this);
    }

    public void onDestroy() {
        stopLocation();
        mListener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mOption.isOnceLocation()) {
            stopLocation();
        }
        if (mListener != null) {
            mListener.onLocationChanged(new AMapLocation(location));
        }
    }
}
