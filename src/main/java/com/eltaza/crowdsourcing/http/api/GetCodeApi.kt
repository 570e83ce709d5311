/*
 * Request for a code tied to a phone number, sent to the login host instead of the default host.
 */
package com.eltaza.crowdsourcing.http.api

import com.eltaza.crowdsourcing.other.Constants
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestHost

class GetCodeApi :IRequestApi,IRequestHost{

    private var phone:String? = null


    override fun getHost(): String {
        return Constants.LOGIN_HOST_URL
    }

    /**
     * Returns this, so the call can be chained when the request is built.
     */
    fun setPhone(phone: String?):GetCodeApi{
        this .phone = phone
        return this
    }

    override fun getApi(): String {
        return "bs-login/access/code"
    }

}
