package com.eltaza.crowdsourcing.home

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.amap.api.maps.CameraUpdateFactory
import com.hjq.http.EasyConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** J6: home shows its three tabs and fetches the profile; the switch picks POI; Mine hides the switch; back twice leaves. */
@RunWith(RobolectricTestRunner::class)
class HomeShellTest {
    @Test
    fun tabsSwitchProfileAndExit() {
        val home = Home.open("13800000011")
        assertTrue(Host.idleUntil { LoginUserInfo.userInfo?.phone == "13800000011" })
        val nav = home.findViewById<RecyclerView>(R.id.rv_home_navigation)
        assertEquals(listOf("首页", "任务", "我的"), Host.texts(nav))

        home.findViewById<View>(R.id.taskTypeSelect).performClick()
        assertEquals("poi", Constants.taskType)
        assertEquals("即将展示点任务 :)", ShadowToast.getTextOfLatestToast())

        nav.getChildAt(2).performClick()
        assertEquals(View.GONE, home.findViewById<View>(R.id.selectPart).visibility)

        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(5)) // the device has been up a while
        home.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        home.onBackPressed()
        looper.idleFor(Duration.ofMillis(300))
        assertTrue(home.isFinishing)
    }

    /** Leaving home (back twice) while the hall's answer is on its way: the answer is dropped with the screen. */
    @Test
    fun leavingWhileHallAnswersIsQuiet() {
        val home = Home.open("13800000012")
        val config = EasyConfig.getInstance() // a slow network for the hall
        EasyConfig.with(config.client.newBuilder().addInterceptor {
            if (it.request().url().encodedPath().endsWith("app/taskHall")) Thread.sleep(1500)
            it.proceed(it.request())
        }.build()).setServer(config.server).into()
        Home.map(home).moveCamera(CameraUpdateFactory.zoomTo(15f))
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(5))
        home.onBackPressed()
        home.onBackPressed()
        looper.idleFor(Duration.ofMillis(300))
        Host.closeFinished()
        Host.idle(2500)
        assertTrue(home.isDestroyed)
    }
}
