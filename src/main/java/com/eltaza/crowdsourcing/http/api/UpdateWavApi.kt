/*
 * Describes a form-body upload request to the bs-store files endpoint on its own host, sent
 * through a client whose connect, read and write timeouts are each 5000 ms. The setters fill
 * private fields that EasyHttp reads to build the request parameters, so all of them must run
 * before the request is sent. The strategy field is fixed at pub_read. Only setWavFile returns
 * this for chaining. The nested resInfo models the upload response.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.EasyConfig
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestClient
import com.hjq.http.config.IRequestServer
import com.hjq.http.model.BodyType
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class UpdateWavApi : IRequestApi, IRequestServer, IRequestClient {
    private var file: File? = null
    private var mimeType: String? = null
    private val strategy: String = "pub_read"
    private var taskID: String = ""
    private var orderID: String = ""
    private var groupID: String = ""
    private var fileName: String = ""
    private var fileType: String = ""

    fun setMimeType(type: String) {
        this.mimeType = type
    }

    fun setWavFile(file: File): UpdateWavApi {
        this.file = file
        return this
    }

    fun setTaskID(id: String) {
        this.taskID = id
    }

    fun setOrderID(id: String) {
        this.orderID = id
    }

    fun setGroupID(id: String) {
        this.groupID = id
    }

    fun setFileName(name: String) {
        this.fileName = name
    }

    fun setFileType(type: String) {
        this.fileType = type
    }

    override fun getApi(): String {
        return "bs-store/stores/files"
    }

    override fun getHost(): String {
        return "https://annotation-api.example/"
    }

    /**
     * Sends the parameters as a form body rather than as JSON.
     */
    override fun getType(): BodyType {
        return BodyType.FORM
    }

    /**
     * Builds from a copy of the shared EasyConfig client via newBuilder, so these 5-second
     * timeouts apply only to this request and leave the global client unchanged.
     */
    override fun getClient(): OkHttpClient {
        val builder = EasyConfig.getInstance().client.newBuilder()
        builder.readTimeout(5000, TimeUnit.MILLISECONDS)
        builder.writeTimeout(5000, TimeUnit.MILLISECONDS)
        builder.connectTimeout(5000, TimeUnit.MILLISECONDS)
        return builder.build()
    }


    /**
     * 上传接口返回结果
     */
    data class resInfo(
        var code: Int?,
        var data: String?,
        var desc: String?,
        var errTrace: String?,
        var success: Boolean?,
        var timestamp: String?
    )

}
