/*
 * Checks the Mine page against the stub server, with a second client standing in for the user's
 * other device. That client claims, commits and settles a task, then registers an ID card, so the
 * page's earnings and nickname come only from the server. The WeChat tests stub the sign-in result
 * with UmengClient.setAccount, then bind. They read back the server's stored user to confirm what
 * was or was not bound.
 */
package com.eltaza.crowdsourcing.mine

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.ui.activity.AboutActivity
import com.eltaza.crowdsourcing.ui.activity.BrowserActivity
import com.eltaza.crowdsourcing.ui.activity.RealPersonVerifyActivity
import com.eltaza.crowdsourcing.ui.activity.SettingActivity
import com.eltaza.umeng.UmengClient
import com.eltaza.umeng.UmengLogin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MineTest {
    /**
     * Joins every text under the view with spaces, so a bound WeChat row reads as its label and
     * its status, e.g. "微信绑定 已绑定小王".
     */
    private fun text(mine: View, id: Int) = Host.texts(mine.findViewById(id)).joinToString(" ")

    /** J32: profile and the server's earnings, the id copied, a pull reloads the profile, the rows open their screens. */
    @Test
    fun profileEarningsCopyRefreshAndRows() {
        val server = Host.useServer()
        val phone = "13800000032"
        val token = server.login(phone)
        // Claims R1001 as this user straight on the server and keeps the order id for the commit.
        val order = serverCall(token, "app/acceptTask", "pid" to "R1001")["data"].asJsonObject["pkgOrderId"].asString
        serverCall(token, "app/orderCommit", "orderId" to order)
        // After the commit and settlement, the server holds 15.0 of earnings for this user, as the
        // page must then show.
        server.settle(phone)
        val mine = openMine(phone)
        val id = server.user(phone)!!["id"]
        assertEquals("🆔 $id", text(mine, R.id.tvUserID))
        assertEquals(phone, text(mine, R.id.phoneNumber))
        // Earnings arrive after the profile, so the assertions wait for them.
        Host.idleUntil { text(mine, R.id.total_money) == "15.0" }
        assertEquals("15.0", text(mine, R.id.available_money))
        assertEquals("微信绑定", text(mine, R.id.wxBinding)) // not bound: nothing on the right

        mine.findViewById<View>(R.id.tvUserID).performClick()
        assertEquals("用户ID已复制到剪贴板", ShadowToast.getTextOfLatestToast())
        val clip = (Host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("🆔 $id", clip.getItemAt(0).text)

        // The ID card goes in through the other device, so the nickname only changes once the pull
        // reloads the profile.
        serverCall(token, "bs-user/users/idCard", "idCard" to "110101199001011234", "realName" to "张三")
        pull(mine)
        Host.idleUntil { text(mine, R.id.tvNickname) == "张三" }
        assertEquals("张三", text(mine, R.id.tvNickname))

        mine.findViewById<View>(R.id.takeMoney).performClick()
        assertEquals("提现功能将会尽快更新上线！包包也在期盼中 >.<", ShadowToast.getTextOfLatestToast())
        // Each row's tap starts its own screen, checked by the class name of the next started
        // intent.
        mapOf(R.id.setting to SettingActivity::class.java, R.id.about to AboutActivity::class.java,
            R.id.help to BrowserActivity::class.java, R.id.verify to RealPersonVerifyActivity::class.java).forEach { (row, screen) ->
            mine.findViewById<View>(row).performClick()
            assertEquals(screen.name, Host.nextStarted()!!.component!!.className)
        }
    }

    /** J33: WeChat bound through the sign-in; after a reload the row shows it and a tap says it is bound already. */
    @Test
    fun bindWechatThenAlreadyBound() {
        val server = Host.useServer()
        // The stubbed sign-in returns this nickname and union id; the bind sends them to the
        // server.
        UmengClient.setAccount(UmengLogin.LoginData("小王", "", "union-33"))
        val mine = openMine("13800000033")
        mine.findViewById<View>(R.id.wxBinding).performClick()
        Host.idleUntil { ShadowToast.getTextOfLatestToast() == "绑定成功" }
        // The server keeps the WeChat nickname on the user once bound.
        assertEquals("小王", server.user("13800000033")!!["wxName"])

        pull(mine)
        Host.idleUntil { text(mine, R.id.wxBinding) == "微信绑定 已绑定小王" }
        mine.findViewById<View>(R.id.wxBinding).performClick()
        assertEquals("已经绑定微信", ShadowToast.getTextOfLatestToast())
    }

    /** J33: a WeChat account that another user has bound: the server's refusal is shown, nothing is bound. */
    @Test
    fun wechatBoundToAnotherUserIsRefused() {
        val server = Host.useServer()
        // Another user binds union-35 first, so the server refuses it for this user.
        serverCall(server.login("13800000035"), "bs-user/wx/app/wxBinding", "unionid" to "union-35", "nickname" to "别人")
        UmengClient.setAccount(UmengLogin.LoginData("别人", "", "union-35"))
        val mine = openMine("13800000034")
        mine.findViewById<View>(R.id.wxBinding).performClick()
        Host.idleUntil { ShadowToast.getTextOfLatestToast() == "该微信已绑定其他账号" }
        // After the refusal the server still has no WeChat name for this user.
        assertEquals(null, server.user("13800000034")!!["wxName"])
    }
}
