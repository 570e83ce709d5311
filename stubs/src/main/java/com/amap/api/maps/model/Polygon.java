// Stands in for AMap's Polygon (com.amap.api.maps.model): kept on the map until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class Polygon {
    private final List<Object> mOverlays;

    public Polygon(List<Object> overlays) {
        mOverlays = overlays;
    }

    public void remove() {
        mOverlays.remove(this);
    }
}
