/*
 * Builds one navigation intent per call. It falls back from the route-planning app to any map app,
 * then to a toast.
 */
package com.eltaza.crowdsourcing.map

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * 调起导航：type 1 交给高德地图规划从起点到终点的路线；未安装时把目的地交给手机上的地图应用（geo: 链接）
 */
class NavUtil private constructor(private val activity: Activity, private val type: Int) {

    companion object {
        fun with(activity: Activity, type: Int): NavUtil {
            return NavUtil(activity, type)
        }
    }

    fun navi(startLat: Double, startLng: Double, startName: String, endLat: Double, endLng: Double, endName: String, sourcePackage: String) {
        // Any other type value goes straight to the geo: fallback.
        if (type == 1) {
            // 高德地图 URI API：路线规划（dev=0 坐标已是高德坐标，t=0 驾车）
            val uri = Uri.parse("amapuri://route/plan/?sourceApplication=${Uri.encode(sourcePackage)}" +
                    "&slat=$startLat&slon=$startLng&sname=${Uri.encode(startName)}" +
                    "&dlat=$endLat&dlon=$endLng&dname=${Uri.encode(endName)}&dev=0&t=0")
            try {
                // setPackage pins the intent to that one app. ActivityNotFoundException here
                // therefore means it isn't installed, and control falls through.
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_DEFAULT).setPackage("com.autonavi.minimap"))
                return
            } catch (e: ActivityNotFoundException) {
                // 未安装高德地图
            }
        }
        // Names are URL-encoded. For example, end 39.9, 116.4 named "A B" gives
        // geo:39.9,116.4?q=39.9,116.4(A%20B).
        val uri = Uri.parse("geo:$endLat,$endLng?q=$endLat,$endLng(${Uri.encode(endName)})")
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "未找到地图应用", Toast.LENGTH_SHORT).show()
        }
    }
}
