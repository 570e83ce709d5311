/*
 * Checks the Mine tab and settings screens: mine stores a token and opens home on MineFragment,
 * and the tests then log out, open the help and agreement pages, open and dismiss the unregister
 * dialog, and toggle developer mode from the about screen. page reads the URL the next
 * BrowserActivity's WebView loaded, and Host.open fetches each screen the app starts.
 */
package com.eltaza.crowdsourcing.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.ui.activity.AboutActivity
import com.eltaza.crowdsourcing.ui.activity.BrowserActivity
import com.eltaza.crowdsourcing.ui.activity.HomeActivity
import com.eltaza.crowdsourcing.ui.activity.LoginActivity
import com.eltaza.crowdsourcing.ui.activity.SettingActivity
import com.eltaza.crowdsourcing.ui.fragment.MineFragment
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** J36-J38 and the settings and help pages (J5), from the Mine tab. */
@RunWith(RobolectricTestRunner::class)
class SettingsAccountTest {
    private val server = Host.useServer()

    private fun mine(): HomeActivity {
        // Stored before home starts, so it opens signed in.
        MMKV.defaultMMKV().encode("USER_TOKEN", server.login("13800000011"))
        // Passing MineFragment makes home open on the Mine tab.
        HomeActivity.start(Host.app, MineFragment::class.java)
        return Host.open(HomeActivity::class.java)
    }

    private fun page(): String? =
        shadowOf(Host.open(BrowserActivity::class.java).findViewById<WebView>(R.id.wv_ui_browser)).lastLoadedUrl

    /** J36: settings' exit opens login and closes every other screen. */
    @Test
    fun logOut() {
        val home = mine()
        home.findViewById<View>(R.id.setting).performClick()
        val settings = Host.open(SettingActivity::class.java)
        settings.findViewById<View>(R.id.sb_setting_exit).performClick()
        Host.open(LoginActivity::class.java)
        // Both earlier screens finishing shows that exit closed the rest of the stack.
        assertTrue(home.isFinishing && settings.isFinishing)
    }

    /** J5: help (Mine) and the agreement (settings) open their pages. */
    @Test
    fun helpAndAgreementPages() {
        mine().findViewById<View>(R.id.help).performClick()
        assertEquals("https://app-test.crowd-help.example/help", page())
        // Settings is launched directly here, not reached from Mine.
        Host.launch<SettingActivity>(Intent(Host.app, SettingActivity::class.java))
            .findViewById<View>(R.id.sb_setting_agreement).performClick()
        assertEquals("https://app-test.example/", page())
    }

    /** J37: the unregister dialog asks twice, and either button only closes it. */
    @Test
    fun unregisterDialogOnlyCloses() {
        val settings = Host.launch<SettingActivity>(Intent(Host.app, SettingActivity::class.java))
        // The dialog is opened twice, once for each button.
        listOf(R.id.tv_ui_cancel, R.id.tv_ui_confirm).forEach {
            settings.findViewById<View>(R.id.un_register).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            // All texts in the dialog's window, in order: title, message and both buttons.
            val texts = Host.texts(dialog.window!!.decorView)
            assertEquals(listOf("请二次确认", "确认取消注册？取消注册会清空个人所有信息！", "确认删除", "返回"), texts)
            dialog.findViewById<View>(it).performClick()
            // 200 ms for the dismiss to take effect.
            Host.idle(200)
            assertFalse(dialog.isShowing)
        }
        assertFalse(settings.isFinishing)
        // Neither button starts a screen.
        assertNull(Host.nextStarted())
    }

    /** J38 + J4: about opens from Mine; quick taps on its door switch the mode only, not the servers. */
    @Test
    fun aboutDoorSwitchesModeOnly() {
        mine().findViewById<View>(R.id.about).performClick()
        val about = Host.open(AboutActivity::class.java)
        // Saved before switching so they can be compared after both series.
        val host = Constants.HOST_URL
        val login = Constants.LOGIN_HOST_URL
        // Eight taps switch developer mode on.
        repeat(8) { about.findViewById<View>(R.id.door).performClick() }
        Host.idle()
        assertTrue(Constants.DEVELOP_STATE)
        assertEquals("你已进入开发者模式", ShadowToast.getTextOfLatestToast())
        // One second separates the two series of taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        repeat(8) { about.findViewById<View>(R.id.door).performClick() }
        Host.idle()
        assertFalse(Constants.DEVELOP_STATE)
        assertEquals("你已退出开发者模式", ShadowToast.getTextOfLatestToast())
        // The URLs are unchanged: this door toggles only the mode.
        assertEquals(host, Constants.HOST_URL)
        assertEquals(login, Constants.LOGIN_HOST_URL)
    }
}
