/*
 * Moves an AMap camera by zoom steps, to the shared LocationManager position, or to a given point.
 * With follow enabled, each finished camera move restarts a 10-second timer on a Handler, and when
 * it fires the map recentres on the current location. destroy() removes any pending recentring
 * message.
 */
package com.eltaza.crowdsourcing.taskRecord;

import android.os.Handler;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.eltaza.crowdsourcing.map.LocationManager;

public class MapOperator implements ICameraPositionAction {

    private AMap aMap;
    private boolean mFollowEnable = false;
    /**
     * -1 means no default zoom; moveCamera applies a zoom only when it is above 0, so with this
     * value recentring keeps the current zoom.
     */
    private float mDefaultZoom = -1;

    public MapOperator(AMap tencentMap) {
        aMap = tencentMap;
    }

    public MapOperator(AMap tencentMap, boolean followEnable, float defaultZoom) {
        this(tencentMap);
        mDefaultZoom = defaultZoom;
        mFollowEnable = followEnable;
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void zoomIn() {
        aMap.moveCamera(CameraUpdateFactory.zoomIn());
    }

    public void zoomOut() {
        aMap.moveCamera(CameraUpdateFactory.zoomOut());
    }

    public void locate() {
        // Passing -1 recentres without changing zoom; nothing happens while no location is known.
        moveCamera(LocationManager.Companion.getInstance().getMapLocation(), -1);
    }

    @Override
    public void cameraChange(CameraPosition position) {

    }

    private static final int MSG_AUTO_BACK = 4097;

    /**
     * When the timer fires, a map zoomed above 14 keeps its zoom, while 14 or below is reset to
     * mDefaultZoom: zoom 12 with a default of 16 moves to 16, but with a default of -1 it stays at
     * 12.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_AUTO_BACK) {

                AMapLocation location = LocationManager.Companion.getInstance().getMapLocation();
                if (aMap != null) {
                    CameraPosition position = aMap.getCameraPosition();

                    if (position != null) {
                        if (position.zoom > 14) {
                            moveCamera(location, -1);
                        } else {
                            moveCamera(location, mDefaultZoom);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void cameraChangedFinished(CameraPosition position) {

        if (!mFollowEnable) {
            return;
        }

        // Removing the pending message before sending a new one means a stream of moves keeps
        // postponing, so recentring happens 10 s after the last move.
        mHandler.removeMessages(MSG_AUTO_BACK);
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_BACK, 10000);
    }

    private void moveCamera(AMapLocation location, float zoom) {

        if (location == null) {
            return;
        }
        // A zoom of zero or below only recentres and keeps the current zoom level.
        if (zoom > 0) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLatitude(), location.getLongitude()), zoom));
        } else {
            aMap.animateCamera(
                CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    public void moveMap(LatLng latLng) {
        aMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }
}
