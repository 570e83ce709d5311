/*
 * Drives road recording on the phone set up by phoneOnTheRoad and reads the results back from
 * Room. @Before sets a passed camera test and @After finishes every activity; each test records on
 * its own task id so their rows never mix. Fixes and orientation go in through the Road helpers.
 * Rows without an image are stored track points and rows with one are photos, with insertNo 0 for
 * the shot on a fix and higher values for shots taken between fixes.
 */
package com.eltaza.crowdsourcing.record

import android.content.Context
import android.location.Location
import android.os.SystemClock
import android.view.View
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.eltaza.crowdsourcing.CameraFeed
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.http.model.TaskPoint
import com.eltaza.crowdsourcing.map.LocationManager
import com.eltaza.crowdsourcing.manager.ActivityManager
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.tasks.Tasks
import com.eltaza.crowdsourcing.taskRecord.ConfirmAdjustActivity
import com.eltaza.crowdsourcing.taskRecord.RecordActivity
import com.eltaza.crowdsourcing.ui.activity.TaskDetailActivity
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** J16 road recording, J30 status monitor, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraFeed.Preview::class, CameraFeed.Stills::class])
class RoadRecordTest {
    @Before
    fun device() {
        phoneOnTheRoad()
        // 1 lets photos be interpolated between fixes; tests that want only one photo per fix set
        // -1 after this.
        Constants.TEST_CAMERA_PASS_FLAG = 1
    }

    private fun record(task: String): RecordActivity =
        Host.launch<RecordActivity>(screen(RecordActivity::class.java, task)).also { landscape() }

    @After
    fun closeAll() {
        // Also called mid-test by the interpolation test, so its second recording starts with no
        // screen left over from the first.
        ActivityManager.getInstance().finishAllActivities()
        Host.closeFinished()
    }

    @Test
    fun recordingFromTaskDetailStoresTrackAndPhotos() {
        Tasks.signIn("13800000016")
        Tasks.claim("R1001")
        // Stored in MMKV under the task id; the last argument is a four-corner polygon around the
        // point the fixes below use.
        val task = TaskPoint("道路采集", "t16", 0, 116.3, 39.9, 1000.0, 1, "2030-01-01", null, 7L, "", 0, 39.9, 116.3,
            "116.29,39.89;116.31,39.89;116.31,39.91;116.29,39.91")
        MMKV.defaultMMKV().encode("t16", Gson().toJson(task))
        Host.launch<TaskDetailActivity>(screen(TaskDetailActivity::class.java, "t16")).findViewById<View>(R.id.tvGet).performClick()
        val confirm = Host.open(ConfirmAdjustActivity::class.java)
        landscape()
        confirm.findViewById<View>(R.id.takePhoto).performClick()
        Host.open(RecordActivity::class.java)
        landscape()
        assertTrue(runUntil { ShadowLog.getLogsForTag("Record").any { it.msg == "record: true" } }) // the server took the start

        fix(39.9, 116.3)
        fix(39.9002, 116.3) // 22 m on
        run(1000)

        // the list's upload progress counts the group's photos
        val (rows, counted) = io { dao.getTaskGroup("t16", "7", 0) to dao.getTaskImageCount("t16", "7") }
        // Two fixes give two track rows; every photo must exceed 20 KB, their count must equal
        // what the list's progress uses, and everything stays in group 0.
        assertEquals(2, rows.count { !it.hasImage })
        val photos = rows.filter { it.hasImage }
        assertTrue(photos.size >= 2)
        assertTrue(photos.all { File(it.imagePath).length() > 20 * 1024 })
        assertEquals(photos.size, counted)
        assertEquals(0, Constants.getMaxGroup("t16", "7"))
    }

    @Test
    fun fixesCloserThanDisIntervalAreNotStored() {
        record("t-dis")
        fix(39.9, 116.3)
        fix(39.90003, 116.3) // 3 m
        // The 3 m fix is dropped; the 11 m one is measured from the stored first fix, so it is
        // kept and makes two.
        assertEquals(1, rows("t-dis").count { !it.hasImage })
        fix(39.9001, 116.3) // 11 m from the stored one
        assertEquals(2, rows("t-dis").count { !it.hasImage })
    }

