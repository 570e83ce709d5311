// Stands in for AMap's AMapLocationClientOption (com.amap.api.location).
package com.amap.api.location;

public class AMapLocationClientOption {

    /**
     * Null until set in this stub, whereas AMap's option starts at Hight_Accuracy.
     */
    private AMapLocationMode mLocationMode;
    private boolean mOnceLocation;
    /**
     * 0 until set in this stub, whereas AMap's default is 2000 ms.
     */
    private long mInterval;
    private long mHttpTimeOut;
    private boolean mLocationCacheEnable;

    public AMapLocationMode getLocationMode() {
        return mLocationMode;
    }

    public void setLocationMode(AMapLocationMode mode) {
        mLocationMode = mode;
    }

    public boolean isOnceLocation() {
        return mOnceLocation;
    }

    public void setOnceLocation(boolean once) {
        mOnceLocation = once;
    }

    public long getInterval() {
        return mInterval;
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public long getHttpTimeOut() {
        return mHttpTimeOut;
    }

    public void setHttpTimeOut(long timeOut) {
        mHttpTimeOut = timeOut;
    }

    public boolean isLocationCacheEnable() {
        return mLocationCacheEnable;
    }

    /** With the cache, start delivers the device's last known fix first. */
    public void setLocationCacheEnable(boolean enable) {
        mLocationCacheEnable = enable;
    }

    public enum AMapLocationMode {
        Hight_Accuracy
    }
}
