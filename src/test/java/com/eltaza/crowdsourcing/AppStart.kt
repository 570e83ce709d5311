package com.eltaza.crowdsourcing

import android.app.Activity
import com.tencent.mmkv.MMKV
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): runs the app in its host. Settings: start.server (the server stand-in's address),
 * start.lat / start.lng (the device's position), start.token (a token the device has saved, if any).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Host.pointAt(System.getProperty("start.server", "http://127.0.0.1:8080"))
        // the token as the device keeps it, read by LoginUserInfo when the app first asks
        System.getProperty("start.token")?.let { MMKV.defaultMMKV().encode("USER_TOKEN", it) }
        Host.allowAll()
        Host.locate(System.getProperty("start.lat", "39.9087").toDouble(), System.getProperty("start.lng", "116.3975").toDouble())
        var screen: Activity? = Host.launcher()
        while (screen != null) {
            Host.idle(3000)
            println("== ${screen.javaClass.simpleName}: ${Host.texts(screen.window.decorView).joinToString(" | ")}")
            screen = Host.follow()
        }
    }
}
