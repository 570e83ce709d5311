/*
 * Downloads a link package in a background job and stores its links. enqueueWork queues an Intent
 * whose pkg_url extra holds a package URL and a task id joined by a comma. onHandleWork splits
 * that extra and passes both parts to readPkgLinkInfo, which requests the URL through EasyHttp. On
 * success, insertDataBase moves to an IO thread, stamps each link with the task id, fills in its
 * bounding box from parseTrack and inserts only new links. It then posts a DownloadLinkEvent
 * carrying the task id.
 */
package com.eltaza.crowdsourcing.service

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import androidx.core.app.JobIntentService
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.datasource.TaskLinkData
import com.eltaza.crowdsourcing.http.api.TaskLindDownloadApi
import com.eltaza.crowdsourcing.model.DownloadLinkEvent
import com.blankj.utilcode.util.FileUtils
import com.hjq.http.EasyHttp
import com.hjq.http.lifecycle.ApplicationLifecycle
import com.hjq.http.listener.OnHttpListener
import org.greenrobot.eventbus.EventBus
import rx.Observable
import rx.schedulers.Schedulers
import java.io.File

class LinkDownloadService : JobIntentService() {
    /**
     * Holds parseTrack's result in the order minLat, maxLat, minLng, maxLng.
     */
    data class Quadruple<A, B, C, D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D
    )

    /**
     * Stores the split extra from the most recent onHandleWork call.
     */
    var intentStr: List<String>? = null

    override fun onHandleWork(intent: Intent) {
        // The extra must contain a comma, because index 1 of the split is read below.
        val url = intent.getStringExtra(PKG_URL)?:""
        Log.d("MJNTEST","启动LinkDownloadService ， url =  $url")
        // Extra is "<package url>,<task id>"
        intentStr = url.split(",")
        readPkgLinkInfo(url = intentStr!![0],intentStr!![1])
    }

    private fun readPkgLinkInfo(url: String?,taskId:String?) {
        if (url == null) return

        //创建下载文件（可有可无，相当于一个存储实体）
        val file =
            File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), getString(R.string.app_name)+url.split("/").last()+".txt")

        Log.i("Mao-l", url)

        //根据URL下载文件
        Log.d("Mao-l", "开始下载 ， 文件名 =  $file")
        FileUtils.createFileByDeleteOldFile(file)

        //使用api方式请求文件下载并解析+插入数据库
        EasyHttp.get(ApplicationLifecycle())
            .api(TaskLindDownloadApi(url))
            .request(object : OnHttpListener<TaskLinkData?> {
                // A null result is ignored, so no row is inserted and no event is posted.
                override fun onSucceed(result: TaskLinkData?) {
                    Log.d("MJNTEST","api 下载成功 ， result = $result")
                    if (result != null) {
                        insertDataBase(result,taskId)
                    }
                }

                // A failure is only logged, and no DownloadLinkEvent is posted for it.
                override fun onFail(e: Exception?) {
                    Log.d("MJNTEST","api 下载失败 ， result = $e")
                    e?.printStackTrace()
                }
            })

    }

    fun insertDataBase(taskData: TaskLinkData,taskId: String?) {

        //实体类数据存入数据库
        Observable.just(1)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe{
                val dao = TaskDataManager.instance.getDao()

                taskData.task_info.forEach {
                    if(taskId!=null){
                        // When taskId is null, each link keeps the task_id that came in the
                        // download.
                        it.task_id = taskId
                    }
                    // Insert only when no row matches this link_id and task_id, so re-running a
                    // download adds no duplicates. The task_id override above must come first so
                    // the check uses the same id that gets stored. A link whose track cannot be
                    // read is skipped.
                    if(dao.getTaskByRoadId(it.link_id,it.task_id)==0){
                        val parseTrack = try { parseTrack(it.track) } catch (e: Exception) { return@forEach }
                        // Maps the Quadruple back into named fields: second is maxLat, fourth is
                        // maxLng, first is minLat and third is minLng.
                        it.maxLat = parseTrack.second
                        it.maxLng = parseTrack.fourth
                        it.minLat = parseTrack.first
                        it.minLng = parseTrack.third
                        dao.insert(it)
                    }
                }
                // This is posted after the loop even when nothing was inserted, and its taskId may
                // be null.
                EventBus.getDefault().post(DownloadLinkEvent(taskId))
            }
    }

    // Bounding box of a track of "lng,lat" points separated by ';'
    private fun parseTrack(track: String): Quadruple<Double, Double, Double, Double> {
        // Every ';' segment needs two numeric fields; an empty track or a malformed point throws
        // here, and insertDataBase skips that link.
        val trackList = track.split(";").map { it.split(",") }.map { it[0].toDouble() to it[1].toDouble() }
        // Seeding all four bounds from the first point avoids sentinel values. For
        // "116.3,39.9;116.5,39.8" the result is minLat 39.8, maxLat 39.9, minLng 116.3 and maxLng
        // 116.5.
        var minLat = trackList[0].second
        var maxLat = trackList[0].second
        var minLng = trackList[0].first
        var maxLng = trackList[0].first

        for (point in trackList) {
            val (lng, lat) = point
            if (lat < minLat) {
                minLat = lat
            }
            if (lat > maxLat) {
                maxLat = lat
            }
            if (lng < minLng) {
                minLng = lng
            }
            if (lng > maxLng) {
                maxLng = lng
            }
        }

        return Quadruple(minLat, maxLat, minLng, maxLng)
    }

    companion object {
        const val PKG_URL = "pkg_url"
        /**
         * JobIntentService expects the same job id every time work is queued for this class.
         */
        private const val JOB_ID = 1234
        /**
         * Convenience method for enqueuing work in to this service.
         */
        fun enqueueWork(context: Context?, work: Intent?) {
            // A null context or intent queues nothing.
            if(context == null || work == null){
                return
            }
            enqueueWork(
                context, LinkDownloadService::class.java, JOB_ID, work
            )
        }
    }
}
