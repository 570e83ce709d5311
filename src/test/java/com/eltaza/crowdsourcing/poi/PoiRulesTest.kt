/*
 * Drives the three POI record screens under Robolectric. Each test signs in or claims a task,
 * seeds photos through Poi, opens a screen on a task id and waits until its dtTaskID matches, then
 * picks a state and presses confirm. The confirm helper turns every press into either a toast text
 * or the word dialog, so each assertion reads as the rule that state enforces. The last test
 * follows the confirmation through to the server's order status, the uploaded files and the
 * committed track.
 */
package com.eltaza.crowdsourcing.poi

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.taskRecord.DistrictRecordActivity
import com.eltaza.crowdsourcing.taskRecord.POIRecordActivity
import com.eltaza.crowdsourcing.taskRecord.PicRecordActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** The rules the POI record screens rest on: which photos each state needs and uploads, and what the commit carries. */
@RunWith(RobolectricTestRunner::class)
class PoiRulesTest {
    /**
     * Runs start on the activity Poi.caller gives, takes the screen Host.open returns, and idles
     * until detail reads back pid, so later clicks reach a screen that has loaded its task; a
     * timeout fails the assertTrue instead of returning a half-loaded screen.
     */
    private fun <T : Activity> open(type: Class<T>, pid: String, start: (Activity) -> Unit, detail: (T) -> Any?): T {
        start(Poi.caller())
        val screen = Host.open(type)
        assertTrue(Host.idleUntil { detail(screen) == pid })
        return screen
    }

    /** Presses confirm; the toast it gives, or "dialog" when the confirmation dialog opens. */
    private fun confirm(screen: Activity): String? {
        // Clears earlier toasts so a stale one can't pass for this press's answer.
        ShadowToast.reset()
        screen.findViewById<View>(R.id.confirmBtn).performClick()
        // Waits up to 3000 ms for either outcome; the wait's result is not asserted, so a press
        // with neither falls through to whatever the latest toast text is.
        Host.idleUntil(3000) { ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog()?.isShowing == true }
        // A dialog that is no longer showing doesn't count; the showing one is dismissed so the
        // next press starts from a clear screen.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        dialog?.dismiss()
        return if (dialog != null) "dialog" else ShadowToast.getTextOfLatestToast()
    }

    /**
     * Idles after the tap so the state is applied before the caller presses confirm; it returns
     * the same screen so calls can be nested.
     */
    private fun state(screen: Activity, id: Int): Activity = screen.also { it.findViewById<View>(id).performClick(); Host.idle() }

    @Test
    fun poiRecordStatesNeedTheirPhotos() {
        Poi.signIn("13800000031")
        val s = open(POIRecordActivity::class.java, "P2001", { POIRecordActivity.start(it, "P2001") }) { it.dtTaskID }
        assertEquals("你还没有开始作业哦 =.= emo", confirm(s))
        // This seeded photo type satisfies neither the open nor the closed state, so both still
        // ask for their own front photo.
        Poi.photo("P2001", null, "32")
        assertEquals("请拍摄至少1张门脸照片 =.=", confirm(state(s, R.id.stateOpen)))
        assertEquals("请拍摄至少1张门脸图 =.=", confirm(state(s, R.id.stateClosed)))
        state(s, R.id.stateNothing)
        Poi.confirmDialog() // 确实不存在
        assertEquals("请拍摄至少1张环境图片证明 任务对象不存在 =.=", confirm(s))
        Poi.photo("P2001", null, "26")
        // Once a second photo type is seeded, the closed state passes its check and confirm opens
        // the dialog instead of a toast.
        assertEquals("dialog", confirm(state(s, R.id.stateClosed)))
    }

    @Test
    fun districtAndPictureStatesNeedTheirPhotos() {
        Poi.signIn("13800000031")
        Poi.photo("P2002", null, "31")
        val d = open(DistrictRecordActivity::class.java, "P2002", { DistrictRecordActivity.start(it, "P2002") }) { it.dtTaskID }
        assertEquals("请拍摄至少1张 =.=", confirm(state(d, R.id.stateOpen)))
        assertEquals("请拍摄至少1张 =.= e5", confirm(state(d, R.id.building)))
        state(d, R.id.stateNothing)
        Poi.confirmDialog()
        assertEquals("dialog", confirm(d))

        val p = open(PicRecordActivity::class.java, "P2002", { PicRecordActivity.start(it, "P2002") }) { it.dtTaskID }
        assertEquals("你还没有开始作业哦 =.= emo", confirm(p))
        // The picture screen starts with no state; picking its first listed state turns the
        // refusal from not-started into a photo request.
        p.findViewById<ViewGroup>(R.id.stateChoose).getChildAt(0).performClick()
        assertEquals("请拍摄至少1张 =.=", confirm(p))
    }

    @Test
    fun closedShopUploadsFrontAndDetailAndCommitsItsTrack() {
        val orderId = Poi.claim("13800000031", "P2003")
        listOf("21", "31", "51").forEach { Poi.photo("P2003", orderId, it) }
        // Taken before the screen opens and read only after the order completes, so it holds the
        // commit bodies posted in between.
        val commits = Poi.posted("api/bqx/commit")
        val s = open(POIRecordActivity::class.java, "P2003", { POIRecordActivity.start(it, "P2003") }) { it.dtTaskID }
        state(s, R.id.stateClosed).findViewById<EditText>(R.id.remarkEdit).setText("二楼")
        s.findViewById<View>(R.id.confirmBtn).performClick()
        Poi.confirmDialog()
        // Waits up to 20 s for the server to report status 40 for this order before the uploads
        // and the commit are checked.
        assertTrue(Host.idleUntil(20_000) { Host.server.orderStatus(orderId.toLong()) == 40 })

        assertEquals(2, Poi.uploads("P2003", orderId).count { it.endsWith(".jpg") }) // 2x and 3x, not 5x
        // single() also checks that exactly one commit was posted.
        val body = JSONObject(commits.single())
        assertEquals("P2003", body.getString("pid"))
        assertEquals(orderId, body.getString("orderId"))
        // The commit carries a link rather than the track; the text is fetched from it, one line
        // for the state and remark, then one per photo.
        val track = URL(body.getString("trackUrl")).readText()
        assertTrue(track.lines().first().contains(",1,,,二楼,")) // state 1 (未营业) and the remark
        assertEquals(4, track.lines().size) // and the three photos
    }
}
