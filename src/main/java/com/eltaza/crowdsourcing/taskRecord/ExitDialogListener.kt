/*
 * Handles the exit dialog: confirming only dismisses it and leaves recording running, while
 * cancelling finishes RecordActivity.
 */
package com.eltaza.crowdsourcing.taskRecord

import com.eltaza.base.BaseDialog
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog

class ExitDialogListener(private val activity: RecordActivity) : MessageDialog.OnListener {

    override fun onConfirm(dialog: BaseDialog?) {
        dialog?.dismiss()
    }

    override fun onCancel(dialog: BaseDialog?) {
        activity.finish()
    }

}
