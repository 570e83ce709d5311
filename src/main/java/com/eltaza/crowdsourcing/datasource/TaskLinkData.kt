/*
 * Non-Room holder of a task area with its boundary, point, mileage and replaceable TaskInfo list.
 */
package com.eltaza.crowdsourcing.datasource

data class TaskLinkData(
    val boundary: List<Boundary>,
    val city: String,
    val collect_standard: String,
    val lat: Double,
    val lng: Double,
    val name: String,
    val pid: String,
    val province: String,
    var task_info: List<TaskInfo>,
    val task_mile: Int
)
