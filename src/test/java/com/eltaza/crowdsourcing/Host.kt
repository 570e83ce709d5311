package com.eltaza.crowdsourcing

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.hjq.http.EasyConfig
import okhttp3.HttpUrl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.BackendServer

/** The host's part, shared by the start and the tests: what Android and the device do around the app. */
object Host {
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private val stopped = mutableSetOf<ActivityController<out Activity>>()

    val app get() = RuntimeEnvironment.getApplication()

    /** The server stand-in, in-process on a free port (tests). */
    val server: BackendServer by lazy { BackendServer.start(0) }

    /** Points the app (created anew for each test) at the in-process server stand-in. */
    fun useServer(): BackendServer = server.also { pointAt("http://127.0.0.1:${it.port}") }

    /** Every request the app made, as it addressed it. */
    val asked = mutableListOf<HttpUrl>()

    /** Sends every request the app makes to the server stand-in at [address] (path and query kept). */
    fun pointAt(address: String) {
        val target = HttpUrl.get(address)
        val config = EasyConfig.getInstance()
        val client = config.client.newBuilder().addInterceptor { chain ->
            asked += chain.request().url()
            val url = chain.request().url().newBuilder()
                .scheme(target.scheme()).host(target.host()).port(target.port()).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        EasyConfig.with(client).setServer(config.server).into()
    }

    /** The device's position, as its GPS reports it ([elapsedNanos]: when, on the device's clock). */
    fun locate(lat: Double, lng: Double, elapsedNanos: Long = 0) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = elapsedNanos
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    }

    /** The user has allowed what the app asks for. */
    fun allowAll() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /** Starts the activity an explicit intent names, as Android would, and shows it. */
    fun <T : Activity> launch(intent: Intent): T {
        controllers.lastOrNull()?.takeUnless { it.get().isFinishing || it in stopped }?.let { stopped += it.pause().stop() }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers += controller
        return controller.get()
    }

    /** The launcher's MAIN/LAUNCHER intent. */
    fun launcher(): Activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Runs the main looper for [ms], letting background work (requests, io threads) come back. */
    fun idle(ms: Long = 0) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        } while (System.currentTimeMillis() < end)
    }

    /** Idles until [done] holds, for at most [ms]. */
    fun idleUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
        }
        return done()
    }

    /** The next intent the app started, if any. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Opens the next activity the app started (explicit intents); finished ones are destroyed. */
    fun follow(): Activity? {
        closeFinished()
        val intent = nextStarted() ?: return null
        return if (intent.component != null) launch<Activity>(intent) else follow()
    }

    /** Idles until the app starts an activity of [type], and opens it. */
    fun <T : Activity> open(type: Class<T>, ms: Long = 10_000): T {
        var found: Activity? = null
        idleUntil(ms) {
            val intent = nextStarted()
            if (intent?.component?.className == type.name) found = launch(intent)
            found != null
        }
        @Suppress("UNCHECKED_CAST")
        return found as? T ?: throw AssertionError("${type.simpleName} did not open")
    }

    fun closeFinished() {
        controllers.filter { it.get().isFinishing }.forEach {
            (if (stopped.remove(it)) it else it.pause().stop()).destroy()
            controllers -= it
        }
    }

    /** The texts a screen shows, in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
