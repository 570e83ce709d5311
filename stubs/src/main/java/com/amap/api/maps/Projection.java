// Stands in for AMap's Projection (com.amap.api.maps).
package com.amap.api.maps;

import com.amap.api.maps.model.VisibleRegion;

/**
 * Holds only the visible region, whereas AMap's Projection also maps screen points to LatLng and
 * back.
 */
public class Projection {
    private final VisibleRegion mVisibleRegion;

    Projection(VisibleRegion visibleRegion) {
        mVisibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return mVisibleRegion;
    }
}
