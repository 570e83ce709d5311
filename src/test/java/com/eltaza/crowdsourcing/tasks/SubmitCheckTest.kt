package com.eltaza.crowdsourcing.tasks

import android.view.View
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.ui.adapter.TaskListAdapter
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** J19's check before the submit dialog (its own server: it claims two road tasks). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp") // both rows on screen
class SubmitCheckTest {

    /** Submit rests on this order's own finished upload, and on fewer than 10 of its photos left to send. */
    @Test
    fun submitWaitsForThisOrdersUpload() {
        Tasks.signIn("13800000190")
        val order = Tasks.claim("R1001")
        Tasks.record("R1001", order, 1, 1)
        Tasks.record("R1002", Tasks.claim("R1002"), 1, 1)
        val home = Tasks.myTasks()
        Tasks.row(home, "R1001").findViewById<View>(R.id.btnUpload).performClick()
        assertTrue(Host.idleUntil(20_000) { ShadowToast.showedToast("恭喜，已采集的部分上传完成～") })
        Host.idleUntil { (Tasks.list(home).adapter as TaskListAdapter).groupNumTrackReportSuccess == 1 }
        val refused = "⚠️\"未上传完成\"或\"未开始采集\"，无法提交。\n(总1-传1-报1)"
        Tasks.row(home, "R1002").findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(Host.idleUntil { ShadowToast.showedToast(refused) })

        ShadowToast.reset()
        Tasks.record("R1001", order, 1, 10) // recorded on, not uploaded
        Tasks.row(home, "R1001").findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(Host.idleUntil { ShadowToast.showedToast(refused) })
    }
}
