/*
 * Holds a cluster's fixed center and its items; the count is the list size.
 */
package com.eltaza.crowdsourcing.cluster

import com.amap.api.maps.model.LatLng

/**
 * 一个聚合：中心点和落在它范围内的点
 */
class Cluster(val centerLatLng: LatLng) {
    val clusterItems: MutableList<ClusterItem> = ArrayList()
    val clusterCount: Int
        get() = clusterItems.size
}
