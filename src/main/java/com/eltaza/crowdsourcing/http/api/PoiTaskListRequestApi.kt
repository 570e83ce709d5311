/*
 * Defines the task-list request: getApi gives the relative path, and TaskList models the response
 * envelope whose data holds TaskInfo entries.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

/**
 * 获取poi任务列表
 */
class PoiTaskListRequestApi : IRequestApi {

    override fun getApi(): String {
        return "api/bqx/userTaskList"
    }

    data class TaskList(
        var code: Int?,
        var data: List<TaskInfo>?,
        var desc: String?,
        var errTrace: String?,
        var success: Boolean?,
        var timeStamp: String?
    )

    /**
     * All fields are nullable, so callers must null-check values such as orderId or taskPrice
     * before using them.
     */
    data class TaskInfo(
        var pkgName: String?,
        var orderId: Long?,
        var orderStatus: Int?,
        var orderTime: String?,
        var pid: String?,
        var taskPrice: Double?,
        var taskType: Int?,
        var validTime: String?,
        var settlePrice: Double?
    )
}
