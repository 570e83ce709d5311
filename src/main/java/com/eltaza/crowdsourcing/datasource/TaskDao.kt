/*
 * Room data-access queries over four tables. task_info_table holds building and company index
 * records whose task_id is "<taskId>-<cpid>", so the LIKE prefix queries reach a whole task while
 * the equality queries reach one key. task_table holds photo rows carrying an isUploaded flag.
 * feeinfo_table holds fee rows per task and order, and task_link_table holds road links with
 * lat/lng bounding boxes. Each method is a separate statement, so any multi-step change is ordered
 * by the caller.
 */
package com.eltaza.crowdsourcing.datasource

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

/**
 * Functions are not suspend, so every call runs synchronously on the calling thread.
 */
@Dao
interface TaskDao {
    /**
     * This query and the next split a task's records ("<taskId>-<cpid>") into the building (cpid 0)
     * and its companies.
     */
    @Query("SELECT DISTINCT * FROM task_info_table WHERE task_id LIKE :taskId || '-%' and cpid = 0")
    fun getBuildingIndex_Building(taskId: String): List<TaskInfoData>

    /**
     * A NULL cpid fails != 0 as well, and any % or _ inside taskId acts as a LIKE wildcard.
     */
    @Query("SELECT DISTINCT * FROM task_info_table WHERE task_id LIKE :taskId || '-%' and (cpid != 0)")
    fun getBuildingIndex_Company(taskId: String): List<TaskInfoData>

    /**
     * MAX yields NULL (read as 0) when no row matches the task.
     */
    @Query("SELECT MAX(cpid) FROM task_info_table WHERE task_id LIKE :taskId || '-%'")
    fun getBuildingMaxCpID(taskId: String): Int


    /**
     * Exact match, so this finds only rows whose task_id equals the argument, not the '-%' records
     * the LIKE queries reach.
     */
    @Query("SELECT * FROM task_info_table WHERE task_id = :taskId")
    fun getTaskInfoFromTaskInfoTable(taskId: String): List<TaskInfoData>

    /**
     * A record with the same taskId replaces the earlier one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(info: TaskInfoData)

    /**
     * Clears the task's building and company records.
     */
    @Query("DELETE FROM task_info_table WHERE task_id LIKE :taskId || '-%'")
    fun delTaskInfoTableInfo(taskId: String)

    /**
     * Removes only the rows whose task_id equals the argument exactly.
     */
    @Query("DELETE FROM task_info_table WHERE task_id = :taskId")
    fun delTaskInfoDataWithLine(taskId: String)

    /**
     * With several rows sharing task_id and cpid, LIMIT 1 returns just one of them.
     */
    @Query("SELECT * FROM task_info_table WHERE task_id = :taskId and cpid = :cpID LIMIT 1")
    fun getTaskInfoData(taskId: String, cpID: Int): TaskInfoData

    /**
     * Same as the overload above but without the cpid filter.
     */
    @Query("SELECT * FROM task_info_table WHERE task_id = :taskId LIMIT 1")
    fun getTaskInfoData(taskId:String):TaskInfoData

    @Query("SELECT * FROM task_table WHERE task_detail_id = :taskId")
    fun getUnitLastedTaskInfo(taskId:String):List<TaskData>

    /**
     * Returns at most three unuploaded rows, with no ORDER BY fixing which three.
     */
    @Query("SELECT * FROM task_table WHERE task_detail_id = :taskId and  isUploaded = 0 LIMIT 3")
    fun getUnitLastedTaskInfoHaveNotUploaded(taskId:String):List<TaskData>
    /**
     * Same filter as the query above, without the cap of three.
     */
    @Query("SELECT * FROM task_table WHERE task_detail_id = :taskId AND isUploaded = 0 ")
    fun getAllNewStatePicInfoHaveNotUploaded(taskId:String):List<TaskData>


    /**
     * The parameter named taskId is matched against order_id, and a row qualifies when either
     * timestamp1 or one_id is -1.
     */
    @Query("SELECT * FROM task_table WHERE order_id = :taskId and (timestamp1 = -1 or one_id =-1)")
    fun getAllCompanyPicTaskData(taskId: String): List<TaskData>

    /**
     * 'null' is a text literal, so rows whose picPath is the text null drop out, and a SQL NULL
     * picPath also fails <>.
     */
    @Query("SELECT * FROM task_table WHERE order_id = :taskId and (timestamp1 = -1 or one_id =-1) and picPath <> 'null'")
    fun getAllCompanyPicTaskDataUsable(taskId: String): List<TaskData>


