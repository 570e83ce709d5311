// Stands in for AMap's Circle (com.amap.api.maps.model).
package com.amap.api.maps.model;

public final class Circle {
    private double mRadius;

    public Circle(CircleOptions options) {
        mRadius = options.mRadius;
    }

    /**
     * The centre is not kept.
     */
    public void setCenter(LatLng center) {
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }
}
