/*
 * Logout request to user/logout on the default host, with no parameters.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

class LogoutApi : IRequestApi {

    override fun getApi(): String {
        return "user/logout"
    }
}
