/*
 * Watches a stream of nullable Bitmaps: a null is logged through the activity, and errors only
 * print a stack trace.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.graphics.Bitmap
import rx.Subscriber

class PictureSaveSubscriber(private val activity: RecordActivity) : Subscriber<Bitmap?>() {

    override fun onCompleted() {

    }

    override fun onError(e: Throwable) {
        e.printStackTrace()
    }

    override fun onNext(t: Bitmap?) {
        if (t == null) {
            activity.writeLog("-保存照片失败3")
        }
    }
}
