/*
 * Drives the login screen, which offers two ways to sign in: a phone number with an SMS
 * verification code, and WeChat through UmengClient. The phone number, WeChat and send-code
 * buttons only act while the agreement checkbox is ticked, and the phone number must be exactly 11
 * characters before a code is requested or a login is posted. The WeChat path runs
 * UmengClient.login, then onActivityResult forwarding, then the onSucceed callback, then a GET in
 * wechatLogin. Both paths hand the server's raw JSON reply to onLoginSuccess, which stores the
 * token and opens HomeActivity. A hidden tap counter on the test button switches the host URLs
 * held in Constants.
 */
package com.eltaza.crowdsourcing.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton

import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.aop.Log
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.http.api.GetCodeApi
import com.eltaza.crowdsourcing.http.api.PhoneApi
import com.eltaza.crowdsourcing.http.api.WechatApi
import com.eltaza.crowdsourcing.other.AppConfig
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.eltaza.crowdsourcing.ui.fragment.MineFragment
import com.eltaza.umeng.Platform
import com.eltaza.umeng.UmengClient
import com.eltaza.umeng.UmengLogin
import com.eltaza.widget.view.CountdownView
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.tencent.bugly.crashreport.BuglyLog

import org.json.JSONObject

/**
 * 登录界面
 */
class LoginActivity : AppActivity(), UmengLogin.OnLoginListener {

