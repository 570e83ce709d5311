/*
 * Describes the request for WeChat login against the login host, sent with a JSON body. The union
 * id is fixed at construction and only appears in the path.
 */
package com.eltaza.crowdsourcing.http.api

import com.eltaza.crowdsourcing.other.Constants
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestHost
import com.hjq.http.config.IRequestType
import com.hjq.http.model.BodyType

/**
 * ClassName      :   WechatApi
 * Description    :   描 述：微信登录
 */
class WechatApi(private val unionId: String) : IRequestApi, IRequestType, IRequestHost {


    /**
     * 请求类型
     */
    override fun getType(): BodyType {
        return BodyType.JSON
    }

    /**
     * 指定接口请求地址
     */
    override fun getApi(): String {
        // The id is inserted into the path without escaping; for example, an id of abc gives
        // bs-login/login/app/wxLogin/abc.
        return "bs-login/login/app/wxLogin/${unionId}"
    }

    /**
     * 指定接口请求服务器域名
     */
    override fun getHost(): String {
        return Constants.LOGIN_HOST_URL
    }
}
