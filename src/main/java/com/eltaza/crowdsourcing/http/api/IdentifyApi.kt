/*
 * Request to bs-user/users/idCard on the login host rather than the default host.
 */
package com.eltaza.crowdsourcing.http.api

import com.eltaza.crowdsourcing.other.Constants
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestHost
import com.hjq.http.config.IRequestType
import com.hjq.http.model.BodyType

class IdentifyApi  :IRequestApi,IRequestType ,IRequestHost{
    override fun getHost(): String {
        return Constants.LOGIN_HOST_URL
    }

    /**
     * 获取请求体类型
     */
    override fun getType(): BodyType {
        // Makes the library send the request body as JSON instead of form fields.
        return BodyType.JSON
    }
    override fun getApi(): String {
        return "bs-user/users/idCard"
    }
}
