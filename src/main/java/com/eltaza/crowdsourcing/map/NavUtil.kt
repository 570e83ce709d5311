package com.eltaza.crowdsourcing.map

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * 把目的地交给手机上的导航应用（geo: 链接，由用户选的地图应用从当前位置规划路线）
 */
class NavUtil private constructor(private val activity: Activity) {

    companion object {
        fun with(activity: Activity, type: Int): NavUtil {
            return NavUtil(activity)
        }
    }

    fun navi(startLat: Double, startLng: Double, startName: String, endLat: Double, endLng: Double, endName: String, sourcePackage: String) {
        val uri = Uri.parse("geo:$endLat,$endLng?q=$endLat,$endLng(${Uri.encode(endName)})")
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "未找到地图应用", Toast.LENGTH_SHORT).show()
        }
    }
}
