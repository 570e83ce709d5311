/*
 * Groups map points into cluster markers and redraws them when the items are replaced or the
 * camera stops. Each pass removes the old markers and converts the pixel radius to meters at the
 * current zoom. It then puts each item into the first cluster whose center is close enough and
 * adds one marker per cluster, with that Cluster as its object. The constructor takes over the
 * map's marker click listener.
 */
package com.eltaza.crowdsourcing.cluster

import android.content.Context
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions

/**
 * 地图点聚合：当前缩放下相距不到 clusterSize 像素的点并成一个 marker，marker 的 object 是它的 Cluster
 */
class ClusterOverlay(
    private val aMap: AMap,
    items: List<ClusterItem>?,
    private val clusterSize: Int,
    private val context: Context?
) {
    private var items: List<ClusterItem> = items ?: emptyList()
    private val markers = ArrayList<Marker>()
    private var render: ClusterRender? = null
    private var clickListener: ClusterClickListener? = null

    init {
        aMap.setOnMarkerClickListener { marker ->
            val cluster = marker.`object` as? Cluster ?: return@setOnMarkerClickListener false
            clickListener?.onClick(marker, cluster.clusterItems)
            true
        }
    }

    fun setClusterRenderer(render: ClusterRender) {
        this.render = render
    }

    fun setOnClusterClickListener(listener: ClusterClickListener) {
        clickListener = listener
    }

    fun setClusters(items: List<ClusterItem>?) {
        this.items = items ?: emptyList()
        assignClusters()
    }

    // 移动中不重算，停下后再聚合
    fun onCameraChange(position: CameraPosition?) {
    }

    fun onCameraChangeFinish(position: CameraPosition?) {
        assignClusters()
    }

    fun onDestroy() {
        for (marker in markers) {
            marker.remove()
        }
        markers.clear()
    }

    private fun assignClusters() {
        onDestroy()
        // 聚合半径换算成米
        val distance = aMap.scalePerPixel * clusterSize
        val clusters = ArrayList<Cluster>()
        for (item in items) {
            // A center stays at its first item, so results depend on item order. An item near no
            // existing center starts a new cluster.
            val cluster = clusters.firstOrNull { AMapUtils.calculateLineDistance(it.centerLatLng, item.position) < distance }
                ?: Cluster(item.position).also { clusters.add(it) }
            cluster.clusterItems.add(item)
        }
        for (cluster in clusters) {
            // Without a renderer the marker is a TextView with the count and no background.
            val view = render?.getView(cluster) ?: TextView(context).apply {
                text = cluster.clusterCount.toString()
                background = render?.getDrawAble(cluster.clusterCount)
            }
            val marker = aMap.addMarker(MarkerOptions().anchor(0.5f, 0.5f).position(cluster.centerLatLng)
                .icon(BitmapDescriptorFactory.fromView(view)))
            marker.`object` = cluster
            markers.add(marker)
        }
    }
}
