/*
 * Stores a location record, built by the activity, in the task database on each Rx event; errors
 * are only printed.
 */
package com.eltaza.crowdsourcing.taskRecord

import com.eltaza.crowdsourcing.datasource.TaskDataManager
import rx.Subscriber

class LocationSaveSubscriber(private val activity: RecordActivity) : Subscriber<Int?>() {
    override fun onCompleted() {

    }

    override fun onError(e: Throwable) {
        e.printStackTrace()
    }

    override fun onNext(t: Int?) {
        // 只保存有效的定位
        if (activity.mLocation!!.latitude > 1){
            val timeStamp = System.currentTimeMillis()
            val locInfo = activity.generateLocInfo(timeStamp)

            val taskDataBase = TaskDataManager.getInstance().database
            taskDataBase.dao.insert(locInfo)
        }

    }

}
