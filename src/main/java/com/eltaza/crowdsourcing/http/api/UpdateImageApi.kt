/*
 * Describes a single-file upload to a fixed store host, with no test or production switch. Callers
 * fill the private fields through setters before sending the request. The request parameters are
 * taken from this object's fields. Only setImage returns the instance, so a chain of calls can
 * start with setImage but cannot continue past the other setters, which return Unit.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestServer

import java.io.File

class UpdateImageApi   : IRequestApi,IRequestServer{
    fun setMimeType(type: String){
        this.mimeType = type
    }

    override fun getApi(): String {
        return "bs-store/stores/files"
    }

    override fun getHost(): String {
        return "https://annotation-api.example/"
    }
    private var file: File? = null
    /**
     * A null file is accepted and simply leaves no image set.
     */
    fun setImage(image: File?): UpdateImageApi {
        file = image
        return this
    }

    private var mimeType: String? = null

    /**
     * Fixed for every instance; no setter changes it.
     */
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

}
