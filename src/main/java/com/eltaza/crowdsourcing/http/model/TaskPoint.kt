package com.eltaza.crowdsourcing.http.model

import com.amap.api.maps.model.LatLng
import com.eltaza.crowdsourcing.cluster.ClusterItem

/**
 * 任务大厅里的一个任务点；X 是经度，Y 是纬度，价格单位是分
 */
data class TaskPoint(
    var pkgName: String?,
    var pid: String?,
    var collectCycle: Int,
    var taskPosX: Double,
    var taskPosY: Double,
    var taskPrice: Double,
    var taskType: Int,
    var endTime: String?,
    var linkInfoTrackList: List<String>?,
    var pkgOrderId: Long?,
    var description: String?,
    var state: Int,
    var lastLocLat: Double,
    var lastLocLng: Double,
    var boundary: String?
) : ClusterItem {
    // 没有字段，Gson 不会写它
    override val position: LatLng
        get() = LatLng(taskPosY, taskPosX)
}
