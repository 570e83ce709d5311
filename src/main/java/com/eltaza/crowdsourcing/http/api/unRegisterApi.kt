/*
 * Describes the account deletion request at bs-user/admin/users, together with its response shape.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

/**
 * ClassName      :   unRegisterApi
 * Description    :   描 述：注销账户账号
 */
class unRegisterApi : IRequestApi {
    /**
     * 指定接口请求地址
     */
    override fun getApi(): String {
        return "bs-user/admin/users"
    }

    /**
     * Each field is nullable, so callers must check every value before using it.
     */
    data class unRes(
        var code:Int?,
        var message: String?,
        var data: String?,
    )
}
