package com.eltaza.crowdsourcing.ui

import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.ui.activity.HomeActivity
import com.eltaza.crowdsourcing.ui.activity.LoginActivity
import com.tencent.mmkv.MMKV
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: a saved token goes to home when the server accepts it, else to login (one process). */
@RunWith(RobolectricTestRunner::class)
class SplashSavedTokenTest {
    @Test
    fun acceptedTokenGoesHomeRefusedGoesToLogin() {
        val server = Host.useServer()
        MMKV.defaultMMKV().encode("USER_TOKEN", server.login("13800000001"))
        Host.launcher()
        Host.open(HomeActivity::class.java)

        MMKV.defaultMMKV().encode("USER_TOKEN", "expired")
        Host.launcher()
        Host.open(LoginActivity::class.java)
    }
}
