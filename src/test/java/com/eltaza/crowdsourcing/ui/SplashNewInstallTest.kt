package com.eltaza.crowdsourcing.ui

import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.ui.activity.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: a new install goes from the splash screen to login. */
@RunWith(RobolectricTestRunner::class)
class SplashNewInstallTest {
    @Test
    fun newInstallGoesToLogin() {
        Host.useServer()
        Host.launcher()
        Host.open(LoginActivity::class.java)
    }
}
