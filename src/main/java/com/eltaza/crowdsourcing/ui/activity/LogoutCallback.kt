/*
 * Handles a successful logout reply from the settings screen by opening the login page and then
 * finishing the other open screens, keeping only the login page.
 */
package com.eltaza.crowdsourcing.ui.activity

import com.eltaza.crowdsourcing.http.model.HttpData
import com.eltaza.crowdsourcing.manager.ActivityManager
import com.hjq.http.listener.HttpCallback

internal class LogoutCallback(private val activity: SettingActivity) : HttpCallback<HttpData<Void?>>(activity) {
    override fun onSucceed(data: HttpData<Void?>) {// 跳转到登录页
        activity.startActivity(LoginActivity::class.java)
        // 销毁除登录页之外的所有界面
        ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)
    }
}
