/*
 * Serves as the launch screen and decides where to go. If LoginUserInfo says the user is logged
 * in, the stored token is checked through TokenVerifyApi: code 0 opens Home, and any other result
 * or a failed request opens Login. Without a login it opens Login at once, and each path finishes
 * the splash. It also stores a main-looper Handler in Constants and closes duplicate launcher
 * starts.
 */
package com.eltaza.crowdsourcing.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.airbnb.lottie.LottieAnimationView
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.http.api.TokenVerifyApi
import com.eltaza.crowdsourcing.http.model.HttpData
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.tencent.bugly.crashreport.BuglyLog

class SplashActivity : AppActivity() {
    private val lottieView: LottieAnimationView by lazy {
        findViewById(R.id.lav_splash_lottie)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replaced with a new main-thread Handler each time the splash is created; Constants is
        // where other code finds it.
        Constants.uiHandler = Handler(Looper.getMainLooper())
    }

    override fun getLayoutId(): Int {
        return  R.layout.splash_activity
    }

    override fun initView() {
        if (LoginUserInfo.isLogin) {
            EasyHttp.get(this).api(TokenVerifyApi(LoginUserInfo.token)).request(object :
                OnHttpListener<HttpData<String>> {
                override fun onSucceed(result: HttpData<String>?) {
                    // A null result counts the same as a nonzero code and sends the user to Login.
                    if (result?.code == 0) {
                        HomeActivity.start(this@SplashActivity)
                        finish()
                    } else {
                        LoginActivity.start(this@SplashActivity)
                        finish()
                    }
                }

                override fun onFail(e: Exception?) {
                    // A failed request also goes to Login, and the exception text is logged to
                    // Bugly.
                    LoginActivity.start(this@SplashActivity)
                    BuglyLog.e("TokenVerifyApi", "请求失败$e")
                    finish()
                }
            })
        } else {
            LoginActivity.start(this)
            finish()
        }
    }

    override fun initData() {

    }

    override fun initActivity() {
        // 如果当前 Activity 不是任务的根 Activity
        if (!isTaskRoot) {
            if (intent != null  && intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                Intent.ACTION_MAIN == intent.action) {
                finish()
                // Returning here skips super.initActivity, so none of the base setup runs for the
                // splash that is being closed.
                return
            }
        }
        super.initActivity()
    }

    override fun createStatusBarConfig(): ImmersionBar {
        // Hides both the status bar and the navigation bar on the splash.
        return super.createStatusBarConfig().hideBar(BarHide.FLAG_HIDE_BAR) // 隐藏状态栏和导航栏
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    /**
     * Leaving this empty and not calling super blocks back presses, so the user cannot leave while
     * the token is being checked.
     */
    override fun onBackPressed() {

    }
}
