/*
 * Drives the account screen: it loads the user's profile, version status and withdrawable balance
 * from the server and shows them. initView starts two requests: the profile request and a version
 * check. When the profile arrives, it is stored in the shared LoginUserInfo and then refreshUI
 * fills the views. refreshUI then requests the cash balance. Tapping the WeChat row starts a Umeng
 * login, and its onSucceed callback saves the WeChat name, avatar and unionId into LoginUserInfo
 * before bindWx posts them. LoginUserInfo and Constants are shared with other screens, so values
 * written here are visible elsewhere.
 */
package com.eltaza.crowdsourcing.ui.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.aop.SingleClick
import com.eltaza.crowdsourcing.app.TitleBarFragment
import com.eltaza.crowdsourcing.http.api.AppLastedVersionRequestApi
import com.eltaza.crowdsourcing.http.api.UserCashRequestApi
import com.eltaza.crowdsourcing.http.api.UserInfoApi
import com.eltaza.crowdsourcing.http.api.WechatBindApi
import com.eltaza.crowdsourcing.http.model.HttpData
import com.eltaza.crowdsourcing.other.AppConfig
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.eltaza.crowdsourcing.ui.activity.AboutActivity
import com.eltaza.crowdsourcing.ui.activity.BrowserActivity
import com.eltaza.crowdsourcing.ui.activity.DevModeActivity
import com.eltaza.crowdsourcing.ui.activity.HomeActivity
import com.eltaza.crowdsourcing.ui.activity.RealPersonVerifyActivity
import com.eltaza.crowdsourcing.ui.activity.SettingActivity
import com.eltaza.umeng.Platform
import com.eltaza.umeng.UmengClient
import com.eltaza.umeng.UmengLogin
import com.eltaza.widget.layout.SettingBar
import com.bumptech.glide.Glide
import com.hjq.http.EasyHttp
import com.hjq.http.body.JsonBody
import com.hjq.http.listener.OnHttpListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.mm.opensdk.utils.Log

import org.json.JSONObject

class MineFragment : TitleBarFragment<HomeActivity>(), UmengLogin.OnLoginListener {

    companion object {
        val MIN_CLICK_INTERVAL = 600

        fun newInstance() = MineFragment()
    }

    /**
     * Each lazy view is looked up on first access and then cached, so it must not be read before
     * the layout from getLayoutId is inflated.
     */
    private val settingView by lazy { findViewById<SettingBar>(R.id.setting) }
    private val aboutView by lazy { findViewById<SettingBar>(R.id.about) }
    private val helpView by lazy { findViewById<SettingBar>(R.id.help) }
    private val takeMoney by lazy { findViewById<Button>(R.id.takeMoney) }

