// Stands in for AMap's PolylineOptions (com.amap.api.maps.model).
package com.amap.api.maps.model;

public final class PolylineOptions {
    /**
     * Points, width, colour and texture are not kept.
     */
    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        return this;
    }

    public PolylineOptions setCustomTexture(BitmapDescriptor texture) {
        return this;
    }
}