    @Query("SELECT * FROM task_table WHERE task_detail_id = :taskId and cp_id_3 = :cp_id and state_info = :state_info and isUploaded = 0")
    fun getTaskDataForSave(taskId: String, cp_id: String,state_info: Int): List<TaskData>


    /**
     * Updates matching rows across all tasks, writing loc as "lat,lng"; for example, lat 31.2 and
     * lng 121.5 give "31.2,121.5".
     */
    @Query("UPDATE task_table SET timestamp1 = :timestamp, loc = :lat || ',' || :lng WHERE picPath LIKE '%taskimage%' AND timestamp1 = -1 AND one_id = -1")
    fun updateInsertPicLoc(timestamp: Long, lat: Double, lng: Double)


    /**
     * Default conflict strategy is ABORT, so a duplicate primary key throws rather than replacing.
     */
    @Insert
    fun insert(info: TaskFeeData)

    @Query("DELETE FROM feeinfo_table WHERE task_id = :taskId AND order_id = :orderId")
    fun delFeeInfos(taskId:String,orderId:String)

    @Query("SELECT * FROM feeinfo_table WHERE task_id = :taskId and order_id = :orderId")
    fun getAllFeeInfos(taskId:String,orderId:String):List<TaskFeeData>

    /**
     * Rows come back in ascending timestamp1 order.
     */
    @Query("SELECT * FROM task_table WHERE task_detail_id = :taskId and cp_id_3 = :cp_id and state_info = :state_info ORDER BY timestamp1 ASC")
    fun getBuildingTaskInfo(taskId:String, cp_id: String, state_info: Int):List<TaskData>

    // 获取该种类型的照片数
    @Query("SELECT COUNT(*) FROM task_table WHERE task_detail_id = :taskId AND cp_id_3 = :cp_id AND state_info = :state_info ")
    fun getBuildingIndexPicSum(taskId:String, cp_id: Int,state_info: Int):Int

    /**
     * Picks the index-th row (from 0) within this cp_id and state_info, or null.
     */
    @Query("SELECT * FROM task_table WHERE task_detail_id = :taskId AND cp_id_3 = :cp_id AND state_info = :state_info LIMIT 1 OFFSET :index")
    fun getBuildingIndexXPic(taskId:String, cp_id: Int,state_info: Int,index:Int):TaskData?

    // 获取该列编号的最大点编号
    @Query("SELECT MAX(taskPointCode) AS maxTaskPointCode FROM task_info_table WHERE cpid = :cpId LIMIT 1")
    fun getLastCpidFloor(cpId: String): Int

    /**
     * Runs the same query as getUnitLastedTaskInfo.
     */
    @Query("SELECT * FROM task_table WHERE task_detail_id = :taskId")
    fun getTaskInfo(taskId: String): List<TaskData>

    @Insert
    fun insert(item: TaskData)

    /**
     * Matches the row by primary key and changes nothing if none exists.
     */
    @Update
    fun update(item: TaskData)

    /**
     * Unfiltered and returns every photo row of every task.
     */
    @Query("SELECT * FROM task_table")
    fun getAll(): List<TaskData>

    @Delete
    fun delete(item: TaskData)

    /**
     * Deletes the photos of one company (cp_id_3) of the task.
     */
    @Query("DELETE FROM task_table WHERE task_detail_id = :taskId AND cp_id_3 = :cmID")
    fun delTaskDataWithLine(taskId:String,cmID:String)

    /**
     * orderId filters order_id, taskId filters task_detail_id and groupId filters the cpid column.
     */
    @Query("SELECT * FROM task_table WHERE order_id = :orderId and task_detail_id = :taskId and cpid = :groupId")
    fun getTaskGroup(taskId: String,orderId: String, groupId: Int):List<TaskData>

    @Query("SELECT * FROM task_table WHERE order_id = :orderId and task_detail_id = :taskId and cpid = :groupId and isUploaded = 0")
    fun getTaskGroupUnUpload(taskId: String,orderId: String, groupId: Int):List<TaskData>

