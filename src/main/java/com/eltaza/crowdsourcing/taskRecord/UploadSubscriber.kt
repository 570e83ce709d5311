/*
 * Receives the file-write result from the send chain and logs it, then finishes the activity
 * whatever the Boolean is. Errors are only logged.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.util.Log
import rx.Subscriber

class UploadSubscriber(private val activity: ErrorReportActivity) :
    Subscriber<Boolean>() {
    override fun onCompleted() {}
    override fun onError(e: Throwable) {
        Log.d("MJNTEST", "报错了  $e")
        e.printStackTrace()
    }

    override fun onNext(uploadSuccess: Boolean) {
        Log.d("MJNTEST", "上传完成")
        activity.finish()
    }
}
