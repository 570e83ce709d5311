/*
 * Names the relative app/uploadTrack endpoint and has no fields, host or client of its own.
 * UploadInfo models the response, whose data is a Boolean.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

class UploadInfoRequestApi() : IRequestApi{

    override fun getApi(): String {
        return "app/uploadTrack"
    }

    data class UploadInfo(
        var code: Int?,
        var data: Boolean?,
        var desc: String?,
        var errTrace: String?,
        var success: Boolean?,
        var timeStamp: String?
    )

}
