/*
 * Receives the directory the track JSON was exported to and uploads trackInfo.json from it, tagged
 * with the task and order ids, so that UploadTrackListener can handle the reply and the commit. If
 * the export fails instead, onError logs the error, reports it to Bugly, closes the activity's
 * wait dialog and shows a failure toast.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.util.Log
import com.eltaza.crowdsourcing.http.api.UpdateImagesApi
import com.hjq.http.EasyHttp
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.bugly.crashreport.CrashReport
import java.io.File
import rx.Subscriber

class TrackFileSubscriber(private val activity: DistrictRecordActivity, private val taskId: String, private val orderId: String) : Subscriber<String>() {
    /**
     * Runs after the export stream ends, while the upload started in onNext is still under way:
     * UploadTrackListener and the commit report its end.
     */
    override fun onCompleted() {
    }

    override fun onNext(txtPath:String) {

        val httpRequest = EasyHttp.post(activity)

        val updateApi = UpdateImagesApi()
        // This name must match the one UploadImageSubscriber passes to exportPoiJson, or the
        // upload points at a file that was never written.
        val file = File(txtPath, "trackInfo.json") // 轨迹文件
        updateApi.setImage(file)
        updateApi.setTaskID(taskId)
        updateApi.setOrderID(orderId)
        updateApi.setGroupID("0")
        // Splitting "trackInfo.json" on "." and taking index 0 gives "trackInfo", the name without
        // its extension.
        updateApi.setFileName("trackInfo.json".split(".")[0]) //名称
        updateApi.setFileType("txt")

        httpRequest.api(updateApi)
            .request(UploadTrackListener(activity, taskId, orderId))
    }

    override fun onError(e: Throwable?) {
        Log.d("MJNTEST", "生成文件失败 $e")
        BuglyLog.e("TaskListAdapter", "生成json文件失败 $e   ,taskid = $taskId, orderid = $orderId")
        CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter   生成json文件失败 $e   ,taskid = $taskId, orderid = $orderId "))
        activity.waitDialog.dismiss()
        activity.toast("轨迹文件生成、上传失败")
    }
}
