/*
 * Describes the request that binds a WeChat account on the login host, with a JSON body. Its three
 * values are set one by one through setters that return nothing, so calls cannot be chained.
 */
package com.eltaza.crowdsourcing.http.api

import com.eltaza.crowdsourcing.other.Constants
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestHost
import com.hjq.http.config.IRequestType
import com.hjq.http.model.BodyType

/**
 * ClassName      :   WechatBindApi
 * Description    :   描 述：微信绑定
 */
class WechatBindApi : IRequestApi, IRequestType, IRequestHost {
    /**
     * All three values stay null until their setter is called.
     */
    private var headimgurl: String? = null
    private var nickname: String? = null
    private var unionid: String? = null

    /**
     * 请求类型
     */
    override fun getType(): BodyType {
        return BodyType.JSON
    }

    /**
     * These setters take non-null strings, so a value cannot be cleared back to null.
     */
    fun setHeadImgUrl(url: String) {
        this.headimgurl = url
    }

    fun setNickName(name: String) {
        this.nickname = name
    }

    fun setUnionId(id: String) {
        this.unionid = id
    }

    /**
     * 指定接口请求地址
     */
    override fun getApi(): String {
        return "bs-user/wx/app/wxBinding"
    }

    override fun getHost(): String {
        return Constants.LOGIN_HOST_URL
    }
}
