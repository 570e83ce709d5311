/*
 * Names the api/bqx/commit endpoint for committing a POI task; TaskRes carries a nullable Boolean
 * result in the common envelope.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

class PoiTaskCommitRequestApi : IRequestApi {
    override fun getApi(): String {
        return "api/bqx/commit"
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
