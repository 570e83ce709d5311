/*
 * Phone verification request to bs-login/login/app/verify on the login host instead of the default
 * one. Phone and code are set through setters that return this, so they can be chained.
 */
package com.eltaza.crowdsourcing.http.api

import com.eltaza.crowdsourcing.other.Constants
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestHost
import com.hjq.http.config.IRequestType
import com.hjq.http.model.BodyType

class PhoneApi  :IRequestApi,IRequestType,IRequestHost{


    private var phone:String? = null
    private var code:String? = null

    override fun getHost(): String {
        return Constants.LOGIN_HOST_URL
    }

    fun setPhone(phone: String?):PhoneApi{
        this .phone = phone
        return this
    }

    fun setCode(code: String?):PhoneApi{
        this .code = code
        return this
    }


    /**
     * 获取请求体类型
     */
    override fun getType(): BodyType {
        // With JSON selected, the phone and code fields are sent as a JSON object rather than as
        // form parameters.
        return BodyType.JSON
    }

    override fun getApi(): String {
        return "bs-login/login/app/verify"
    }
}
