/*
 * Bridges camera results to the caller: a chosen file goes to the given callback, an error's
 * details appear as a toast, and cancel keeps the interface's default.
 */
package com.eltaza.crowdsourcing.taskRecord

import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.ui.activity.CameraActivity
import java.io.File

/**
 * desc   : 相机回调监听器
 */
class CameraCallbackListener(private val mCallback: (File) -> Unit, private val activity: AppActivity) : CameraActivity.OnCameraListener {


    override fun onSelected(file: File) {
        mCallback(file)
    }

    override fun onError(details: String) {
        activity.toast(details)
    }

    override fun onCancel() {
        super.onCancel()
    }
}
