/*
 * Used as the (File) -> Unit callback after a camera shot or gallery pick. It shows the bitmap in
 * the slot's ImageView on the calling thread, builds a TaskData through activity.generateTask with
 * the slot code loc, and inserts it on the io scheduler.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.view.View
import android.widget.ImageView
import com.blankj.utilcode.util.ImageUtils
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import java.io.File
import rx.Observable
import rx.schedulers.Schedulers

/**
 * 拍照或相册选图后：在对应位置显示图片，并以该位置编号（"21".."25"）存入数据库
 */
class SelectCallback(private val activity: PicRecordActivity, private val imageView: ImageView, private val loc: String) : (File) -> Unit {

    override fun invoke(file: File) {
        imageView.visibility = View.VISIBLE
        // The bitmap is decoded on the calling thread before the database work is handed off.
        imageView.setImageBitmap(ImageUtils.getBitmap(file))
        val task = activity.generateTask(file.absolutePath, loc)
        Observable.just(task).subscribeOn(Schedulers.io())
            .subscribe { TaskDataManager.getInstance().database.dao.insert(it) }
    }
}
