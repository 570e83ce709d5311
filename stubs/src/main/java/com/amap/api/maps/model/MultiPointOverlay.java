// Stands in for AMap's MultiPointOverlay (com.amap.api.maps.model): kept on the map until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class MultiPointOverlay {
    private final List<Object> mOverlays;

    public MultiPointOverlay(List<Object> overlays) {
        mOverlays = overlays;
    }

    public void setItems(List<MultiPointItem> items) {
    }

    public void remove() {
        mOverlays.remove(this);
    }
}
