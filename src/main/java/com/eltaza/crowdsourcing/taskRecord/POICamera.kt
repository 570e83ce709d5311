/*
 * Runs a full-screen camera screen that takes one photo for a task, shows a decoded preview, and
 * on confirmation saves the raw image bytes to a file and stores a TaskData record for it. Three
 * callbacks feed shared fields: the location listener sets mLocation and locType, the system
 * monitor sets currentMode, and the camera's picture listener sets imageBytes, time and bitmap.
 * The capture button reads locType, currentMode and task_type to decide whether to shoot. The
 * confirm button then reads imageBytes and time on an RxJava io thread, writes the file under
 * picBasePath and inserts the record from generateTask.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import com.amap.api.location.AMapLocation
import com.amap.api.maps.AMap
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.camera.CameraTextureView
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.map.LocationCallback
import com.eltaza.crowdsourcing.map.LocationManager
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.ImageUtil
import com.blankj.utilcode.util.FileIOUtils
import com.hjq.toast.ToastUtils
import com.tencent.jasmine.camera.CameraConst
import com.tencent.jasmine.camera.api.Camera
import com.tencent.jasmine.camera.api.CameraApi
import com.tencent.jasmine.camera.api.CameraOptions

import java.io.File

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class POICamera : AppActivity() {

    companion object {
        /**
         * The type is stored as a string, so the when branches elsewhere compare against "1", "2"
         * and "3". A null context starts nothing.
         */
        fun start(context: Context?, taskId: String?, orderId: String?, unitId: String?, type: Int = 1) {
            if (context != null) {
                val intent = Intent(context, POICamera::class.java)
                intent.putExtra("intent_task_id", taskId)
                intent.putExtra("intent_order_id", orderId)
                intent.putExtra("intent_group_id", unitId)
                intent.putExtra("intent_temp", type.toString())
                context.startActivity(intent)
            }
        }
    }

    /**
     * Reports screen orientation through the callback set in initSysMonitor. It is started in
     * onResume and stopped in onPause.
     */
    var mSysMonitor: SysStatusMonitorActivity = SysStatusMonitorActivity(this, 1000)

    //图片路径
    val imageUrlList: MutableList<String> = mutableListOf()

    //是否横屏
    var currentMode = false

    //地图对象引用
    val aMap: AMap? = null

    /**
     * Last non-null location fix. generateTask returns null while this is still null, so no record
     * can be stored before the first fix.
     */
    var mLocation: AMapLocation? = null

    val taskId: String? by lazy {
        intent.getStringExtra("intent_task_id")
    }
    val orderId: String? by lazy {
        intent.getStringExtra("intent_order_id")
    }
    val unitStr: String? by lazy {
        intent.getStringExtra("intent_group_id")
    }
    val task_type by lazy {
        intent.getStringExtra("intent_temp")
    }
    /**
     * Folder for the saved photos; for example taskId "t1" and orderId "o1" give "<external
     * cache>/t1/o1", and each file in it is named by its capture timestamp.
     */
    val picBasePath by lazy {
        "${externalCacheDir?.absolutePath}/${taskId}/${orderId}"
    }

    /**
     * True while a captured photo is on screen and confirm is enabled; the capture button toggles
     * it.
     */
    var takePhotoState = false

    /**
     * Stays null until a fix arrives, so type "3" tasks are refused until then unless
     * Constants.DEVELOP_STATE is set.
     */
    var locType: Int? = null

    //裸数据的拍照
    private var mCamera: Camera? = null

    /**
     * Bytes from the latest capture, written to disk unchanged on confirm.
     */
    private var imageBytes: ByteArray? = null

    var lastId: Int = 0

    //拍照后解码的预览图
    var bitmap: Bitmap? = null

    //拍照后的时间戳
    private var time: Long = -1

    //高德定位的回调
    private var mLocationListener: LocationCallback? = object : LocationCallback {
        override fun activate() {
            toast("定位成功-${locType}")
        }

        // A null fix is ignored and keeps the previous location.
        override fun onLocationChanged(aMapLocation: AMapLocation?) {
            if (aMapLocation == null) {
                return
            }
            mLocation = aMapLocation
            // Fixes of type 2 still update mLocation but leave locType as it was, so an earlier
            // GPS type survives them.
            val locType = aMapLocation.locationType
            //定位类型为2时不更新locType
            if (locType != 2) {
                this@POICamera.locType = locType
            }
        }

        override fun deactivate() {
        }


    }

    override fun initData() {
        initSysMonitor()
        initCamera()
    }


    override fun initView() {
        //高德定位相关
        LocationManager.instance.setListener(mLocationListener)
        aMap?.setLocationSource(LocationManager.instance)
        LocationManager.instance.activate({

        })

        //开始拍摄
        findViewById<LinearLayoutCompat>(R.id.takePic).setOnClickListener {

            // Types "1" and "2" may always shoot; type "3" needs the last counted fix to be GPS,
            // or the develop flag.
            val isInOpenArea = when (task_type) {
                "1" -> true
                "2" -> true
                "3" -> {
                    locType == AMapLocation.LOCATION_TYPE_GPS || Constants.DEVELOP_STATE
                }
                else -> {
                    toast("POI camera传入类型未知。")
                    false
                }
            }
            if (isInOpenArea) {
                //GPS点击拍照
                if (currentMode) {
                    // The first tap shoots and enables confirm; the next tap hides the preview and
                    // disables confirm so the tap after that shoots again. imageBytes and time
                    // keep the old capture until the next picture arrives.
                    if (!takePhotoState) {
                        mCamera?.takePicture()
                        findViewById<TextView>(R.id.clickPic).setBackgroundResource(R.drawable.recbacksimple)
                        findViewById<TextView>(R.id.confirm_button).text = "确定"
                        findViewById<TextView>(R.id.confirm_button).setEnabled(true)
                        takePhotoState = true
                    } else {
                        takePhotoState = false
                        findViewById<ImageView>(R.id.picAlready).visibility = View.GONE
                        findViewById<TextView>(R.id.clickPic).setBackgroundResource(R.drawable.rec)
                        findViewById<TextView>(R.id.confirm_button).text = ""
                        findViewById<TextView>(R.id.confirm_button).setEnabled(false)
                    }

                } else {
                    toast("请将手机横屏后再进行拍摄～")
                }
            } else {
                toast("请打开手机GPS定位开关，并在开阔地带拍摄")
            }
        }
        //取消按钮
        findViewById<TextView>(R.id.cancel_button).setOnClickListener {

            finish()
        }
        //分批拍照的入库点
        findViewById<TextView>(R.id.confirm_button).setOnClickListener {
            Log.i("mao", "进来了来了来了000")
            // Both the file write and the database insert run on the io scheduler. The map step
            // returns the write result, and onNext closes the screen.
            Observable.just(imageBytes)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map {
                    //保存原画
                    val writeFileFromBytesByStream = FileIOUtils.writeFileFromBytesByStream(File("$picBasePath/$time"), imageBytes)
                    Log.i("mao", "进来了来了来了111")
                    //保存数据库
                    generateTask(time, task_type!!)?.let {
                        Log.i("mao", "进来了来了来了")
                        TaskDataManager.getInstance().database.dao.insert(it)
                    }
                    writeFileFromBytesByStream
                }
                .subscribe(object : Subscriber<Boolean>() {
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onCompleted() {

                    }

                    override fun onNext(next: Boolean?) {
                        finish()
                    }
                })


            // Runs right after subscribing, so the screen closes while the background save may
            // still be running.
            finish()
        }
        findViewById<CameraTextureView>(R.id.camera_view).maxmize()
    }

    override fun getLayoutId(): Int {
        return R.layout.poi_camera
    }


    /**
     * 初始化相机
     */
    private fun initCamera() {
        findViewById<CameraTextureView>(R.id.camera_view).edge(false)
        findViewById<CameraTextureView>(R.id.camera_view).autoSwitch(false)
        // Sets camera API 1, continuous picture focus and the default capture size, bound to the
        // layout's texture view; init must run before takePicture.
        val builder = CameraOptions()
            .activity(this)
            .textureView(findViewById<CameraTextureView>(R.id.camera_view).textureView)
            .photoSize(CameraConst.DEFAULT_CAPTURE_SIZE)
            .apiType(CameraOptions.CAMERA_API_1)
            .focusMode(CameraOptions.CAMERA_FOCUS_MODE_CONTINUOUS_PICTURE)
        mCamera = Camera(builder).apply {
            init()
        }

        // Bytes and timestamp are stored before decoding starts, so confirm has them even if the
        // preview is still decoding.
        mCamera?.setOnPictureTakenListener(object : CameraApi.OnPictureTakenListener {
            override fun onPictureTaken(imageData: ByteArray?) {
                //相关UI处理
                imageBytes = imageData
                time = System.currentTimeMillis()
                Observable.just(imageData)
                    .map {
                        // Decoding runs on the io scheduler with a 1920 by 1080 target, and the
                        // result is delivered on the main thread.
                        ImageUtil.decryptDecodeBitmap(it, 1920, 1080)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Subscriber<Bitmap>() {
                        override fun onCompleted() {

                        }

                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                        }

                        override fun onNext(t: Bitmap?) {
                            // A null bitmap shows a failure toast and leaves the preview hidden.
                            t?.let {
                                bitmap = t
                                findViewById<ImageView>(R.id.picAlready).visibility = View.VISIBLE
                                findViewById<ImageView>(R.id.picAlready).setImageBitmap(it)
                            } ?: ToastUtils.show("保存照片失败")
                        }

                    })


            }

            override fun onPictureTakenError() {
                ToastUtils.show("拍照片失败了")
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the camera, stops location updates and drops the listener reference.
        mCamera?.release()
        LocationManager.instance.deactivate()
        mLocationListener = null
    }

    override fun onPause() {
        super.onPause()
        // The monitor is stopped here and restarted in onResume, so orientation events only arrive
        // while the screen is in the foreground.
        deInitSysMonitor()
    }

    override fun onResume() {
        super.onResume()
        mSysMonitor.startMonitor()
    }

    /**
     * 生成任务
     */
    private fun generateTask(timeStamp: Long, type: String): TaskData? {
        // unitStr is expected as "unit-group". For example, "A12-3" with type "2" or "3" gives
        // groupId 3 and designatedUnit "A12". Type "1" uses groupId 0 and the whole string. A
        // missing "-" or a non-numeric group throws, which reaches the confirm subscriber's
        // onError.
        mLocation?.let { loc ->
            val groupId = when (type) {
                "1" -> {
                    0
                }
                "2" -> {
                    unitStr?.split("-")!![1].toInt()
                }
                "3" -> {
                    unitStr?.split("-")!![1].toInt()
                }
                else -> {
                    return null
                }
            }

            val designatedUnit = when (type) {
                "1" -> {
                    unitStr.toString()
                }
                "2" -> {
                    unitStr?.split("-")!![0]
                }
                "3" -> {
                    unitStr?.split("-")!![0]
                }
                else -> {
                    return null
                }
            }

            // The file name gets a ".jpg" suffix, while the path points to the file written on
            // confirm, which has no extension.
            return TaskData(
                taskId!!,
                orderId,
                timeStamp.toString(),
                latitude = loc.latitude,
                longitude = loc.longitude,
                heading = loc.bearing,
                altitude = loc.speed,
                radius = 0f,
                type = type.toInt(),
                collectionTime = timeStamp,
                isFatherTask = true,
                "$timeStamp.jpg",
                "$picBasePath/$timeStamp",
                false,
                groupId,
                false,
                designatedUnit
            )
        } ?: return null
    }

    //系统状态监听
    fun initSysMonitor() {
        // Turns off the BAT_5 and DISK_100 monitor modules before the callback is set.
        mSysMonitor.setOneModuleMonitorStop(SysStatusMonitorActivity.MonitorEventType.BAT_5_MODULE)
        mSysMonitor.setOneModuleMonitorStop(SysStatusMonitorActivity.MonitorEventType.DISK_100_MODULE)

        // Only the portrait and landscape events change currentMode; all other event types leave
        // it unchanged.
        mSysMonitor.setCallback {
            if (mSysMonitor.monitorEventType === SysStatusMonitorActivity.MonitorEventType.SCREEN_PORTRAIT_MODULE) {
                currentMode = false

            } else if (mSysMonitor.monitorEventType === SysStatusMonitorActivity.MonitorEventType.SCREEN_LANDSCAPE_MODULE) {
                currentMode = true

            }
        }
    }

    /**
     * Called from onPause and pairs with startMonitor in onResume.
     */
    fun deInitSysMonitor() {
        if (mSysMonitor != null) {
            mSysMonitor.stopMonitor()
        }
    }


}
