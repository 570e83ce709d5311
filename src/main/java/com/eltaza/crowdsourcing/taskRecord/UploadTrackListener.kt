/*
 * Handles the server reply to the track file upload. Codes 401 and 403 send the user back to login
 * and finish the other activities. A reply without data fails like a lost upload. Otherwise the
 * commit JSON is built and passed to the activity's requestCommitPoiTask. Failures close the wait
 * dialog and report the task and order ids to Bugly.
 */
package com.eltaza.crowdsourcing.taskRecord

import com.eltaza.crowdsourcing.http.api.UpdateImagesApi
import com.eltaza.crowdsourcing.manager.ActivityManager
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.eltaza.crowdsourcing.ui.activity.LoginActivity
import com.hjq.http.listener.OnUpdateListener
import com.hjq.toast.ToastUtils
import com.tencent.bugly.crashreport.CrashReport
import org.json.JSONObject

/**
 * 上传轨迹文件回调监听器
 */
class UploadTrackListener(private val activity: DistrictRecordActivity, private val taskId: String, private val orderId: String) : OnUpdateListener<UpdateImagesApi.resInfo> {
    override fun onProgress(progress: Int) {

    }

    override fun onSucceed(result: UpdateImagesApi.resInfo?) {

        val expire: Boolean = result?.code == 401
        val outExpire: Boolean = result?.code == 403
        if (expire || outExpire) {
            ToastUtils.show("登录失效，请重新登录")
            LoginActivity.start(activity.context)
            ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)
        } else if (result?.data == null) {
            // A refused upload names no path: it fails as a lost one does.
            onFail(null)
        } else {
            // Keeps the part before the last slash: data "a/b/trackInfo.json" gives "a/b", so
            // trackUrl becomes "a/b/trackInfo.txt".
            val trackFilePath: String? = result?.data?.let { it.substring(0, it.lastIndexOf("/")) }
            val trackUrl = "${trackFilePath}/trackInfo.txt"
            val taskInfo = JSONObject()
            val userInfo = LoginUserInfo.userInfo
            // With no logged-in user, the null id becomes the string "null" through toString().
            taskInfo.put("openId", userInfo?.id.toString())
            taskInfo.put("pid", taskId)
            taskInfo.put("orderId", orderId)
            taskInfo.put("trackUrl", trackUrl)
            activity.toast("全部上传完成")
            activity.requestCommitPoiTask(taskInfo.toString())
        }
    }

    override fun onFail(e: Exception?) {
        ToastUtils.show("轨迹文件上传失败！")
        activity.waitDialog.dismiss()
        CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter 上传json文件失败 $e,taskid = $taskId, orderid = $orderId"))
    }
}
