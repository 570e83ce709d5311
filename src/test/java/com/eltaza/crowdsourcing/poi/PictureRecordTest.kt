/*
 * Tests PictureRecordActivity with the CameraFeed shadows standing in for the camera. The first
 * test takes two shots under a simulated GPS fix and reads the PictureBean list back from the
 * activity's result intent. The second stacks two camera screens on one caller, stops both, and
 * checks that no OrientationProvider listener stays registered with the sensor service. The third
 * gives the shadow camera a back lens mounted at 270 degrees with continuous focus, taps the
 * preview, and waits for a focus that never completes. It expects the camera to come back in
 * continuous mode and still take a photo.
 */
package com.eltaza.crowdsourcing.poi

import android.app.Activity
import android.hardware.Camera
import android.content.Context
import android.hardware.SensorManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.eltaza.crowdsourcing.CameraFeed
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.camera.OrientationProvider
import com.eltaza.crowdsourcing.map.LocationManager
import com.eltaza.crowdsourcing.model.PictureBean
import com.eltaza.crowdsourcing.ui.activity.PictureRecordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import java.io.File
import java.time.Duration

/** J27: two shots come back to the caller as pictures with their files, position and size. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraFeed.Preview::class, CameraFeed.Stills::class])
class PictureRecordTest {
    @Test
    fun photosWithMetadataGoBack() {
        Host.useServer()
        Poi.device()
        LocationManager.instance.activate { } // the calling screen keeps location on
        Poi.fix(39.9090, 116.3980, 10f)
        // The launch arguments are the same in all three tests.
        PictureRecordActivity.launch(Poi.caller(), 3, "", 7)
        val screen = Host.open(PictureRecordActivity::class.java)
        val shutter = screen.findViewById<View>(R.id.take_pic_btn)
        // The shutter is enabled only once the camera is ready.
        assertTrue(Host.idleUntil { shutter.isEnabled })
        repeat(2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // not a double click
            shutter.performClick()
            // The on-screen counter confirms each shot before the next one.
            assertTrue(Host.idleUntil { "已拍${it + 1}张" in Host.texts(screen.window.decorView) })
        }
        screen.findViewById<View>(R.id.btnSave).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        @Suppress("UNCHECKED_CAST")
        val pictures = shadowOf(screen).resultIntent.getSerializableExtra("picture_paths") as List<PictureBean>
        assertEquals(2, pictures.size)
        for (p in pictures) {
            // Each file holds real image data of more than 1 KB and is named after its pictureId
            // with a .dat suffix.
            assertTrue(File(p.localUrl).length() > 1024)
            assertEquals("${p.pictureId}.dat", File(p.localUrl).name)
            // Position comes from the simulated fix, to within 1e-9.
            assertEquals(39.9090, p.picLat, 1e-9)
            assertEquals(116.3980, p.picLng, 1e-9)
            assertEquals(10.0, p.direction, 1e-9) // the fix's bearing
            assertTrue(p.picFileSize > 0)
        }
        // Clears the finished screen so it does not leak into later steps.
        Host.closeFinished()
    }

    /** A second camera screen opened over the first: once both have stopped, no orientation sensor listens. */
    @Test
    fun stackedScreensLetGoOfTheSensors() {
        Poi.device()
        val caller = Poi.caller()
        val screens = List(2) {
            PictureRecordActivity.launch(caller, 3, "", 7)
            // Each screen is built from the intent the launch started and set up fully, so both
            // are live at once.
            Robolectric.buildActivity(PictureRecordActivity::class.java, Host.nextStarted()).setup()
        }
        // Both screens are paused and stopped, in order.
        screens.forEach { it.pause().stop() }
        val sensors = shadowOf(Host.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // Matching by name prefix also catches OrientationProvider's nested and anonymous classes.
        assertTrue(sensors.listeners.none { it.javaClass.name.startsWith(OrientationProvider::class.java.name) })
    }

    @Test
    fun tapFocusesThereAndAFocusThatNeverEndsReopensTheCamera() {
        Host.useServer()
        Poi.device()
        // a back camera mounted at 270 degrees that can focus continuously; Robolectric's never answers a focus
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 270 })
        // Stores the supported focus modes in the shadow camera's parameters, then releases it so
        // the screen can open it.
        Camera.open(0).apply { parameters = parameters.apply { set("focus-mode-values", "auto,continuous-picture") }; release() }
        // Reopens the camera to read the parameters the screen left on it.
        fun params() = Camera.open(0).run { parameters.also { release() } }
        PictureRecordActivity.launch(Poi.caller(), 3, "", 7)
        val screen = Host.open(PictureRecordActivity::class.java)
        val shutter = screen.findViewById<View>(R.id.take_pic_btn)
        assertTrue(Host.idleUntil { shutter.isEnabled })
        val preview = screen.findViewById<View>(R.id.tv_camera)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down/up pair at a quarter of the preview's width and height counts as a tap.
            preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, preview.width / 4f, preview.height / 4f, 0))
        // The tap switches focus to auto over the tapped area.
        assertTrue(Host.idleUntil { params().focusMode == "auto" })
        assertEquals(50, params().focusAreas!![0].rect.width()) // the tapped square, not turned inside out

        // Each of the seven rounds advances the main looper by one second and also lets one second
        // of real time pass.
        repeat(7) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(1000) }
        assertTrue(Host.idleUntil { params().focusMode == "continuous-picture" }) // opened and set up again
        // Two more seconds so the shot is not taken as a double click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shutter.performClick()
        assertTrue(Host.idleUntil { "已拍1张" in Host.texts(screen.window.decorView) })
    }
}
