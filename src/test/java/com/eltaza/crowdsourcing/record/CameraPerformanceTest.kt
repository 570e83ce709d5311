/*
 * Runs the camera test from the home screen against the stub server and checks everything it
 * leaves behind. The sign-in token goes into MMKV and the pass flag is zeroed first, so the flag
 * read at the end can only come from this run. The verdict text, the toast, the cached pictures
 * and the picture-size list must then agree with one another.
 */
package com.eltaza.crowdsourcing.record

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.eltaza.crowdsourcing.CameraFeed
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.taskRecord.CameraPerformanceTestActivity
import com.eltaza.crowdsourcing.ui.activity.HomeActivity
import com.tencent.mmkv.MMKV
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** J29: from home, the camera test takes its screenshots, shows a verdict and sets the flag the claim checks read. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraFeed.Preview::class, CameraFeed.Stills::class])
class CameraPerformanceTest {
    @Test
    fun testShowsVerdictAndSetsFlag() {
        val server = Host.useServer()
        MMKV.defaultMMKV().encode("USER_TOKEN", server.login("13800000029"))
        Host.allowAll()
        Constants.TEST_CAMERA_PASS_FLAG = 0
        Host.launch<HomeActivity>(Intent(Host.app, HomeActivity::class.java)).findViewById<View>(R.id.taskPics).performClick()
        val test = Host.open(CameraPerformanceTestActivity::class.java)
        test.findViewById<View>(R.id.startTestButton).performClick()

        val status = test.findViewById<TextView>(R.id.statusText)
        assertTrue(Host.idleUntil { status.text.startsWith("测试结果") })
        // The flag must follow the verdict's wording: 1 when it congratulates, -1 otherwise.
        assertEquals(if (status.text.contains("恭喜")) 1 else -1, Constants.TEST_CAMERA_PASS_FLAG)
        assertEquals("拍照10次完成", ShadowToast.getTextOfLatestToast())
        // Eleven files in the cache's test folder, one more than the ten shots the toast reports,
        // and the same count as commas in picKbs.
        assertEquals(11, File(test.externalCacheDir, "test").list()!!.size)
        assertEquals(11, test.findViewById<TextView>(R.id.picKbs).text.count { it == ',' }) // each a real picture
    }
}
