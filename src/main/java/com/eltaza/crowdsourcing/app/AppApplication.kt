/*
 * Process start-up: stores this application for static access, then sets up the activity stack,
 * MMKV storage, toasts, crash reporting, optional logging and the HTTP client with its token and
 * host. Constants.application is assigned here and the task database reads it, so this assignment
 * must come before any database use.
 */
package com.eltaza.crowdsourcing.app

import android.app.Application
import com.eltaza.crowdsourcing.manager.ActivityManager
import com.eltaza.crowdsourcing.other.AppConfig
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.DebugLoggerTree
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.eltaza.crowdsourcing.other.ToastLogInterceptor
import com.eltaza.crowdsourcing.other.ToastStyle
import com.hjq.http.EasyConfig
import com.hjq.http.config.IRequestServer
import com.hjq.toast.ToastUtils
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV
import okhttp3.OkHttpClient
import timber.log.Timber

/**
 * 应用入口：活动栈、MMKV、吐司、Bugly、日志和网络请求框架
 */
class AppApplication : Application() {

    companion object {
        @JvmField
        var application: AppApplication? = null

        @JvmStatic
        fun getApplication(): AppApplication = application!!
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        Constants.application = this
        // Registered in Application.onCreate, before any activity is created, so the stack records
        // every activity.
        ActivityManager.getInstance().init(this)
        MMKV.initialize(this)
        ToastUtils.init(this, ToastStyle())
        ToastUtils.setInterceptor(ToastLogInterceptor())
        CrashReport.initCrashReport(this, AppConfig.buglyId, AppConfig.isDebug)
        if (AppConfig.isLogEnable) {
            Timber.plant(DebugLoggerTree())
        }
        // 每个请求带上保存的 token（在请求时读取，登录后即生效）
        val client = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("token", LoginUserInfo.token).build()) }
            .build()
        // 默认域名在每次请求时读取，开发者模式切换后即生效
        EasyConfig.with(client).setServer(IRequestServer { AppConfig.hostUrl }).into()
    }
}