    @Test
    fun photosAreInterpolatedBetweenFixesOnlyWhenTheCameraTestPassed() {
        record("t-ip")
        fix(39.9, 116.3)
        assertTrue(runUntil { rows("t-ip").any { it.hasImage && it.insertNo > 0 } })
        closeAll()

        // With -1 only the photo on the fix, insertNo 0, may be stored.
        Constants.TEST_CAMERA_PASS_FLAG = -1
        val record = record("t-noip") // starts on the last fix, before the preview is up
        fix(39.91, 116.3)
        // Waits for capture to stop and 1.5 s more, so any late photo would already have been
        // written.
        runUntil { !record.isCapturing }
        run(1500)
        assertEquals(listOf(0), rows("t-noip").filter { it.hasImage }.map { it.insertNo })
    }

    @Test
    fun blankFramesAreNotKept() {
        // An unlit feed gives blank frames: the fix is stored, but no photo row and no file are
        // kept.
        CameraFeed.lit = false
        Constants.TEST_CAMERA_PASS_FLAG = -1 // one photo a fix
        val record = record("t-blank")
        fix(39.9, 116.3)
        runUntil { !record.isCapturing }
        assertEquals(listOf(false), rows("t-blank").map { it.hasImage })
        assertEquals(0, File(record.picBasePath).list()!!.size)
    }

    @Test
    fun flatOrUprightStopsCaptureAndShowsRotateHint() {
        val record = record("t-rot")
        hold(0f, 0f, 9.8f) // flat on the dashboard
        // Held flat, the hint shows and the next fix stores no photo; back in landscape, a later
        // fix brings photos again.
        assertTrue(Host.texts(record.window.decorView).contains("请将手机横屏"))
        fix(39.9, 116.3)
        assertEquals(listOf(false), rows("t-rot").map { it.hasImage })

        landscape()
        fix(39.9002, 116.3)
        assertTrue(runUntil { rows("t-rot").any { it.hasImage } })
    }

    @Test
    fun confirmIsDisabledUprightAndEnabledInLandscape() {
        val confirm = Host.launch<ConfirmAdjustActivity>(screen(ConfirmAdjustActivity::class.java, "t30"))
        val button = confirm.findViewById<View>(R.id.takePhoto)
        hold(0f, 9.8f, 0f)
        assertFalse(button.isEnabled)
        assertTrue(Host.texts(confirm.window.decorView).contains("请将手机横屏"))
        landscape()
        assertTrue(button.isEnabled)
        assertFalse(Host.texts(confirm.window.decorView).contains("请将手机横屏"))
    }

    /**
     * Counts drive fixes so each gets an elapsed time 5 s past the one before.
     */
    private var drives = 0L

    /** A GPS fix going [speed] m/s towards [bearing]°. */
    private fun drive(speed: Float, bearing: Float) {
        shadowOf(Host.app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager).simulateLocation(
            Location("gps").apply {
                latitude = 39.9; longitude = 116.3; this.speed = speed; this.bearing = bearing; bearingAccuracyDegrees = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + (++drives) * 5_000_000_000L
            })
        run(1000)
    }

    @Test
    fun confirmMapTurnsToHeadingAndComesBackAfterPan() {
        LocationManager.instance.activate {} // the home map had the phone located
        val confirm = Host.launch<ConfirmAdjustActivity>(screen(ConfirmAdjustActivity::class.java, "t31"))
        val map = confirm.findViewById<MapView>(R.id.map).map
        drive(10f, 30f)
        // At 10 m/s the map turns to minus the bearing: 30° gives -30°.
        assertEquals(-30f, map.cameraPosition.bearing)
        drive(1f, 60f) // walking: its course, turned for landscape
        // At 1 m/s the 60° course is turned 90° more for landscape: -(60 + 90) = -150.
        assertEquals(-150f, map.cameraPosition.bearing)
        run(3000) // the map has come to the phone
        map.moveCamera(CameraUpdateFactory.scrollBy(300f, 0f)) // the user pans away
        // The scroll is applied and also reported to the gesture listener, so the screen sees a
        // user pan; 3.5 s later the camera is back on the fix's longitude.
        map.gestureListener.onScroll(300f, 0f)
        run(3500)
        assertEquals(116.3, map.cameraPosition.target.longitude, 1e-9)
        LocationManager.instance.deactivate()
    }
}
