// Stands in for AMap's LocationSource (com.amap.api.maps).
package com.amap.api.maps;

import android.location.Location;

/** What feeds the map's own location dot. */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
