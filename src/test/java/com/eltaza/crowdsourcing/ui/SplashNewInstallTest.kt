package com.eltaza.crowdsourcing.ui

import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.ui.activity.HomeActivity
import com.eltaza.crowdsourcing.ui.activity.LoginActivity
import com.tencent.mmkv.MMKV
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: a new install goes from the splash screen to login; once signed in, the next start (same process) goes home. */
@RunWith(RobolectricTestRunner::class)
class SplashNewInstallTest {
    @Test
    fun newInstallGoesToLogin() {
        val server = Host.useServer()
        Host.launcher()
        Host.open(LoginActivity::class.java)
        MMKV.defaultMMKV().encode("USER_TOKEN", server.login("13800003201")) // as the login screen saves it
        Host.launcher()
        Host.open(HomeActivity::class.java)
    }
}
