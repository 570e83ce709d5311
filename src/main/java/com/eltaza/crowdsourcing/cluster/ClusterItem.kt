/*
 * A groupable map point; clustering reads only its position.
 */
package com.eltaza.crowdsourcing.cluster

import com.amap.api.maps.model.LatLng

/**
 * 可以参与聚合的点
 */
interface ClusterItem {
    val position: LatLng
}
