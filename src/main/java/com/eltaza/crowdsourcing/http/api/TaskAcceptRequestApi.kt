/*
 * Describes the accept-task request for the EasyHttp library. getApi gives the endpoint path, and
 * TaskAccept models the response envelope, whose data field holds a TaskPointDetail. getClient
 * supplies the OkHttp client used for this request in place of the global one.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.EasyConfig
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestClient
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class TaskAcceptRequestApi : IRequestApi, IRequestClient {
    override fun getApi(): String {
        return "app/acceptTask"
    }

    data class TaskAccept(
        var code: Int?,
        var data: TaskPointDetail?,
        var desc: String?,
        var errTrace: String?,
        var success: Boolean?,
        var timeStamp: String?
    )

    data class TaskPointDetail(
        var debugMsg: String?,
        var linkInfoTrackList: List<String>?,
        var pid: String?,
        var pkgOrderId: Long?,
        var pkgUrl: String?,
        var endTime: String,
        var result: Boolean?,
        var retCode: Int?,
        var userMsg: String?
    )
    
    override fun getClient(): OkHttpClient {
        /**
         * Built from the global client through newBuilder so its settings carry over. Only the
         * read, write and connect timeouts change, each set to 5000 ms.
         */
        val builder = EasyConfig.getInstance().getClient().newBuilder()
        //设置请求超时时间
        builder.readTimeout(5000,TimeUnit.MILLISECONDS)
        builder.writeTimeout(5000,TimeUnit.MILLISECONDS)
        builder.connectTimeout(5000,TimeUnit.MILLISECONDS)
        return builder.build()
    }

}
