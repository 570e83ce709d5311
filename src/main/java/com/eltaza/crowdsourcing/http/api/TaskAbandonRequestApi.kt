/*
 * Describes the task-cancel request: getApi gives the relative path, and TaskRes models the
 * response, whose data field is a nullable Boolean.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

/**
 * 任务放弃
 */
class TaskAbandonRequestApi : IRequestApi {

    override fun getApi(): String {
        return "app/cancelTask"
    }

     data class TaskRes(
        var code: Int?,
        var data: Boolean?,
        var desc: String?,
        var errTrace: String?,
        var success: Boolean?,
        var timeStamp: String?
    )
}