    @SingleClick
    override fun onClick(view: View) {
        // Rows are matched by reference against the views registered in initView; the dev row is
        // not handled here because onResume gives it its own listener.
        if (view == settingView) {
            try {
                startActivity(Intent(context, SettingActivity::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
                // Only the settings branch tells the user when the launch fails; the other
                // launches just print the stack trace.
                toast("调起设置页失败")
            }
        } else if (view == aboutView) {
            try {
                startActivity(Intent(context, AboutActivity::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (view == helpView) {
            try {
                context?.let { BrowserActivity.start(it, "https://app-test.crowd-help.example/help") }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (view == findViewById<SettingBar>(R.id.verify)) {
            // The checks run in order, so a verified user gets the done message even if USER_NAME
            // is "wait" or "fail"; any other USER_NAME value opens the verification screen
            // directly.
            if (LoginUserInfo.hasVerify) {
                toast("您已完成实名认证")
            } else if (Constants.USER_NAME == "wait") {
                toast("实名认证中，请等待结果")
            } else if (Constants.USER_NAME == "fail") {
                toast("实名认证失败，请重新提交")
                startActivity(Intent(context, RealPersonVerifyActivity::class.java))
            } else {
                startActivity(Intent(context, RealPersonVerifyActivity::class.java))
            }

        } else if (view == takeMoney) {
            toast("提现功能将会尽快更新上线！包包也在期盼中 >.<")
        } else if (view == findViewById<SettingBar>(R.id.feedback)) {
        }
    }

    override fun initView() {
        // The profile request is sent first, but both requests are asynchronous, so either
        // response may arrive first.
        getUserInfo()
        //检测版本
        val jsonObject = JSONObject().apply {
            // openId comes from the cached profile, which may still be null on first launch since
            // getUserInfo has not returned yet.
            put("openId", LoginUserInfo.userInfo?.id)
            put("currentVersion", AppConfig.versionCode)
        }

        requestLastedVersion(jsonObject.toString())


        setOnClickListener(
            settingView, aboutView, helpView,
            findViewById<SettingBar>(R.id.verify),
            findViewById<SettingBar>(R.id.dev),
            findViewById<SettingBar>(R.id.feedback),
            takeMoney
        )
        // Pull-to-refresh only reloads the profile, which in turn reloads the balance through
        // refreshUI; getUserInfo finishes the refresh animation on both success and failure.
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            getUserInfo()
        }

        findViewById<TextView>(R.id.tvUserID).setOnClickListener {
            // The copied text is the label exactly as refreshUI set it, including the emoji
            // prefix, not the bare id.
            val userIDText = findViewById<TextView>(R.id.tvUserID).getText().toString()

            // 获取剪贴板管理器
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // 创建一个剪贴数据
            val clip = ClipData.newPlainText("用户ID", userIDText)
            // 将剪贴数据放入剪贴板
            clipboard.setPrimaryClip(clip)

            // 显示一个 Toast 提示用户数据已复制
            Toast.makeText(application, "用户ID已复制到剪贴板", Toast.LENGTH_SHORT).show()
        }
        //微信绑定
        findViewById<SettingBar>(R.id.wxBinding).setOnClickListener {
            var wxName = LoginUserInfo.userInfo?.wxName
            // A null or blank wxName counts as unbound and starts the WeChat login, whose result
            // comes back through onSucceed below.
            if (wxName.isNullOrBlank()) {
                UmengClient.login(activity, Platform.WECHAT, this)
            } else {
                toast("已经绑定微信")
            }

        }

        // This shows any WeChat avatar already cached; once getUserInfo returns, refreshUI may
        // replace it with the profile avatar.
        if (LoginUserInfo.wxAvatar.isNotBlank()) {
            findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.ivSettingHead).setImageURI(
                null
            )
            Glide.with(this).load(LoginUserInfo.wxAvatar)
                .into(findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.ivSettingHead))
            Log.i("url", LoginUserInfo.wxAvatar)
        }

    }

    /**
     * 绑定微信
     */
    private fun bindWx() {
        // Sends the WeChat details saved by onSucceed, so it only makes sense after a WeChat login
        // has filled LoginUserInfo.
        EasyHttp.post(this)
                .api(WechatBindApi().apply {
                    setHeadImgUrl(LoginUserInfo.wxAvatar)
                    setNickName(LoginUserInfo.wxNickName)
                    setUnionId(LoginUserInfo.unionId)
                })
                .request(object : OnHttpListener<String?> {
                    override fun onSucceed(data: String?) {
                        try {
                            // A null body becomes an empty string, which JSONObject rejects; the
                            // catch below swallows that, so no toast is shown.
                            val obj = JSONObject(data ?: "")
                            val code = obj.optInt("code")
                            val msg = obj.optString("message")
                            // A code of 0 means success; otherwise the server's message is shown
                            // as-is.
                            if (code == 0) {
                                toast("绑定成功")
                            } else {
                                toast(msg)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onFail(e: Exception?) {
                        BuglyLog.e("微信绑定", "请求失败$e")
                    }
                })

    }

    private fun getUserInfo() {
        EasyHttp.get(this)
                .api(UserInfoApi())
                .request(object : OnHttpListener<HttpData<UserInfoApi.UserInfo>> {

                    override fun onSucceed(result: HttpData<UserInfoApi.UserInfo>) {
                        // The shared profile is updated even if the fragment has been detached,
                        // but views are touched only while it is still added.
                        LoginUserInfo.userInfo = result.data

                        if (isAdded) {
                            refreshUI()
                            findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh()
                        }
                    }

                    override fun onFail(e: Exception?) {
                        // Unlike onSucceed, this path does not check isAdded before looking up the
                        // view.
                        findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh()
                        BuglyLog.e("getUserInfo", "请求失败$e")
                    }
                })
    }

    private fun refreshUI() {
        val tvNickname = this.findViewById<TextView>(R.id.tvNickname)
        // Null fields from a missing profile leave the text views empty.
        tvNickname.text = LoginUserInfo.userInfo?.realName
        val tvUserID = this.findViewById<TextView>(R.id.tvUserID)
        // The id is concatenated after the prefix, so a missing profile shows the literal text
        // null.
        tvUserID.text = "🆔 " + LoginUserInfo.userInfo?.id

        // Only an empty-string avatar selects the bundled drawable; a null avatar does not equal
        // "" and goes to Glide instead.
        if (LoginUserInfo.userInfo?.avatar == "") {
            findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.ivSettingHead)
                .setImageDrawable(resources.getDrawable(R.drawable.zbicon3))
        } else {
            Glide.with(this).load(LoginUserInfo.userInfo?.avatar)
                .into(findViewById<ImageView>(R.id.ivSettingHead))
        }

        val tvMobilePhoneNumber = this.findViewById<TextView>(R.id.phoneNumber)
        tvMobilePhoneNumber.text = LoginUserInfo.userInfo?.phone

        // Labels are changed only in the positive case, so they keep their layout defaults until
        // the user is verified or bound.
        if (LoginUserInfo.hasVerify) {
            findViewById<SettingBar>(R.id.verify).setRightText("已实名")
            findViewById<SettingBar>(R.id.verify).setRightDrawable(null)
        }

        if (LoginUserInfo.userInfo?.wxName != null) {
            // The status comes from the profile's wxName, but the displayed name is the nickname
            // from the last WeChat login in this session, which may be empty.
            findViewById<SettingBar>(R.id.wxBinding).setRightText("已绑定" + LoginUserInfo.wxNickName)
            findViewById<SettingBar>(R.id.wxBinding).setRightDrawable(null)
        }
        // Every profile load also triggers a balance request; a null id is passed as the string
        // null.
        requestUserCash(LoginUserInfo.userInfo?.id.toString())
    }


    /**
     * Returns an app-store details intent for this package only if some installed app can handle
     * it, otherwise null.
     */
    fun checkMarketMark(context: Context): Intent? {
        val packageManager = context.applicationContext.packageManager
        val uri: Uri = Uri.parse("market://details?id=" + context.packageName)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // 检查是否有效
        return if (intent.resolveActivity(packageManager) != null) {
            intent
        }
        else {
            null
        }
    }

    override fun isStatusBarEnabled(): Boolean {
        // Inverts whatever the base class reports.
        return !super.isStatusBarEnabled()
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, this listener replaces the one given to the same row in initView.
        findViewById<SettingBar>(R.id.dev).setOnClickListener {
            try {
                startActivity(Intent(context, DevModeActivity::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Rechecked on each resume so a change to DEVELOP_STATE made on another screen takes
        // effect when the user comes back.
        if (Constants.DEVELOP_STATE) {
            // 展示
            findViewById<SettingBar>(R.id.dev).visibility = View.VISIBLE
        } else {
            // 隐藏
            findViewById<SettingBar>(R.id.dev).visibility = View.GONE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.mine_fragment
    }

    override fun initData() {

    }

    override fun onSucceed(platform: Platform?, data: UmengLogin.LoginData?) {
        // The login callback can arrive after the user leaves the screen; stopping here avoids
        // requireActivity and view access on a gone or closing activity.
        if (activity == null || requireActivity().isFinishing) {
            return
        }
        when (platform) {
            Platform.WECHAT -> {
                // Missing fields are stored as empty strings, so bindWx and the avatar check in
                // initView never see null.
                LoginUserInfo.wxNickName = data?.name ?: ""
                LoginUserInfo.wxAvatar = data?.avatar ?: ""
                LoginUserInfo.unionId = data?.unionId ?: ""
                bindWx()
            }
            else -> {
            }
        }
    }

    // 检测版本更新请求
    private fun requestLastedVersion(json: String) {

        EasyHttp.post(this)
                .api(AppLastedVersionRequestApi())
                .body(JsonBody(json))
                .request(object : OnHttpListener<AppLastedVersionRequestApi.TaskRes?> {
                    override fun onSucceed(data: AppLastedVersionRequestApi.TaskRes?) {
                        // Each failure case is logged and returns early; only a successful
                        // response with a data payload reaches the comparison.
                        if (data == null) {
                            BuglyLog.e("requestLastedVersion", "返回空")
                            return
                        }
                        if (data.success == false) {
                            BuglyLog.e("requestLastedVersion", data.desc)
                            return
                        }
                        if (data.data == null) {
                            BuglyLog.e("requestLastedVersion", data.errTrace)
                            return
                        }
                        val versionCode = AppConfig.versionCode
                        // Both sides are converted to Double before comparing, so a local code of
                        // 12 and a server version of 12 set the flag to true, while 12 against 13
                        // sets it to false.
                        Constants.LASTED_VERSION_FLAG = versionCode.toDouble() == data.data?.version!!.toDouble()
                        Log.i("Kai-版本", "version" + versionCode + "," + Constants.LASTED_VERSION_FLAG)

                    }

                    override fun onFail(e: Exception?) {
                        BuglyLog.e("requestLastedVersion", "请求失败$e")
                    }
                })
    }


    // 检测用户是否有可提现额度
    private fun requestUserCash(uid: String) {
        EasyHttp.post(this).api(UserCashRequestApi().apply {
            setUid(uid)
        }).request(object : OnHttpListener<UserCashRequestApi.CashRes?> {
            override fun onSucceed(data: UserCashRequestApi.CashRes?) {
                // Uses the same three checks as the version response: a null body, success equal
                // to false, then a missing data payload.
                if (data == null) {
                    BuglyLog.e("requestUserCash", "返回空")
                    return
                }
                if (data.success == false) {
                    BuglyLog.e("requestUserCash", data.desc)
                    return
                }
                if (data.data == null) {
                    BuglyLog.e("requestUserCash", data.errTrace)
                    return
                }

                // 可提现总金额
                findViewById<TextView>(R.id.total_money).setText(data.data?.price_sum?.div(100).toString())

                // 可提现额度
                findViewById<TextView>(R.id.available_money).setText(data.data?.price_sum?.div(100).toString())
            }

            override fun onFail(e: Exception?) {
                BuglyLog.e("requestUserCash", "请求失败$e")

            }
        })
    }



}
