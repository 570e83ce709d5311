/*
 * Runs a road capture session: a camera preview and an AMap view share the screen while location
 * fixes drive recording. Each fix updates the GPS indicator. A fix at least Constants.disInterval
 * metres from the last saved one becomes a track point stored by LocationSaveSubscriber and
 * recentres the map. Such a fix also starts a preview capture, unless the phone is portrait,
 * capture has been stopped, or a capture is already running. The system monitor sets the portrait
 * and stopped flags, and showTrace reloads this group's points from the database so
 * TaskTraceSubscriber can redraw the overlays.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import com.amap.api.location.AMapLocation
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MultiPointOverlay
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.camera.CameraTextureView
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.http.api.TaskBeginRequestApi
import com.eltaza.crowdsourcing.map.LocationCallback
import com.eltaza.crowdsourcing.map.LocationManager
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.taskRecord.SysStatusMonitorActivity.MonitorEventType
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.tencent.jasmine.camera.CameraConst
import com.tencent.jasmine.camera.api.Camera
import com.tencent.jasmine.camera.api.CameraOptions
import java.io.File
import kotlinx.coroutines.launch
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 道路采集：相机预览 + 地图。相距不少于 disInterval 米的定位存为轨迹点并截取一张预览照片，
 * 相机测试通过时在两次定位之间插帧拍照。
 */
class RecordActivity : AppActivity() {

    companion object {
        /**
         * All three ids travel as string extras; the lazy fields below read them back.
         */
        fun start(context: Context, taskId: String?, orderId: String?, groupId: String?) {
            val intent = Intent(context, RecordActivity::class.java)
            intent.putExtra(Constants.INTENT_TASK_ID, taskId)
            intent.putExtra(Constants.INTENT_ORDER_ID, orderId)
            intent.putExtra(Constants.INTENT_GROUP_ID, groupId)
            context.startActivity(intent)
        }
    }

    val taskId: String? by lazy { intent.getStringExtra(Constants.INTENT_TASK_ID) }
    val orderId: String? by lazy { intent.getStringExtra(Constants.INTENT_ORDER_ID) }
    // 传入的组号；没有时新开一组（已有最大组号加一）
    val groupId: Int by lazy {
        // With no group extra and a stored maximum of 3, this gives 4. An extra of "2" gives 2. A
        // non-numeric extra also opens a new group.
        intent.getStringExtra(Constants.INTENT_GROUP_ID)?.toIntOrNull() ?: (Constants.getMaxGroup(taskId, orderId) + 1)
    }
    /**
     * This is the folder for this group's photos, and generateTask builds image paths under it.
     */
    val picBasePath by lazy { "${externalCacheDir?.absolutePath}/$taskId/$orderId/$groupId" }

    val cameraTextureView: CameraTextureView? by lazy { findViewById(R.id.camera_view) }
    private var mCamera: Camera? = null
    private val mMapView: MapView by lazy { findViewById(R.id.map) }
    lateinit var aMap: AMap
    private lateinit var mapOperator: MapOperator
    private val hintBar: RecordHintBar2 by lazy { findViewById(R.id.record_hint_bar) }
    /**
     * It is started in onResume and stopped in onPause, so its callbacks only arrive while the
     * activity is in the foreground.
     */
    private val mSysMonitor = SysStatusMonitorActivity(this, 1000)

    var mLocation: AMapLocation? = null
    var mLatLng: LatLng? = null
    /**
     * This is the last fix kept as a track point. It is null until the first fix, so the first fix
     * is always kept.
     */
    private var lastSaved: LatLng? = null
    var lastLocTime = 0L
    var sLocTs = 0L
    val insertPicsTs = mutableListOf<Long>()
    val imageUrlList = mutableListOf<String>()
    /**
     * This flag prevents a second capture from starting while one is running. onFix only ever sets
     * it.
     */
    var isCapturing = false
    // 竖屏时暂停拍照，电量或存储空间不足时停止拍照
    private var portrait = false
    private var stopped = false
    private var photoMarker: Marker? = null
    var multiPointOverlayTrack: MultiPointOverlay? = null
    var multiPointOverlayPic: MultiPointOverlay? = null
    var multiPointOverlayPicWaitUpload: MultiPointOverlay? = null
    var multiPointOverlayWrong: MultiPointOverlay? = null

