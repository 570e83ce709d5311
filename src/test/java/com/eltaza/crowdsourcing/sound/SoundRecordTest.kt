/*
 * Tests the sound recording screen twice: once from the home screen through a recorded, listed and
 * uploaded clip, and once through the microphone permission answers alone. Permission requests
 * show up as activities started for result with the request-permissions action. asked finds such a
 * request, and answer replies to it with the permission names and grant results, which the screen
 * receives as if the system dialog had been answered.
 */
package com.eltaza.crowdsourcing.sound

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.ListView
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.mine.byText
import com.eltaza.crowdsourcing.mine.openHome
import com.eltaza.crowdsourcing.mine.tapDialog
import com.eltaza.crowdsourcing.soundRecord.RecordFragment
import com.eltaza.crowdsourcing.soundRecord.SoundRecordActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SoundRecordTest {
    /** J28: the home screen's button, the warning, a clip recorded where the device is, listed, uploaded to the server. */
    @Test
    fun recordsAClipListsAndUploadsIt() {
        val server = Host.useServer()
        val home = openHome("13800000028")
        // The location is set and idled before the screen opens; the clip's loc is later checked
        // to be this latitude,longitude pair.
        Host.locate(39.9087, 116.3975)
        Host.idle(200)
        home.findViewById<View>(R.id.taskSimple).performClick()
        val root = Host.open(SoundRecordActivity::class.java).window.decorView
        // The warning dialog must be accepted before the record buttons can be reached.
        tapDialog("我是指定用户")
        root.byText("开始录音").performClick()
        root.byText("停止录音").performClick()
        val clip = RecordFragment.loadSounds().single()
        assertEquals("39.9087,116.3975", clip.loc)
        // the media shadow writes no file: the microphone's bytes are put where the recorder was pointed
        File(clip.filePath!!).writeBytes(ByteArray(2048) { it.toByte() })

        root.byText("录制列表").performClick()
        Host.idle()
        val list = root.findViewById<ListView>(R.id.sound_list)
        assertEquals(1, list.adapter.count)
        assertTrue(list.adapter.getItem(0).toString().startsWith(clip.recordingName))
        shadowOf(list).performItemClick(0)
        // Idles until the in-progress toast is replaced, then expects the success toast.
        Host.idleUntil { ShadowToast.getTextOfLatestToast() != "上传中…" }
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast())
        // The server's copy is found by file name anywhere under its directory and must match the
        // bytes written above.
        val stored = server.getDir().walk().single { it.name == File(clip.filePath!!).name }
        assertArrayEquals(File(clip.filePath!!).readBytes(), stored.readBytes())
    }

    /** J28's permission: a denial asks again, a permanent one opens the settings, coming back checks again; 退出 leaves. */
    @Test
    fun microphonePermissionBranches() {
        Host.useServer()
        val screen = Robolectric.buildActivity(SoundRecordActivity::class.java).setup()
        val pm = shadowOf(Host.app.packageManager)
        // With a rationale to show, a denial only toasts and asks again; without one, the denial
        // counts as permanent and the settings page opens instead of another request.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        answer(screen.get(), PackageManager.PERMISSION_DENIED)
        assertEquals("请先授予麦克风权限", ShadowToast.getTextOfLatestToast())
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false)
        answer(screen.get(), PackageManager.PERMISSION_DENIED) // the new request, denied for good
        assertEquals("授权失败，请手动授予麦克风权限", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen.get()).nextStartedActivity.action)
        assertNull(asked(screen.get()))

        screen.pause().stop().restart().start().resume() // back without granting: asked again
        answer(screen.get(), PackageManager.PERMISSION_DENIED)
        // The permission is granted before the next resume, so that resume asks nothing.
        Host.allowAll()
        screen.pause().stop().restart().start().resume() // granted there: nothing asked
        assertNull(asked(screen.get()))
        tapDialog("退出") // the warning's way out
        assertTrue(screen.get().isFinishing)
    }

    /**
     * Drains the started-for-result queue up to the first permission request and returns it, or
     * null when none is waiting; entries before it are consumed too.
     */
    private fun asked(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .firstOrNull { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }

    // the system's permission dialog answers the app's request
    private fun answer(activity: Activity, result: Int) {
        // The !! fails when no request is pending; the reply names only RECORD_AUDIO, with the
        // given result.
        shadowOf(activity).receiveResult(asked(activity)!!.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.RECORD_AUDIO))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        Host.idle()
    }
}
