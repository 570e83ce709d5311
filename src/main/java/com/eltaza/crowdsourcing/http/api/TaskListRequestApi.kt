/*
 * Describes the user task list request for EasyHttp: getApi supplies only a relative path, and the
 * nested data classes model a response envelope whose data field holds a list of TaskInfo entries,
 * every field nullable.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

class TaskListRequestApi : IRequestApi{

    override fun getApi(): String {
        // No IRequestHost is implemented here, so this path is resolved against the globally
        // configured server.
        return "app/userTaskList"
    }

    data class TaskList(
        var code: Int?,
        var data: List<TaskInfo>?,
        var desc: String?,
        var errTrace: String?,
        var success: Boolean?,
        var timeStamp: String?
    )

    data class TaskInfo(
        var pkgName: String?,
        var orderId: Long?,
        var orderStatus: Int?,
        var orderTime: String?,
        var pid: String?,
        var taskPrice: Double?,
        var taskType: Int?,
        var validTime: String?,
        var settlePrice: Double?,
    )

}
