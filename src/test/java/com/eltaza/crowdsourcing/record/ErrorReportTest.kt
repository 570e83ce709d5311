package com.eltaza.crowdsourcing.record

import android.view.View
import android.widget.Spinner
import com.eltaza.crowdsourcing.CameraFeed
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.taskRecord.ErrorReportActivity
import com.eltaza.crowdsourcing.taskRecord.RecordActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** J17: while recording, a photo with an error type is stored as an error point of the group. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraFeed.Preview::class, CameraFeed.Stills::class])
class ErrorReportTest {
    @Test
    fun photoWithTypeIsStoredAsErrorPoint() {
        phoneOnTheRoad()
        val record = Host.launch<RecordActivity>(screen(RecordActivity::class.java, "t17"))
        landscape()
        fix(39.9, 116.3)
        record.findViewById<View>(R.id.tv_error).performClick()
        val report = Host.open(ErrorReportActivity::class.java)
        run(1000)
        report.findViewById<View>(R.id.tv_shot).performClick()
        run(1000)
        report.findViewById<View>(R.id.tv_send).performClick()
        assertEquals("请选择报错类型。", ShadowToast.getTextOfLatestToast())

        report.findViewById<Spinner>(R.id.tv_type).setSelection(2)
        run(200)
        report.findViewById<View>(R.id.tv_send).performClick()
        assertTrue(report.isFinishing)
        assertTrue(runUntil { rows("t17").any { it.isError } })
        val error = rows("t17").single { it.isError }
        assertEquals(3, error.errorType)
        assertTrue(File(error.imagePath).length() > 20 * 1024)
    }
}
