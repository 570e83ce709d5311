/*
 * Receives the decoded preview from the activity's picture chain on the main thread. A non-null
 * Bitmap is kept in activity.bitmap and shown in ivErrorPic. A null result or an error gives a
 * failure toast instead.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.eltaza.crowdsourcing.R
import com.hjq.toast.ToastUtils
import rx.Subscriber

class PhotoSubscriber(private val activity: ErrorReportActivity) :
    Subscriber<Bitmap?>() {
    override fun onCompleted() {}
    override fun onError(e: Throwable) {
        e.printStackTrace()
        ToastUtils.show("拍摄照片失败")
    }

    override fun onNext(bitmap: Bitmap?) {
        if (bitmap != null) {
            activity.bitmap = bitmap
            activity.findViewById<ImageView>(R.id.ivErrorPic).visibility = View.VISIBLE
            activity.findViewById<ImageView>(R.id.ivErrorPic).setImageBitmap(bitmap)
        } else {
            ToastUtils.show("拍摄照片失败")
        }
    }
}
