// Stands in for AMap's PolygonOptions (com.amap.api.maps.model).
package com.amap.api.maps.model;

public final class PolygonOptions {
    /**
     * Points and colours are not kept.
     */
    public PolygonOptions add(LatLng point) {
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        return this;
    }

    public PolygonOptions fillColor(int color) {
        return this;
    }
}
