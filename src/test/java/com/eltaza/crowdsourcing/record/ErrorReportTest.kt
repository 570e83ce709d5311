/*
 * Records a road task on the twelve-megapixel feed, opens the error report from the record screen
 * and follows one report until Room holds it. Sending is tried three times: with no type it
 * toasts, with a type but before the shot arrives it stays open, and once the picture shows it
 * finishes. The stored row is then checked for its type, the fix's coordinates and the full-size
 * still.
 */
package com.eltaza.crowdsourcing.record

import android.graphics.BitmapFactory
import android.view.View
import android.widget.Spinner
import com.eltaza.crowdsourcing.CameraFeed
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.taskRecord.ErrorReportActivity
import com.eltaza.crowdsourcing.taskRecord.RecordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** J17: while recording, a photo with an error type is stored as an error point of the group, on the 12 MP camera that claims. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraFeed.Preview::class, CameraFeed.Stills::class])
class ErrorReportTest {
    @Test
    fun photoWithTypeIsStoredAsErrorPoint() {
        phoneOnTheRoad()
        CameraFeed.twelveMegapixels()
        val record = Host.launch<RecordActivity>(screen(RecordActivity::class.java, "t17"))
        // Landscape and a fix are given before the report opens, so the error row can carry these
        // coordinates.
        landscape()
        fix(39.9, 116.3)
        record.findViewById<View>(R.id.tv_error).performClick()
        val report = Host.open(ErrorReportActivity::class.java)
        run(1000)
        val send = report.findViewById<View>(R.id.tv_send)
        report.findViewById<View>(R.id.tv_shot).performClick()
        send.performClick()
        assertEquals("请选择报错类型。", ShadowToast.getTextOfLatestToast())
        // Spinner position 2 is stored as errorType 3, as asserted below.
        report.findViewById<Spinner>(R.id.tv_type).setSelection(2)
        send.performClick() // the picture has not come yet
        assertFalse(report.isFinishing)

        assertTrue(runUntil { report.findViewById<View>(R.id.ivErrorPic).visibility == View.VISIBLE })
        // A short pause after the picture appears, so the press below meets a report that is ready
        // to send.
        run(200)
        send.performClick()
        assertTrue(report.isFinishing)
        assertTrue(runUntil { rows("t17").any { it.isError } })
        val error = rows("t17").single { it.isError }
        assertEquals(3, error.errorType)
        assertEquals(39.9, error.lat, 1e-9)
        assertEquals(116.3, error.lon, 1e-9)
        val photo = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(error.imagePath, photo)
        assertEquals(4000 to 3000, photo.outWidth to photo.outHeight) // the still the camera took, kept whole
    }
}
