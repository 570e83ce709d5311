/*
 * Drives real-person verification through the UI. The mine page opens the verify screen, and a
 * submit with empty fields and a submit with too few photos each get their own toast. The private
 * photo helper then fills the slots by the camera or the gallery. After the success toast, the
 * test reads the user back from the stub server and fetches each stored photo URL with a plain
 * OkHttp client. Every photo path writes the same photoBytes, so each served file must match its
 * length. A second tap on the mine entry then reports that verification is already done.
 */
package com.eltaza.crowdsourcing.mine

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.ui.activity.CameraActivity
import com.eltaza.crowdsourcing.ui.activity.ImageSelectActivity
import com.eltaza.crowdsourcing.ui.activity.RealPersonVerifyActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VerifyTest {
    /** J31: from the mine page, name and ID number, three photos (camera, camera, gallery) uploaded, each check's toast, verified. */
    @Test
    fun verifyWithThreePhotos() {
        val server = Host.useServer()
        val phone = "13800000031"
        val mine = openMine(phone)
        mine.findViewById<View>(R.id.verify).performClick()
        val verify = Host.open(RealPersonVerifyActivity::class.java)
        val submit = verify.findViewById<View>(R.id.tvSubmit)
        // Nothing has been typed yet, so the name and ID check is the one that answers.
        submit.performClick()
        assertEquals("请输入姓名和身份证号", ShadowToast.getTextOfLatestToast())
        verify.findViewById<EditText>(R.id.id_name).setText("李四")
        verify.findViewById<EditText>(R.id.id_code).setText("110101199202023456")
        photo(verify, R.id.iv_add_face, "拍照")
        photo(verify, R.id.iv_add_emblem, "拍照")
        // Name and ID are now set and two of the three slots are filled, so the photo check is
        // what rejects this submit.
        submit.performClick()
        assertEquals("请全部选择后提交", ShadowToast.getTextOfLatestToast())
        photo(verify, R.id.iv_add_together, "从相册选择")
        submit.performClick()
        // Waiting for the screen to finish, rather than for the toast, keeps the toast check below
        // from racing the upload.
        Host.idleUntil { verify.isFinishing }
        assertEquals("认证成功", ShadowToast.getTextOfLatestToast())

        val user = server.user(phone)!!
        assertEquals("110101199202023456", user["idCard"])
        for (key in listOf("idCardFrontend", "idCardBackend", "idCardInhand")) { // each photo is served where the server said
            // Each URL is fetched synchronously and only the byte counts are compared with
            // photoBytes.
            val served = OkHttpClient().newCall(Request.Builder().url(user[key] as String).build()).execute().use { it.body()!!.bytes() }
            assertEquals(photoBytes.size, served.size)
        }
        // The same entry that opened the verify screen now answers with a toast, because the user
        // is verified.
        mine.findViewById<View>(R.id.verify).performClick()
        assertEquals("您已完成实名认证", ShadowToast.getTextOfLatestToast())
    }

    /**
     * A blank 64x48 bitmap compressed to JPEG at quality 90. No test depends on its exact length,
     * only on every upload carrying these same bytes.
     */
    private val photoBytes = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    // the user picks a photo for a slot: the camera app writes its shot where asked, or the gallery hands one over
    private fun photo(verify: RealPersonVerifyActivity, slot: Int, way: String) {
        verify.findViewById<View>(slot).performClick()
        tapDialog(way)
        // The camera path reads the EXTRA_OUTPUT Uri from the capture intent, writes the bytes to
        // the file behind it, and reports RESULT_OK with no data, because the output is already in
        // place.
        if (way == "拍照") {
            val camera = Host.open(CameraActivity::class.java)
            val shot = shadowOf(camera).nextStartedActivityForResult
            val out = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            providedFile(out).writeBytes(photoBytes)
            shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_OK, null)
        } else {
            // The gallery path answers the pick intent with a file Uri in the result data.
            val gallery = Host.open(ImageSelectActivity::class.java)
            val pick = shadowOf(gallery).nextStartedActivityForResult
            val file = File(Host.app.filesDir, "album.jpg").apply { writeBytes(photoBytes) }
            shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // Waits until the screen's wait dialog hides, so the photo is handled before the next slot
        // is tapped.
        assertTrue(Host.idleUntil { !verify.waitDialog.isShowing })
    }
}
