/*
 * Builds the user-check request that verifies a login token, sending it to the login host rather
 * than the default server, with the token placed in the path.
 */
package com.eltaza.crowdsourcing.http.api

import com.eltaza.crowdsourcing.other.Constants
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestHost

class TokenVerifyApi(private val token: String): IRequestApi,IRequestHost {
    override fun getHost(): String {
        return Constants.LOGIN_HOST_URL
    }
    override fun getApi(): String {
        return "bs-login/access/userCheck/${token}"
    }
}
