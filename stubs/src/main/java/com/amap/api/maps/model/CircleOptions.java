// Stands in for AMap's CircleOptions (com.amap.api.maps.model).
package com.amap.api.maps.model;

public final class CircleOptions {
    double mRadius;

    /**
     * Only the radius is kept, and the other settings are dropped.
     */
    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }
}
