/*
 * Declares the order-commit request: getApi gives the endpoint path, and TaskRes models the
 * response envelope with a Boolean data field.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

class TaskCommitRequestApi : IRequestApi {
    override fun getApi(): String {
        return "app/orderCommit"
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
