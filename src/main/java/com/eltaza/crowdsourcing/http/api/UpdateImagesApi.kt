/*
 * Describes a multi-file upload sent as a form body. The host is chosen by
 * Constants.DEVELOP_STATE, and each request runs on its own OkHttpClient with shorter timeouts.
 * Callers set the image, MIME type and task, order and group identifiers, plus the file name and
 * type, through setters before sending. The request parameters are taken from this object's
 * fields. resInfo models the reply, where data is a single string.
 */
package com.eltaza.crowdsourcing.http.api

import com.eltaza.crowdsourcing.other.Constants
import com.hjq.http.EasyConfig
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestClient
import com.hjq.http.config.IRequestServer
import com.hjq.http.model.BodyType

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

class UpdateImagesApi   : IRequestApi,IRequestServer,IRequestClient {

    /**
     * FORM sends the fields as form parameters instead of a JSON body.
     */
    override fun getType(): BodyType? {
        return BodyType.FORM
    }

    /**
     * newBuilder copies the global client's settings and shares its connection pool, so the
     * timeouts changed here leave the shared client untouched. Every call builds a fresh client.
     */
    override fun getClient(): OkHttpClient {
        // 这里使用EasyHttp内部配置好的OkHttpClient
        val builder = EasyConfig.getInstance().client.newBuilder()
        // 设置请求超时时间
        builder.readTimeout(5000, TimeUnit.MILLISECONDS)
        builder.writeTimeout(5000, TimeUnit.MILLISECONDS)
        // All three timeouts are 5000 ms, so a stalled connect, write or read fails after 5
        // seconds.
        builder.connectTimeout(5000, TimeUnit.MILLISECONDS)
        // 自动构建 OkHttpClient 对象
        return builder.build()
    }

    /**
     * When DEVELOP_STATE is true the test host is used, otherwise the production host.
     */
    override fun getHost(): String {
        return if (Constants.DEVELOP_STATE){
            "https://annotation-api-test.example/"
        }else{
            "https://annotation-api.example/"
        }
    }

    override fun getApi(): String {
        return "bs-mgr-web/files"
    }

    fun setMimeType(type: String){
        this.mimeType = type
    }

    private var image: File? = null

    /**
     * Unlike UpdateImageApi.setImage, this takes a non-null File and returns this so calls can be
     * chained.
     */
    fun setImage(image: File): UpdateImagesApi {
        this.image = image
        return this
    }

    private var mimeType: String? = null

    private val strategy = "pub_read"

    private var taskID: String = ""

    fun setTaskID(id: String){
        this.taskID = id
    }

    private var orderID: String = ""

    fun setOrderID(id: String){
        this.orderID = id
    }

    private var groupID: String = ""

    fun setGroupID(id: String){
        this.groupID = id
    }

    private var fileName: String = ""

    fun setFileName(name: String){
        this.fileName = name
    }

    private var fileType: String = ""

    fun setFileType(type: String){
        this.fileType = type
    }

    /**
     * In the reply, data is a single nullable string rather than a list.
     */
    data class resInfo(
        var code: Int?,
        var data: String?,
        var desc: String?,
        var errTrace: String?,
        var success: Boolean?,
        var timestamp: String?,
    )


}
