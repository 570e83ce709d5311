/*
 * Room entity holding one task point keyed by task_id: its position, type, timestamp, remarks and
 * truck-site details, with cmID and floorNum stored in the columns cpid and taskPointCode.
 */
package com.eltaza.crowdsourcing.datasource

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "task_info_table")
data class TaskInfoData(
    @PrimaryKey @ColumnInfo(name = "task_id") val taskId: String,
    val orderId: String?,//订单id
    val groupId: String?,//链组id
    val lat: Double,//纬度
    val lon: Double,//经度
    val type: Int,
    val timeStamp: Long,
    val comment1: String,//备注
    val comment2: String,//备注

    //货车场所备注信息
    var unitStr: String = "",//单位名称
    @ColumnInfo(name = "cpid") var cmID: Int,//品类
    @ColumnInfo(name = "taskPointCode") var floorNum: Int//楼栋数量
) : Serializable {

    /**
     * Returns ten fields joined by commas in a fixed order, without orderId or groupId, e.g.
     * "t1,1700,31.2,121.5,2,,a,b,3,4".
     */
    override fun toString(): String {
        return "${taskId}" +
                "," + "${timeStamp}" +
                "," + "${lat}" +
                "," + "${lon}" +
                "," + "${type}" +
                "," + "${unitStr}" +
                "," + "${comment1}" +
                "," + "${comment2}" +
                "," + "${cmID}" +
                "," + "${floorNum}"
    }
}
