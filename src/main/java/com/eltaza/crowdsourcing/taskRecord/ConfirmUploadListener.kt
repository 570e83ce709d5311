/*
 * Handles the upload confirmation dialog: confirming starts the activity's image upload for the
 * task's pid and orderId, then either button dismisses the dialog.
 */
package com.eltaza.crowdsourcing.taskRecord

import com.eltaza.base.BaseDialog
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog

class ConfirmUploadListener(private val activity: DistrictRecordActivity) : MessageDialog.OnListener {
    override fun onConfirm(dialog: BaseDialog?) {
        activity.uploadImage(activity.taskDt!!.pid!!, activity.taskDt!!.orderId!!)
        dialog!!.dismiss()
    }

    override fun onCancel(dialog: BaseDialog?) {
        dialog!!.dismiss()
    }
}
