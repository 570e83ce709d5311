/*
 * Tests a task row's upload and submit buttons against the test server. Records are written with
 * Tasks.record, upload is clicked, and the test then checks the files the server received, the
 * uploaded flags in the database and the progress text. Submit has to be refused until the upload
 * and its track report have finished; after a confirmed dialog, the server's order status,
 * settlement count and income are checked. A third test marks some photos uploaded in advance and
 * checks that only the rest are sent.
 */
package com.eltaza.crowdsourcing.tasks

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.datasource.TaskFeeData
import com.eltaza.crowdsourcing.ui.adapter.TaskListAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UploadSubmitTest {

    /**
     * Clicks upload and waits up to 20 seconds for the completion toast; returns false if it never
     * shows, so callers assert on the result.
     */
    private fun uploaded(row: View): Boolean {
        row.findViewById<View>(R.id.btnUpload).performClick()
        return Host.idleUntil(20_000) { ShadowToast.showedToast("恭喜，已采集的部分上传完成～") }
    }

    /** J18: the photos go up group by group, then each group's track file; nothing recorded gives its toast. */
    @Test
    fun uploadSendsPhotosThenEachGroupsTrack() {
        Tasks.signIn("13800000018")
        val order = Tasks.claim("R1001")
        val home = Tasks.myTasks()
        Tasks.row(home, "R1001").findViewById<View>(R.id.btnUpload).performClick()
        // With nothing recorded, the click answers with a toast straight away, so the latest toast
        // is read without idling.
        assertEquals("您还没开拍，快去任务地拍摄吧", ShadowToast.getTextOfLatestToast())

        Tasks.record("R1001", order, 2, 2)
        // pulled down
        Tasks.page(home).requireView().findViewById<SmartRefreshLayout>(R.id.rl_status_refresh).autoRefresh()
        // Advances two seconds of main-looper time so the refresh's delayed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val row = Tasks.row(home, "R1001")
        assertTrue(uploaded(row))

        val photos = Tasks.photoRows("R1001", order)
        assertTrue(photos.all { it.uploaded })
        // Each group has its own server directory holding its two photos plus trackInfo.txt.
        for (g in 0..1) {
            val sent = File(Host.server.dir, "files/R1001/$order/$g")
            val names = photos.filter { it.groupId == "$g" }.map { it.imageName } + "trackInfo.txt"
            assertEquals(names.toSet(), sent.list()!!.toSet())
            // Each group here has four database rows (two fixes, each with its photo row), and its
            // track file is expected to hold four lines.
            assertEquals(4, File(sent, "trackInfo.txt").readLines().size)
        }
        // Two groups of two photos, all uploaded, gives 4/4.
        assertTrue(Host.idleUntil { "上传进度：4/4" in Host.texts(Tasks.row(home, "R1001")) })
    }

    /** J19: refused until everything is uploaded and reported; then committed with the saved receipts. */
    @Test
    fun submitAfterUploadCommitsWithReceipts() {
        Tasks.signIn("13800000019")
        val order = Tasks.claim("R1002")
        Tasks.record("R1002", order, 1, 2)
        // saved by J21
        thread { TaskDataManager.getInstance().dao.insert(TaskFeeData("R1002", order, 0, 1L, "http://x/r.jpg", "", 12.5, "")) }.join()
        val home = Tasks.myTasks()
        val row = Tasks.row(home, "R1002")

        row.findViewById<View>(R.id.btnSubmit).performClick()
        // Before any upload every counter is zero, so submit is refused with 0-0-0.
        assertTrue(Host.idleUntil { ShadowToast.showedToast("⚠️\"未上传完成\"或\"未开始采集\"，无法提交。\n(总0-传0-报0)") })
        assertTrue(uploaded(row))
        // the track report answers after the upload's toast
        Host.idleUntil { (Tasks.list(home).adapter as TaskListAdapter).groupNumTrackReportSuccess == 1 }
        Tasks.row(home, "R1002").findViewById<View>(R.id.btnSubmit).performClick()
        Host.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_ui_message)?.text == "确认提交任务？任务提交后不可继续采集哦" }
        // In this dialog the view with id tv_ui_cancel is the confirming button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ui_cancel).performClick()

        assertTrue(Host.idleUntil { ShadowToast.showedToast("提交成功") })
        // 40 is the status the server holds for a committed order.
        assertEquals(40, Host.server.orderStatus(order.toLong()))
        assertEquals(1, Host.server.settle("13800000019"))
        // Income is expected to be 2000 plus 1250, the 12.5 receipt scaled by 100.
        assertEquals(2000 + 1250, JSONObject(Tasks.post("user/finish_count", JSONObject())).getJSONObject("data").getInt("price_sum"))
    }

    /** What counts as uploaded: after an interrupted upload the row counts the photos sent, and only the rest go up. */
    @Test
    fun interruptedUploadCountsAndSendsOnlyTheRest() {
        Tasks.signIn("13800000028")
        val order = Tasks.claim("R1003")
        Tasks.record("R1003", order, 1, 4)
        // two went up before the network dropped: J18 marked them
        val sent = Tasks.photoRows("R1003", order).take(2).onEach { it.uploaded = true }
        thread { sent.forEach { TaskDataManager.getInstance().dao.update(it) } }.join()
        val row = Tasks.row(Tasks.myTasks(), "R1003")
        // Progress counts uploaded photos in the database, so two of four gives 2/4.
        assertTrue(Host.idleUntil { "上传进度：2/4" in Host.texts(row) })

        assertTrue(uploaded(row))
        // Only the two unflagged photos reach the server.
        assertEquals(2, File(Host.server.dir, "files/R1003/$order/0").list()!!.count { it.endsWith(".jpg") })
        assertTrue(Host.idleUntil { "上传进度：4/4" in Host.texts(row) })
    }
}
