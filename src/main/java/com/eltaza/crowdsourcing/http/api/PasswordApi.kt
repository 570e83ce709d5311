/*
 * Password-change request to user/password, with phone, code and new password set in one chain.
 * Each setter returns this, and the library sends the fields as request parameters.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

/**
 *   修改密码
 */
class PasswordApi : IRequestApi {

    private var phone:String? = null

    private var code:String? = null

    private var password:String? = null

    fun setPhone(phone: String?):PasswordApi{
        this .phone = phone
        return this
    }

    fun setCode(code:String?):PasswordApi{
        this .code = code
        return this
    }

    fun setPassword(password: String?):PasswordApi{
        this .password = password
        return this
    }

    override fun getApi(): String {
        return "user/password"
    }
}
