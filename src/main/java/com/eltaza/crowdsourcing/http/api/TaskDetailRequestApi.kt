/*
 * Names the task-detail endpoint path and models its reply: a status envelope wrapping one task
 * payload.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

class TaskDetailRequestApi : IRequestApi {

    override fun getApi(): String {
        return "app/taskDetail"
    }

    data class TaskDetail(var code: Int?, var data: TaskDetailInfo?, var desc: String?, var errTrace: String?, var success: Boolean?, var timeStamp: String?)

    /**
     * Unlike the envelope, the price fields and endTime are non-nullable here.
     */
    data class TaskDetailInfo(var boundary: String?, var pid: String?, var taskPrice: Int, var rewardPrice: Int,
                              var taskLevelPrice: Int, var emptyPrice: Int, var endTime: String)
}
