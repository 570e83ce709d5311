package com.eltaza.crowdsourcing.datasource

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface TaskDao {
    /**
     * This query and the next split an order's cp_id values around 12, and blank ids are dropped.
     * DISTINCT lists each id once.
     */
    @Query("SELECT DISTINCT cp_id FROM taask_table WHERE order_id = :taskId and cp_id != '' and cp_id != 12")
    fun getBuildingIndex_Building(taskId: String): List<TaskInfoData>

    @Query("SELECT DISTINCT cp_id FROM taask_table WHERE order_id = :taskId and (cp_id = 12)")
    fun getBuildingIndex_Company(taskId: String): List<TaskInfoData>

    /**
     * MAX yields NULL when no row matches the order.
     */
    @Query("SELECT MAX(cp_id_2) FROM taask_table WHERE order_id = :taskId")
    fun getBuildingMaxCpID(taskId: String): Int


    @Query("SELECT * FROM task_info_table WHERE task_id = :taskId")
    fun getTaskInfoFromTaskInfoTable(taskId: String): List<TaskInfoData>

    /**
     * Room's default conflict strategy aborts on a duplicate primary key.
     */
    @Insert
    fun insert(info: TaskInfoData)

    /**
     * Clears task_info_table for every task, not just one.
     */
    @Query("DELETE FROM task_info_table")
    fun delTaskInfoTableInfo(taskId: String)

    @Query("DELETE FROM task_info_table WHERE task_id = :taskId")
    fun delTaskInfoDataWithLine(taskId: String)

    /**
     * Nothing orders the rows, so LIMIT 1 gives whichever match comes first.
     */
    @Query("SELECT * FROM task_info_table WHERE task_id = :taskId and cpid = :cpID LIMIT 1")
    fun getTaskInfoData(taskId: String, cpID: Int): TaskInfoData

    @Query("SELECT * FROM task_info_table WHERE task_id = :taskId LIMIT 1")
    fun getTaskInfoData(taskId:String):TaskInfoData

    @Query("SELECT * FROM task_table WHERE timestamp1 > task_detail_id")
    fun getUnitLastedTaskInfo(taskId:String):List<TaskData>

    @Query("SELECT * FROM task_table WHERE timestamp1 > task_detail_id and  isUploaded = 0 LIMIT 3")
    fun getUnitLastedTaskInfoHaveNotUploaded(taskId:String):List<TaskData>
    @Query("SELECT * FROM task_table WHERE isUploaded = 0 ")
    fun getAllNewStatePicInfoHaveNotUploaded(taskId:String):List<TaskData>


    @Query("SELECT * FROM taask_table WHERE order_id = :taskId and (timestamp1 = -1 or one_id =-1)")
    fun getAllCompanyPicTaskData(taskId: String): List<TaskData>

    /**
     * A SQL NULL picPath also fails <> and is excluded along with the text 'null'.
     */
    @Query("SELECT * FROM taask_table WHERE order_id = :taskId and (timestamp1 = -1 or one_id =-1) and picPath <> 'null'")
    fun getAllCompanyPicTaskDataUsable(taskId: String): List<TaskData>


    @Query("SELECT * FROM task_table WHERE order_id = :taskId and cp_id_3 = :cp_id and state_info = :state_info and isUploaded = 0")
    fun getTaskDataForSave(taskId: String, cp_id: String,state_info: Int): List<TaskData>


    /**
     * Stamps every unplaced taskimage row at once, with loc stored as text "lat,lng". For example,
     * 31.2 and 121.5 give "31.2,121.5". Rows already stamped no longer match timestamp1 = -1, so a
     * repeat call leaves them alone.
     */
    @Query("UPDATE task_table SET timestamp1 = :timestamp, loc = :lat || ',' || :lng WHERE picPath LIKE '%taskimage%' AND timestamp1 = -1 AND one_id = -1")
    fun updateInsertPicLoc(timestamp: Long, lat: Double, lng: Double)


    @Insert
    fun insert(info: TaskFeeData)

    @Query("DELETE FROM feeinfo_table")
    fun delFeeInfos(taskId:String,orderId:String)

    @Query("SELECT * FROM feeinfo_table WHERE task_id = :taskId and order_id = :orderId")
    fun getAllFeeInfos(taskId:String,orderId:String):List<TaskFeeData>

    /**
     * Rows come back in ascending taskPointSortNumber order.
     */
    @Query("SELECT * FROM task_info_table WHERE task_id = :taskId and cpid = :cp_id and isPickLine = :state_info ORDER BY taskPointSortNumber ASC")
    fun getBuildingTaskInfo(taskId:String, cp_id: String, state_info: Int):List<TaskData>

    // 获取该种类型最大的数组下标
    @Query("SELECT MAX(one_id) FROM task_table WHERE cp_id_3 = :cp_id AND state_info = :state_info ")
    fun getBuildingIndexPicSum(taskId:String, cp_id: Int,state_info: Int):Int

    /**
     * Picks the row whose one_id equals index within this cp_id and state_info.
     */
    @Query("SELECT * FROM task_table WHERE cp_id_3 = :cp_id AND state_info = :state_info and one_id = :index LIMIT 1")
    fun getBuildingIndexXPic(taskId:String, cp_id: Int,state_info: Int,index:Int):TaskData

    // 获取该列编号的最大点编号
    @Query("SELECT MAX(taskPointCode) AS maxTaskPointCode FROM task_info_table WHERE cpid = :cpId LIMIT 1")
    fun getLastCpidFloor(cpId: String): Int

    @Query("SELECT * FROM task_info_table WHERE task_id = :taskId")
    fun getTaskInfo(taskId: String): List<TaskData>

    @Insert
    fun insert(item: TaskData)

    /**
     * Matches by primary key, and a row absent from the table is left unchanged.
     */
    @Update
    fun update(item: TaskData)

    @Query("SELECT * FROM task_table")
    fun getAll(): List<TaskData>

    @Delete
    fun delete(item: TaskData)

    /**
     * Empties task_table regardless of the arguments.
     */
    @Query("DELETE FROM task_table  ")
    fun delTaskDataWithLine(taskId:String,cmID:String)

    @Query("SELECT * FROM task_table WHERE order_id = :orderId and task_detail_id = :taskId and cpid = :groupId")
    fun getTaskGroup(taskId: String,orderId: String, groupId: Int):List<TaskData>

    @Query("SELECT * FROM task_table WHERE order_id = :orderId and task_detail_id = :taskId and cpid = :groupId and isUploaded = 0")
    fun getTaskGroupUnUpload(taskId: String,orderId: String, groupId: Int):List<TaskData>

    /**
     * Returns only the combined_ID column.
     */
    @Query("SELECT combined_ID FROM task_table WHERE order_id = :taskId and  gpsAll = :orderId and cpid = :groupId")
    fun getTaskGroupPath(taskId: String,orderId: String, groupId: String):List<String>

    @Query("SELECT * FROM task_info_table WHERE order_id = :taskId")
    fun getTaskLinkData(taskId:String,maxLat:Double,maxLng:Double,minLat:Double,minLng:Double) :List<TaskInfo>

    @Insert
    fun insert(info: TaskInfo)

    @Update
    fun update(item: TaskInfo)

    @Delete
    fun delete(item: TaskInfo)

    @Query("SELECT * FROM task_table WHERE isUploaded = 0 AND one_id > 0 AND timestamp1 > 0")
    fun getTaskImageCount(taskId:String,orderId: String): Int

    @Query("SELECT  * FROM task_table WHERE one_id = 0 ")
    fun getTaskAllGroupTaskData(taskId:String,orderId: String): List<TaskData>

    @Query("SELECT  * FROM task_table WHERE  cp_id_3 = 0 ")
    fun getTaskThisGroupTaskData(taskId:String,orderId: String, groupId: String): List<TaskData>


    @Query("SELECT  * FROM task_table WHERE isUploaded = 1 ")
    fun getUploadedImageCount(taskId:String,orderId: String): Int

    /**
     * Removes every row sharing this combined_ID.
     */
    @Query("DELETE FROM task_table WHERE combined_ID = :name")
    fun delCmPic(name: String)

    /**
     * Counts uploaded rows across the whole table.
     */
    @Query("SELECT COUNT(*) FROM task_table WHERE isUploaded = 1 ")
    fun getOrderPicUploadedCount(orderId: String): Int

    @Query("SELECT COUNT(*) FROM task_table WHERE one_id > 0 ")
    fun getOrderPicCount(orderId:String): Int

    @Query("SELECT * FROM task_link_table LIMIT 1")
    fun getTaskLinkCount(taskId:String):Int

    @Query("SELECT * FROM task_table WHERE cpid = :linkId ")
    fun getTaskByRoadId(linkId:String,taskId:String):Int

    // 是否已存在建筑物照片
    @Transaction
    @Query("SELECT EXISTS(SELECT * FROM taask_table WHERE one_id = -1)")
    fun existBuildingPicOrNot(taskId: String): Boolean

    /**
     * 'null' and '0' are text comparisons, and a SQL NULL taskPointCode also fails <>.
     */
    @Transaction
    @Query("SELECT EXISTS(SELECT * FROM task_table WHERE one_id = -1 AND taskPointCode <> 'null' AND taskPointCode <> '0')")
    fun existCompanyPicOrNot(taskId: String): Boolean

    @Query("DELETE FROM taask_table")
    fun delPicTableInfo(taskId: String)

    @Query("DELETE FROM task_linkpic_table")
    fun clearTaskLinkData(taskId: String)
}
