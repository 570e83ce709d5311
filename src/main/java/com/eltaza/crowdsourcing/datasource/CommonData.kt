/*
 * Room entity for common_table, keyed by name, whose generic columns are filled by the secondary
 * constructor from building-record arguments. That constructor puts buildingName in name, picSum
 * in int_data, cmId in len, the two image paths in url_str and url_str1, the remarks in content1
 * and content2, taskId in id1 and orderId in id3, and leaves id2 empty.
 */
package com.eltaza.crowdsourcing.datasource

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * Because name is the primary key, two records with the same building name share one row.
 */
@Entity(tableName = "common_table")
data class CommonData(

    @PrimaryKey val name: String = "",

    val int_data: Int = 0, // 0

    val floor_num: Int = 0, // 0

    val float_data: Float = 0.0f, // 0.0

    val bool: Boolean = false, // false

    val type: String = "", // ""

    val len: Int = 0, // 0

    val timestamp:Float = 0f, // 0

    val loc:String = "", // ""

    val url_str:String = "", //""

    val url_str1:String = "", //""

    val content1:String = "", //""

    val content2:String = "", //""

    val content3:String = "", //""

    val id1:String = "", //""

    val id2: String = "",

    val id3: String? = "",

) : Serializable {
    // BuildingRecordActivity 的参数名
    constructor(picSum: Int, cmId: Int, cpImgPath_Gen: String, cpImgPath_Span: String, buildingRemark: String, taskId: String, buildingName: String, orderId: String?, floorNum: Int = 0, remark: String = "") :
        this(name = buildingName, int_data = picSum, floor_num = floorNum, len = cmId, url_str = cpImgPath_Gen, url_str1 = cpImgPath_Span, content1 = buildingRemark, content2 = remark, id1 = taskId, id3 = orderId)

    // 逗号分隔的部分字段（不含 floor_num、url_str1 和 id）
    override fun toString(): String {
        // Example: CommonData(name = "A", int_data = 2) with all other defaults gives
        // "A,2,0.0,false,,0,0.0,,,,,".
        return "$name,$int_data,$float_data,$bool,$type,$len,$timestamp,$loc,$url_str,$content1,$content2,$content3"
    }
}
