/*
 * Builds the registration request: getApi gives the relative path, the private fields hold the
 * request values, and Bean stands for the empty response.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

/**
 *    desc   : 注册接口
 */
class RegisterApi : IRequestApi {

    override fun getApi(): String {
        return "user/register"
    }

    private var phone: String? = null

    /**
     * Each setter returns this so calls can chain, as in setPhone(p).setCode(c).setPassword(w).
     */
    fun setPhone(phone: String?): RegisterApi {
        this.phone = phone
        return this
    }

    private var code: String? = null

    fun setCode(code: String?): RegisterApi {
        this.code = code
        return this
    }

    private var password: String? = null

    fun setPassword(password: String?): RegisterApi {
        this.password = password
        return this
    }

    // 接口返回的实体类
    class Bean
}
