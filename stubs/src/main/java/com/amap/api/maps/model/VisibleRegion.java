// Stands in for AMap's VisibleRegion (com.amap.api.maps.model).
package com.amap.api.maps.model;

/** The corners of the shown area that callers read: near = bottom, far = top. */
public final class VisibleRegion {
    public final LatLng nearRight;
    public final LatLng farLeft;

    public VisibleRegion(LatLng nearRight, LatLng farLeft) {
        this.nearRight = nearRight;
        this.farLeft = farLeft;
    }
}
