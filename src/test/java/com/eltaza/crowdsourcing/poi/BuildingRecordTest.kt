/*
 * Covers BuildingRecordActivity and the CompanyRecordActivity screens it opens. The first test
 * claims a task and records the building photo as item 1. Confirm is refused while the company
 * photo is missing. The company photo is then recorded as item 2. Next, injected upload failures
 * make three confirm attempts fail before a fourth commits the order. Room rows act as the shared
 * state: every step waits on them, and they are checked to survive failures and vanish after
 * commit. The other two tests seed Room directly and delete two rows with back-to-back taps,
 * checking that each tap removes its own row.
 */
package com.eltaza.crowdsourcing.poi

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.eltaza.crowdsourcing.CameraFeed
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.datasource.TaskInfoData
import com.eltaza.crowdsourcing.taskRecord.BuildingRecordActivity
import com.eltaza.crowdsourcing.taskRecord.CompanyRecordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J22: the building and a company are photographed; confirm uploads the photos and the track file and commits the order. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraFeed.Preview::class, CameraFeed.Stills::class])
class BuildingRecordTest {
    @Test
    fun buildingAndCompanyAreUploadedAndCommitted() {
        // Poi.claim signs in, posts the claim to the stub server, and returns the orderId from its
        // reply.
        val orderId = Poi.claim("13800000022", "P2001")
        Poi.device()
        BuildingRecordActivity.start(Poi.caller(), "P2001")
        val building = Host.open(BuildingRecordActivity::class.java)
        // The screen has to load the order id from the task detail before its buttons can be used.
        assertTrue(Host.idleUntil { building.dtOrderID == orderId })

        building.findViewById<View>(R.id.add_building).performClick()
        val cp0 = Host.open(CompanyRecordActivity::class.java)
        // The first add opens the record screen as item 1, the building photo.
        assertEquals("1 请拍摄楼栋信息", cp0.findViewById<android.widget.TextView>(R.id.title_pic).text.toString())
        cp0.findViewById<View>(R.id.confirmBtn).performClick()
        // The refusal toast needs a moment to appear, so the test idles briefly before checking
        // it.
        Host.idle(300)
        assertEquals("暂无有效的拍摄哦 =.= emo", ShadowToast.getTextOfLatestToast())
        Poi.shootFrom(cp0, R.id.add_pic)
        // Confirm is pressed only after the photo's Room row exists, because the unit's rows are
        // what confirm depends on.
        Host.idleUntil { Poi.io { TaskDataManager.instance.dao.getUnitLastedTaskInfo("P2001") }.isNotEmpty() }
        cp0.findViewById<View>(R.id.confirmBtn).performClick()
        assertTrue(Host.idleUntil { cp0.isFinishing })

        // Only the building is recorded so far, so the building screen refuses to confirm.
        building.findViewById<View>(R.id.confirmBtn).performClick()
        Host.idle(1000)
        assertEquals("请确认楼栋和公司照片均已采集。", ShadowToast.getTextOfLatestToast())

        building.findViewById<View>(R.id.add_company).performClick()
        val cp1 = Host.open(CompanyRecordActivity::class.java)
        assertEquals("2 请拍摄公司照片", cp1.findViewById<android.widget.TextView>(R.id.title_pic).text.toString())
        // The open state is chosen before the shot, as the company record expects.
        cp1.findViewById<View>(R.id.stateOpen).performClick()
        Host.idle()
        Poi.shootFrom(cp1, R.id.add_pic)
        // Two rows now: the building photo and the company photo.
        Host.idleUntil { Poi.io { TaskDataManager.instance.dao.getUnitLastedTaskInfo("P2001") }.size == 2 }
        val floor = cp1.findViewById<EditText>(R.id.floor_value)
        floor.setText("")
        cp1.findViewById<View>(R.id.add_floor).performClick()
        assertEquals("1", floor.text.toString()) // an empty floor counts as 0, and is saved so
        // An empty floor is also accepted by confirm.
        floor.setText("")
        cp1.findViewById<View>(R.id.confirmBtn).performClick()
        assertTrue(Host.idleUntil { cp1.isFinishing })

        // a photo is refused, then the track file finds no network, then it is refused
        Poi.failUploads(mapOf(1 to """{"code":500}""", 4 to "", 5 to """{"code":500}"""))
        // failUploads counts every file upload across all attempts. With two photos, the track
        // file's failures fall on 4 and 5, not on the 3 and 4 used in PoiRecordTest's one-photo
        // flow. Attempts 0 to 2 each fail; attempt 3 is expected to go through.
        repeat(4) {
            building.findViewById<View>(R.id.confirmBtn).performClick()
            Poi.confirmDialog()
            // The last attempt succeeds, so its wait dialog is not awaited here; the commit is
            // polled below instead.
            if (it == 3) return@repeat
            val wait = ShadowDialog.getLatestDialog()
            assertTrue(Host.idleUntil { !wait.isShowing })
            // A failed attempt keeps both Room rows and leaves the order uncommitted (status 40 is
            // what the commit sets).
            assertEquals(2, Poi.io { TaskDataManager.instance.dao.getUnitLastedTaskInfo("P2001") }.size)
            assertNotEquals(40, Host.server.orderStatus(orderId.toLong()))
        }
        // Up to 20 seconds for the final attempt's uploads and commit.
        assertTrue(Host.idleUntil(20_000) { Host.server.orderStatus(orderId.toLong()) == 40 })
        assertEquals(3, Poi.uploads("P2001", orderId).size) // two photos and trackInfo.txt
        assertTrue(Host.idleUntil { building.isFinishing })
        // Once committed, the unit's rows are cleared from Room.
        assertTrue(Host.idleUntil { Poi.io { TaskDataManager.instance.dao.getUnitLastedTaskInfo("P2001") }.isEmpty() })
    }

