package com.eltaza.crowdsourcing.home

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.Marker
import com.eltaza.crowdsourcing.CameraFeed
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.cluster.Cluster
import com.eltaza.crowdsourcing.http.model.TaskPoint
import com.eltaza.crowdsourcing.manager.ActivityManager
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.ui.activity.HomeActivity
import com.tencent.mmkv.MMKV
import org.robolectric.shadows.ShadowToast

/** What the home tests share: a signed-in worker with a 12 MP back camera at the seeded place, on home; its map. */
object Home {
    /** Opens home for [phone] at ([lat], [lng]), as a freshly started app process, once the hall has answered the first fix. */
    fun open(phone: String, lat: Double = 39.9087, lng: Double = 116.3975): HomeActivity {
        val server = Host.useServer()
        Constants.apply { taskType = "road"; FILTER_CONTENT = "全部"; showReceiveState = true; DEVELOP_STATE = false; TEST_CAMERA_PASS_FLAG = 1 }
        MMKV.defaultMMKV().encode("USER_TOKEN", server.login(phone))
        Host.allowAll()
        Host.locate(lat, lng)
        CameraFeed.twelveMegapixels()
        return Host.launch<HomeActivity>(Intent(Host.app, HomeActivity::class.java)).also {
            check(Host.idleUntil { ShadowToast.getTextOfLatestToast() == "当前区域无道路任务" }) // none in view at zoom 17
        }
    }

    /** Closes every screen (the process ends). */
    fun close() {
        ActivityManager.getInstance().finishAllActivities()
        Host.closeFinished()
    }

    fun map(home: HomeActivity): AMap = home.findViewById<MapView>(R.id.mapView).map

    /** The task pids of each marker on [map]. */
    fun markers(map: AMap) = map.overlays.filterIsInstance<Marker>().mapNotNull { it.`object` as? Cluster }
        .map { c -> c.clusterItems.map { (it as TaskPoint).pid } }

    fun pids(map: AMap) = markers(map).flatten().sortedBy { it }

    /** Taps the marker of the task [pid]. */
    fun tap(map: AMap, pid: String) = map.markerClickListener.onMarkerClick(
        map.overlays.filterIsInstance<Marker>().first { (it.`object` as? Cluster)?.clusterItems?.any { i -> (i as TaskPoint).pid == pid } == true })

    /** Runs [block] off the main thread (Room refuses the main thread). */
    fun <T> io(block: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().submit(block).get()

    /** The view showing [text] under [view]. */
    fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
