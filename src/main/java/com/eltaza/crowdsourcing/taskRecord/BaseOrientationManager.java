/*
 * Keeps a location marker on an AMap map and turns the view to follow the heading.
 * registerMapListeners stores the map, installs a gesture listener and a LocationManager listener,
 * draws the marker and schedules a delayed recentre. Each non-null location update goes through
 * autoRefreshOrientation, which moves the marker, rotates the camera bearing and recentres the
 * camera. A scroll sets justRefreshMarker, which stops that recentring. It also schedules
 * autoGoBackRunnable, which later animates back to the location and clears the flag.
 * refreshOrientation offers the other mode, in which the marker rotates and the map does not.
 */
package com.eltaza.crowdsourcing.taskRecord;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.AMapGestureListener;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.eltaza.crowdsourcing.R;
import com.eltaza.crowdsourcing.map.LocationCallback;
import com.eltaza.crowdsourcing.map.LocationManager;

public class BaseOrientationManager {

    private static final String TAG = "BaseOrientationManager";

    /**
     * Created with the no-argument constructor when the class is initialised, so it uses that
     * thread's looper and is shared by every instance; removeCallbacks matches by Runnable
     * identity, so one instance's call cancels only its own runnable.
     */
    private static Handler mHandler = new Handler();

    /**
     * When true, each newly created marker has its info window disabled.
     */
    private boolean autoHideInfoWindow = true;
    private boolean useMatch = false;

    AMap aMap;
    AMapLocation currentLocation;

    /**
     * Last bearing applied by the low-speed branch of refreshMapOrientation; changes of MinDegree
     * or less from it are skipped.
     */
    private float lastMapRotate = 0;
    private Marker mDirectionMarker = null;

    private static final int MinDegree = 10;

    /**
     * Set by a scroll; while true, autoRefreshOrientation does not move the camera.
     * autoGoBackRunnable clears it.
     */
    private boolean justRefreshMarker = false;

    public enum ScreenOrientation {HORIZONTAL, VERTICAL}

    private ScreenOrientation mScreenOritation;

    /**
     * Compared with AMapLocation.getSpeed(); above it, the location's bearing is applied without
     * the MinDegree filter.
     */
    private static final int MinSpeed = 4;

    /**
     * HORIZONTAL adds 90 degrees to the map rotation in the low-speed branch of
     * refreshMapOrientation.
     */
    public BaseOrientationManager(Context context, ScreenOrientation screenOritation, boolean autoHideInfoWindow) {
        mScreenOritation = screenOritation;
        this.autoHideInfoWindow = autoHideInfoWindow;
    }

    public BaseOrientationManager(Context context, ScreenOrientation mScreenOritation) {
        this(context, mScreenOritation, true);
    }

