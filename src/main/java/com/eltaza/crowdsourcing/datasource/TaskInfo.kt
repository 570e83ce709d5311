/*
 * Room entity storing a link's attributes, track and latitude/longitude bounding box for one task.
 */
package com.eltaza.crowdsourcing.datasource

import androidx.room.Entity

/**
 * The key is the pair, so one link may sit under several tasks.
 */
@Entity(tableName = "task_link_table", primaryKeys = ["task_id", "link_id"])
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
