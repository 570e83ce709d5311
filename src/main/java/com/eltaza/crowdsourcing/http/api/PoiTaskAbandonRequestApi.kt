/*
 * Task-abandon request to api/bqx/cancel with no parameters of its own. Its reply, TaskRes,
 * carries a Boolean in data.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

/**
 * 作业员放弃任务
 */

class PoiTaskAbandonRequestApi : IRequestApi {

    override fun getApi(): String {
        return "api/bqx/cancel"
    }

    data class TaskRes(
        var code: Int?,
        var data: Boolean?,
        var desc: String?,
        var errTrace: String?,
        var success: Boolean?,
        var timeStamp: String?,
    )
}
