/*
 * Exercises claiming a task from the home card against the stub server. The road test claims,
 * drains the link download through JobHost, reads the links back from Room and opens the detail
 * screen; the POI test claims and opens the building record. Another test flips the screen size,
 * developer mode and camera flag to show which check refuses first. The last test feeds
 * LinkDownloadService the same package twice plus a damaged one. Each test leaves state in MMKV
 * and Constants, which Home.open resets and close tears down.
 */
package com.eltaza.crowdsourcing.home

import android.content.Intent
import android.view.View
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.Polyline
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.http.model.TaskPoint
import com.eltaza.crowdsourcing.model.DownloadLinkEvent
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.service.LinkDownloadService
import com.eltaza.crowdsourcing.taskRecord.BuildingRecordActivity
import com.eltaza.crowdsourcing.ui.activity.TaskDetailActivity
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** Claiming from the task card: road (J11, the link download J12, the detail J15), POI (J13), and the checks before a claim. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [JobHost::class])
class ClaimTest {
    /**
     * Finishing every screen after each test lets the next Home.open start as a fresh process.
     */
    @After
    fun close() = Home.close()

    /**
     * The app stores the claimed task's TaskPoint JSON in MMKV under its pid; its pkgOrderId is
     * the key the stub server knows the order by, so this fails with a null pointer if the pid was
     * never claimed.
     */
    private fun orderStatus(pid: String) =
        Host.server.orderStatus(Gson().fromJson(MMKV.defaultMMKV().decodeString(pid), TaskPoint::class.java).pkgOrderId!!)

