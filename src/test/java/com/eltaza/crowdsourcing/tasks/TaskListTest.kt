/*
 * Drives the home screen's order-status tabs against the test server, with the Tasks helper doing
 * sign-in, claiming, recording and commits beforehand. One test checks that each order lands on
 * the tab of its status, that a claimed row shows its data and progress, and that a recreated
 * activity still lists the committed order on tab 1. The other long-presses a row, confirms the
 * dialog and checks both the toast and that the server has dropped the order. Because list loads
 * and server replies arrive asynchronously, the checks wait through Host.idleUntil or Tasks.row.
 */
package com.eltaza.crowdsourcing.tasks

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.ui.activity.HomeActivity
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TaskListTest {

    /** J14: each tab lists the orders of its status; a claimed one shows its data, Room progress and buttons. */
    @Test
    fun tabsListOrdersByStatus() {
        Tasks.signIn("13800000014")
        val claimed = Tasks.claim("R1001")
        Tasks.record("R1001", claimed, 1, 3)
        // Committing R1002 straight through the API moves it out of the claimed status, so it
        // should be listed on tab 1 and not tab 0.
        Tasks.post("app/orderCommit", JSONObject().put("pid", "R1002").put("orderId", Tasks.claim("R1002")))
        val home = Tasks.myTasks()

        val row = Tasks.row(home, "R1001")
        // Progress is bound after the row appears, so the test waits for it: three recorded photos
        // with none uploaded gives 0/3.
        Host.idleUntil { "上传进度：0/3" in Host.texts(row) }
        val deadline = LocalDate.now().plusDays(3).toString()
        assertEquals(
            listOf("道路任务", "道路任务1", "¥ 15.0", "批量更新任务", "R1001", "截止日期：$deadline", "上传进度：0/3"),
            Host.texts(row).filter { it != row.findViewById<TextView>(R.id.tvLevelCardInList).text }.take(7)
        )
        // Tab 0 holds only R1001, because R1002 was committed.
        assertEquals(1, Tasks.list(home, 0).childCount)
        val submitted = Tasks.row(home, "R1002", 1)
        assertEquals(View.GONE, submitted.findViewById<View>(R.id.btnUpload).visibility)

        // recreated by the system (rotation, restore): each page keeps its status
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().recreate().get()
        again.findViewById<RecyclerView>(R.id.rv_home_navigation).getChildAt(1).performClick()
        // Tasks.row throws if R1002 never shows on tab 1 of the recreated activity, so this call
        // is the check.
        Tasks.row(again, "R1002", 1)
    }

    /** J20: long press, confirm 确认释放: the server frees the task and the list reloads without it. */
    @Test
    fun longPressReleasesTheTask() {
        Tasks.signIn("13800000020")
        val order = Tasks.claim("R1003")
        val home = Tasks.myTasks()

        Tasks.row(home, "R1003").performLongClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Here the view with id tv_ui_cancel carries the release label, so clicking it confirms.
        assertEquals("确认释放", dialog.findViewById<TextView>(R.id.tv_ui_cancel).text)
        dialog.findViewById<View>(R.id.tv_ui_cancel).performClick()

        assertTrue(Host.idleUntil { ShadowToast.showedToast("任务释放成功") && Tasks.list(home).childCount == 0 })
        // A released order no longer exists on the server, so its status lookup gives null.
        assertNull(Host.server.orderStatus(order.toLong()))
    }
}
