// Stands in for AMap's MultiPointItem (com.amap.api.maps.model).
package com.amap.api.maps.model;

public final class MultiPointItem {
    public MultiPointItem(LatLng latLng) {
    }
}
