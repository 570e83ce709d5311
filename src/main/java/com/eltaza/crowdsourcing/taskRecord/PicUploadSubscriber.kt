/*
 * Consumes one TaskResult per photo upload for PicRecordActivity. Each success marks the task as
 * uploaded and writes it back through the DAO. Once the stream completes, it exports the POI track
 * JSON into the task/order cache folder and uploads it as trackInfo. It then builds a commit JSON
 * from the returned path and calls requestCommitPoiTask. A failure in either stage dismisses the
 * wait dialog and shows a toast.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.view.View
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.http.api.UpdateImagesApi
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.eltaza.crowdsourcing.ui.adapter.TaskListAdapter
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnUpdateListener
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup
import java.io.File
import org.json.JSONObject
import rx.Subscriber

/**
 * PicRecordActivity 的上传：成功的照片标记为已上传，失败的一张结束上传；全部完成后导出并上传轨迹文件，再提交任务
 */
class PicUploadSubscriber(private val taskId: String, private val orderId: String, private val activity: PicRecordActivity) :
    Subscriber<TaskListAdapter.TaskResult>() {

    override fun onNext(uploadResult: TaskListAdapter.TaskResult?) {
        // This runs for every result, successful or not, before the result is checked.
        activity.uploadSingleImage()
        // A null result is ignored. A failing code is thrown as IllegalStateException so the
        // stream fails, and onCompleted, which uploads the track, is not reached.
        if (uploadResult != null && uploadResult.result.isRequestSucceed) {
            uploadResult.task.uploaded = true
            TaskDataManager.getInstance().dao.update(uploadResult.task)
        } else if (uploadResult != null) throw IllegalStateException("code ${uploadResult.result.code}")
    }

    override fun onError(e: Throwable?) {
        e?.printStackTrace()
        activity.waitDialog.dismiss()
        activity.toast("图片上传失败$e")
    }

    override fun onCompleted() {
        // This is the parent of RecordActivity's per-group photo folders: cache/taskId/orderId.
        val dir = "${Constants.application!!.externalCacheDir?.absolutePath}/$taskId/$orderId"
        // 状态代号为所选状态按钮的序号
        val group = activity.findViewById<SingleSelectToggleGroup>(R.id.stateChoose)
        // The state code is the checked button's index, so the third button gives 2. With nothing
        // checked, checkedId is -1, the lookup yields null and indexOfChild returns -1.
        val state = group.indexOfChild(group.findViewById<View>(group.checkedId))
        TaskDataManager.getInstance().exportPoiJson(taskId, orderId, dir, Constants.JSON_FILE_NAME, "", state)
        EasyHttp.post(activity).api(UpdateImagesApi().apply {
            setImage(File(dir, Constants.JSON_FILE_NAME))
            setTaskID(taskId)
            setOrderID(orderId)
            setGroupID("0")
            setFileName("trackInfo")
            setFileType("txt")
        }).request(object : OnUpdateListener<UpdateImagesApi.resInfo> {
            override fun onProgress(progress: Int) {}

            override fun onSucceed(result: UpdateImagesApi.resInfo?) {
                // A response without a data path is handled exactly like a failed upload.
                if (result?.data == null) return onFail(null)
                // 轨迹地址：返回路径所在目录下的 trackInfo.txt
                val url = result?.data?.let { it.substring(0, it.lastIndexOf("/")) + "/trackInfo.txt" }
                // With no logged-in user, the toString of the null id sends the text "null" as
                // openId.
                val json = JSONObject()
                    .put("openId", LoginUserInfo.userInfo?.id.toString())
                    .put("pid", taskId)
                    .put("orderId", orderId)
                    .put("trackUrl", url)
                activity.requestCommitPoiTask(json.toString())
            }

            override fun onFail(e: Exception?) {
                activity.waitDialog.dismiss()
                activity.toast("轨迹文件上传失败")
            }
        })
    }
}
