// Stands in for AMap's CameraUpdateFactory (com.amap.api.maps).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/** Zoom is kept within 3..20; a null target leaves the camera where it is. */
public final class CameraUpdateFactory {

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(map -> to(map, target, map.getCameraPosition().zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(map -> to(map, target, zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(map -> to(map, null, zoom));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(map -> to(map, null, map.getCameraPosition().zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(map -> to(map, null, map.getCameraPosition().zoom - 1));
    }

    /** Moves the view by pixels: x to the right, y down. */
    public static CameraUpdate scrollBy(float x, float y) {
        return new CameraUpdate(map -> {
            CameraPosition p = map.getCameraPosition();
            // Pixels become degrees at one flat rate, scaled by the cosine of latitude for
            // north–south, rather than through the Mercator projection that AMap's map uses.
            double deg = AMap.degreesPerPixel(p.zoom);
            return to(map, new LatLng(p.target.latitude - y * deg * Math.cos(Math.toRadians(p.target.latitude)),
                    p.target.longitude + x * deg), p.zoom);
        });
    }

    /** Turns the map to the given bearing, in degrees. */
    public static CameraUpdate changeBearing(float bearing) {
        return new CameraUpdate(map -> {
            CameraPosition p = map.getCameraPosition();
            return new CameraPosition(p.target, p.zoom, p.tilt, bearing);
        });
    }

    /** Centres the bounds at the largest zoom that shows them inside the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            double lat = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            double latSpan = (bounds.northeast.latitude - bounds.southwest.latitude) / Math.cos(Math.toRadians(lat));
            // The fit uses the same flat degrees-per-pixel rate, not Mercator.
            double pixels = Math.max(lngSpan / (map.width() - 2 * padding), latSpan / (map.height() - 2 * padding));
            float zoom = (float) (Math.log(360 / (256 * pixels)) / Math.log(2));
            return to(map, new LatLng(lat, (bounds.southwest.longitude + bounds.northeast.longitude) / 2), zoom);
        });
    }

    private static CameraPosition to(AMap map, LatLng target, float zoom) {
        CameraPosition p = map.getCameraPosition();
        return new CameraPosition(target != null ? target : p.target, Math.max(3, Math.min(20, zoom)), p.tilt, p.bearing);
    }
}
