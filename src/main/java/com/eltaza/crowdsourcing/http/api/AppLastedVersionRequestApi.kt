/*
 * Describes the version-check request to app/appVersion on the default host and the shape of its
 * reply: a TaskRes wrapper whose data holds an appInfo with url, md5 and version.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

/**
 *    @desc   : 版本更新检测校验
 */
class AppLastedVersionRequestApi : IRequestApi {

    override fun getApi(): String {
        return "app/appVersion"
    }

    data class TaskRes(
        var code: Int?,
        var data: appInfo?,
        var desc: String?,
        var errTrace: String?,
        var success: Boolean?,
        var timeStamp: String?,

        )

    /**
     * Version is the only field declared non-nullable.
     */
    data class appInfo(
        var content: String?,
        var createTime: String?,
        var id: Int?,
        var md5: String?,
        var updateTime: String?,
        var url: String?,
        var version: String
    )

}
