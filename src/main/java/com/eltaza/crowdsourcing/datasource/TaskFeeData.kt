/*
 * Room entity for one fee record in feeinfo_table, holding task and order ids, type, time, picture
 * URL and path, price and description.
 */
package com.eltaza.crowdsourcing.datasource

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "feeinfo_table")
data class TaskFeeData(
        @ColumnInfo(name = "task_id")
        val taskId: String,

        @ColumnInfo(name = "order_id")
        val orderId: String?,

        @ColumnInfo(name = "type")
        val type: Int,

        @ColumnInfo(name = "m_time")
        val timeStamp: Long,

        @ColumnInfo(name = "pic_url")
        val picUrl: String,

        @ColumnInfo(name = "pic_path")
        val picPath: String,

        @ColumnInfo(name = "price")
        val price: Double,

        @ColumnInfo(name = "desc")
        var desc: String = "",
) : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    override fun toString(): String {
        // The output omits picPath and id, and a null orderId prints as "null".
        return "$taskId,$orderId,$timeStamp,$type,$picUrl,$price,$desc"
    }
}
