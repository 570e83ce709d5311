/*
 * Drives the login screen against the local test server. fill sets the agreement box, phone and
 * code, click presses a view, and toastAfter idles until a condition holds and returns the latest
 * toast. The tests cover code login, the agreement and phone-length guards, the send button's
 * countdown, failed and refused logins, WeChat login through a stubbed Umeng account, the hidden
 * server switch and the agreement pages. Host.asked records outgoing requests; the tests that read
 * it clear it first.
 */
package com.eltaza.crowdsourcing.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.http.api.TaskHallRequestApi
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.eltaza.crowdsourcing.ui.activity.BrowserActivity
import com.eltaza.crowdsourcing.ui.activity.HomeActivity
import com.eltaza.crowdsourcing.ui.activity.LoginActivity
import com.eltaza.umeng.UmengClient
import com.eltaza.umeng.UmengLogin
import com.hjq.http.EasyConfig
import com.hjq.http.EasyHttp
import com.hjq.http.body.JsonBody
import com.hjq.http.listener.HttpCallback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.time.Duration

/** J2-J5 on the login screen, and the rules its buttons rest on. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Initialised in declaration order, so the server is in use before the login activity
     * launches.
     */
    private val server = Host.useServer()
    private val login: LoginActivity = Host.launch(Intent(Host.app, LoginActivity::class.java))
    /**
     * A getter, so each read looks up the live view's current text and enabled state.
     */
    private val send: TextView get() = login.findViewById(R.id.cv_phone_reset_countdown)

    private fun fill(phone: String, code: String = "", ticked: Boolean = true) {
        login.findViewById<CheckBox>(R.id.checkBox).isChecked = ticked
        login.findViewById<EditText>(R.id.phoneIn).setText(phone)
        login.findViewById<EditText>(R.id.et_phone_reset_code).setText(code)
    }

    private fun click(id: Int) = login.findViewById<View>(id).performClick()

    /**
     * By default it waits for any toast; it returns the latest toast's text, or null if none
     * appeared.
     */
    private fun toastAfter(done: () -> Boolean = { ShadowToast.shownToastCount() > 0 }): String? {
        Host.idleUntil(done = done)
        return ShadowToast.getTextOfLatestToast()
    }

    /** J2: the code the server sent logs in: token saved, login closed, home open. */
    @Test
    fun phoneCodeLoginOpensHome() {
        Host.asked.clear()
        fill("13800000002")
        click(R.id.cv_phone_reset_countdown)
        assertEquals(login.getString(R.string.common_code_send_hint), toastAfter())
        // Logs in with the code the server generated for that phone.
        fill("13800000002", server.lastCode("13800000002"))
        click(R.id.phoneLog)
        Host.open(HomeActivity::class.java)
        assertTrue(login.isFinishing)
        assertTrue(LoginUserInfo.token.isNotBlank())
        // Every recorded request has to use HTTPS.
        assertTrue(Host.asked.isNotEmpty() && Host.asked.all { it.isHttps }) // the code and token go encrypted
    }

    /** Unticked agreement: each of the three buttons only warns. */
    @Test
    fun untickedAgreementOnlyWarns() {
        // An account is set so the WeChat button has something to log in with; with the box
        // unticked it should still only warn.
        UmengClient.setAccount(UmengLogin.LoginData("微信用户", "", "wx-unticked"))
        fill("13800000004", ticked = false)
        listOf(R.id.cv_phone_reset_countdown, R.id.phoneLog, R.id.tv_wechat).forEach { click(it) }
        Host.idle(500)
        // Three presses give three warnings.
        assertEquals(3, ShadowToast.shownToastCount())
        assertEquals("请阅读并勾选下方协议", ShadowToast.getTextOfLatestToast())
        // No code was generated and no screen was started.
        assertNull(server.lastCode("13800000004"))
        assertNull(Host.nextStarted())
    }

    /** A phone that isn't 11 characters shakes and warns, for both send and login; nothing is sent. */
    @Test
    fun phoneMustHave11Characters() {
        // Ten digits, one short of 11.
        fill("1380000000")
        click(R.id.cv_phone_reset_countdown)
        click(R.id.phoneLog)
        // The shake is an animation set on the phone field.
        assertNotNull(login.findViewById<EditText>(R.id.phoneIn).animation)
        Host.idle(500)
        // One warning per button.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(login.getString(R.string.common_phone_input_error), ShadowToast.getTextOfLatestToast())
        assertNull(server.lastCode("1380000000"))
        assertNull(Host.nextStarted())
    }

    /** The countdown runs a second at a time and ends; a refused login stops it and shows the server's message. */
    @Test
    fun countdownAndRefusedLogin() {
        fill("13800000005")
        click(R.id.cv_phone_reset_countdown)
        // The countdown starts once the send is accepted, which disables the button.
        Host.idleUntil { !send.isEnabled }
        assertEquals("60 秒", send.text.toString())
        // One second of looper time takes the label from 60 to 59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("59 秒", send.text.toString())
        // Another 60 seconds ends the countdown: the button is enabled and relabelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(send.isEnabled)
        assertEquals("获取验证码", send.text.toString())

        click(R.id.cv_phone_reset_countdown)
        Host.idleUntil { !send.isEnabled }
        fill("13800000005", "x")
        click(R.id.phoneLog)
        // A refused login re-enables the send button at once, mid-countdown.
        assertTrue(send.isEnabled)
        // Waits for this exact text because the code-sent toast is shown first.
        assertEquals("验证码错误", toastAfter { ShadowToast.getTextOfLatestToast() == "验证码错误" })
        assertNull(Host.nextStarted())
    }

    /** A login whose request fails (no network) says so. */
    @Test
    fun failedLoginSaysSo() {
        val config = EasyConfig.getInstance()
        // Rebuilds the shared EasyHttp client with an interceptor that throws IOException on every
        // request, keeping the same server, so the login fails as it would offline.
        EasyConfig.with(config.client.newBuilder().addInterceptor { throw IOException("offline") }.build()).setServer(config.server).into()
        fill("13800000006", "1234")
        click(R.id.phoneLog)
        assertEquals("登录失败，请检查网络后重试", toastAfter())
    }

    /** J3: no account gives the sign-in error; unbound gives the 1005 message; bound logs in. */
    @Test
    fun wechatLogin() {
        // An empty phone with the agreement ticked, so the agreement check does not stop the
        // WeChat button.
        fill("")
        UmengClient.setAccount(null)
        click(R.id.tv_wechat)
        assertEquals("第三方登录出错：没有可用的微信账号", toastAfter())

        UmengClient.setAccount(UmengLogin.LoginData("微信用户", "", "wx-13800000003"))
        click(R.id.tv_wechat)
        val unbound = "您的微信未绑定手机号，请使用手机号登录"
        assertEquals(unbound, toastAfter { ShadowToast.getTextOfLatestToast() == unbound })

        // Binds this unionid to the account of phone 13800000003 through the server, authenticated
        // as that user, so the next WeChat login finds a bound phone.
        val body = RequestBody.create(MediaType.get("application/json"), """{"unionid":"wx-13800000003"}""")
        OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${server.port}/bs-user/wx/app/wxBinding")
            .header("token", server.login("13800000003")).post(body).build()).execute().close()
        click(R.id.tv_wechat)
        Host.open(HomeActivity::class.java)
        assertTrue(login.isFinishing)
    }

    /** Where the task hall's request (no host of its own) is sent. */
    private fun hallRequestGoesTo(): String {
        // Sends a task hall request with a null callback and returns the first recorded URL minus
        // the api path, which is the base URL it went to.
        Host.asked.clear()
        EasyHttp.post(login).api(TaskHallRequestApi()).body(JsonBody("{}")).request(HttpCallback<String>(null))
        Host.idleUntil { Host.asked.isNotEmpty() }
        return Host.asked[0].toString().removeSuffix(TaskHallRequestApi().api)
    }

    /** J4: seven quick taps after the first switch to the test servers, requests included; a pause and seven more switch back. */
    @Test
    fun testButtonSwitchesServers() {
        // Saved so the switch back can be compared against it.
        val formal = Constants.HOST_URL
        // The first tap plus seven quick ones.
        repeat(8) { click(R.id.test_button) }
        assertTrue(Constants.DEVELOP_STATE)
        assertEquals(Constants.DEV_URL, hallRequestGoesTo())
        assertEquals("https://annotation-api-test.sample.example/", Constants.LOGIN_HOST_URL)
        assertEquals("你已进入开发者模式,测试服 ${Constants.DEV_URL}", toastAfter())

        // A one-second pause so the next taps count as a new series.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        repeat(8) { click(R.id.test_button) }
        assertFalse(Constants.DEVELOP_STATE)
        assertEquals(formal, hallRequestGoesTo())
        assertEquals("https://annotation-api.sample.example/", Constants.LOGIN_HOST_URL)
    }

    /** J5: the agreement and privacy links open their pages. */
    @Test
    fun agreementAndPrivacyPages() {
        click(R.id.userAgreement)
        assertEquals("https://app-test.sample.example/", page())
        click(R.id.privacyPolicies)
        assertEquals("https://app-test.sample.example/privacy", page())
    }

    /**
     * Opens the next BrowserActivity and reads, through its shadow, the URL its WebView last
     * loaded.
     */
    private fun page(): String? =
        shadowOf(Host.open(BrowserActivity::class.java).findViewById<WebView>(R.id.wv_ui_browser)).lastLoadedUrl
}
