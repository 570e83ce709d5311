/*
 * Declares the start-record request: getApi gives the endpoint path, and TaskRes models the
 * response envelope whose data field is a plain Boolean.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

class TaskBeginRequestApi : IRequestApi{
    override fun getApi(): String {
        return "app/startRecord"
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
