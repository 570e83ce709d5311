// Stands in for AMap's AMapLocation (com.amap.api.location): a fix from the device's GPS provider.
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {

    public static final int LOCATION_TYPE_GPS = 1;

    public AMapLocation(Location location) {
        super(location);
    }

    /** 0: a good fix. */
    public int getErrorCode() {
        return 0;
    }

    public int getLocationType() {
        return LocationManager.GPS_PROVIDER.equals(getProvider()) ? LOCATION_TYPE_GPS : 0;
    }

    /** No reverse geocoding here. */
    public String getCity() {
        return null;
    }
}