    private val mLocationListener = object : LocationCallback {
        override fun activate() {}

        override fun deactivate() {}

        override fun onLocationChanged(aMapLocation: AMapLocation?) {
            aMapLocation?.let { onFix(it) }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.record_activity
    }

    override fun initView() {
        // Keep-screen-on stops the display from sleeping during a long drive.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // MapView needs its lifecycle calls forwarded. Passing null means no saved map state is
        // restored.
        mMapView.onCreate(null)
        aMap = mMapView.map
        aMap.moveCamera(CameraUpdateFactory.zoomTo(17f))
        mapOperator = MapOperator(aMap)
        findViewById<View>(R.id.tv_error).setOnClickListener {
            ErrorReportActivity.start(this, taskId!!, orderId!!, groupId.toString())
        }
    }

    override fun initData() {
        // The larger of this group and the stored maximum is saved. Reopening an old group
        // therefore never lowers the maximum, and the next new group still gets a fresh number.
        Constants.setMaxGroup(taskId, orderId, maxOf(groupId, Constants.getMaxGroup(taskId, orderId)))
        // The folder must exist before any capture writes a picture into it.
        File(picBasePath).mkdirs()
        initCamera()
        mSysMonitor.setCallback {
            when (mSysMonitor.monitorEventType) {
                MonitorEventType.SCREEN_PORTRAIT_MODULE -> portrait = true
                MonitorEventType.SCREEN_LANDSCAPE_MODULE -> portrait = false
                // Low battery or a full disk stops capturing for the rest of the session, and
                // nothing in this class resets the flag.
                MonitorEventType.BAT_5_MODULE, MonitorEventType.DISK_100_MODULE -> stopped = true
                else -> {}
            }
        }
        // The listener is registered before activation so the first fix is not missed.
        LocationManager.instance.setListener(mLocationListener)
        LocationManager.instance.activate {}
        // The outcome of the begin-task request is only logged, so recording goes ahead either
        // way.
        EasyHttp.post(this).api(TaskBeginRequestApi()).request(object : OnHttpListener<TaskBeginRequestApi.TaskRes> {
            override fun onSucceed(result: TaskBeginRequestApi.TaskRes?) {
                writeLog("${Constants.RECORD_START}: ${result?.data}")
            }

            override fun onFail(e: Exception?) {
                writeLog("${Constants.RECORD_START} 失败: $e")
            }
        })
    }

    private fun initCamera() {
        val view = cameraTextureView!!
        view.edge(false)
        view.autoSwitch(false)
        view.maxmize()
        mCamera = Camera(
            CameraOptions()
                .activity(this)
                .textureView(view.textureView)
                .photoSize(CameraConst.DEFAULT_CAPTURE_SIZE)
                .apiType(CameraOptions.CAMERA_API_1)
                .focusMode(CameraOptions.CAMERA_FOCUS_MODE_CONTINUOUS_PICTURE)
        )
        mCamera?.init()
    }

    private fun onFix(loc: AMapLocation) {
        mLocation = loc
        val latLng = LatLng(loc.latitude, loc.longitude)
        mLatLng = latLng
        // Accuracy in metres maps to a level from 1 to 4. For example, 8 m gives 1, 25 m gives 3,
        // and 35 m or worse is capped at 4.
        hintBar.setGpsStatus(minOf(4, loc.accuracy.toInt() / 10 + 1))
        // 距上一个轨迹点不足 disInterval 米的定位不记录
        val last = lastSaved
        // If disInterval were 5, a fix 3 m from lastSaved would be dropped here. The GPS level
        // would still update and lastSaved would stay put.
        if (last != null && AMapUtils.calculateLineDistance(last, latLng) < Constants.disInterval) return
        lastSaved = latLng
        lastLocTime = System.currentTimeMillis()
        // Saving runs on the io scheduler, and the emitted 0 only serves as a trigger.
        Observable.just<Int?>(0).subscribeOn(Schedulers.io()).subscribe(LocationSaveSubscriber(this))
        mapOperator.moveMap(latLng)
        if (!portrait && !stopped && !isCapturing) {
            isCapturing = true
            // The coroutine runs in the lifecycle scope, so it is cancelled when the activity is
            // destroyed.
            lifecycleScope.launch {
                // The screenshot comes first. The interval for the extra frames is 1000 /
                // maxTakePicNums ms, so a value of 4 gives 250 ms.
                captureAndSaveScreenshot(cameraTextureView!!, 0)
                // 相机测试通过时，到下一次定位前插帧拍照
                if (Constants.TEST_CAMERA_PASS_FLAG == 1) autoTakePictures(1000L / Constants.maxTakePicNums)
            }
        }
        // This is reached only for fixes that were saved; dropped fixes return before it.
        showTrace()
    }

    // 从数据库重画本组的轨迹、照片和报错点
    private fun showTrace() {
        // The query runs on io, and TaskTraceSubscriber draws the result on the main thread.
        Observable.fromCallable {
            TaskDataManager.getInstance().database.dao.getTaskGroup(taskId!!, "$orderId", groupId).toMutableList()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(TaskTraceSubscriber(this))
    }

    /**
     * This requires at least one fix, because mLocation!! throws before that. A photo row with
     * timestamp t gets the name "t.jpg" and the path picBasePath/t. A plain track point gets empty
     * strings for both.
     */
    fun generateTask(timeStamp: Long, hasImage: Boolean, insertNo: Int, photoTakesTime: Long): TaskData {
        val loc = mLocation!!
        return TaskData(
            taskId!!,
            orderId,
            groupId.toString(),
            loc.latitude,
            loc.longitude,
            loc.bearing,
            loc.speed,
            loc.accuracy,
            1,
            timeStamp,
            hasImage,
            if (hasImage) "$timeStamp.jpg" else "",
            if (hasImage) "$picBasePath/$timeStamp" else "",
            false,
            0,
            photoTakesTime = photoTakesTime,
            insertNo = insertNo
        )
    }

    // 轨迹点：无照片
    fun generateLocInfo(timeStamp: Long): TaskData {
        return generateTask(timeStamp, false, 0, 0)
    }

    // 只保留最近一张照片的标记
    fun addPhotoMarker(latLng: LatLng, icon: Int) {
        photoMarker?.remove()
        photoMarker = aMap.addMarker(
            MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(icon))
                .zIndex(PolyLineColors.MARKER_ZINDEX.toFloat())
        )
    }

    /**
     * All session events go to logcat under the tag Record.
     */
    fun writeLog(msg: String) {
        Log.i("Record", msg)
    }

    override fun onBackPressed() {
        // super is not called, so Back only opens this dialog. Confirm keeps capturing, and
        // ExitDialogListener handles the choice to end.
        MessageDialog.Builder(this)
            .setTitle("提示")
            .setMessage("确定结束本次采集吗？")
            .setConfirm("继续采集")
            .setCancel("结束采集")
            .setListener(ExitDialogListener(this))
            .show()
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
        // Monitoring pauses in the background and resumes here, and the trace is redrawn from the
        // database.
        mSysMonitor.startMonitor()
        showTrace()
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
        mSysMonitor.stopMonitor()
    }

    override fun onDestroy() {
        // The camera and location updates stop before the map view is destroyed, so no late fix
        // reaches a destroyed map.
        mCamera?.release()
        hintBar.stop()
        mapOperator.destroy()
        LocationManager.instance.deactivate()
        LocationManager.instance.removeListener()
        mMapView.onDestroy()
        super.onDestroy()
    }
}
