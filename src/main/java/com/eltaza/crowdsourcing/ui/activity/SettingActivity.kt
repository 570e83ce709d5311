/*
 * Builds the settings screen, where one click handler routes each row to its action: editing the
 * photo interval and maximum count held in Constants through input dialogs, clearing caches,
 * opening the agreement page, logging out, and checking for a newer version. The version check
 * sends the user id and current version code as JSON, then runs the reply through null, failure
 * and missing-data checks before comparing version numbers. Cache clearing runs partly on the main
 * thread and partly in an IO coroutine, and the cache size label is refreshed when it finishes.
 */
package com.eltaza.crowdsourcing.ui.activity

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.eltaza.base.BaseDialog
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.aop.SingleClick
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.http.api.AppLastedVersionRequestApi
import com.eltaza.crowdsourcing.http.api.AppLastedVersionRequestApi.TaskRes
import com.eltaza.crowdsourcing.http.glide.GlideApp
import com.eltaza.crowdsourcing.manager.ActivityManager
import com.eltaza.crowdsourcing.manager.CacheDataManager
import com.eltaza.crowdsourcing.other.AppConfig
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.eltaza.crowdsourcing.ui.dialog.InputDialog
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog
import com.eltaza.crowdsourcing.ui.dialog.UpdateDialog
import com.eltaza.widget.layout.SettingBar
import com.eltaza.widget.view.SwitchButton
import com.hjq.http.EasyHttp
import com.hjq.http.body.JsonBody
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.tencent.bugly.crashreport.BuglyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SettingActivity : AppActivity(), SwitchButton.OnCheckedChangeListener {
    /**
     * The views are looked up on first use, which has to come after the layout from getLayoutId is
     * set.
     */
    private val cleanCacheView by lazy { findViewById<SettingBar>(R.id.sb_setting_cache) }
    private val photoIntervalSetView  by lazy {  findViewById<SettingBar>(R.id.photo_setting_interval) }
    private val photoMaxNumView  by lazy {  findViewById<SettingBar>(R.id.photo_max_num) }

    override fun getLayoutId(): Int
        = R.layout.setting_activity

    override fun initView() {
        // Every listed row goes to onClick, which picks the action by view id.
        setOnClickListener(
            R.id.sb_setting_update,
            R.id.sb_setting_agreement,
            R.id.sb_setting_cache,
            R.id.sb_setting_exit,
            R.id.un_register,
            R.id.photo_setting_interval,
            R.id.photo_max_num
        )
        // When LASTED_VERSION_FLAG is set, the new-version badge is hidden; otherwise it is shown.
        if (Constants.LASTED_VERSION_FLAG) {
            findViewById<ShapeTextView>(R.id.newVersionFlag).visibility = View.GONE
        } else {
            findViewById<ShapeTextView>(R.id.newVersionFlag).visibility = View.VISIBLE
        }
    }

    override fun initData() {
        // Shows the current total cache size on the cache row; the same call refreshes it after
        // clearing.
        cleanCacheView?.setRightText(CacheDataManager.getTotalCacheSize(this))
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.un_register->{
                MessageDialog.Builder(this)
                    .setTitle("请二次确认")
                    .setMessage("确认取消注册？取消注册会清空个人所有信息！")
                    .setConfirm("返回")
                    .setCancel("确认删除")
                    .setListener(object : MessageDialog.OnListener{
                        override fun onConfirm(dialog: BaseDialog?) {
                            dialog?.dismiss()
                        }

                        override fun onCancel(dialog: BaseDialog?) {
                            dialog?.dismiss()
                        }

                    }).show()
            }
            // The dialog is prefilled with the current count, and a confirmed value replaces the
            // one in Constants.
            R.id.photo_max_num -> {
                InputDialog.Builder(this)
                    .setTitle("设置最大插值张数/张")
                    .setContent(Constants.maxTakePicNums.toString())
                    .setConfirm("确定")
                    .setCancel("返回")
                    .setAutoDismiss(true)
                    .setListener(object : InputDialog.OnListener {
                        override fun onConfirm(dialog: BaseDialog?, content: String) {
                            // Text that is not a whole number changes neither the label nor the count.
                            val num = content.toIntOrNull() ?: return
                            // The label shows the text as typed, while the stored count is the
                            // parsed number, so entering 05 shows 05 and stores 5.
                            photoMaxNumView?.setRightText(content)
                            Constants.maxTakePicNums = num
                        }
                    })
                    .show()
            }
            // This is the same flow as the maximum count, but for the shooting interval in metres
            // held in Constants.disInterval.
            R.id.photo_setting_interval -> {
                InputDialog.Builder(this)
                    .setTitle("设置拍摄间隔/m")
                    .setContent(Constants.disInterval.toString())
                    .setConfirm("确定")
                    .setCancel("返回")
                    .setAutoDismiss(true)
                    .setListener(object : InputDialog.OnListener {
                        override fun onConfirm(dialog: BaseDialog?, content: String) {
                            // The stored interval is a whole number of metres; other text is ignored.
                            val interval = content.toIntOrNull() ?: return
                            photoIntervalSetView?.setRightText(content)
                            Constants.disInterval = interval
                        }
                    })
                    .show()
            }
            R.id.sb_setting_update -> {

                // If no user is logged in, the id is null, and JSONObject.put with a null value
                // leaves openId out of the body.
                var jsonObject = JSONObject()
                jsonObject.put("openId", LoginUserInfo.userInfo?.id)
                jsonObject.put("currentVersion", AppConfig.versionCode)
                requestLastedVersion(jsonObject.toString())
            }
            R.id.sb_setting_agreement -> {
                BrowserActivity.start(this,"https://app-test.example/")
            }
            R.id.sb_setting_cache -> {
                // Glide requires clearMemory on the main thread and clearDiskCache off it, which
                // is why this call is split from the coroutine.
                GlideApp.get(this).clearMemory()
                // lifecycleScope ties this work to the activity's lifecycle, and the app caches
                // are cleared before Glide's disk cache.
                lifecycleScope.launch(Dispatchers.IO) {
                    CacheDataManager.clearAllCache(this@SettingActivity)
                    GlideApp.get(this@SettingActivity).clearDiskCache()
                    // Views may only be touched on the main thread, so the recomputed size is set
                    // back there.
                    withContext(Dispatchers.Main){
                        cleanCacheView?.setRightText(CacheDataManager.getTotalCacheSize(this@SettingActivity))
                    }
                }
            }
            R.id.sb_setting_exit -> {
                // These are the same steps as LogoutCallback's success path, but they run locally
                // with no logout request.
                startActivity(LoginActivity::class.java)
                // 销毁除登录页外的所有界面
                ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)
            }
        }
    }

    override fun onCheckedChanged(button: SwitchButton, checked: Boolean) {
        toast(checked)
    }
    /**
     * Posts the JSON body to the latest-version API, and the listener decides whether to offer an
     * update.
     */
    private fun requestLastedVersion(json: String) {
        EasyHttp.post(this)
            .api(AppLastedVersionRequestApi())
            .body(JsonBody(json))
            .request(object :OnHttpListener<TaskRes>{
                // Each failed check logs to Bugly and returns quietly, so the user sees nothing
                // unless data with a version arrives.
                override fun onSucceed(result: TaskRes?) {
                    if (result == null) {
                        BuglyLog.e("requestLastedVersion","返回空")
                        return
                    }
                    if (result.success == false) {
                        BuglyLog.e("requestLastedVersion",result.desc)
                        return
                    }
                    if (result.data == null) {
                        BuglyLog.e("requestLastedVersion",result.errTrace)
                        return
                    }
                    // The server's version string is parsed as a number, so with version code 3
                    // and a reply of "4", 3 < 4.0 holds and the update dialog opens.
                    val currentVersion = AppConfig.versionCode
                    if (currentVersion <  result.data!!.version.toDouble()){
                        toast("需要更新，当前版本$currentVersion")
                        // The update is optional, and the dialog gets its version name, log,
                        // download URL and MD5 from the reply.
                        UpdateDialog.Builder(this@SettingActivity)
                            .setVersionName(result.data!!.version)
                            .setForceUpdate(false)

                            // 版本更新日志
                            .setUpdateLog(result.data!!.content)

                            // 下载 URL
                            .setDownloadUrl(result.data!!.url)

                            // 文件 MD5
                            .setFileMd5(result.data!!.md5)
                            .show()
                    }else{
                        toast("当前版本为最新版本，当前版本号$currentVersion")
                    }

                }

                // A failed request is only logged, with no message for the user.
                override fun onFail(e: Exception?) {
                    BuglyLog.e("requestLastedVersion","请求失败$e")
                }

            })
    }
}
