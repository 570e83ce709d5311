package com.eltaza.crowdsourcing.poi

import android.app.Activity
import android.content.Context
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import com.eltaza.crowdsourcing.CameraFeed
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.taskRecord.POICamera
import com.tencent.mmkv.MMKV
import com.hjq.http.EasyConfig
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.io.IOException

/** The world around the POI screens: a signed-in user with a claimed task, a back camera, an accelerometer, a GPS fix. */
object Poi {
    private val sensors get() = Host.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /** The screen a job is started from (a list row, a claim dialog). */
    fun caller(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Signs [phone] in on the device; its token. */
    fun signIn(phone: String): String =
        Host.useServer().login(phone).also { MMKV.defaultMMKV().encode("USER_TOKEN", it) }

    /** Signs [phone] in and claims [pid] as the POI hall would; the order id. */
    fun claim(phone: String, pid: String): String {
        val token = signIn(phone)
        val body = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${Host.server.port}/api/bqx/took?pid=$pid")
            .header("token", token).post(RequestBody.create(null, ByteArray(0))).build()).execute().body()!!.string()
        return JSONObject(body).getJSONObject("data").getString("orderId")
    }

    /** A photo POICamera took for [unit], as it stores it. */
    fun photo(pid: String, orderId: String?, unit: String) = io {
        val ts = System.nanoTime()
        val file = File(Host.app.externalCacheDir, "$pid/$orderId/$ts").apply { parentFile!!.mkdirs(); writeBytes(CameraFeed.jpeg()) }
        TaskDataManager.instance.dao.insert(TaskData(pid, orderId, "$ts", 39.9, 116.4, 0f, 0f, 0f, 1, ts, true,
            "$ts.jpg", file.path, false, 0, false, unit))
    }

    /** Opens POICamera as its callers start it. */
    fun camera(pid: String, orderId: String, unit: String, type: Int = 1): POICamera {
        POICamera.start(caller(), pid, orderId, unit, type)
        return Host.open(POICamera::class.java)
    }

    /** Readies the device: permissions, camera, accelerometer. */
    fun device() {
        Host.allowAll()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    }

    fun fix(lat: Double, lng: Double, bearing: Float) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.bearing = bearing; accuracy = 5f; time = System.currentTimeMillis()
        }
        shadowOf(Host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        Host.idle()
    }

    /** The phone held sideways (gravity along x); the monitor looks every second. */
    fun landscape() {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(9.8f, 0f, 0f)).build())
        Host.idle(1100)
    }

    /** In the open camera: gets a fix, turns the phone, takes a photo and confirms it. */
    fun shoot(camera: POICamera) {
        fix(39.9092, 116.3978, 30f)
        landscape()
        check(Host.idleUntil { camera.currentMode && camera.mLocation != null }) { "no landscape or no fix" }
        camera.findViewById<View>(R.id.takePic).performClick()
        check(Host.idleUntil { camera.findViewById<View>(R.id.picAlready).visibility == View.VISIBLE }) { "no photo" }
        camera.findViewById<View>(R.id.confirm_button).performClick()
        Host.idle(300)
        Host.closeFinished()
    }

    /** Presses a screen's button that opens POICamera, and shoots. */
    fun shootFrom(screen: Activity, button: Int) {
        screen.findViewById<View>(button).performClick()
        shoot(Host.open(POICamera::class.java))
    }

    /** Presses the confirm button of the dialog on top. */
    fun confirmDialog() {
        Host.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ui_confirm).performClick()
    }

    /** Runs [block] off the main thread, as Room asks, and hands back its result. */
    fun <T> io(block: () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching(block) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    /** The bodies the app posts to paths ending in [path], as they leave the device. */
    fun posted(path: String): List<String> {
        val bodies = mutableListOf<String>()
        val config = EasyConfig.getInstance()
        EasyConfig.with(config.client.newBuilder().addInterceptor { chain ->
            val request = chain.request()
            if (request.url().encodedPath().endsWith(path)) bodies += Buffer().also { request.body()!!.writeTo(it) }.readUtf8()
            chain.proceed(request)
        }.build()).setServer(config.server).into()
        return bodies
    }

    /** Answers the app's uploads numbered in [fails] (from 1) itself: with that body, or with no network for "". */
    fun failUploads(fails: Map<Int, String>) {
        var n = 0
        val config = EasyConfig.getInstance()
        EasyConfig.with(config.client.newBuilder().addInterceptor { chain ->
            val request = chain.request()
            when (val fail = if (request.url().encodedPath().endsWith("bs-mgr-web/files")) fails[++n] else null) {
                null -> chain.proceed(request)
                "" -> throw IOException("no network")
                else -> Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/json"), fail)).build()
            }
        }.build()).setServer(config.server).into()
    }

    /** The uploads the server keeps for an order: file names. */
    fun uploads(pid: String, orderId: String): List<String> =
        File(Host.server.getDir(), "files/$pid/$orderId/0").list()?.sorted() ?: emptyList()
}
