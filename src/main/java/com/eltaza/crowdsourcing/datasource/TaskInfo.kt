package com.eltaza.crowdsourcing.datasource

/**
 * task_id is "-1" unless given. It and the lat/lng bounds are the only mutable fields.
 */
data class TaskInfo(
    val ext_id: String,
    var task_id: String = "-1",
    val is_collect: Int,
    val lane_num: String?,
    val link_attributes: String,
    val link_id: String,
    val link_level: String,
    val road_id: String,
    val track: String,
    var maxLat: Double,
    var maxLng: Double,
    var minLat: Double,
    var minLng: Double,
    val uflag: String
)
