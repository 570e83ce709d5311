/*
 * Describes one detail query for a single task, identified by pid, together with the response
 * types it is expected to return. The request class only builds the path, and the two data classes
 * give the shape of the reply: an outer status envelope whose data field holds the task record.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

class PoiTaskDetailRequestApi(private val pid: String) : IRequestApi {

    override fun getApi(): String {
        // The pid is interpolated as given into the query string, so pid "A1" yields
        // "api/bqx/taskDetail?pid=A1".
        return "api/bqx/taskDetail?pid=$pid"
    }

    /**
     * Every envelope field is nullable, so callers must null-check code, success and data before
     * use.
     */
    data class TaskDetail(
        var code: Int?,
        var data: TaskDetailInfo?,
        var desc: String?,
        var errTrace: String?,
        var success: Boolean?,
        var timeStamp: String?
    )

    /**
     * Only the fields declared with "?" may be null here; the rest are non-null Kotlin types.
     */
    data class TaskDetailInfo(
        var id: Int,
        var pid: String?,
        var sourceId: String,
        var packageName: String,
        var state: Int,
        var taskType: Int,
        var priority: Int,
        var planId: Int,
        var planName: String,
        var province: String,
        var city: String,
        var adCode: String,
        var region: Int,
        var awardPrice: Int,
        var taskPrice: Int,
        var lng: Double,
        var lat: Double,
        var picUrl: String,
        var collectCycle: Int,
        var deadLine: String?,
        var isSpecial: Int,
        var userList: String,
        var awardReason: String,
        var awardOperator: String,
        var distributeTime: String?,
        var createTime: String?,
        var updateTime: String?,
        var orderId: String?,
        var takeTime: String?,
        var uid: String,
        var commitTime: String?,
        var auditTime: String?,
        var releaseTime: String?,
        var payPrice: Int,
        var payTime: String?,
        var expireTime: String?,
        var hangTime: String?,
        var catalog: Int,
        var releaseReason: String,
        var taskPos: String?
    )
}
