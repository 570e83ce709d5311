/*
 * Keeps the signed-in user's state in one shared object: token and userInfo are read from and
 * written to the default MMKV store on every access.
 */
package com.eltaza.crowdsourcing.other

import com.eltaza.crowdsourcing.http.api.UserInfoApi
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/**
 *
 *  desc    : 关于用户token,用户信息
 *
 */
object LoginUserInfo {
    var wxNickName: String=""
    var wxAvatar: String=""
    var userId: String=""

    var unionId: String = ""
    /**
     * Set only once, from the stored userInfo, when the object first loads; later changes to
     * userInfo do not update it.
     */
    var hasVerify: Boolean = userInfo?.idCard.isNullOrBlank().not()

    /**
     * Read from the stored token on each access.
     */
    val isLogin: Boolean get() = token.isBlank().not()


    var userInfo : UserInfoApi.UserInfo?
        get() {
            val data = MMKV.defaultMMKV().decodeString("USER_INFO")
            return Gson().fromJson(data?:"",UserInfoApi.UserInfo::class.java)
        }
        set(value) {
            MMKV.defaultMMKV().encode("USER_INFO",Gson().toJson(value))
        }

    var token: String
        get() {
            return MMKV.defaultMMKV().decodeString("USER_TOKEN")?:""
        }
        set(value) {
            MMKV.defaultMMKV().encode("USER_TOKEN",value)
        }


}
