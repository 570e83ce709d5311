package com.eltaza.crowdsourcing.mine

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.ui.activity.HomeActivity
import com.eltaza.crowdsourcing.ui.fragment.MineFragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.mmkv.MMKV
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.BackendServer
import java.io.File
import java.time.Duration

private fun View.find(text: String): View? = when {
    visibility != View.VISIBLE -> null
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
    else -> null
}

/** The shown view whose text is [text] (tabs, dialog buttons). */
fun View.byText(text: String): View = find(text) ?: throw AssertionError("no \"$text\" shown")

/** Taps the button [text] of the dialog on top. */
fun tapDialog(text: String) {
    ShadowDialog.getLatestDialog().window!!.decorView.byText(text).performClick()
    Host.idle()
}

/** A user signed in as [phone] (on [server]) starts the app: the home screen. */
fun openHome(phone: String, server: BackendServer = Host.server): HomeActivity {
    MMKV.defaultMMKV().encode("USER_TOKEN", server.login(phone))
    Host.allowAll()
    Host.launcher()
    return Host.open(HomeActivity::class.java)
}

/** ... and taps the mine tab: its page, once the profile has come. */
fun openMine(phone: String, server: BackendServer = Host.server): View {
    val home = openHome(phone, server)
    home.findViewById<RecyclerView>(R.id.rv_home_navigation).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
    val mine = home.supportFragmentManager.fragments.single { it is MineFragment }.requireView()
    Host.idleUntil { mine.findViewById<TextView>(R.id.tvUserID).text.startsWith("🆔 ") }
    return mine
}

/** What another device of the user (holding [token]) sends the server: a form post, its JSON answer. */
fun serverCall(token: String, path: String, vararg form: Pair<String, String>): JsonObject {
    val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
    val request = Request.Builder().url("http://127.0.0.1:${Host.server.port}/$path").header("token", token).post(body).build()
    return OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body()!!.string()).asJsonObject }
}

/** The user pulls the page down to refresh (the pull's animation given its time). */
fun pull(page: View) {
    page.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoRefresh()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
}

/** The file behind one of the app's FileProvider uris (res/xml/ui_file_paths: external_files = the external files dir). */
fun providedFile(uri: Uri) = File(Host.app.getExternalFilesDir(null), uri.path!!.removePrefix("/external_files/"))
