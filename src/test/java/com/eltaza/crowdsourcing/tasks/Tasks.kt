/*
 * Builds the state the task tests start from. signIn logs in on the test server and stores the
 * token where the app reads it; claim and post call the server's HTTP API with that token; record
 * writes fixes and photo files into the app's database. myTasks, page, list and row find the home
 * screen's task list and a task's row in it, and photoRows reads photo rows back. signIn has to
 * run first in each test, since token is lateinit and every post sends it.
 */
package com.eltaza.crowdsourcing.tasks

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.ui.activity.HomeActivity
import com.eltaza.crowdsourcing.ui.fragment.TaskAllFragment
import com.eltaza.crowdsourcing.ui.fragment.TaskListFragment
import com.tencent.mmkv.MMKV
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/** What the user has done before these jobs: signed in, claimed road tasks, recorded them (J12, J16). */
object Tasks {
    /**
     * Set only by signIn; claim or post before it throws because the property is uninitialised.
     */
    private lateinit var token: String

    fun signIn(phone: String) {
        token = Host.useServer().login(phone)
        // The app takes its session from this MMKV key, so screens launched afterwards start
        // signed in.
        MMKV.defaultMMKV().encode("USER_TOKEN", token)
    }

    /** The server call of the claim (J12); returns the order id. */
    fun claim(pid: String): String =
        JSONObject(post("app/acceptTask", JSONObject().put("pid", pid))).getJSONObject("data").getString("pkgOrderId")

    /**
     * Blocking call on the test thread that returns the raw response text for the caller to parse;
     * the non-null assertion fails if the response has no body.
     */
    fun post(path: String, body: JSONObject): String = OkHttpClient().newCall(
        Request.Builder().url("http://127.0.0.1:${Host.server.port}/$path").header("token", token)
            .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
    ).execute().body()!!.string()

    /** Records [groups] groups of [fixes] fixes, each with its photo, as RecordActivity stores them. */
    fun record(pid: String, orderId: String, groups: Int, fixes: Int) {
        // The inserts run on a separate thread and join blocks until they finish, so every row
        // exists when record returns.
        thread {
            val dao = TaskDataManager.getInstance().dao
            // Timestamps start at now and step one second per fix, and each photo row sits 300 ms
            // after its plain fix, so for groups 2 and fixes 2 there are four plain and four photo
            // rows with group ids 0 and 1.
            var ts = System.currentTimeMillis()
            for (g in 0 until groups) repeat(fixes) {
                ts += 1000
                // LocationSaveSubscriber: generateLocInfo(ts); captureAndSaveScreenshot: <picBasePath>/<ms> + generateTask
                dao.insert(fix(pid, orderId, g, ts, null))
                // The photo file goes under the external cache at pid/orderId/group/timestamp.
                val photo = File(Host.app.externalCacheDir, "$pid/$orderId/$g/${ts + 300}")
                dao.insert(fix(pid, orderId, g, ts + 300, jpeg(photo)))
            }
        }.join()
        // Stores the highest group index, so 2 groups gives 1.
        Constants.setMaxGroup(pid, orderId, groups - 1)
    }

    /**
     * Latitude varies with the timestamp's last five digits times 1e-6, so consecutive fixes
     * differ by 0.001 degree; a photo row is flagged and named timestamp.jpg with its file path,
     * and a plain fix gets empty strings.
     */
    private fun fix(pid: String, orderId: String, group: Int, ts: Long, photo: File?) = TaskData(
        pid, orderId, "$group", 39.91 + (ts % 100000) * 1e-6, 116.40, 90f, 3f, 5f, 1, ts, photo != null,
        if (photo != null) "$ts.jpg" else "", photo?.path ?: "", false, 0
    )

    /** A real JPEG of noise (about 70 KB), as the camera preview gives. */
    fun jpeg(file: File): File {
        // 320 by 240 pixels of random colour; noise keeps JPEG compression from shrinking the file
        // much.
        val image = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        // Seeded from the file name, so the same file always gets the same pixels.
        val random = Random(file.name.hashCode().toLong())
        for (x in 0 until 320) for (y in 0 until 240) image.setRGB(x, y, random.nextInt())
        // Creates the group directory first, because ImageIO writes only into an existing
        // directory.
        file.parentFile.mkdirs()
        ImageIO.write(image, "jpg", file)
        return file
    }

    /** Home, switched to its 我的任务 tab by the bottom bar. */
    fun myTasks(): HomeActivity {
        val home = Host.launch<HomeActivity>(Intent(Host.app, HomeActivity::class.java))
        // Idling lets the activity finish its first layout, so the bottom bar has children to
        // click.
        Host.idle()
        // Child 1 of the bottom bar is the my-tasks tab.
        home.findViewById<RecyclerView>(R.id.rv_home_navigation).getChildAt(1).performClick()
        Host.idle()
        return home
    }

    /** The page of the order-status tab [tab]. */
    fun page(home: HomeActivity, tab: Int = 0): TaskListFragment =
        home.supportFragmentManager.fragments.filterIsInstance<TaskAllFragment>().single().childFragmentManager.fragments
            .filterIsInstance<TaskListFragment>().first { it.position == tab }

    /**
     * requireView throws if the tab's fragment has no view yet.
     */
    fun list(home: HomeActivity, tab: Int = 0): RecyclerView = page(home, tab).requireView().findViewById(R.id.rv_status_list)

    /** The row of task [pid] once the list shows it. */
    fun row(home: HomeActivity, pid: String, tab: Int = 0): View {
        // Polls until a list child whose idStr text equals pid appears; only rows the RecyclerView
        // has attached are searched, so a row off screen is not found.
        var row: View? = null
        Host.idleUntil {
            val list = list(home, tab)
            row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.idStr)?.text == pid }
            row != null
        }
        // If the wait ends with no match, the error names the missing task.
        return row ?: throw AssertionError("$pid is not listed")
    }

    fun photoRows(pid: String, orderId: String): List<TaskData> {
        var rows = emptyList<TaskData>()
        // Reads every row of pid off the test thread, then keeps this order's rows that have a
        // photo.
        thread { rows = TaskDataManager.getInstance().dao.getTaskInfo(pid).filter { it.orderId == orderId && it.hasImage } }.join()
        return rows
    }
}
