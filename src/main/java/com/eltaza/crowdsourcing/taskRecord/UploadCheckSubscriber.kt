/*
 * Checks, before upload, that the task's photos suit the current state. Each TaskData is counted
 * by the first character of its unitStr, and the count for the state's prefix must reach one. When
 * it does, a confirmation dialog opens whose ConfirmUploadListener starts the upload; otherwise a
 * toast tells the user what is missing.
 */
package com.eltaza.crowdsourcing.taskRecord

import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog
import rx.Subscriber

class UploadCheckSubscriber(private val activity: DistrictRecordActivity) : Subscriber<List<TaskData>>() {
    override fun onCompleted() {}

    /**
     * Errors are only printed, so no toast or dialog follows a failed query.
     */
    override fun onError(e: Throwable?) {
        e?.printStackTrace()
    }

    override fun onNext(traceInfo: List<TaskData>) {
        var pic2Count = 0
        var pic3Count = 0
        var pic5Count = 0
        var isCollected = false
        traceInfo.forEach {
            // unitStr must be non-null and non-empty or this throws; prefixes other than 2, 3 and
            // 5 are not counted. For example, values "2a", "2b" and "5c" give pic2Count 2 and
            // pic5Count 1.
            when (it.unitStr!!.substring(0, 1)) {
                "2" -> pic2Count++
                "3" -> pic3Count++
                "5" -> pic5Count++
            }
        }
        // An empty state only warns: unless a label is also empty, it matches none of the branches
        // below, so isCollected stays false and no dialog opens.
        if(activity.stateStr == "") {
            activity.toast("你还没有开始作业哦 =.= emo")
        }
        // Each state needs at least one photo with its own prefix. openLabel and closedLabel both
        // check prefix 2.
        if (activity.stateStr == activity.openLabel) {
            if (pic2Count < 1) {
                activity.toast("请拍摄至少1张 =.=")
            } else {
                isCollected = true
            }
        } else if (activity.stateStr == activity.closedLabel) {
            if (pic2Count < 1) {
                activity.toast("请拍摄至少1张 =.= e2")
            } else {
                isCollected = true
            }
        } else if (activity.stateStr == activity.buildingLabel) {
            if (pic5Count < 1) {
                activity.toast("请拍摄至少1张 =.= e5")
            } else {
                isCollected = true
            }
        } else if (activity.stateStr == activity.notExistLabel) {
            if (pic3Count < 1 ) {
                activity.toast("请拍摄至少1张环境图片证明 任务对象不存在 =.=")
            } else {
                isCollected = true
            }
        }

        if (isCollected) {
            val dialog = MessageDialog.Builder(activity.context)
            val message = activity.getString(R.string.uploadMsg)
            dialog.setTitle("确认完成？")
                .setMessage(message)
                .setCancel("取消")
                .setConfirm("确认上传并提交")
                .setListener(ConfirmUploadListener(activity)).show()

        }
    }
}
