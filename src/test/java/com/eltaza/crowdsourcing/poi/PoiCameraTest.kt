/*
 * Tests POICamera for three things. It shoots only in landscape. A shot stores a JPEG under the
 * external cache and a Room row with the fix's position, heading and time. The type passed at
 * start decides what the shutter checks. Poi.camera starts the screen, and Poi.shoot supplies the
 * fix and landscape before taking and confirming a photo.
 */
package com.eltaza.crowdsourcing.poi

import android.graphics.BitmapFactory
import android.view.View
import com.eltaza.crowdsourcing.CameraFeed
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * J23: POICamera shoots only in landscape; the photo is shown, and lands on disk and in Room with the fix's position,
 * heading and time. The phone's camera is the 12 MP one that claims.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraFeed.Preview::class, CameraFeed.Stills::class])
class PoiCameraTest {
    @Test
    fun landscapePhotoKeepsTheFix() {
        Host.useServer()
        Poi.device()
        // The camera becomes the 12 MP one, whose still is checked below as 4000x3000.
        CameraFeed.twelveMegapixels()
        val camera = Poi.camera("P2001", "100001", "21")
        // No accelerometer event has arrived yet, so the shutter refuses with the landscape hint.
        camera.findViewById<View>(R.id.takePic).performClick()
        assertEquals("请将手机横屏后再进行拍摄～", ShadowToast.getTextOfLatestToast())

        // Poi.shoot sends a fix at 39.9092, 116.3978 with bearing 30, turns the phone sideways,
        // then shoots and confirms.
        Poi.shoot(camera)
        lateinit var row: TaskData
        // Polls Room until the unit's latest row exists, then keeps it.
        assertTrue(Host.idleUntil { Poi.io { TaskDataManager.instance.dao.getUnitLastedTaskInfo("P2001") }.firstOrNull()?.also { row = it } != null })
        assertEquals(39.9092, row.lat, 1e-9)
        assertEquals(116.3978, row.lon, 1e-9)
        // The row's angle is the fix's bearing.
        assertEquals(30f, row.angle)
        assertEquals("${row.timeStamp}.jpg", row.imageName)
        assertEquals("21", row.unitStr)
        val photo = File(row.imagePath)
        // The file has no extension, while the row's imageName adds .jpg to the same timestamp.
        assertEquals(File(camera.externalCacheDir, "P2001/100001/${row.timeStamp}"), photo)
        // Only the bounds are decoded, which is enough to read the size of the stored JPEG.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(photo.path, bounds)
        assertEquals(4000 to 3000, bounds.outWidth to bounds.outHeight) // a JPEG, the camera's still
    }

    @Test
    fun typeThreeNeedsGpsAndUnknownTypeIsRefused() {
        Host.useServer()
        Poi.device()
        val gps = Poi.camera("P2002", "100002", "1-2", 3)
        // Landscape is given but no fix is sent, so type 3 refuses with the GPS hint.
        Poi.landscape()
        gps.findViewById<View>(R.id.takePic).performClick()
        assertEquals("请打开手机GPS定位开关，并在开阔地带拍摄", ShadowToast.getTextOfLatestToast())
        gps.finish()
        Host.closeFinished()
        // Type 7 is not one the camera accepts, so the shutter only shows the unknown-type toast.
        val unknown = Poi.camera("P2002", "100002", "21", 7)
        unknown.findViewById<View>(R.id.takePic).performClick()
        // showedToast matches any toast shown so far, not just the latest one.
        assertTrue(ShadowToast.showedToast("POI camera传入类型未知。"))
        unknown.finish()
        Host.closeFinished()
    }
}
