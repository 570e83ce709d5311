/*
 * Grabs the current camera preview frame and writes it as a JPEG under picBasePath, named by a
 * millisecond timestamp, on the IO dispatcher. Files of 20 KB or less are deleted. For a kept
 * file, it puts a marker at mLatLng on the main thread and records the timestamp according to
 * insertNO. It then inserts a task row through RxJava on an IO thread and adds the path to
 * imageUrlList once the insert succeeds. isCapturing is reset in finally on every exit, including
 * the early returns.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.graphics.Bitmap
import android.util.Log
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.camera.CameraTextureView
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 截取相机预览画面保存为 JPEG 图片，并记录到数据库
 */
suspend fun RecordActivity.captureAndSaveScreenshot(view: CameraTextureView,insertNO : Int) {
    // Start of the capture, used to pass the elapsed milliseconds to generateTask.
    val startTime=System.currentTimeMillis()
    try {
        System.gc()
        if (!view.textureView.isAvailable) return
        val bitmap = view.textureView.bitmap
        if (bitmap == null) {
            Log.w("Mao", "Bitmap 获取失败，跳过此次拍摄")
            return
        }

        // The timestamp serves both as the file name (written with no extension) and as the key
        // stored in the task row.
        val picFieldName = System.currentTimeMillis()
        val imagePath = "$picBasePath/$picFieldName"
        val file = File(imagePath)

        withContext(Dispatchers.IO) {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.flush()
            }
            // The bitmap is recycled inside the IO block right after compressing, so nothing later
            // in this function reads it.
            bitmap.recycle()     // 立即回收
        }
        // 强制 GC
        System.gc()

        // The threshold is 20 * 1024 = 20480 bytes, so a 20480-byte file is deleted and a
        // 20481-byte file is kept.
        if (file.length() <= (20 * 1024)) {//图片大小不超过20k,则算失败，删除图片
            file.delete()//删除文件
        } else {
            withContext(Dispatchers.Main){
                addPhotoMarker(mLatLng!!, R.drawable.ic_marker)
            }

            // A nonzero insertNO queues the timestamp in insertPicsTs, while zero stores it as
            // sLocTs instead.
            if(insertNO!=0){
                insertPicsTs.add(picFieldName)//暂存时间戳
            }
            else{
                sLocTs=picFieldName
            }

            // 保存到数据库
            val data = generateTask(picFieldName, true, insertNO, System.currentTimeMillis()-startTime)
            Observable.fromCallable {
                TaskDataManager.getInstance().database.dao.insert(data)
                Unit
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { imageUrlList.add(imagePath) },
                    { error -> Log.e("Mao", "数据插入失败: ${error.message}") }
                )
        }
        Log.i(
            "mao",
            "内存(可用/总分配/最大) = ${Runtime.getRuntime().freeMemory() / 1024 / 1024} / " +
                    "${Runtime.getRuntime().totalMemory() / 1024 / 1024} / " +
                    "${Runtime.getRuntime().maxMemory() / 1024 / 1024}"
        )
    } catch (e: OutOfMemoryError) {
        Log.e("Mao", "拍照OOM啦！", e)
    } catch (e: Exception) {
        Log.e("Mao", "拍照失败：${e.message}")
    } finally {
        // This runs even after the early returns for an unavailable texture or a null bitmap.
        isCapturing = false
    }
}
