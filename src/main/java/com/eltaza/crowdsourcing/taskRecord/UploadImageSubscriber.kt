/*
 * Follows the per-image upload stream for one task and order. Each successful result is marked
 * uploaded and saved, and each item calls the activity's uploadSingleImage. Once all images are
 * done, onCompleted exports the track JSON on an IO thread into the cache directory under
 * taskId/orderId. It then hands that directory, on the main thread, to TrackFileSubscriber for
 * upload. An upload error closes the wait dialog and shows a toast instead.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.util.Log
import android.widget.EditText
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.ui.adapter.TaskListAdapter
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class UploadImageSubscriber(private val taskId: String, private val orderId: String, private val activity: DistrictRecordActivity) : Subscriber<TaskListAdapter.TaskResult?>() {
    override fun onCompleted() {
        Log.i("Mao", "onCompleted")

        // The emitted value is unused: a one-item stream just moves the export onto
        // Schedulers.io(), off the main thread.
        Observable.just(2)
            .subscribeOn(Schedulers.io())
            .map {
                // For example, a cache dir /c with taskId 7 and orderId 9 gives /c/7/9, the folder
                // that trackInfo.json is written into.
                val destDir = StringBuilder()
                    .append(Constants.application!!.externalCacheDir?.absolutePath)
                    .append('/')
                    .append(taskId)
                    .append('/')
                    .append(orderId)
                    .toString()
                // 导出json文件
                var type = -1

                // Maps the state to an export type from 0 to 3, or -1 if no state matches.
                // notExistLabel gives 2 and buildingLabel gives 3.
                if (activity.stateStr == activity.openLabel) {
                    type = 0
                } else if (activity.stateStr == activity.closedLabel) {
                    type = 1
                } else if (activity.stateStr == activity.notExistLabel) {
                    type = 2
                } else if (activity.stateStr == activity.buildingLabel) {
                    type = 3
                }

                // Writes trackInfo.json into destDir with the remark text and the state type
                // chosen above.
                TaskDataManager.instance.exportPoiJson(
                    taskId,
                    orderId,
                    destDir,
                    "trackInfo.json",
                    activity.findViewById<EditText>(R.id.remarkEdit).text.toString(),
                    type
                )
                // The directory is returned rather than a file path, because TrackFileSubscriber
                // appends the file name itself.
                destDir

            }.observeOn(AndroidSchedulers.mainThread()).subscribe(TrackFileSubscriber(activity, taskId, orderId)
        )

    }

    override fun onError(e: Throwable?) {
        Log.d("Mao", "upload image error $e")
        e?.printStackTrace()
        activity.waitDialog.dismiss()
        activity.toast("图片上传失败$e")
    }

    override fun onNext(uploadResult: TaskListAdapter.TaskResult?) {
        // This runs before the null check, so every item, even a null one, calls
        // uploadSingleImage.
        activity.uploadSingleImage()

        if (uploadResult == null) {
            return
        }
        // Only successful uploads are marked and saved. A failed one keeps its uploaded value and
        // ends the stream in onError, so the task is not committed without it.
        if (uploadResult.result.isRequestSucceed) {
            uploadResult.task.uploaded = true
            TaskDataManager.instance.dao.update(uploadResult.task)
        } else throw IllegalStateException("code ${uploadResult.result.code}")
    }
}
