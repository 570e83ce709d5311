package com.eltaza.crowdsourcing.home

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.view.View
import com.amap.api.location.AMapLocation
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.Polygon
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.cluster.Cluster
import com.eltaza.crowdsourcing.cluster.ClusterItem
import com.eltaza.crowdsourcing.cluster.ClusterOverlay
import com.eltaza.crowdsourcing.map.LocationManager
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The task hall on the home map (J7-J10) and the cluster grouping it rests on; tasks are seeded around 39.9087,116.3975. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TaskHallTest {
    @After
    fun close() = Home.close()

    /** J7: no road task in view at the first fix (zoom 17); zoomed out, one marker per road task in view. */
    @Test
    fun hallShowsTasksInView() {
        val map = Home.map(Home.open("13800000021"))
        assertEquals("当前区域无道路任务", ShadowToast.getTextOfLatestToast())
        map.moveCamera(CameraUpdateFactory.zoomTo(15f))
        assertTrue(Host.idleUntil { Home.markers(map) == listOf(listOf("R1001"), listOf("R1002"), listOf("R1003")) })
    }

    /** J8: the filter dialog narrows road tasks; POI mode has no filter, and the eye hides claimed POI tasks. */
    @Test
    fun filterAndClaimedToggle() {
        val home = Home.open("13800000022")
        val map = Home.map(home)
        map.moveCamera(CameraUpdateFactory.zoomTo(15f))
        assertTrue(Host.idleUntil { Home.pids(map).size == 3 })
        // a fix that failed (no signal) keeps the last position
        LocationManager.instance.onLocationChanged(object : AMapLocation(Location("")) { override fun getErrorCode() = 4 })
        home.findViewById<View>(R.id.btnFilter).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tvReset).performClick()
        Home.find(dialog.window!!.decorView, "批量更新")!!.performClick()
        dialog.findViewById<View>(R.id.tvConfirm).performClick()
        assertTrue(Host.idleUntil { Home.pids(map) == listOf("R1001", "R1003") })

        val server = Host.server // another worker claims P2001
        OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${server.port}/api/bqx/took").header("token", server.login("13900000022"))
            .post(RequestBody.create(MediaType.get("application/json"), """{"pid":"P2001"}""")).build()).execute().close()
        home.findViewById<View>(R.id.taskTypeSelect).performClick()
        assertTrue(Host.idleUntil { Home.pids(map) == listOf("P2001", "P2002", "P2003") })
        home.findViewById<View>(R.id.btnFilter).performClick()
        assertEquals("点任务无筛选类型。", ShadowToast.getTextOfLatestToast())
        home.findViewById<View>(R.id.btnFilterUnreceived).performClick()
        assertEquals("隐藏已领取任务。", ShadowToast.getTextOfLatestToast())
        assertTrue(Host.idleUntil { Home.pids(map) == listOf("P2002", "P2003") })
    }

    /** J9: a tapped road task shows its card and boundary; J10: navigate asks AMap for the route, else hands the destination to a map app. */
    @Test
    fun markerShowsCardAndNavigates() {
        val home = Home.open("13800000023")
        val map = Home.map(home)
        map.moveCamera(CameraUpdateFactory.zoomTo(15f))
        assertTrue(Host.idleUntil { Home.pids(map).size == 3 })
        Home.tap(map, "R1001")
        assertTrue(Host.idleUntil { map.overlays.any { it is Polygon } })
        val card = Host.texts(home.findViewById(R.id.taskCard))
        assertTrue(card.containsAll(listOf("道路任务1", "¥15.0", "R1001", "批量更新任务", "距你1.40公里", "6天23小时后到期", "领取任务")))

        shadowOf(Host.app).checkActivities(true)
        val apps = shadowOf(Host.app.packageManager)
        fun install(pkg: String, scheme: String) = ComponentName(pkg, "$pkg.Map").let {
            apps.addActivityIfNotPresent(it)
            apps.addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
        }
        install("com.other.maps", "geo")
        home.findViewById<View>(R.id.tvNavigation).performClick()
        val geo = Host.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, geo.action)
        assertTrue(geo.dataString!!.startsWith("geo:39.9187,116.4075"))

        install("com.autonavi.minimap", "amapuri")
        home.findViewById<View>(R.id.tvNavigation).performClick()
        val route = Host.nextStarted()!!
        assertEquals("com.autonavi.minimap", route.`package`)
        assertEquals("amapuri://route/plan/", route.data!!.buildUpon().clearQuery().build().toString())
        assertEquals(listOf("com.eltaza.crowdsourcing", "39.9087", "116.3975", "我的位置", "39.9187", "116.4075", "目的地"),
            listOf("sourceApplication", "slat", "slon", "sname", "dlat", "dlon", "dname").map { route.data!!.getQueryParameter(it) })
    }

    /** Items closer than the radius (100 px at the camera's scale) share a marker; zooming in splits them. */
    @Test
    fun clusterGroupsByScreenDistance() {
        val map = MapView(Host.app).map
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(40.0, 116.0), 15f)) // 3.66 m a pixel: 366 m
        val items = listOf(40.0 to 116.0, 40.0018 to 116.0, 40.0 to 116.0117).map { (lat, lng) ->
            object : ClusterItem { override val position = LatLng(lat, lng) }
        }
        val sizes = { map.overlays.filterIsInstance<Marker>().map { (it.`object` as Cluster).clusterCount } }
        val overlay = ClusterOverlay(map, items, 100, Host.app)
        overlay.setClusters(items)
        assertEquals(listOf(2, 1), sizes())
        map.moveCamera(CameraUpdateFactory.zoomTo(17f)) // 92 m
        overlay.onCameraChangeFinish(map.cameraPosition)
        assertEquals(listOf(1, 1, 1), sizes())
    }
}
