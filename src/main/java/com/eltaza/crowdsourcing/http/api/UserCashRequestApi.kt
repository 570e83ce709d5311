/*
 * Requests the user/finish_count endpoint for the uid given to setUid, which returns this for
 * chaining and keeps null as null. CashRes wraps the response, and its UserCashInfo carries a
 * finish count and a price sum.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

class UserCashRequestApi : IRequestApi{

    private var uid : String?= null

    fun setUid(uid: String?) : UserCashRequestApi {
        this.uid = uid
        return this
    }

    override fun getApi(): String {
        return "user/finish_count"
    }


    data class CashRes(
        var code: Int?,
        var data: UserCashInfo?,
        var desc: String?,
        var errTrace: String?,
        var success: Boolean?,
        var timeStamp: String?
    )

    data class UserCashInfo(
        var finish_count: Int?,
        var price_sum: Float?
    )
}
