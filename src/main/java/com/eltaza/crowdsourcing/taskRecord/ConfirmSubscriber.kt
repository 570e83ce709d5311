/*
 * Receives the TaskData list for PicRecordActivity's current task and gates submission. A state
 * must be chosen and at least one qualifying photo must exist. Then a confirm dialog is shown, and
 * its confirm button starts activity.uploadImage with the task's pid and orderId.
 */
package com.eltaza.crowdsourcing.taskRecord

import com.eltaza.base.BaseDialog
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog
import rx.Subscriber

/**
 * 提交前检查：需已选择状态，且至少有一张要上传的照片（单元编号首位不大于 2），通过后确认上传并提交
 */
class ConfirmSubscriber(private val activity: PicRecordActivity) : Subscriber<Any>() {
    override fun onCompleted() {}

    override fun onError(e: Throwable?) {
        // Errors are only printed, so the user sees no dialog or toast.
        e?.printStackTrace()
    }

    override fun onNext(t: Any?) {
        // An item counts when the first character of unitStr is a digit no greater than 2. An
        // empty or non-digit start maps to 9 and is skipped. For example, "21" and "25" count but
        // "31" does not.
        val pics = (t as List<*>).count { ((it as TaskData).unitStr.take(1).toIntOrNull() ?: 9) <= 2 }
        if (activity.stateStr == "") {
            activity.toast("你还没有开始作业哦 =.= emo")
        } else if (pics < 1) {
            activity.toast("请拍摄至少1张 =.=")
        } else {
            MessageDialog.Builder(activity)
                .setTitle("确认完成？")
                .setMessage(activity.getString(R.string.uploadMsg))
                .setCancel("取消")
                .setConfirm("确认上传并提交")
                .setListener(object : MessageDialog.OnListener {
                    override fun onConfirm(dialog: BaseDialog?) {
                        // taskDt and its pid and orderId must be set by this point, or the !!
                        // throws.
                        activity.uploadImage(activity.taskDt!!.pid!!, activity.taskDt!!.orderId!!)
                        dialog?.dismiss()
                    }

                    override fun onCancel(dialog: BaseDialog?) {
                        dialog?.dismiss()
                    }
                }).show()
        }
    }
}