    /** Two companies deleted one after the other, before either deletion is done: each goes; the one left opens its own record. */
    @Test
    fun quickDeletesTakeTheirOwnRows() {
        Poi.signIn("13800003202")
        Poi.device()
        // Three index rows are seeded, with task ids P2002-1 to P2002-3 under order O1 and the
        // loop index in two fields.
        Poi.io { (1..3).forEach { TaskDataManager.instance.dao.insert(TaskInfoData("P2002-$it", "O1", null, 39.9, 116.4, 0, 0, "", "", "1", it, it)) } }
        BuildingRecordActivity.start(Poi.caller(), "P2002")
        val grid = Host.open(BuildingRecordActivity::class.java).findViewById<RecyclerView>(R.id.pic_grid_cp)
        assertTrue(Host.idleUntil { grid.childCount == 3 })
        val rows = (0..2).map { grid.findViewHolderForAdapterPosition(it)!!.itemView }
        // Both close taps run before any idling, so the second deletion starts while the first is
        // still pending.
        rows.take(2).forEach { it.findViewById<View>(R.id.close_pic).performClick() }
        assertTrue(Host.idleUntil { grid.adapter!!.itemCount == 1 })
        // Extra time so that any late deletion result would have landed before the remaining row
        // is checked.
        Host.idle(500)
        rows[2].performClick()
        // The surviving row opens its own record; the extra joins pid, order and index 3.
        assertEquals("P2002-O1-3", Host.nextStarted()!!.getStringExtra("intent_temp"))
        assertEquals(listOf("P2002-3"), Poi.io { TaskDataManager.instance.exportBuildingIndex("P2002", 1) }.map { it.taskId })
    }

    /** Two photos of the building deleted one after the other, before either deletion is done: both go. */
    @Test
    fun quickPhotoDeletesTakeTheirOwnPictures() {
        Poi.signIn("13800003203")
        Poi.device()
        // Two photo rows for P2003, unit "0", with timestamps 1 and 2.
        Poi.io { (1..2).forEach { TaskDataManager.instance.dao.insert(TaskData("P2003", "O1", "0", 39.9, 116.4, 0f, 0f, 0f, 1, it.toLong(), true, "p$it", "p$it.jpg", false, 9, false, "0")) } }
        // The key joins pid, order and unit, and matches the seeded rows.
        CompanyRecordActivity.start(Poi.caller(), "P2003-O1-0")
        val grid = Host.open(CompanyRecordActivity::class.java).findViewById<RecyclerView>(R.id.pic_grid)
        assertTrue(Host.idleUntil { grid.childCount == 2 })
        (0..1).map { grid.findViewHolderForAdapterPosition(it)!!.itemView }.forEach { it.findViewById<View>(R.id.close_pic).performClick() }
        assertTrue(Host.idleUntil { grid.adapter!!.itemCount == 0 })
        // Both rows are gone from Room as well as from the grid.
        assertEquals(0, Poi.io { TaskDataManager.instance.dao.getTaskInfo("P2003") }.size)
    }
}
