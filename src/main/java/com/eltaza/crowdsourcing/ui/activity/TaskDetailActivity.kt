/*
 * Shows one crowdsourcing task on an AMap map, using a TaskPoint that is read from MMKV as JSON
 * under the task id passed in the launch intent. The screen fills the info card, draws the task
 * boundary polygon and colours the recorded track points by their upload and error state. It also
 * draws the task's road links as arrow polylines. initData sets up location tracking, then loads
 * the detail, which sets pid. After that it counts the links in the background, and that count
 * decides in onCameraChangeFinish whether links are drawn once for the whole task or redrawn for
 * the visible region after each camera move.
 */
package com.eltaza.crowdsourcing.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.amap.api.location.AMapLocation
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MultiPointItem
import com.amap.api.maps.model.MultiPointOverlayOptions
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.eltaza.base.BaseDialog
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.datasource.TaskInfo
import com.eltaza.crowdsourcing.http.model.TaskPoint
import com.eltaza.crowdsourcing.map.LocationCallback
import com.eltaza.crowdsourcing.map.LocationManager
import com.eltaza.crowdsourcing.map.NavUtil
import com.eltaza.crowdsourcing.model.DownloadLinkEvent
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.taskRecord.ConfirmAdjustActivity
import com.eltaza.crowdsourcing.ui.dialog.WaitDialog
import com.google.gson.Gson
import com.hjq.shape.view.ShapeTextView
import com.tencent.mmkv.MMKV

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The activity implements the camera-change and map-loaded callbacks itself, so it is registered
 * on aMap in setUpMap. It is also an EventBus subscriber between initView and onDestroy.
 */
