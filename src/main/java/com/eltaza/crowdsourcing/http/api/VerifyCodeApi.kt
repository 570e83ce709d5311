/*
 * Describes the request that checks a verification code at code/checkout, using the library's
 * default host since no host is given here.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

/**
 * ClassName      :   VerifyCodeApi
 * Description    :   描 述：校验验证码
 */
class VerifyCodeApi : IRequestApi {
    private var phone: String? = null
    private var code: String? = null
    /**
     * Both setters return this so they can be chained; null is stored as given.
     */
    fun setPhone(phone: String?): VerifyCodeApi {
        this.phone = phone
        return this
    }

    fun setCode(code: String?): VerifyCodeApi {
        this.code = code
        return this
    }

    /**
     * 指定接口请求地址
     */
    override fun getApi(): String {
        return "code/checkout"
    }


}
