/*
 * Names the track-upload endpoint path and models its reply, whose data field is a single Boolean
 * result.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

class TaskGroupUploadRequestApi : IRequestApi {

    override fun getApi(): String {
        return "app/uploadTrack"
    }

    data class TaskRes(var code: Int?, var data: Boolean?, var desc: String?, var errTrace: String?, var success: Boolean?, var timeStamp: String?)
}
