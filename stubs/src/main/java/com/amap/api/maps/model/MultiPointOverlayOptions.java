// Stands in for AMap's MultiPointOverlayOptions (com.amap.api.maps.model).
package com.amap.api.maps.model;

public final class MultiPointOverlayOptions {
    /**
     * Settings are ignored.
     */
    public MultiPointOverlayOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MultiPointOverlayOptions anchor(float u, float v) {
        return this;
    }
}
