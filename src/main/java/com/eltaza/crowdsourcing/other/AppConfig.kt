/*
 * Holds read-only app settings and the logout flow. The debug and logging flags are fixed to
 * false, the host comes from Constants, and the remaining values come from BuildConfig. logOut
 * posts LogoutApi bound to the application lifecycle. Only onSucceed is overridden, so the app
 * opens the login screen and clears activities only when the request succeeds.
 */
package com.eltaza.crowdsourcing.other

import com.eltaza.crowdsourcing.BuildConfig
import com.eltaza.crowdsourcing.http.api.LogoutApi
import com.eltaza.crowdsourcing.http.model.HttpData
import com.eltaza.crowdsourcing.ui.activity.LoginActivity
import com.eltaza.crowdsourcing.app.AppApplication
import com.eltaza.crowdsourcing.manager.ActivityManager
import com.hjq.http.EasyHttp
import com.hjq.http.lifecycle.ApplicationLifecycle
import com.hjq.http.listener.HttpCallback

/**
 *    desc   : App 配置管理类
 */
object AppConfig {
    /**
     * This is a constant rather than a value derived from buildType, so it reads false in every
     * build variant.
     */
    val isDebug: Boolean
        get() = false

    val isLogEnable: Boolean
        get() = false

    /** App 域名  */
    val hostUrl: String
        get() = Constants.HOST_URL

    /** 包名 */
    val packageName: String
        get() = BuildConfig.APPLICATION_ID

    /** 版本名 */
    val versionName: String
        get() = BuildConfig.VERSION_NAME

    /** 版本码 */
    val versionCode: Int
        get() = BuildConfig.VERSION_CODE

    /** 构建类型  */
    val buildType: String
        get() = BuildConfig.BUILD_TYPE

    /** Bugly Id  */
    val buglyId: String
        get() = BuildConfig.BUGLY_ID

    fun logOut() {
        EasyHttp.post(ApplicationLifecycle()).api(LogoutApi())
            .request(object : HttpCallback<HttpData<Void>>(null) {
                override fun onSucceed(data: HttpData<Void>) {
                    // The application is passed as the context because the response may arrive
                    // after the calling screen has closed.
                    LoginActivity.start(AppApplication.getApplication())
                    // This runs after LoginActivity.start, with the LoginActivity class handed to
                    // ActivityManager.
                    ActivityManager.instance.finishAllActivities(
                        LoginActivity::class.java
                    )
                }
            })
    }
}
