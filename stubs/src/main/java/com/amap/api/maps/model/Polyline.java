// Stands in for AMap's Polyline (com.amap.api.maps.model): kept on the map until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Object> mOverlays;

    public Polyline(List<Object> overlays) {
        mOverlays = overlays;
    }

    public void remove() {
        mOverlays.remove(this);
    }
}
