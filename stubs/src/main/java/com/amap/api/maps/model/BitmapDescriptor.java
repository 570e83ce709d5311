// Stands in for AMap's BitmapDescriptor (com.amap.api.maps.model): an icon for the map, which draws nothing.
package com.amap.api.maps.model;

public final class BitmapDescriptor {
}
