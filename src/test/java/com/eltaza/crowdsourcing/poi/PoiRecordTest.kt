/*
 * Runs the POI, district and picture record screens through save and confirm. The opened helper
 * waits until a screen has loaded the claimed order id. The submit helper checks the save toast
 * and injects upload failures. It then retries confirm until the stub server marks the order
 * committed and only the track file and photos are stored. Three tests each pick a state and add
 * one photo, by camera or gallery, before submit. The fourth checks that photo slots start nothing
 * while no task detail has arrived.
 */
package com.eltaza.crowdsourcing.poi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.eltaza.crowdsourcing.CameraFeed
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.taskRecord.DistrictRecordActivity
import com.eltaza.crowdsourcing.taskRecord.POIRecordActivity
import com.eltaza.crowdsourcing.taskRecord.PicRecordActivity
import com.eltaza.crowdsourcing.ui.activity.ImageSelectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J24-J26: each record screen from its start(context, pid): a state, a photo, save, confirm; the photo and track go up and the order is committed. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraFeed.Preview::class, CameraFeed.Stills::class])
class PoiRecordTest {
    /**
     * Waits until detail(screen), the order id the screen loaded, equals the claimed one.
     */
    private fun <T : Activity> opened(type: Class<T>, orderId: String, detail: (T) -> String?): T {
        val screen = Host.open(type)
        assertTrue(Host.idleUntil { detail(screen) == orderId })
        return screen
    }

    /**
     * Save has to come first and is checked by its toast. Confirm is then pressed four times
     * against the injected failures.
     */
    private fun submit(screen: Activity, pid: String, orderId: String) {
        screen.findViewById<View>(R.id.saveBtn).performClick()
        assertEquals("保存成功～", ShadowToast.getTextOfLatestToast())
        // the photo is refused, then the track file finds no network, then it is refused
        Poi.failUploads(mapOf(1 to """{"code":500}""", 3 to "", 4 to """{"code":500}"""))
        repeat(4) {
            screen.findViewById<View>(R.id.confirmBtn).performClick()
            Poi.confirmDialog()
            // Attempt 3 is expected to succeed, so its wait dialog is not awaited; the commit is
            // polled below instead.
            if (it == 3) return@repeat
            val wait = ShadowDialog.getLatestDialog()
            assertTrue(Host.idleUntil { !wait.isShowing })
            // After a failed attempt, confirm is enabled again for the retry and the order is not
            // yet committed (status 40).
            assertTrue(screen.findViewById<View>(R.id.confirmBtn).isEnabled)
            assertNotEquals(40, Host.server.orderStatus(orderId.toLong()))
        }
        // Up to 20 seconds for the final uploads and the commit.
        assertTrue(Host.idleUntil(20_000) { Host.server.orderStatus(orderId.toLong()) == 40 })
        assertTrue(Host.idleUntil { screen.isFinishing })
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        // Apart from the photos, the server keeps only the track file.
        assertEquals(listOf("trackInfo.txt"), Poi.uploads(pid, orderId).filter { !it.endsWith(".jpg") })
    }

    @Test
    fun poiRecordOpenShop() {
        val orderId = Poi.claim("13800000024", "P2001")
        Poi.device()
        POIRecordActivity.start(Poi.caller(), "P2001")
        val screen = opened(POIRecordActivity::class.java, orderId) { it.dtOrderID }
        // The earlier photo must be shown and drawn.
        val history = screen.findViewById<ImageView>(R.id.poiHisPic) // the task's earlier photo, from the server
        assertTrue(Host.idleUntil { history.visibility == View.VISIBLE && history.drawable != null })
        screen.findViewById<View>(R.id.stateOpen).performClick()
        Host.idle()
        // After the open state is chosen, textNum reads 3.
        assertEquals("3", screen.findViewById<TextView>(R.id.textNum).text.toString())
        Poi.shootFrom(screen, R.id.addPic21)
        submit(screen, "P2001", orderId)
        // Exactly one photo is stored for the order.
        assertEquals(1, Poi.uploads("P2001", orderId).count { it.endsWith(".jpg") })
    }

    @Test
    fun photoSlotsWaitForTheDetail() { // a task the server doesn't know: no detail comes
        Poi.signIn("13800000024")
        POIRecordActivity.start(Poi.caller(), "P9999")
        val poi = Host.open(POIRecordActivity::class.java)
        DistrictRecordActivity.start(Poi.caller(), "P9999")
        val district = Host.open(DistrictRecordActivity::class.java)
        // Gives any detail time to arrive; with an unknown task none does.
        Host.idle(500)
        poi.findViewById<View>(R.id.addPic21).performClick()
        district.findViewById<View>(R.id.addPic21).performClick()
        // Neither tap started another screen, because the slots stay inert without the detail.
        assertNull(Host.nextStarted())
    }

    @Test
    fun districtRecordBuilding() {
        val orderId = Poi.claim("13800000024", "P2002")
        Poi.device()
        DistrictRecordActivity.start(Poi.caller(), "P2002")
        val screen = opened(DistrictRecordActivity::class.java, orderId) { it.dtOrderID }
        // The building state is chosen before its photo slot, addPic51, is used.
        screen.findViewById<View>(R.id.building).performClick()
        Host.idle()
        Poi.shootFrom(screen, R.id.addPic51)
        submit(screen, "P2002", orderId)
        assertEquals(1, Poi.uploads("P2002", orderId).count { it.endsWith(".jpg") })
    }

    @Test
    fun picRecordFromGallery() {
        val orderId = Poi.claim("13800000024", "P2003")
        PicRecordActivity.start(Poi.caller(), "P2003")
        val screen = opened(PicRecordActivity::class.java, orderId) { it.dtOrderID }
        (screen.findViewById<ViewGroup>(R.id.stateChoose)).getChildAt(0).performClick()
        Host.idle()
        screen.findViewById<View>(R.id.addPic21).performClick()
        Host.idle()
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.ll_ui_list).getChildAt(1).performClick() // 从相册选择
        val gallery = Host.open(ImageSelectActivity::class.java)
        val picked = File(Host.app.cacheDir, "street.jpg").apply { writeBytes(CameraFeed.jpeg()) }
        // The gallery's pick intent is answered with a file Uri holding a CameraFeed JPEG.
        shadowOf(gallery).receiveResult(shadowOf(gallery).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The slot's picture becomes visible once the picked file is handled.
        assertTrue(Host.idleUntil { screen.findViewById<View>(R.id.pic21).visibility == View.VISIBLE })
        submit(screen, "P2003", orderId)
        // The gallery photo is the one JPEG stored for the order.
        assertEquals(1, Poi.uploads("P2003", orderId).count { it.endsWith(".jpg") })
    }
}
