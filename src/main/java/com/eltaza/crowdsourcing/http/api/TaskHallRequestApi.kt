/*
 * Names the task-hall endpoint path and models its reply, a status envelope carrying a list of
 * task points.
 */
package com.eltaza.crowdsourcing.http.api

import com.eltaza.crowdsourcing.http.model.TaskPoint
import com.hjq.http.config.IRequestApi

class TaskHallRequestApi : IRequestApi {

    override fun getApi(): String {
        return "app/taskHall"
    }

    data class TaskHall(var code: Int?, var data: List<TaskPoint>?, var desc: String?, var errTrace: String?, var success: Boolean?, var timeStamp: String?)
}
