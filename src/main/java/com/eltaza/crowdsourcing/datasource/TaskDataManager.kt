/*
 * A singleton that opens the task database lazily and exposes TaskDao queries under export and
 * delete names. The JSON exports collect rows, sometimes from several queries, and hand them to
 * write, which creates the directory and overwrites the file.
 */
package com.eltaza.crowdsourcing.datasource

import androidx.room.Room
import com.eltaza.crowdsourcing.other.Constants
import java.io.File

/**
 * 任务数据的唯一入口：持有 Room 数据库，查询和导出都经过 TaskDao。调用方都在 io 线程。
 * 导出的 trackInfo.json 每行一条记录（数据类的 toString）。
 */
class TaskDataManager private constructor() {

    /**
     * Built on first access from Constants.application, which must already be set or the !!
     * throws.
     */
    val database: TaskDatabase by lazy {
        Room.databaseBuilder(Constants.application!!, TaskDatabase::class.java, "task.db").build()
    }

    /**
     * Renamed for the JVM because the property already produces getDatabase(). Kotlin code can
     * still call getDatabase().
     */
    @JvmName("databaseCompat")
    fun getDatabase() = database

    val dao: TaskDao get() = database.dao

    @JvmName("daoCompat")
    fun getDao() = dao

    fun exportPicInfo(taskId: String) = dao.getUnitLastedTaskInfo(taskId)

    fun exportPicNum(taskId: String, cpId: String, state: Int) = dao.getTaskDataForSave(taskId, cpId, state)

    fun exportBuildingPicInfo(taskId: String, cpId: String, state: Int) = dao.getBuildingTaskInfo(taskId, cpId, state)

    fun exportLastCpidFloor(cpId: String) = dao.getLastCpidFloor(cpId)

    fun exportBuildingMaxCpID(taskId: String) = dao.getBuildingMaxCpID(taskId)

    // 1 公司，0 楼栋
    fun exportBuildingIndex(taskId: String, type: Int) =
        if (type == 1) dao.getBuildingIndex_Company(taskId) else dao.getBuildingIndex_Building(taskId)

    fun exportBuildingCpInfo_picSum(taskId: String, cmID: Int, state: Int) = dao.getBuildingIndexPicSum(taskId, cmID, state)

    // 第 index 张照片的路径，没有则为 ""
    fun exportBuildingCpInfo_imagePath(taskId: String, cmID: Int, state: Int, index: Int) =
        dao.getBuildingIndexXPic(taskId, cmID, state, index)?.imagePath ?: ""

    // 楼栋和公司照片都已拍摄
    fun calWhetherCanSubmit(taskId: String) = dao.existBuildingPicOrNot(taskId) && dao.existCompanyPicOrNot(taskId)

    fun delPicTaskInfo(taskId: String) {
        dao.delPicTableInfo(taskId)
        dao.delTaskInfoTableInfo(taskId)
    }

    fun delPics(imageName: String) = dao.delCmPic(imageName)

    // 删除一家公司："<taskId>-<cpid>" 的记录和它的照片
    fun delLines(id1: String, cmID: String) {
        // Photo rows are deleted by the task part alone. For id1 "T1-3" the photos use task id
        // "T1" with cmID, while the info rows use "T1-3". Without a dash, the whole string is
        // used.
        dao.delTaskDataWithLine(id1.substringBefore('-'), cmID)
        dao.delTaskInfoDataWithLine(id1)
    }

    fun exportFeeInfos(taskId: String, orderId: String) = dao.getAllFeeInfos(taskId, orderId)

    /**
     * The bounding box is applied in the query. take then keeps the first limit rows in returned
     * order, or all of them if there are fewer.
     */
    fun exportTaskLink(taskId: String, maxLat: Double, maxLng: Double, minLat: Double, minLng: Double, limit: Int) =
        dao.getTaskLinkData(taskId, maxLat, maxLng, minLat, minLng).take(limit)

    fun getTaskLinkCount(taskId: String) = dao.getTaskLinkCount(taskId)

    fun exportTrackInfo(taskId: String, orderId: String) = dao.getTaskAllGroupTaskData(taskId, orderId)

    fun exportOrderPicUpdatedCount(orderId: String) = dao.getOrderPicUploadedCount(orderId)

    fun exportOrderPicCount(orderId: String) = dao.getOrderPicCount(orderId)

    // 一组的轨迹点和照片
    fun exportGroupJson(taskId: String, orderId: String, groupId: Int, dirPath: String, fileName: String) =
        write(dirPath, fileName, dao.getTaskGroup(taskId, orderId, groupId))

    // 首行是状态（type）和备注，其后是任务的照片
    fun exportPoiJson(taskId: String, orderId: String, dirPath: String, fileName: String, remark: String, state: Int) =
        write(dirPath, fileName, listOf(TaskInfoData(taskId, orderId, "", 0.0, 0.0, state, System.currentTimeMillis(), "", remark, "", 0, 0)) +
                dao.getUnitLastedTaskInfo(taskId))

    // 楼栋和公司记录，其后是任务的照片
    fun exportBuildingJson(taskId: String, orderId: String, dirPath: String, fileName: String) =
        write(dirPath, fileName, exportBuildingIndex(taskId, 0) + exportBuildingIndex(taskId, 1) + dao.getUnitLastedTaskInfo(taskId))

    /**
     * mkdirs creates missing parents and does nothing when the directory exists. writeText uses
     * UTF-8 and replaces any earlier content, and an empty row list gives an empty file.
     */
    private fun write(dirPath: String, fileName: String, rows: List<Any>) {
        File(dirPath).mkdirs()
        File(dirPath, fileName).writeText(rows.joinToString("\n"))
    }

    companion object {
        /**
         * Created along with the companion, while the database itself still opens only on first
         * use.
         */
        val instance = TaskDataManager()

        @JvmName("instanceCompat")
        fun getInstance() = instance
    }
}