    /**
     * Clears justRefreshMarker and animates the camera back to the current location. With no
     * location it returns before clearing the flag, so recentring stays blocked until a later
     * scroll reschedules this.
     */
    Runnable autoGoBackRunnable = new Runnable() {
        @Override
        public void run() {
            if (aMap != null) {
                AMapLocation loc = null;
                if (useMatch) {
                    loc = currentLocation;
                } else {
                    loc = LocationManager.Companion.getInstance().getMapLocation();
                }
                if (loc == null) return;
                if (justRefreshMarker) {
                    justRefreshMarker = false;
                }
                aMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(loc.getLatitude(), loc.getLongitude())));
            }
        }
    };

    /**
     * Forwards each non-null update to autoRefreshOrientation with whatever map was last passed to
     * registerMapListeners.
     */
    private LocationCallback locationListener = new LocationCallback() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null && !useMatch) {
                autoRefreshOrientation(aMap, aMapLocation);
            }

        }

        @Override
        public void activate() {

        }

        @Override
        public void deactivate() {

        }


    };

    /**
     * Disabled by default. In that case a scroll sets justRefreshMarker but never schedules the
     * runnable, so recentring stays off until setJustRefreshMarker(false) is called.
     */
    private boolean autoGoBackEnabled = false;
    /**
     * Seconds; autoGoBack multiplies by 1000, so the default 10 gives a 10000 ms delay.
     */
    private int autoGoBackInterval = 10;

    public BaseOrientationManager setAutoGoBackEnable(boolean enable) {
        autoGoBackEnabled = enable;
        return this;
    }

    private void autoGoBack() {
        if (autoGoBackEnabled) {
            // Removing the pending run first makes repeated scrolls restart the countdown, so the
            // recentre comes one interval after the last scroll instead of stacking.
            mHandler.removeCallbacks(autoGoBackRunnable);
            mHandler.postDelayed(autoGoBackRunnable, autoGoBackInterval * 1000);
        }
    }

    /**
     * Only onScroll acts: it suspends recentring and starts the countdown back.
     */
    private AMapGestureListener tencentMapGestureListener = new AMapGestureListener() {
        @Override
        public void onDoubleTap(float v, float v1) {

        }

        @Override
        public void onSingleTap(float v, float v1) {

        }

        @Override
        public void onFling(float v, float v1) {

        }

        @Override
        public void onScroll(float v, float v1) {
            setJustRefreshMarker(true);
            autoGoBack();

        }

        @Override
        public void onLongPress(float v, float v1) {
        }

        @Override
        public void onDown(float v, float v1) {

        }

        @Override
        public void onUp(float v, float v1) {
        }

        @Override
        public void onMapStable() {

        }
    };


    public int getAutoGoBackInterval() {
        return autoGoBackInterval;
    }

    public BaseOrientationManager setAutoGoBackInterval(int interval) {
        autoGoBackInterval = interval;
        return this;
    }


    private LatLng[] locations = new LatLng[2];


    /**
     * Attaches the gesture and location listeners, draws the marker at LocationManager's current
     * location and starts the recentre countdown. With a null map it only stores the null.
     */
    public BaseOrientationManager registerMapListeners(final AMap aMap) {
        this.aMap = aMap;
        if (aMap != null) {
            aMap.setAMapGestureListener(tencentMapGestureListener);
            LocationManager.Companion.getInstance().setListener(locationListener);
            // The first draw uses refreshOrientation, which rotates the marker; later location
            // updates use refreshMapOrientation, which resets the marker rotation to 0 and turns
            // the map.
            refreshOrientation(aMap, LocationManager.Companion.getInstance().getMapLocation());
            autoGoBack();
        }
        return this;
    }


    /**
     * Detaches the gesture and location listeners and removes the marker; the next refresh creates
     * a new one.
     */
    public void unregisterMapListeners() {
        if (aMap != null) {
            aMap.setAMapGestureListener(null);
        }
        // The location listener is removed even when no map was registered.
        LocationManager.Companion.getInstance().removeListener();
        if (mDirectionMarker != null) {
            mDirectionMarker.remove();
            mDirectionMarker = null;
        }
    }

    public boolean isJustRefreshMarker() {
        return justRefreshMarker;
    }

    public BaseOrientationManager setJustRefreshMarker(boolean justRefreshMarker) {
        this.justRefreshMarker = justRefreshMarker;
        return this;
    }


    /**
     * The marker rotation is the location bearing plus the camera bearing. For example, a bearing
     * of 30 with a camera bearing of 90 gives 120. A NaN camera bearing counts as 0.
     */
    public void refreshOrientation(AMap aMap, AMapLocation tencentLocation) {
        if (aMap == null || tencentLocation == null) {
            return;
        }
        try {
            // The marker is created lazily, with the icon point at 78% of its height placed on the
            // location. If addMarker returns null, the method returns and creation is retried on
            // the next call.
            if (mDirectionMarker == null) {
                mDirectionMarker = aMap.addMarker(new MarkerOptions()
                        .position(new LatLng(tencentLocation.getLatitude(), tencentLocation.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_location))
                        .anchor(0.5f, 0.78f)
                        .zIndex(5));
                if (mDirectionMarker == null) {
                    return;
                }
                mDirectionMarker.setObject("");
                if (autoHideInfoWindow) {
                    mDirectionMarker.setInfoWindowEnable(false);
                }
            } else {
                mDirectionMarker.setPosition(new LatLng(tencentLocation.getLatitude(), tencentLocation.getLongitude()));
            }

            // 方向跟随地图
            float mapDirection = 0;
            mapDirection = aMap.getCameraPosition() != null ? aMap.getCameraPosition().bearing : 0;
            mapDirection = Double.isNaN(mapDirection) ? 0 : mapDirection;

            float direction = 0;
            int extra = 0;
            // Above MinSpeed the location's own bearing is used. Otherwise the same bearing is
            // used, plus extra, which is always 0 here.
            if (tencentLocation.getSpeed() > MinSpeed) {
                direction = tencentLocation.getBearing();
                Log.d(TAG, "refreshOrientation  Speed > MinSpeed , direction---> " + direction);
            } else {
                direction = tencentLocation.getBearing() + extra;
                Log.d(TAG, "refreshOrientation  Speed <= MinSpeed , direction---> " + direction + " + extra----> " + extra);
            }
            mDirectionMarker.setRotateAngle(direction + mapDirection);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (mDirectionMarker != null) {
                    mDirectionMarker.remove();
                    mDirectionMarker = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public BaseOrientationManager refreshMapOrientation(AMap aMap, AMapLocation tencentLocation) {
        if (aMap == null || tencentLocation == null) {
            return this;
        }
        try {
            if (mDirectionMarker == null) {
                mDirectionMarker = aMap.addMarker(new MarkerOptions()
                        .position(new LatLng(tencentLocation.getLatitude(), tencentLocation.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_location))
                        .anchor(0.5f, 0.78f)
                        .zIndex(5));
                if (mDirectionMarker == null) {
                    return this;
                }
                mDirectionMarker.setObject("");
                if (autoHideInfoWindow) {
                    mDirectionMarker.setInfoWindowEnable(false);
                }
            } else {
                mDirectionMarker.setPosition(new LatLng(tencentLocation.getLatitude(), tencentLocation.getLongitude()));
            }

            // In this mode the marker stays unrotated and the map is turned instead.
            mDirectionMarker.setRotateAngle(0);

            // When moving fast with a valid bearing, the camera bearing is set to the negated
            // bearing on every update, without the MinDegree check and without updating
            // lastMapRotate.
            if (tencentLocation.getSpeed() > MinSpeed && !Double.isNaN(tencentLocation.getBearing())) {
                aMap.animateCamera(CameraUpdateFactory.changeBearing(-tencentLocation.getBearing()));
                Log.d(TAG, "refreshMapOrientation  Speed > MinSpeed");
            } else {
                float direction = tencentLocation.getBearing();
                // Example in HORIZONTAL with bearing 20: newRotate is -110. If lastMapRotate is
                // -105 the difference is 5, so nothing happens; from -90 the difference is 20, so
                // the map turns. A NaN bearing makes the comparison false, so the map is left
                // alone.
                float extra = (mScreenOritation == ScreenOrientation.HORIZONTAL ? 90 : 0);
                float newRotate = -(direction + extra);
                if (Math.abs(lastMapRotate - newRotate) > MinDegree) {
                    aMap.animateCamera(CameraUpdateFactory.changeBearing(newRotate));
                    lastMapRotate = newRotate;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (mDirectionMarker != null) {
                    mDirectionMarker.remove();
                    mDirectionMarker = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return this;
    }

    /**
     * After the marker and bearing update, the camera jumps to the location without animation,
     * unless a recent scroll set justRefreshMarker.
     */
    public BaseOrientationManager autoRefreshOrientation(AMap aMap, AMapLocation loc) {
        if (aMap == null || loc == null) {
            return this;
        }

        refreshMapOrientation(aMap, loc);

        if (!justRefreshMarker) {
            aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(loc.getLatitude(), loc.getLongitude())));
        }

        return this;
    }


}
