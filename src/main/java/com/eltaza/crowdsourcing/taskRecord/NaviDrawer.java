/*
 * Draws a navigation route on an AMap: a start marker at the first point, an end marker at the
 * last and a polyline through all points, then zooms in. The fields keep the latest markers and
 * line so that stopNavi can remove them, clear the fields and zoom back out.
 */
package com.eltaza.crowdsourcing.taskRecord;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.eltaza.crowdsourcing.R;

import java.util.List;

public class NaviDrawer {

    private AMap aMap;

    public NaviDrawer(AMap tencentMap) {
        aMap = tencentMap;
    }

    private Marker start = null;
    private Marker end = null;
    private Polyline naviTrack = null;

    public void startNavi(List<LatLng> list) {

        // A null or empty list draws nothing but still zooms; a single point puts both markers on
        // the same spot.
        if(list != null && !list.isEmpty()){
            start = aMap.addMarker(new MarkerOptions()
                    .position(new LatLng(list.get(0).latitude, list.get(0).longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_navi_start))
                    .anchor(0.5f, 0.5f)
                    .zIndex(3));

            end = aMap.addMarker(new MarkerOptions()
                    .position(new LatLng(list.get(list.size() - 1).latitude,list.get(list.size() - 1).longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_navi_end))
                    .anchor(0.5f, 0.5f)
                    .zIndex(3));

            // NAVI_ZINDEX (1) puts the route above polygons (0) and below ordinary polylines (2)
            // and the markers drawn here at 3.
            naviTrack = aMap.addPolyline(new PolylineOptions()
                    .addAll(list)
                    .zIndex(PolyLineColors.NAVI_ZINDEX)
                    .color(0xFF00C47A)
                    .width(27.0f)
            );
        }


        // Zooms to 19, then shifts the view 60 pixels vertically.
        aMap.animateCamera(CameraUpdateFactory.zoomTo(19.0f));
        aMap.animateCamera(CameraUpdateFactory.scrollBy(0, 60));
    }

    public void stopNavi() {

        // Each item is checked and cleared, so calling stopNavi again, or before any startNavi,
        // removes nothing more.
        if(start != null){
            start.remove();
            start = null;
        }


        if(end != null){
            end.remove();
            end = null;
        }

        if(naviTrack != null){
            naviTrack.remove();
            naviTrack = null;
        }

        aMap.animateCamera(CameraUpdateFactory.zoomTo(16));
        // Scrolling by (0, 0) leaves the position unchanged; only the zoom to 16 has an effect.
        aMap.animateCamera(CameraUpdateFactory.scrollBy(0, 0));
    }
}
