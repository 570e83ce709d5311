// Stands in for AMap's CameraUpdate (com.amap.api.maps): a camera move, made by CameraUpdateFactory.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

import java.util.function.Function;

public final class CameraUpdate {
    private final Function<AMap, CameraPosition> mMove;

    CameraUpdate(Function<AMap, CameraPosition> move) {
        mMove = move;
    }

    CameraPosition apply(AMap map) {
        return mMove.apply(map);
    }
}