    /** J11, J12, J15: the claim is made, the link package lands in Room with each link's box, and the detail shows it. */
    @Test
    fun roadClaimDownloadsLinksAndOpensDetail() {
        val home = Home.open("13800000031")
        val map = Home.map(home)
        map.moveCamera(CameraUpdateFactory.zoomTo(15f))
        // Home.open leaves the camera at zoom 17, where no road task is in view; zoom 15 brings
        // all three into view.
        assertTrue(Host.idleUntil { Home.pids(map).size == 3 })
        Home.tap(map, "R1001")
        assertTrue(Host.idleUntil { map.overlays.any { it is Polygon } })
        home.findViewById<View>(R.id.tvGet).performClick()
        // This toast is how the claim reports that the link download has been queued.
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() == "⌛️正在下载任务线数据...[请勿操作直到下载完成]" })
        assertEquals(39, orderStatus("R1001"))

        // The download was only enqueued; running it here, on this thread, fills Room before the
        // export below reads it.
        JobHost.runAll()
        val detail = Host.open(TaskDetailActivity::class.java)
        // The four bounds span every latitude and longitude, so no link of R1001 is left out by
        // area; Room needs Home.io because it refuses the main thread.
        val link = Home.io { TaskDataManager.instance.exportTaskLink("R1001", 90.0, 180.0, -90.0, -180.0, 200) }.first { it.link_id == "R1001L1" }
        // Rounding to six decimals strips floating noise from the stored box, e.g. 39.91850000001
        // becomes 39.9185.
        assertEquals(listOf(39.9185, 39.9189, 116.4045, 116.4105), listOf(link.minLat, link.maxLat, link.minLng, link.maxLng).map { Math.round(it * 1e6) / 1e6 })
        assertTrue(Host.texts(detail.window.decorView).containsAll(listOf("道路任务1", "ID: R1001")))
        val detailMap = detail.findViewById<MapView>(R.id.mapView).map
        // The detail draws its links as polylines asynchronously, so it waits for two before
        // counting the single boundary polygon.
        assertTrue(Host.idleUntil { detailMap.overlays.filterIsInstance<Polyline>().size == 2 })
        assertEquals(1, detailMap.overlays.filterIsInstance<Polygon>().size)
        // the detail's map asks the location source for fixes: its marker stands where the device is
        assertTrue(detailMap.overlays.filterIsInstance<Marker>().any { it.position.latitude == 39.9087 && it.position.longitude == 116.3975 })
        assertEquals(39.9087, detailMap.myLocation.latitude, 0.0) // and so does its own location dot
    }

    /** J13: a POI task nearby is claimed and its building record opens. */
    @Test
    fun poiClaimOpensBuildingRecord() {
        val home = Home.open("13800000032")
        val map = Home.map(home)
        // The switch moves home to POI tasks.
        home.findViewById<View>(R.id.taskTypeSelect).performClick()
        assertTrue(Host.idleUntil { "P2001" in Home.pids(map) })
        // At zoom 19 the three POI tasks sit farther apart than the cluster radius, so each gets
        // its own marker and tap can find P2001.
        map.moveCamera(CameraUpdateFactory.zoomTo(19f))
        assertTrue(Host.idleUntil { Home.markers(map).size == 3 })
        Home.tap(map, "P2001")
        // Gives the tapped marker's card time to fill before its claim button is pressed.
        Host.idle(200)
        home.findViewById<View>(R.id.tvGet).performClick()
        Host.open(BuildingRecordActivity::class.java)
        assertEquals(39, orderStatus("P2001"))
    }

    /** Screen size, then distance (200 km road, 150 m POI, unless developer mode), then the camera test flag (road only). */
    @Test
    fun claimChecksInOrder() {
        // The worker is about 1,000 km from the Beijing tasks, well past both the road and POI
        // distance limits.
        val home = Home.open("13800000033", 31.2304, 121.4737) // the worker is in Shanghai, looking at the tasks
        val map = Home.map(home)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(39.9087, 116.3975), 15f))
        assertTrue(Host.idleUntil { Home.pids(map).size == 3 })
        Home.tap(map, "R1002")
        Host.idle(200)
        val get = home.findViewById<View>(R.id.tvGet)
        // With the camera flag failing from the start, the screen-size toast proves that check
        // runs before the camera check.
        Constants.TEST_CAMERA_PASS_FLAG = -1
        // A 360x640 mdpi screen is below the size the claim accepts.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-mdpi")
        get.performClick()
        assertEquals("您的手机分辨率不够，无法领取任务～", ShadowToast.getTextOfLatestToast())
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-xxhdpi")
        get.performClick()
        // With the screen restored, the next check, distance, refuses the road task.
        assertEquals("任务距您十万八千里，请领取附近的任务吧～", ShadowToast.getTextOfLatestToast())
        // Developer mode skips the distance check, so the failing camera flag now decides.
        Constants.DEVELOP_STATE = true
        get.performClick()
        assertEquals("本机拍照性能不足，更换手机后再领取任务吧～", ShadowToast.getTextOfLatestToast())
        // A flag of 0 means not yet tested, which opens the camera test dialog instead of
        // refusing.
        Constants.TEST_CAMERA_PASS_FLAG = 0
        get.performClick()
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("📸请开始拍照性能检测"))

        // POI mode with developer mode off: the POI distance check has its own toast.
        Constants.DEVELOP_STATE = false
        home.findViewById<View>(R.id.taskTypeSelect).performClick()
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(39.9087, 116.3975), 19f))
        assertTrue(Host.idleUntil { Home.markers(map).size == 3 })
        Home.tap(map, "P2003")
        Host.idle(200)
        get.performClick()
        assertEquals("任务距您十万八千里!", ShadowToast.getTextOfLatestToast())
        // A refused claim writes nothing under the pid in MMKV.
        assertEquals(listOf(null, null), listOf("R1002", "P2003").map { MMKV.defaultMMKV().decodeString(it) }) // nothing claimed
    }

    /** A second download of the same package adds no rows; a link whose track can't be read is skipped; each download is reported done. */
    @Test
    fun linkDownloadKeepsOneRowPerLink() {
        val server = Host.useServer()
        val done = mutableListOf<String?>()
        // Collects the task id of each finished download in arrival order.
        val subscriber = object { @Subscribe fun on(e: DownloadLinkEvent) { done += e.taskId } }
        EventBus.getDefault().register(subscriber)
        val links = "http://127.0.0.1:${server.port}/stub-files/links"
        // A copy of R1003's package whose first link has an empty track, which the download cannot
        // read.
        val bad = JSONObject(URL("$links/R1003.json").readText()).apply { getJSONArray("task_info").getJSONObject(0).put("track", "") }
        File(server.getDir(), "links/bad.json").apply { parentFile!!.mkdirs(); writeText(bad.toString()) }
        // Each pkg_url is the file name, a comma, then the task id that the event reports, so
        // bad.json is stored as R9.
        listOf("R1003.json,R1003", "R1003.json,R1003", "bad.json,R9").forEachIndexed { i, pkg ->
            LinkDownloadService.enqueueWork(Host.app, Intent().putExtra("pkg_url", "$links/$pkg"))
            JobHost.runAll()
            // Waiting for each event before enqueuing the next keeps the expected order fixed.
            assertTrue(Host.idleUntil { done.size == i + 1 })
        }
        // Unregistering keeps the subscriber off the default bus for later tests.
        EventBus.getDefault().unregister(subscriber)
        assertEquals(listOf("R1003", "R1003", "R9"), done)
        // R1003's two links stay two rows after being downloaded twice; R9 keeps one of its two
        // because the unreadable one is skipped.
        assertEquals(listOf(2, 1), listOf("R1003", "R9").map { Home.io { TaskDataManager.instance.getTaskLinkCount(it) } })
    }
}
