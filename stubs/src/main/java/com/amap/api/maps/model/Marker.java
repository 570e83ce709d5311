// Stands in for AMap's Marker (com.amap.api.maps.model).
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final List<Object> mOverlays;
    private LatLng mPosition;
    private float mRotateAngle;
    private Object mObject;

    public Marker(List<Object> overlays, MarkerOptions options) {
        mOverlays = overlays;
        mPosition = options.mPosition;
        mRotateAngle = options.mRotateAngle;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public float getRotateAngle() {
        return mRotateAngle;
    }

    public void setRotateAngle(float angle) {
        mRotateAngle = angle;
    }

    /**
     * The icon is dropped, since nothing is drawn.
     */
    public void setIcon(BitmapDescriptor icon) {
    }

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object object) {
        mObject = object;
    }

    public void setInfoWindowEnable(boolean enable) {
    }

    public void remove() {
        mOverlays.remove(this);
    }
}