    /**
     * Here taskId filters order_id and orderId filters gpsAll, and only combined_ID values come
     * back.
     */
    @Query("SELECT combined_ID FROM task_table WHERE order_id = :taskId and  gpsAll = :orderId and cpid = :groupId")
    fun getTaskGroupPath(taskId: String,orderId: String, groupId: String):List<String>

    /**
     * Box-overlap test that includes touching edges; for example, a query latitude range of 30 to
     * 31 matches a link spanning 30.5 to 32. Note the argument order maxLat, maxLng, minLat,
     * minLng.
     */
    @Query("SELECT * FROM task_link_table WHERE task_id = :taskId AND maxLat >= :minLat AND minLat <= :maxLat AND maxLng >= :minLng AND minLng <= :maxLng")
    fun getTaskLinkData(taskId:String,maxLat:Double,maxLng:Double,minLat:Double,minLng:Double) :List<TaskInfo>

    @Insert
    fun insert(info: TaskInfo)

    @Update
    fun update(item: TaskInfo)

    @Delete
    fun delete(item: TaskInfo)

    /**
     * timestamp1 > 0 leaves out rows still carrying the -1 or a 0 timestamp.
     */
    @Query("SELECT COUNT(*) FROM task_table WHERE task_detail_id = :taskId AND order_id = :orderId AND isUploaded = 0 AND has_image = 1 AND timestamp1 > 0")
    fun getTaskImageCount(taskId:String,orderId: String): Int

    /**
     * Selects only rows whose one_id is 0.
     */
    @Query("SELECT  * FROM task_table WHERE task_detail_id = :taskId AND order_id = :orderId AND one_id = 0 ")
    fun getTaskAllGroupTaskData(taskId:String,orderId: String): List<TaskData>

    @Query("SELECT  * FROM task_table WHERE task_detail_id = :taskId AND order_id = :orderId AND cpid = :groupId AND cp_id_3 = 0 ")
    fun getTaskThisGroupTaskData(taskId:String,orderId: String, groupId: String): List<TaskData>


    @Query("SELECT  COUNT(*) FROM task_table WHERE task_detail_id = :taskId AND order_id = :orderId AND isUploaded = 1 ")
    fun getUploadedImageCount(taskId:String,orderId: String): Int

    /**
     * Deletes every row sharing this combined_ID.
     */
    @Query("DELETE FROM task_table WHERE combined_ID = :name")
    fun delCmPic(name: String)

    /**
     * Counts the order's uploaded rows.
     */
    @Query("SELECT COUNT(*) FROM task_table WHERE order_id = :orderId AND isUploaded = 1 ")
    fun getOrderPicUploadedCount(orderId: String): Int

    /**
     * Counts image rows of the order whatever their upload state, for comparison with
     * getOrderPicUploadedCount.
     */
    @Query("SELECT COUNT(*) FROM task_table WHERE order_id = :orderId AND has_image = 1 ")
    fun getOrderPicCount(orderId:String): Int

    @Query("SELECT COUNT(*) FROM task_link_table WHERE task_id = :taskId")
    fun getTaskLinkCount(taskId:String):Int

    /**
     * Returns a count, so a value above 0 means the link is already stored for the task.
     */
    @Query("SELECT COUNT(*) FROM task_link_table WHERE link_id = :linkId AND task_id = :taskId")
    fun getTaskByRoadId(linkId:String,taskId:String):Int

    // 是否已存在建筑物照片
    @Transaction
    @Query("SELECT EXISTS(SELECT * FROM task_table WHERE task_detail_id = :taskId AND cp_id_3 = '0')")
    fun existBuildingPicOrNot(taskId: String): Boolean

    /**
     * 'null' and '0' are text comparisons, and a SQL NULL cp_id_3 also fails <>.
     */
    @Transaction
    @Query("SELECT EXISTS(SELECT * FROM task_table WHERE task_detail_id = :taskId AND cp_id_3 <> 'null' AND cp_id_3 <> '0')")
    fun existCompanyPicOrNot(taskId: String): Boolean

    /**
     * Removes all photo rows of the task, unlike delTaskDataWithLine, which keeps other cp_id_3
     * values.
     */
    @Query("DELETE FROM task_table WHERE task_detail_id = :taskId")
    fun delPicTableInfo(taskId: String)

    /**
     * Empties the task's road links, so getTaskLinkCount then returns 0.
     */
    @Query("DELETE FROM task_link_table WHERE task_id = :taskId")
    fun clearTaskLinkData(taskId: String)
}
