/*
 * Receives a tapped cluster marker and the items grouped under it.
 */
package com.eltaza.crowdsourcing.cluster

import com.amap.api.maps.model.Marker

/**
 * 点击聚合 marker，传回它包含的点
 */
interface ClusterClickListener {
    fun onClick(marker: Marker?, clusters: List<ClusterItem>?)
}
