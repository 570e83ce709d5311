/*
 * Describes the api/bqx/took request for accepting a POI task, the TaskAccept envelope its
 * response parses into, and a per-request OkHttp client.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.EasyConfig
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestClient

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

class PoiTaskAcceptRequestApi :IRequestApi, IRequestClient {
    override fun getApi(): String {
        return "api/bqx/took"
    }

    data class TaskPointDetail(
        var msg: String?,
        var retCode: Int?,
        var orderId:Long?

    )
    data class TaskAccept(
        var code: Int?,
        var data: TaskPointDetail?,
        var desc: String?,
        var errTrace: String?,
        var success: Boolean?,
        var timeStamp: String?
    )
    /**
     * Starts from the global EasyConfig client via newBuilder, so shared settings carry over, then
     * caps read, write and connect at 5000 ms each for this call only.
     */
    override fun getClient(): OkHttpClient {
        val builder = EasyConfig.getInstance().client.newBuilder()
        builder.readTimeout(5000, TimeUnit.MILLISECONDS)
        builder.writeTimeout(5000, TimeUnit.MILLISECONDS)
        builder.connectTimeout(5000, TimeUnit.MILLISECONDS)
        return builder.build()
    }
}
