package com.eltaza.crowdsourcing.record

import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import com.eltaza.crowdsourcing.CameraFeed
import com.eltaza.crowdsourcing.Host
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor

// The phone on a road task (camera, GPS, accelerometer, battery, prompt sound), and what it stored.

private var fixes = 0L

fun phoneOnTheRoad() {
    Host.useServer()
    Host.allowAll()
    CameraFeed.lit = true
    Host.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100))
    shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    CameraFeed.jpeg() // the JVM's JPEG writer is slow to start the first time
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
}

private fun sensors() = Host.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

/** Holds the phone: gravity along x = landscape, along y = upright, along z = flat. */
fun hold(x: Float, y: Float, z: Float) {
    val sensor = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    shadowOf(sensors()).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, y, z)).setTimestamp(0).build()
    )
    run(1600) // the monitor looks every second
}

fun landscape() = hold(9.8f, 0f, 0f)

/** A GPS fix, seconds after the last (the client asks for one a second). */
fun fix(lat: Double, lng: Double) {
    Host.locate(lat, lng, SystemClock.elapsedRealtimeNanos() + (++fixes) * 5_000_000_000L)
    run(2000)
}

/** Lets [ms] pass, on the clock and for the app's timers and threads. */
fun run(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Lets time pass until [done] holds, for at most [ms]. */
fun runUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) run(50)
    return done()
}

/** What the task detail screen and ConfirmAdjustActivity hand on: task, order 7, no group yet. */
fun <T> screen(type: Class<T>, task: String): Intent = Intent(Host.app, type)
    .putExtra("intent_task_id", task).putExtra("intent_order_id", "7").putExtra("intent_group_id", "")

val dao get() = TaskDataManager.getInstance().database.dao

/** Asks Room off the main thread, as the app does. */
fun <T> io(query: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(query)).get()

/** The rows of the task's first group. */
fun rows(task: String): List<TaskData> = io { dao.getTaskGroup(task, "7", 0) }
