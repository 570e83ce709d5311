/*
 * Names the api/bqx/taskHall endpoint; TaskHall holds its response, whose data is a nullable list
 * of TaskPoint in the same envelope as accept and commit.
 */
package com.eltaza.crowdsourcing.http.api

import com.eltaza.crowdsourcing.http.model.TaskPoint
import com.hjq.http.config.IRequestApi

class PoiTaskHallRequestApi : IRequestApi {
    override fun getApi(): String {
        return "api/bqx/taskHall"
    }

    data class TaskHall(
        var code: Int?,
        var data: List<TaskPoint>?,
        var desc: String?,
        var errTrace: String?,
        var success: Boolean?,
        var timeStamp: String?
    )
}
