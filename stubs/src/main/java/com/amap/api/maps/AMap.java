// Stands in for AMap's AMap (com.amap.api.maps): keeps the camera, what is added and the listeners; draws nothing.
// As the map does, it activates its location source once my-location is on, and deactivates it when destroyed.
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.AMapGestureListener;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MultiPointItem;
import com.amap.api.maps.model.MultiPointOverlay;
import com.amap.api.maps.model.MultiPointOverlayOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public static final int MAP_TYPE_NAVI = 4;

    /** Markers, polylines, polygons, circles and multi-point overlays, in the order added. */
    public final List<Object> overlays = new ArrayList<>();
    public OnCameraChangeListener cameraChangeListener;
    public OnMarkerClickListener markerClickListener;
    /** Told of the user's gestures on the map; nothing here touches the map, so a test plays them. */
    public AMapGestureListener gestureListener;
    public LocationSource locationSource;
    /** The last fix the location source gave the map's own location dot. */
    public android.location.Location myLocation;

    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mPosition = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    private boolean mMyLocationEnabled;

    AMap(View view) {
        mView = view;
    }

    public CameraPosition getCameraPosition() {
        return mPosition;
    }

    public void moveCamera(CameraUpdate update) {
        mPosition = update.apply(this);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(mPosition);
            cameraChangeListener.onCameraChangeFinish(mPosition);
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /** Moves at once, then calls back. */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void stopAnimation() {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** The map "loads" at once. */
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onMapLoaded);
    }

    public void setAMapGestureListener(AMapGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Points are drawn nowhere, so none is ever clicked. */
    public void setOnMultiPointClickListener(OnMultiPointClickListener listener) {
    }

    public void setLocationSource(LocationSource source) {
        if (mMyLocationEnabled && source != locationSource) {
            source.activate(location -> myLocation = location); // the fixes the dot shows
        }
        locationSource = source;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !mMyLocationEnabled && locationSource != null) {
            locationSource.activate(location -> myLocation = location);
        }
        mMyLocationEnabled = enabled;
    }

    /** MapView.onDestroy: the source stops. */
    void destroy() {
        if (mMyLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
    }

    public void setMyLocationStyle(MyLocationStyle style) {
    }

    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(overlays, options);
        overlays.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(overlays);
        overlays.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(overlays);
        overlays.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        overlays.add(circle);
        return circle;
    }

    public MultiPointOverlay addMultiPointOverlay(MultiPointOverlayOptions options) {
        MultiPointOverlay overlay = new MultiPointOverlay(overlays);
        overlays.add(overlay);
        return overlay;
    }

    /** Metres per screen pixel at the camera's zoom and latitude (256 px tiles, Web Mercator). */
    public float getScalePerPixel() {
        return (float) (156543.03392 * Math.cos(Math.toRadians(mPosition.target.latitude)) / Math.pow(2, mPosition.zoom));
    }

    /** The box around the camera target that the view's size shows at the camera's zoom. */
    public Projection getProjection() {
        double lngSpan = width() * degreesPerPixel(mPosition.zoom);
        double latSpan = height() * degreesPerPixel(mPosition.zoom) * Math.cos(Math.toRadians(mPosition.target.latitude));
        LatLng c = mPosition.target;
        return new Projection(new VisibleRegion(new LatLng(c.latitude - latSpan / 2, c.longitude + lngSpan / 2),
                new LatLng(c.latitude + latSpan / 2, c.longitude - lngSpan / 2)));
    }

    static double degreesPerPixel(float zoom) {
        return 360 / (256 * Math.pow(2, zoom));
    }

    int width() {
        return mView.getWidth() > 0 ? mView.getWidth() : mView.getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        return mView.getHeight() > 0 ? mView.getHeight() : mView.getResources().getDisplayMetrics().heightPixels;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMultiPointClickListener {
        boolean onPointClick(MultiPointItem item);
    }
}
