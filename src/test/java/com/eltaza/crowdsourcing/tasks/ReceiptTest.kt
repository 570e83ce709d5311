/*
 * Follows a receipt from the task list's fee button to Room and back. Submit is pressed after each
 * step, so its toasts show the checks in their order: the photo upload first, then the amount. The
 * gallery pick is simulated by answering the request ImageSelectActivity started with a file URI.
 */
package com.eltaza.crowdsourcing.tasks

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.datasource.TaskFeeData
import com.eltaza.crowdsourcing.ui.activity.FeeUploadActivity
import com.eltaza.crowdsourcing.ui.activity.ImageSelectActivity
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReceiptTest {

    /** The row's fee button, and the screen once its receipts are loaded. */
    private fun receipts(row: View): FeeUploadActivity {
        row.findViewById<View>(R.id.btnUploadFee).performClick()
        val fee = Host.open(FeeUploadActivity::class.java)
        // The screen counts as loaded once its container holds one receipt row, the row each step
        // then fills or reads.
        Host.idleUntil { fee.findViewById<LinearLayout>(R.id.ll_receipt_container).childCount == 1 }
        return fee
    }

    /** J21: the checks in order, a gallery photo uploaded to the server, the receipt saved to Room and shown again. */
    @Test
    fun receiptIsCheckedThenSaved() {
        Tasks.signIn("13800000021")
        val order = Tasks.claim("R1003")
        val row = Tasks.row(Tasks.myTasks(), "R1003")
        val fee = receipts(row)
        val submit = fee.findViewById<View>(R.id.tvSubmit)

        submit.performClick()
        assertEquals("收据 1 的图片还在上传，请稍候", ShadowToast.getTextOfLatestToast())
        fee.findViewById<View>(R.id.rl_photo_area).performClick()
        // The second entry of the picker dialog's list opens the gallery screen.
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.ll_ui_list).getChildAt(1).performClick()
        val gallery = Host.open(ImageSelectActivity::class.java)
        val photo = Tasks.jpeg(File(Host.app.filesDir, "receipt.jpg"))
        shadowOf(gallery).receiveResult(
            shadowOf(gallery).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))
        )
        assertTrue(Host.idleUntil { ShadowToast.showedToast("图片上传成功") })
        submit.performClick()
        assertEquals("请检查收据 1 的有效金额！", ShadowToast.getTextOfLatestToast())
        fee.findViewById<EditText>(R.id.et_amount).setText("12.5")
        fee.findViewById<EditText>(R.id.et_remark).setText("停车费")
        // The total is shown with two decimals: 12.5 becomes ¥12.50.
        assertEquals("¥12.50", fee.findViewById<TextView>(R.id.tv_total_amount).text)
        submit.performClick()

        assertTrue(Host.idleUntil { ShadowToast.showedToast("收据信息提交成功") && fee.isFinishing })
        var saved = emptyList<TaskFeeData>()
        // The fee rows are read on a separate thread and joined, keeping the Room query off the
        // main thread.
        thread { saved = TaskDataManager.getInstance().exportFeeInfos("R1003", order) }.join()
        assertEquals(listOf(12.5 to "停车费"), saved.map { it.price to it.desc })
        // The saved picture URL maps to a file under the server's directory by what follows
        // stub-files/, and its size must match the chosen photo.
        assertEquals(photo.length(), File(Host.server.dir, saved[0].picUrl.substringAfter("stub-files/")).length())

        // Opening the screen again loads the saved receipt, with the amount as 12.50 and its photo
        // shown.
        val again = receipts(row)
        assertEquals("12.50", again.findViewById<EditText>(R.id.et_amount).text.toString())
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.iv_receipt_photo).visibility)
    }
}
