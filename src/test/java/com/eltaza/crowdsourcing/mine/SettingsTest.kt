package com.eltaza.crowdsourcing.mine

import android.content.Intent
import android.text.format.Formatter
import android.view.View
import android.widget.EditText
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.ui.activity.SettingActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    // the mine tab's version check is answered before the settings read its flag
    private fun openSettings(phone: String, server: BackendServer = Host.server, latest: Boolean = true): SettingActivity {
        Constants.LASTED_VERSION_FLAG = !latest
        val mine = openMine(phone, server)
        Host.idleUntil { Constants.LASTED_VERSION_FLAG == latest }
        mine.findViewById<View>(R.id.setting).performClick()
        return Host.open(SettingActivity::class.java)
    }

    // a server that names version 45 (the app is 44)
    private fun newerServer(): BackendServer {
        System.setProperty("stub.version", "45")
        return BackendServer.start(0).also {
            System.clearProperty("stub.version")
            Host.pointAt("http://127.0.0.1:${it.port}")
        }
    }

    private fun checkUpdate(settings: SettingActivity, toast: String) {
        settings.findViewById<View>(R.id.sb_setting_update).performClick()
        Host.idleUntil { ShadowToast.getTextOfLatestToast() == toast }
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    /** J34: the server names the app's own version: no badge, and the check says it is the latest. */
    @Test
    fun sameVersionIsTheLatest() {
        Host.useServer()
        val settings = openSettings("13800000341")
        assertEquals(View.GONE, settings.findViewById<View>(R.id.newVersionFlag).visibility)
        checkUpdate(settings, "当前版本为最新版本，当前版本号44")
    }

    /** J34: a newer version, seen on the mine tab: the badge, the dialog, the served file downloaded, MD5-checked and handed to the installer. */
    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        val server = newerServer()
        val settings = openSettings("13800000342", server, latest = false)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.newVersionFlag).visibility)
        checkUpdate(settings, "需要更新，当前版本44")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(listOf("发现新版本 45", "版本 45", "以后再说", "立即更新"), Host.texts(dialog))
        tapDialog("立即更新")
        var install: Intent? = null
        Host.idleUntil { Host.nextStarted()?.takeIf { it.action == Intent.ACTION_VIEW }?.also { install = it } != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        val apk = providedFile(install!!.data!!).readBytes()
        assertArrayEquals(File(server.getDir(), "app/crowdsourcing-45.apk").readBytes(), apk)
    }

    /** J34: a download whose MD5 is not the one the server named is not installed. */
    @Test
    fun damagedDownloadIsNotInstalled() {
        val server = newerServer()
        File(server.getDir(), "app/crowdsourcing-45.apk").writeText("damaged")
        val settings = openSettings("13800000343", server, latest = false)
        checkUpdate(settings, "需要更新，当前版本44")
        tapDialog("立即更新")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        Host.idleUntil { "下载失败，重试" in Host.texts(dialog) }
        assertEquals("下载失败，重试", Host.texts(dialog).last())
        assertNull(generateSequence { Host.nextStarted() }.firstOrNull { it.action == Intent.ACTION_VIEW })
    }

    /** J35: the photo interval and the most interpolated photos go where the recording reads them; the cache is sized and cleared. */
    @Test
    fun photoSettingsAndCache() {
        Host.useServer()
        val junk = File(Host.app.cacheDir, "old.bin").apply { writeBytes(ByteArray(4096)) }
        val size = listOfNotNull(Host.app.cacheDir, Host.app.externalCacheDir).sumOf { d -> d.walk().sumOf { if (it.isFile) it.length() else 0 } }
        val settings = openSettings("13800000350")
        for ((row, typed) in listOf(R.id.photo_setting_interval to "12", R.id.photo_max_num to "5")) {
            val shown = Host.texts(settings.findViewById(row)).last()
            for (text in listOf("", typed)) { // an empty entry changes nothing
                settings.findViewById<View>(row).performClick()
                ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_ui_input).setText(text)
                tapDialog("确定")
                assertEquals(text.ifEmpty { shown }, Host.texts(settings.findViewById(row)).last())
            }
        }
        assertEquals(12, Constants.disInterval)
        assertEquals(5, Constants.maxTakePicNums)

        val cache = settings.findViewById<View>(R.id.sb_setting_cache)
        assertEquals(Formatter.formatFileSize(Host.app, size), Host.texts(cache).last())
        cache.performClick()
        val empty = Formatter.formatFileSize(Host.app, 0)
        Host.idleUntil { Host.texts(cache).last() == empty }
        assertEquals(empty, Host.texts(cache).last())
        assertFalse(junk.exists())
    }
}
