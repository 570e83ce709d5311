// Stands in for AMap's MyLocationStyle (com.amap.api.maps.model).
package com.amap.api.maps.model;

public final class MyLocationStyle {
    public MyLocationStyle myLocationType(int type) {
        return this;
    }
}
