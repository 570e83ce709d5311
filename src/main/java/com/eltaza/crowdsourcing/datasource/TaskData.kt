package com.eltaza.crowdsourcing.datasource

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "task_data")
data class TaskData(
        @PrimaryKey
        @ColumnInfo(name = "task_id")
        val taskId: String,

        @ColumnInfo(name = "order_id")
        val orderId: String?,

        @ColumnInfo(name = "group_id")
        val groupId: String?,

        @ColumnInfo(name = "lat")
        val lat: Double,

        @ColumnInfo(name = "lon")
        val lon: Double,

        @ColumnInfo(name = "angle")
        val angle: Float?,

        @ColumnInfo(name = "speed")
        val speed: Float?,

        @ColumnInfo(name = "accuracy")
        val accuracy: Float?,

        @ColumnInfo(name = "type")
        val type: Int,

        @ColumnInfo(name = "m_time")
        val timeStamp: Long,

        @ColumnInfo(name = "has_image")
        val hasImage: Boolean = false,

        @ColumnInfo(name = "image_name")
        val imageName: String,

        @ColumnInfo(name = "image_path")
        val imagePath: String,

        @ColumnInfo(name = "is_error")
        val isError: Boolean = false,

        @ColumnInfo(name = "error_type")
        val errorType: Int,

        @Ignore
        var uploaded: Boolean = false,

        @Ignore
        var unitStr: String = "",

        @Ignore
        var photoTakesTime: Long = 0,

        @Ignore
        var insertNo: Int = 0
) : Serializable {
    override fun toString(): String {
        // Comma-joined in this fixed order, without taskId, ids, accuracy or image path. A null
        // angle or speed prints as "null", e.g.
        // "1000,1.5,2.5,null,null,0,a.jpg,false,0,false,,0,3".
        val sb = StringBuilder()
                .append(timeStamp).append(",")
                .append(lat).append(",")
                .append(lon).append(",")
                .append(angle).append(",")
                .append(speed).append(",")
                .append(type).append(",")
                .append(imageName).append(",")
                .append(isError).append(",")
                .append(errorType).append(",")
                .append(uploaded).append(",")
                .append(unitStr).append(",")
                .append(photoTakesTime)
        sb.append(",").append(insertNo)
        return sb.toString()
    }
}
