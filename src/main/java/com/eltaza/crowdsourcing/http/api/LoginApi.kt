/*
 * Login request to user/login on the default host, with phone and password set through chainable
 * setters. The library sends these fields as request parameters, and Bean holds the token from the
 * reply.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

class LoginApi  : IRequestApi{


    private var phone:String? = null

    private var password:String? = null

    fun setPhone(phone: String?):LoginApi{
        this .phone = phone
        return this
    }

    fun setPassword(password: String?):LoginApi{
        this .password = password
        return this
    }


    private var nickName: String? = null

    private var accessToken: String? = null

    private var uid: String? = null

    /**
     * Unlike setPhone and setPassword, these setters return Unit, so they cannot be chained and
     * must be called as separate statements.
     */
    fun setNickName(str: String) {
        this.nickName = str
    }

    fun setAccessToken(str: String) {
        this.accessToken = str
    }

    fun setUid(str: String) {
        this.uid = str
    }

    override fun getApi(): String {
        return "user/login"
    }

    class Bean {
        val token: String? = null
    }
}
