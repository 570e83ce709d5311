/*
 * Tests the camera library's Camera class and orientation listener on a bare ComponentActivity,
 * with CameraFeed shadows supplying preview and still frames. One test releases the camera before
 * the permission result arrives and checks that no surface listener is set; one takes a picture
 * with processing skipped and checks that the JPEG carries no GPS tag; one feeds angles to the
 * orientation listener and counts turns. activity and view are lazy, so each test builds them on
 * first use.
 */
package com.tencent.jasmine.camera.api

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.media.ExifInterface
import android.os.Looper
import android.view.OrientationEventListener
import androidx.activity.ComponentActivity
import com.eltaza.crowdsourcing.CameraFeed
import com.tencent.jasmine.camera.core.orientation.OrientationListenerImpl
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera

/** The camera as a screen holds it: the permission, release, pictures, the phone's turns. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [CameraFeed.Preview::class, CameraFeed.Stills::class])
class CameraTest {
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }
    private val view by lazy { AutoFitTextureView(activity).also { activity.setContentView(it) } }

    @Test
    fun permissionGrantedAfterReleaseStartsNothing() {
        // Building the Camera requests the camera permission, and it is released before the result
        // arrives.
        val camera = Camera(CameraOptions().activity(activity).textureView(view))
        camera.release()
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The grant is delivered only after release.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // No texture listener means the preview was never started.
        assertNull(view.autoFitSurfaceTextureListener)
    }

    @Test
    fun skippedProcessingHandsOverTheCamerasJpeg() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Registers a back camera so Camera has one to open.
        ShadowCamera.addCameraInfo(0, android.hardware.Camera.CameraInfo().apply { facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK })
        var jpeg: ByteArray? = null
        val camera = Camera(CameraOptions().activity(activity).textureView(view).setSkipAutoProcessor(true))
        camera.setOnPictureTakenListener(object : CameraApi.OnPictureTakenListener {
            override fun onPictureTaken(data: ByteArray?) { jpeg = data }
            override fun onPictureTakenError() {}
        })
        camera.takePicture()
        // Polls up to 100 times, idling the main looper and sleeping 50 ms each time (about five
        // seconds), because the picture is delivered asynchronously.
        for (i in 1..100) if (jpeg == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertNotNull(jpeg)
        assertNull(ExifInterface(ByteArrayInputStream(jpeg)).getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)) // no position written
    }

    @Test
    fun layingThePhoneFlatKeepsItsOrientation() {
        var turns = 0
        val listener = OrientationListenerImpl(activity).apply { setOrientationChangedListener { turns++ } }
        // Landscape, then the unknown angle a flat phone reports, then landscape again.
        for (angle in intArrayOf(270, OrientationEventListener.ORIENTATION_UNKNOWN, 270)) listener.onOrientationChanged(angle)
        assertEquals(1, turns) // turned to landscape once; flat and up again is no turn
    }
}