    companion object {

        /**
         * Intent extra keys under which the three-argument start stores the phone and password.
         */
        private const val INTENT_KEY_IN_PHONE = "phone"
        private const val INTENT_KEY_IN_PASSWORD = "password"

        @Log
        fun start(context: Context, phone: String?, password: String?) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra(INTENT_KEY_IN_PHONE, phone)
            intent.putExtra(INTENT_KEY_IN_PASSWORD, password)
            // Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
            // context such as the application; an Activity context starts it in its own task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        fun start(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * These views are looked up on first access and the result is cached, so they must not be
     * touched before the layout from getLayoutId is set, or a null lookup would be cached.
     */
    private val checkBox by lazy { findViewById<CheckBox>(R.id.checkBox) }
    private val testBtn by lazy { findViewById<Button>(R.id.test_button) }
    private val phoneIn by lazy { findViewById<EditText>(R.id.phoneIn) }
    private val et_phone_reset_code by lazy { findViewById<EditText>(R.id.et_phone_reset_code) }
    private val cv_phone_reset_countdown by lazy { findViewById<CountdownView>(R.id.cv_phone_reset_countdown) }

    override fun getLayoutId(): Int {
        return R.layout.login_activity
    }

    override fun initView() {
        testBtn?.setOnClickListener {
            doubleClick()
        }

        // Each login action repeats the same agreement check and shows the same "please read and
        // tick the agreement" toast when the box is unticked.
        findViewById<AppCompatButton>(R.id.phoneLog).setOnClickListener {
            if (checkBox?.isChecked == true) {
                phoneLogin()
            } else {
                Toast.makeText(application, "请阅读并勾选下方协议", Toast.LENGTH_SHORT).show()
            }
        }


        findViewById<ImageButton>(R.id.tv_wechat).setOnClickListener {
            if (checkBox?.isChecked == true) {
                // Umeng is initialised on every WeChat tap just before login; passing this as the
                // listener routes the result to onSucceed or onError below.
                UmengClient.init(application, AppConfig.isLogEnable)
                UmengClient.login(this, Platform.WECHAT, this)
            } else {
                Toast.makeText(application, "请阅读并勾选下方协议", Toast.LENGTH_SHORT).show()
            }

        }

        findViewById<TextView>(R.id.tv_skip).setOnClickListener {

        }

        findViewById<TextView>(R.id.userAgreement).setOnClickListener {
            BrowserActivity.start(this, "https://app-test.sample.example/")
        }
        findViewById<TextView>(R.id.privacyPolicies).setOnClickListener {
            BrowserActivity.start(this, "https://app-test.sample.example/privacy")
        }
        // The countdown view doubles as the send-code button.
        findViewById<CountdownView>(R.id.cv_phone_reset_countdown).setOnClickListener {
            if (checkBox?.isChecked == true) {
                sendVerifyCode()
            } else {
                Toast.makeText(application, "请阅读并勾选下方协议", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun phoneLogin() {
        // Only the length is checked, not the digits: "1380013800" (10 chars) shakes the field and
        // stops. A null field becomes the string "null" (4 chars) and also fails.
        if (phoneIn?.text.toString().length != 11) {
            phoneIn?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
            Toast.makeText(application, R.string.common_phone_input_error, Toast.LENGTH_SHORT).show()
            return
        }

        // Any running resend countdown is stopped once a login is attempted.
        cv_phone_reset_countdown.stop()

        hideKeyboard(currentFocus)

        EasyHttp.post(this)
                .api(PhoneApi().also {
                    it.setPhone(phoneIn?.text.toString())
                    // The code is sent exactly as typed, with no local check, so an empty field
                    // posts an empty code.
                    it.setCode(et_phone_reset_code?.text.toString())

                })
                .request(object : OnHttpListener<String> {
                    override fun onSucceed(result: String?) {
                        onLoginSuccess(result)

                    }

                    override fun onFail(e: Exception?) {
                        toast("登录失败，请检查网络后重试")
                    }

                })
    }


    // 微信登录
    private fun wechatLogin(unionId: String?) {
        // onSucceed passes "" when Umeng returns no unionId, so that case stops here without a
        // request.
        if (unionId.isNullOrBlank()) {
            toast("微信授权失败")
            return
        }

        EasyHttp.get(this)
                .api(WechatApi(unionId))
                .request(object : OnHttpListener<String> {
                    override fun onSucceed(result: String?) {
                        try {
                            onLoginSuccess(result)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onFail(e: Exception?) {
                        // A failed WeChat login request is only logged to Bugly; the user sees no
                        // toast.
                        BuglyLog.e("WechatApi", "请求失败$e")
                    }

                })
    }


    /**
     * 发送验证码
     */
    private fun sendVerifyCode() {
        if (phoneIn?.text.toString().length != 11) {
            phoneIn?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
            Toast.makeText(application, R.string.common_phone_input_error, Toast.LENGTH_SHORT).show()
            return
        }
        EasyHttp.get(this)
                .api(GetCodeApi().also {
                    it.setPhone(phoneIn?.text.toString())
                })
                .request(object : OnHttpListener<String> {
                    override fun onSucceed(result: String?) {
                        Toast.makeText(application, R.string.common_code_send_hint, Toast.LENGTH_SHORT).show()
                        // The countdown starts only after the server accepts the request, so a
                        // failed send leaves the button tappable.
                        cv_phone_reset_countdown?.start()
                    }

                    override fun onFail(e: Exception?) {
                    }

                })

    }


    /**
     * Uptime of the previous test-button tap, compared against the next tap to measure the gap.
     */
    private var mLastClickTime: Long = 0
    /**
     * Number of consecutive taps whose gap was shorter than MineFragment.MIN_CLICK_INTERVAL.
     */
    private var mSecretNumber: Int = 0

    // 连续快速点击 7 次切换开发者模式
    private fun doubleClick() {

        // uptimeMillis is monotonic, so changes to the wall clock cannot fake a short interval.
        val time = SystemClock.uptimeMillis()
        val intervalTime = time - mLastClickTime
        mLastClickTime = time
        // Trace from a fresh screen: tap 1 follows a long gap and resets the count to 0, and taps
        // 2 to 8 raise it to 7, so the toggle fires on the eighth quick tap. A ninth quick tap
        // makes 8 and does not toggle again; only a slow tap resets the count.
        if (intervalTime < MineFragment.MIN_CLICK_INTERVAL) {
            mSecretNumber++
            if (7 == mSecretNumber) {
                try {
                    // DEVELOP_STATE, HOST_URL and LOGIN_HOST_URL are switched together, so both
                    // hosts point at the same environment.
                    if (Constants.DEVELOP_STATE) {
                        Constants.DEVELOP_STATE = false
                        toast("你已退出开发者模式,正式服 ${Constants.FORMAL_URL}")
                        Constants.HOST_URL = Constants.FORMAL_URL
                        Constants.LOGIN_HOST_URL = "https://annotation-api.sample.example/"
                    } else {
                        Constants.DEVELOP_STATE = true
                        toast("你已进入开发者模式,测试服 ${Constants.DEV_URL}")
                        Constants.HOST_URL = Constants.DEV_URL
                        Constants.LOGIN_HOST_URL = "https://annotation-api-test.sample.example/"
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            mSecretNumber = 0
        }
    }

    override fun initData() {

    }


    /**
     * A null result becomes "", which JSONObject rejects with a JSONException; the outer catch
     * only prints it. optInt gives 0 when "code" is missing, so such a reply takes the success
     * branch and the token is "" if "data" is absent.
     */
    private fun onLoginSuccess(result: String?) {
        try {
            UmengClient.init(application, AppConfig.isLogEnable)
            val json = JSONObject(result ?: "")
            val code = json.optInt("code")
            if (code == 0) {
                val token = json.optString("data")
                LoginUserInfo.token = token
                // finish only schedules the close, so this is still a usable context for starting
                // HomeActivity on the next line.
                finish()
                HomeActivity.start(this)
            } else {
                // Code 1005 shows a fixed hint to log in by phone instead and skips the server
                // message.
                if (code == 1005) {
                    Toast.makeText(
                            application,
                            "您的微信未绑定手机号，请使用手机号登录",
                            Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // Any other non-zero code shows the server's "message" field.
                toast(json.optString("message"))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding lets the Umeng SDK read the authorisation result and invoke onSucceed or
        // onError.
        UmengClient.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onSucceed(platform: Platform?, data: UmengLogin.LoginData?) {
        // The callback can arrive after the screen is closing, so no request or UI work is started
        // then.
        if (isFinishing || isDestroyed) {
            return
        }
        when (platform) {
            Platform.WECHAT -> {
                // The WeChat profile is saved before the server login, with empty strings standing
                // in for missing fields.
                LoginUserInfo.wxNickName = data?.name ?: ""
                LoginUserInfo.wxAvatar = data?.avatar ?: ""
                LoginUserInfo.unionId = data?.unionId ?: ""
                wechatLogin(data?.unionId ?: "")

            }
            else -> {

            }
        }
    }

    override fun onError(platform: Platform?, t: Throwable) {
        toast("第三方登录出错：${t.message}")
    }

    /**
     * Keeps the base status-bar setup and only sets a white navigation bar.
     */
    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig()
                // 指定导航栏背景颜色
                .navigationBarColor(R.color.white)
    }
}
