/*
 * Room entity for one captured point of a task: position, heading, speed, accuracy, capture time,
 * image name and path, error state and upload flag, stored in task_table. The secondary
 * constructor fills every constructor field except photoTakesTime and insertNo, which it sets to
 * 0. toString flattens a subset of the fields into one comma-separated line.
 */
package com.eltaza.crowdsourcing.datasource

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * Several column names differ from the property names: timeStamp is stored as timestamp1,
 * imageName as combined_ID and insertNo as one_id. photoTakesTime has no ColumnInfo, so its column
 * takes the field name.
 */
@Entity(tableName = "task_table")
data class TaskData(
        @ColumnInfo(name = "task_detail_id")
        val taskId: String,

        @ColumnInfo(name = "order_id")
        val orderId: String?,

        @ColumnInfo(name = "cpid")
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

        @ColumnInfo(name = "timestamp1")
        val timeStamp: Long,

        @ColumnInfo(name = "has_image")
        val hasImage: Boolean = false,

        @ColumnInfo(name = "combined_ID")
        val imageName: String,

        @ColumnInfo(name = "picPath")
        val imagePath: String,

        @ColumnInfo(name = "is_error")
        val isError: Boolean = false,

        @ColumnInfo(name = "state_info")
        val errorType: Int,

        @ColumnInfo(name = "isUploaded")
        @set:JvmName("setUploadedValue") var uploaded: Boolean = false,

        @ColumnInfo(name = "cp_id_3")
        var unitStr: String = "",

        var photoTakesTime: Long = 0,

        @ColumnInfo(name = "one_id")
        var insertNo: Int = 0
) : Serializable {
    /**
     * Leaving id at 0 on insert lets Room assign the next key. Because id is declared in the body,
     * data-class equals, hashCode and copy ignore it.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var loc: String? = null
    var gpsAll: String? = null

    // POICamera 的参数名
    @Ignore constructor(taskId: String, orderId: String?, groupId: String?, latitude: Double, longitude: Double,
            heading: Float?, altitude: Float?, radius: Float?, type: Int, collectionTime: Long, isFatherTask: Boolean,
            imageName: String, imagePath: String, isError: Boolean, errorType: Int, uploaded: Boolean, unitStr: String) :
            this(taskId, orderId, groupId, latitude, longitude, heading, altitude, radius, type, collectionTime,
                    isFatherTask, imageName, imagePath, isError, errorType, uploaded, unitStr, 0, 0)

    /**
     * The property setter is renamed to setUploadedValue, so this method can take the JVM name
     * setUploaded without a signature clash.
     */
    fun setUploaded(value: Boolean) { uploaded = value }

    /**
     * The output omits taskId, orderId, groupId, accuracy, hasImage, imagePath, id, loc and
     * gpsAll. A null angle or speed prints as "null".
     */
    override fun toString(): String {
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