class TaskDetailActivity  : AppActivity(),
    AMap.OnMapLoadedListener, AMap.OnCameraChangeListener {

    /**
     * Camera mode for the btnScene button: 0 fits the task boundary, 1 fits the boundary plus the
     * current location, 2 centres on the current location. Each tap moves to the next mode.
     */
    private var viewMode = 0
    /**
     * Assigned in initView from the MapView, so every map call must come after initView.
     */
    private lateinit var aMap: AMap
    /**
     * Boundary vertices parsed in parseTaskInfo. They are used for the polygon and for fitting the
     * camera to the task area.
     */
    val boundData = arrayListOf<LatLng>()
    /**
     * Set only by onDownloadEvent from the event's task id.
     */
    private var downloadedTaskId :String ?= null
    /**
     * Filled by requestTaskDetail from the intent extra. Before that runs it is empty, and it is
     * the id used for link drawing and link counting.
     */
    var pid = ""

    /**
     * Polylines currently on the map for task links, kept so the next drawTaskLinks can remove
     * them before it draws again.
     */
    private val polyLines: MutableList<Polyline> = mutableListOf()

    var mZoomLevel: Float = 15f

    /**
     * Corners of the visible region in the last camera move, X being longitude and Y latitude.
     * They are passed as bounds to drawTaskLinks when the task has too many links to draw at once.
     */
    var bottomRightLocX: Double = 0.0
    var bottomRightLocY: Double = 0.0
    var topLeftLocX: Double = 0.0
    var topLeftLocY: Double = 0.0
    /**
     * Number of task links, set asynchronously by prepareData. It stays 0 until that query
     * returns.
     */
    var lenLinks: Int = 0
    /**
     * Set after a successful drawTaskLinks result, so that tasks under the link limit are drawn
     * only once.
     */
    var drawLinkFlag: Boolean = false

    /**
     * Built lazily and reused, so repeated show and dismiss calls act on one dialog instance.
     */
    val waitDialog: BaseDialog by lazy {
        WaitDialog.Builder(this)
            .setMessage("任务线绘制中...")
            .create()
    }

    val waitDialogPre: BaseDialog by lazy {
        WaitDialog.Builder(this)
            .setMessage("数据准备中...")
            .create()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_task_detail
    }

    override fun initView() {
        val mapView: MapView = findViewById(R.id.mapView)
        // The MapView lifecycle is forwarded by hand here and in onResume, onPause and onDestroy.
        // A null bundle means no saved map state is restored.
        mapView.onCreate(null)
        aMap = mapView.map

        // The guard prevents a second registration if initView runs again. The matching unregister
        // is in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

    }

    /**
     * Called by EventBus when a DownloadLinkEvent is posted. It confirms the download with a toast
     * and remembers which task it was for.
     */
    @Subscribe
    fun onDownloadEvent(event: DownloadLinkEvent) {
        toast("✅任务道路信息下载完成啦！\n 可以进行下一步操作了 ^-^")
        this.downloadedTaskId = event.taskId
    }


    /**
     * The defaults span the whole globe, so a call with only taskId asks for every link of the
     * task, capped at Constants.MAX_LINK_RENDER. The query runs on the IO scheduler and the result
     * is drawn on the main thread, while the wait dialog blocks the screen.
     */
    private fun drawTaskLinks(taskId: String, maxLat: Double = 90.0, maxLng: Double = 180.0, minLat: Double = -90.0, minLng: Double = -180.0) {
        waitDialog.show()
        Observable.create<List<TaskInfo>> { subscriber ->
            try {
                // 获取范围内的任务道路信息
                val traceInfo = TaskDataManager.instance.exportTaskLink(taskId, maxLat, maxLng, minLat, minLng,
                    Constants.MAX_LINK_RENDER)
                subscriber.onNext(traceInfo)
            } catch (e: Exception) {
                subscriber.onError(e)
            }
        }
            .subscribeOn(Schedulers.io()) // 在后台线程执行获取道路信息的操作
            .observeOn(AndroidSchedulers.mainThread()) // 在主线程处理结果，用于更新 UI
            .subscribe(object : Subscriber<List<TaskInfo>>() {
                override fun onNext(traceInfo: List<TaskInfo>?) {
                    // The old polylines are removed from the map before the list is cleared.
                    // Without that step, lines from the previous region would stay drawn but no
                    // longer be tracked.
                    traceInfo?.let { traces ->
                        // 清除之前地图上的所有折线
                        for (polyline in polyLines) {
                            polyline.remove()
                        }

                        // 重新创建折线
                        polyLines.clear()
                        for (info in traces) {
                            val trackOnlyPoi = mutableListOf<LatLng>()
                            // The track is a string of "lng,lat" pairs separated by semicolons, so
                            // index 1 is the latitude. For example, "116.4,39.9" becomes
                            // LatLng(39.9, 116.4). A malformed pair throws inside onNext.
                            val points = info.track.split(";")
                            for (point in points) {
                                trackOnlyPoi.add(LatLng(point.split(",")[1].toDouble(), point.split(",")[0].toDouble()))
                            }

                            val polyline = aMap.addPolyline(
                                PolylineOptions()
                                    .addAll(trackOnlyPoi)
                                    .width(30f)
                                    .setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.arrow_link)) //设置线条贴图（箭头纹理）
                            )
                            polyLines.add(polyline)
                        }

                    }
                    // This is reached even when the list is null, but not after onError. A failed
                    // load is therefore tried again on the next camera change while lenLinks is
                    // under the limit.
                    drawLinkFlag = true
                    waitDialog.dismiss()
                }

                override fun onError(e: Throwable?) {
                    // 处理错误情况
                    e?.printStackTrace()
                    waitDialog.dismiss()
                }

                override fun onCompleted() {
                }
            })
    }

    /**
     * The order matters: requestTaskDetail assigns pid, which prepareData reads, and setUpMap
     * installs the location listener before parseTaskInfo reads mLatLng.
     */
    override fun initData() {
        setUpMap()

        requestTaskDetail()

        prepareData(this.pid)
    }

    override fun onResume() {
        super.onResume()
        val mapView: MapView? = findViewById(R.id.mapView)
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        val mapView: MapView = findViewById(R.id.mapView)
        mapView.onPause()
    }

    private fun requestTaskDetail() {
        // If the extra is missing, getStringExtra returns null, and Kotlin's toString on that null
        // gives the text "null". That text is then used as the MMKV key.
        this.pid = intent.getStringExtra(INTENT_TASK_ID).toString()
        val gson = Gson()
        // A single try covers the JSON parse and all of parseTaskInfo. A missing cache entry or a
        // null boundary therefore ends the setup silently at that point and is only logged.
        try {
            val cacheString = MMKV.defaultMMKV().decodeString(pid);
            val task = gson.fromJson(cacheString, TaskPoint::class.java)
            Log.i("Kite-test", cacheString.toString())
            parseTaskInfo(task)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Fills the task card, wires the buttons, parses and draws the boundary, and starts the
     * background load of recorded track points.
     */
    private fun parseTaskInfo(item: TaskPoint) {

        findViewById<TextView>(R.id.tvTitle).text = item.pkgName
        // The price is divided by 100 before it is shown after the currency sign.
        findViewById<TextView>(R.id.tvMoney).text = "¥"+(item.taskPrice / 100).toString()
        findViewById<TextView>(R.id.tvID).text = "ID: " + item.pid
        when (item.taskType) {
            100 -> findViewById<TextView>(R.id.tvType).text = "点任务-POI"
            101 -> findViewById<TextView>(R.id.tvType).text = "企业采集"
            1 -> findViewById<TextView>(R.id.tvType).text = "批量更新任务"
            2 -> findViewById<TextView>(R.id.tvType).text = "快速验证任务"
            3 -> findViewById<TextView>(R.id.tvType).text = "快速验证任务"
            else -> findViewById<TextView>(R.id.tvType).text = "未知任务类型"
        }
        // When no location fix has arrived yet, the task's last known position stands in. A later
        // fix overwrites mLatLng in the location listener.
        if (mLatLng == null) {
            mLatLng = LatLng(item.lastLocLat, item.lastLocLng)
        }

        // calculateLineDistance returns metres, and dividing by 1000 gives kilometres with two
        // decimals. For example, 1234.5 m is shown as "1.23".
        val distance = String.format("%.2f", AMapUtils.calculateLineDistance(
            LatLng(item.taskPosY, item.taskPosX), mLatLng) /1000)
        val dis ="距你"+distance+"公里"
        Log.i("Kite-test", "Y"+item.taskPosY+ " X"+item.taskPosX+ " mLat"+ mLatLng?.latitude+" mLng" + mLatLng?.longitude)

        findViewById<TextView>(R.id.tvDis).text = dis
        findViewById<TextView>(R.id.tvPeriodDetail).text = "需要在" + item.endTime + "前拍摄完毕"
        if (item.description != "") {
            findViewById<TextView>(R.id.tvDetail).text = "采集要求："+item.description
        }
        findViewById<ConstraintLayout>(R.id.taskCard).setOnClickListener {
        }
        // 设置导航点击事件
        findViewById<ShapeTextView>(R.id.tvNavigation).setOnClickListener {
            // NavUtil gets the current or fallback position as origin and the task position as
            // destination. taskPosY is passed as latitude and taskPosX as longitude.
            if (mLatLng != null) {
                NavUtil.with(
                    this,
                    1
                )
                    .navi(
                        mLatLng!!.latitude, mLatLng!!.longitude, "我的位置",
                        item.taskPosY, item.taskPosX, "目的地",
                        packageName
                    )
            }
        }
        findViewById<ImageView>(R.id.ivClose).setOnClickListener   {
            finish()
        }

        findViewById<ShapeTextView>(R.id.tvGet).setOnClickListener {
            // Opens the confirm screen with the task id and order id, then closes this screen.
            ConfirmAdjustActivity.start(it.context, item.pid, item.pkgOrderId.toString(), "")
            finish()
        }

        findViewById<ImageButton>(R.id.btnScene).setOnClickListener {
            // In modes 0 and 1 the mode and icon move on before the location check. With no
            // position, a tap still moves to the next mode but the camera does not move.
            when (viewMode) {
                0 -> {
                    viewMode = 1
                    findViewById<ImageButton>(R.id.btnScene).setImageDrawable(
                        resources.getDrawable(R.drawable.view_together)
                    )
                    if (mLatLng == null) {
                        Toast.makeText(
                            applicationContext,
                            "暂无当前位置定位结果，无法切换",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@setOnClickListener
                    } else {
                        // The boundary is copied so that adding the current location does not
                        // change boundData. The wider padding of 100 keeps both the area and the
                        // user's marker in view.
                        val newPointList = ArrayList(boundData)
                        newPointList.add(mLatLng!!)
                        moveCameraToBound(newPointList, 100, 500)
                    }
                }
                1 -> {
                    viewMode = 2
                    findViewById<ImageButton>(R.id.btnScene).setImageDrawable(
                        resources.getDrawable(R.drawable.view_locate)
                    )
                    if (mLatLng == null) {
                        Toast.makeText(
                            applicationContext,
                            "暂无当前位置定位结果，无法切换",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@setOnClickListener
                    } else {
                        aMap.animateCamera(CameraUpdateFactory.newLatLng(mLatLng), 500, null)
                    }
                }
                2 -> {
                    viewMode = 0
                    findViewById<ImageButton>(R.id.btnScene).setImageDrawable(
                        resources.getDrawable(R.drawable.view_task_bound)
                    )
                    moveCameraToBound(boundData)
                }
            }
        }

        // The boundary uses the same "lng,lat;lng,lat" format as link tracks. A null boundary
        // fails at the non-null assertion.
        val boundStr = item.boundary
        val boundPoints = boundStr?.split(";")
        val polygonOptions = PolygonOptions()

        for (point in boundPoints!!) {
            val keyPoint = point.split(",")
            this.boundData.add(LatLng(keyPoint[1].toDouble(), keyPoint[0].toDouble()))
        }

        // This camera move is what first triggers onCameraChangeFinish, which starts drawing
        // links.
        moveCameraToBound(boundData)

        for (currentPosition in boundData) {
            polygonOptions.add(currentPosition)
        }

        // 设置多边形属性
        polygonOptions.strokeWidth(15f)
            .strokeColor(Color.argb(100, 123, 20, 132)) // 设置边界颜色
            .fillColor(Color.argb(80, 214, 240, 252)) // 设置填充颜色

        aMap.addPolygon(polygonOptions)

        // Loads the recorded track points for this task and order off the main thread. When either
        // id is null the stream errors, and the error is only printed.
        Observable.create<List<TaskData>> { subscriber ->
            if (item.pid !== null && item.pkgOrderId !== null) {
                try {
                    // 执行获取轨迹信息的操作
                    val traceInfo = TaskDataManager.instance.exportTrackInfo(item.pid!!, item.pkgOrderId.toString())
                    // 操作成功，返回结果
                    subscriber.onNext(traceInfo)
                } catch (e: Exception) {
                    // 如果出现异常，通知 onError()
                    subscriber.onError(e)
                }
            } else {
                subscriber.onError(Throwable("taskId or orderId is null"))
            }
        }
            .subscribeOn(Schedulers.io()) // 在后台线程执行获取轨迹信息的操作
            .observeOn(AndroidSchedulers.mainThread()) // 在主线程处理结果，用于更新 UI
            .subscribe(object : Subscriber<List<TaskData>>() {
                // Each point goes into exactly one of four multi-point overlays, each with its own
                // icon. The first condition that matches wins.
                override fun onNext(traceInfo: List<TaskData>?) {
                    traceInfo?.let { traces ->
                        val traceOptionA = MultiPointOverlayOptions()
                        val traceOptionB = MultiPointOverlayOptions()
                        val traceOptionC = MultiPointOverlayOptions()
                        val traceOptionD = MultiPointOverlayOptions()

                        val pointA = BitmapDescriptorFactory.fromResource(R.drawable.dot) //点1的图片
                        val pointB = BitmapDescriptorFactory.fromResource(R.drawable.finishs) //点2的图片
                        val pointC = BitmapDescriptorFactory.fromResource(R.drawable.wrong1) //点4的图片
                        val pointD = BitmapDescriptorFactory.fromResource(R.drawable.iconsimage40) //点3的图片

                        traceOptionA.icon(pointA) //设置点1的坐标点图标
                        traceOptionA.anchor(0.5f, 0.5f) //设置坐标线条的交叉点为中心点

                        traceOptionB.icon(pointB) //设置点2的坐标点图标
                        traceOptionB.anchor(0.5f, 0.5f) //设置坐标线条的交叉点为中心点

                        // traceOptionC gets the iconsimage40 bitmap held in pointD, and
                        // traceOptionD gets the wrong1 bitmap held in pointC. So photos not yet
                        // uploaded show iconsimage40 and error points show wrong1.
                        traceOptionC.icon(pointD) //设置点3的坐标点图标
                        traceOptionC.anchor(0.5f, 0.5f) //设置坐标线条的交叉点为中心点

                        traceOptionD.icon(pointC) //设置点4的坐标点图标
                        traceOptionD.anchor(0.5f, 0.5f) //设置坐标线条的交叉点为中心点

                        // 添加到地图上
                        val pointOverlayA = aMap.addMultiPointOverlay(traceOptionA) //点1
                        val pointOverlayB = aMap.addMultiPointOverlay(traceOptionB) //点2
                        val pointOverlayC = aMap.addMultiPointOverlay(traceOptionC) //点3
                        val pointOverlayD = aMap.addMultiPointOverlay(traceOptionD) //点4

                        val pointsA = ArrayList<MultiPointItem>()
                        val pointsB = ArrayList<MultiPointItem>()
                        val pointsC = ArrayList<MultiPointItem>()
                        val pointsD = ArrayList<MultiPointItem>()


                        // 批量添加点到集合中
                        for (data in traces) {
                            val position = LatLng(data.lat, data.lon)
                            val point = MultiPointItem(position)
                            // Error points always land in D whatever their image state. B needs an
                            // image that is uploaded, C an image that is not, and A takes points
                            // with no image.
                            if (!data.isError && data.hasImage && data.uploaded) {
                                //照片+已上传
                                pointsB.add(point)
                            } else if (!data.isError && data.hasImage && !data.uploaded) {
                                //照片+未上传
                                pointsC.add(point)
                            } else if (data.isError) {
                                //无效点
                                pointsD.add(point)
                            } else {
                                //普通轨迹点
                                pointsA.add(point)
                            }
                        }
                        pointOverlayA?.setItems(pointsA)
                        pointOverlayB?.setItems(pointsB)
                        pointOverlayC?.setItems(pointsC)
                        pointOverlayD?.setItems(pointsD)
                    }
                }

                override fun onError(e: Throwable?) {
                    // 处理错误情况
                    e?.printStackTrace()
                }

                override fun onCompleted() {
                }
            })
    }

    /**
     * Makes LocationManager the map's location source and routes its fixes to mLocationListener.
     * It also hides the built-in zoom, compass and my-location controls.
     */
    private fun setUpMap() {
        LocationManager.instance.setListener(mLocationListener)
        aMap.setLocationSource(LocationManager.instance)
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.isMyLocationEnabled = true
        aMap.uiSettings.isCompassEnabled = false
        aMap.setOnCameraChangeListener(this)
        aMap.uiSettings.isMyLocationButtonEnabled = false
        // 将高德Logo移出可见区域
        aMap.uiSettings.setLogoLeftMargin(9000)
        aMap.setOnMapLoadedListener(this)
    }


    /**
     * 定位标记
     */
    var mLocMarker: Marker? = null
    /**
     * 定位结果回调
     */
    private var mLocationListener: LocationCallback? = object : LocationCallback {
        // Each fix updates mLatLng. The marker is created only on the first non-null fix, and from
        // then on it is moved and rotated to the bearing.
        override fun onLocationChanged(location: AMapLocation?) {
            location ?: return
            val longitude = location.longitude
            val latitude = location.latitude
            mLatLng = LatLng(latitude, longitude)

            if (mFirstLocation) {
                // 创建一个Marker
                addMarker(mLatLng)
                mFirstLocation = false
            }
            mLocMarker?.position = mLatLng
            mLocMarker?.rotateAngle = location.bearing
        }

        @SuppressLint("MissingPermission")
        override fun activate() {
        }

        override fun deactivate() {
        }
    }


    /**
     * The user's latest position, or the task's last known location set in parseTaskInfo. It stays
     * null until one of the two is set.
     */
    var mLatLng: LatLng? = null
    /**
     * 是否是第一次地图定位
     */
    var mFirstLocation = true

    /**
     * Stops location updates and drops the listener reference before unregistering from EventBus,
     * which balances the register in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        val mapView: MapView? = findViewById(R.id.mapView)
        mapView?.onDestroy()
        LocationManager.instance.deactivate()
        mLocationListener = null

        EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * 启动该Activity
         */
        fun start(context: Context, pid: String) {
            val intent = Intent(context, TaskDetailActivity::class.java).apply {
                putExtra(INTENT_TASK_ID, pid)
            }
            context.startActivity(intent)
        }

        /**
         * 任务ID
         */
        private const val INTENT_TASK_ID = "intent_task_id"
    }

    /**
     * 当地图的缩放比例或屏幕中心点改变完成后回调此方法
     */
    override fun onCameraChangeFinish(position: CameraPosition?) {
        Log.i("Kite", "render-${drawLinkFlag}-${lenLinks}")
        // At or above the render limit, links are reloaded for the visible region after each
        // camera move. The visible region's far-left corner gives the max latitude and min
        // longitude, and the near-right corner gives the min latitude and max longitude. Under the
        // limit, all links are drawn once until drawLinkFlag is set.
        if (lenLinks >= Constants.MAX_LINK_RENDER) {
            bottomRightLocX = aMap.projection.visibleRegion.nearRight.longitude
            bottomRightLocY = aMap.projection.visibleRegion.nearRight.latitude
            topLeftLocX = aMap.projection.visibleRegion.farLeft.longitude
            topLeftLocY = aMap.projection.visibleRegion.farLeft.latitude
            drawTaskLinks(pid, topLeftLocY, bottomRightLocX, bottomRightLocY, topLeftLocX)
        } else if (!drawLinkFlag && lenLinks < Constants.MAX_LINK_RENDER) {
            drawTaskLinks(pid)
        }

    }
    /**
     *设置一个marker
     */
    private fun addMarker(latlng: LatLng?) {
        if (latlng == null) {
            return
        }

        val options = MarkerOptions()
        options.icon(
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(resources, R.drawable.ic_marker)
            )
        )
        options.anchor(0.5f, 0.5f)
        options.position(latlng)
        val mapLocation = LocationManager.instance.mapLocation
        options.rotateAngle(mapLocation?.bearing ?: 0f)
        mLocMarker = aMap.addMarker(options)
    }

    /**
     * 当地图加载完成之后回调该方法
     */
    override fun onMapLoaded() {
    }


    /**
     * Returns the plain mean of latitudes and longitudes. For an empty list both sums are divided
     * by zero, which gives NaN for Double.
     */
    fun getCenterPoint(boundData: ArrayList<LatLng>): LatLng {
        var latSum = 0.0
        var lngSum = 0.0

        for (point in boundData) {
            latSum += point.latitude
            lngSum += point.longitude
        }

        val centerLat = latSum / boundData.size
        val centerLng = lngSum / boundData.size

        return LatLng(centerLat, centerLng)
    }

    /**
     * Fits the camera so that every point is inside the view, with sidePadding pixels on each
     * side. The move is animated over animateDuration milliseconds.
     */
    private fun moveCameraToBound(boundData: ArrayList<LatLng>, sidePadding: Int = 12, animateDuration: Long = 500) {
        val builder = LatLngBounds.Builder()

        for (point in boundData) {
            builder.include(point)
        }
        val bounds = builder.build()

        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, sidePadding), animateDuration, null)
    }

    override fun onCameraChange(position: CameraPosition?) {
    }

    /**
     * Counts the task's links on the IO scheduler and stores the count in lenLinks. The wait
     * dialog closes on completion or on error, and an error also shows a toast.
     */
    private fun prepareData(taskId: String) {
        waitDialogPre.show()

        // 创建一个 Observable 对象，该对象会获取任务道路数量
        Observable.create<Int> { subscriber ->
            try {
                // 获取任务道路数量
                val linkCount = TaskDataManager.instance.getTaskLinkCount(taskId)
                // 操作成功，返回结果
                subscriber.onNext(linkCount)
                // 执行完操作后通知 onCompleted()
                subscriber.onCompleted()
            } catch (e: Exception) {
                // 如果出现异常，通知 onError()
                subscriber.onError(e)
            }
        }
            .subscribeOn(Schedulers.io()) // 在后台线程执行查询操作
            .observeOn(AndroidSchedulers.mainThread()) // 在主线程处理结果，用于更新 UI
            .subscribe(object : Subscriber<Int>() {
                override fun onNext(linkCount: Int?) {
                    linkCount?.let {
                        lenLinks = linkCount
                    }
                }

                override fun onError(e: Throwable?) {
                    e?.printStackTrace()
                    waitDialogPre.dismiss()
                    Toast.makeText(getContext(), "数据准备错误-Error: ${e?.message}", Toast.LENGTH_SHORT).show()
                }

                override fun onCompleted() {
                    waitDialogPre.dismiss()
                }
            })

    }
}
