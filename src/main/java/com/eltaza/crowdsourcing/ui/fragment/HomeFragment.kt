/*
 * Shows crowdsourcing tasks as clustered markers on a map, opens a detail card for a tapped task
 * and lets the user claim it. Location fixes arrive through mLocationListener and update mLatLng;
 * each finished camera move calls refreshTask, which sends the visible region to the road or POI
 * hall API and hands the returned TaskPoint list to a ClusterOverlay. The overlay calls back into
 * getView and getDrawAble to draw markers and into onClick for taps. onClick requests the task
 * detail, draws the task boundary for road tasks and fills the card. Claiming posts an accept
 * request and stores clickedTaskPoint in MMKV under clickMarkerPID; for road tasks it also starts
 * a download whose end comes back as a DownloadLinkEvent over EventBus. The static aMap must be
 * assigned in onViewCreated before any other method touches it, and the global Constants.taskType,
 * showReceiveState and FILTER_CONTENT decide what each request asks for.
 */
package com.eltaza.crowdsourcing.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieProperty
import com.amap.api.location.AMapLocation
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.PolygonOptions
import com.eltaza.base.BaseDialog
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.TitleBarFragment
import com.eltaza.crowdsourcing.cluster.Cluster
import com.eltaza.crowdsourcing.cluster.ClusterClickListener
import com.eltaza.crowdsourcing.cluster.ClusterItem
import com.eltaza.crowdsourcing.cluster.ClusterOverlay
import com.eltaza.crowdsourcing.cluster.ClusterRender
import com.eltaza.crowdsourcing.http.api.PoiTaskAcceptRequestApi
import com.eltaza.crowdsourcing.http.api.PoiTaskDetailRequestApi
import com.eltaza.crowdsourcing.http.api.PoiTaskHallRequestApi
import com.eltaza.crowdsourcing.http.api.TaskAcceptRequestApi
import com.eltaza.crowdsourcing.http.api.TaskDetailRequestApi
import com.eltaza.crowdsourcing.http.api.TaskHallRequestApi
import com.eltaza.crowdsourcing.http.model.TaskPoint
import com.eltaza.crowdsourcing.manager.ActivityManager
import com.eltaza.crowdsourcing.map.LocationCallback
import com.eltaza.crowdsourcing.map.LocationManager
import com.eltaza.crowdsourcing.map.NavUtil
import com.eltaza.crowdsourcing.model.DownloadLinkEvent
import com.eltaza.crowdsourcing.other.AppConfig
import com.eltaza.crowdsourcing.other.CameraUtils
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.eltaza.crowdsourcing.other.TimeUtil
import com.eltaza.crowdsourcing.service.LinkDownloadService
import com.eltaza.crowdsourcing.soundRecord.SoundRecordActivity
import com.eltaza.crowdsourcing.taskRecord.BuildingRecordActivity
import com.eltaza.crowdsourcing.taskRecord.CameraPerformanceTestActivity
import com.eltaza.crowdsourcing.ui.activity.HomeActivity
import com.eltaza.crowdsourcing.ui.activity.LoginActivity
import com.eltaza.crowdsourcing.ui.activity.TaskDetailActivity
import com.eltaza.crowdsourcing.ui.dialog.FilterDialog
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog
import com.eltaza.crowdsourcing.ui.dialog.WaitDialog
import com.google.gson.Gson
import com.hjq.http.EasyHttp
import com.hjq.http.body.JsonBody
import com.hjq.http.listener.OnHttpListener
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.hjq.shape.view.ShapeTextView
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.mm.opensdk.utils.Log
import com.tencent.mmkv.MMKV

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

import pl.droidsonroids.gif.GifImageView

/**
 *    desc   : 首页界面|主页
 */
class HomeFragment : TitleBarFragment<HomeActivity>(), ClusterRender,
    AMap.OnMapLoadedListener, ClusterClickListener, AMap.OnCameraChangeListener {

    /**
     * aMap lives in the companion so that moveMapToRefreshTasks can be called without an instance.
     * It is lateinit, so any call before the first onViewCreated throws
     * UninitializedPropertyAccessException, and every new view replaces it with that view's map.
     */
    companion object {
        /** 静态变量 */
        private lateinit var aMap: AMap

        /**
         * Plain factory with no arguments; nothing is placed in the fragment's arguments bundle.
         */
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }

        // 移动地图触发重新刷新任务
        fun moveMapToRefreshTasks() {
            // Assuming aMap is already initialized
            val currentCameraPosition = aMap.cameraPosition
            // Moving the camera by a tiny amount is enough to fire onCameraChangeFinish, which
            // calls refreshTask. Only longitude changes: for example, a target of (30.0, 120.0)
            // becomes (30.0, 120.00001), and the zoom stays as it is.
            val currentLatLng = currentCameraPosition.target
            val newLatLng = LatLng(currentLatLng.latitude, currentLatLng.longitude + 0.00001) // 极小偏移，仅用于触发相机变化
            aMap.animateCamera(CameraUpdateFactory.newLatLng(newLatLng))
        }
    }

    /** 定位蓝点的样式*/
    private var mLocationStyle: MyLocationStyle? = null
    /** 显示定位之后，地图移动到中心点的标志位 */
    var moveToCenter = false
    /** 是否首次定位 */
    var mFirstLocation = true
    /** 当前定位蓝点的位置*/
    var mLatLng: LatLng? = null
    /** 当前定位圈*/
    var mCircle: Circle? = null
    /** 当前定位蓝点marker*/
    var mLocMarker: Marker? = null
    /**
     * Set in onClick for a single-task cluster and cleared when the card is closed. It is the pid
     * sent in accept requests, the MMKV key for clickedTaskPoint and the id passed to the
     * activities opened after a claim or a download.
     */
    private var clickMarkerPID: String? = null  // the pid of the clicked marker
    /**
     * Boundary of the road task whose detail was shown last. It is removed on resume, on pause and
     * before a new boundary is drawn, so at most one is on the map.
     */
    var polygon: Polygon? = null
    /** 定位蓝点类型 */
    var mMapType = AMap.MAP_TYPE_NAVI
    /**
     * Replaced only when the fix reports a different city; it is not read anywhere in this class.
     */
    var mCity: String? = null
    /**
     * Accuracy of the latest fix, used as the radius of the location circle on later fixes.
     */
    var mAccuracy = 0.0
    /**
     * Created on the first hall response that reaches it and reused for every later response; its
     * worker is released in onDestroy.
     */
    private var mClusterOverlay: ClusterOverlay? = null
    /**
     * Cluster radius in dp; getDp converts it when the overlay is built.
     */
    private val clusterRadius = 100
    var linkInfoTrackList: List<String>? = null
    /**
     * One shared record for the selected task, filled in stages: onClick copies list fields, the
     * detail responses add pid, boundary and order id, and the accept responses add order and
     * location data before it is serialized into MMKV.
     */
    var clickedTaskPoint = TaskPoint("", "", 0, 0.0, 0.0, 0.0, 0, "",
        linkInfoTrackList, 0, "", 2, 0.0, 0.0,"")
    /** 之前点击的建筑物标志 */
    var clickCluster: Cluster? = null


    /**
     * Zoom used on the first fix and when recentring. The bounds animations also pass it as
     * padding after toInt, so 17F there means 17 pixels.
     */
    var mZoomLevel = 17F

    // 显示任务点位和任务区域的参数
    private val positionOffset = 0.005

    /**
     * Caches one drawable for each cluster-size bucket (keys 1 to 4) so that getDrawAble loads
     * each resource only once.
     */
    private val mBackDrawables: MutableMap<Int, Drawable> = HashMap()

    /** 详情页的任务信息 */
    private var taskInfoCur = TaskDetailRequestApi.TaskDetailInfo("", "", 0, 0, 0, 0, "")

    /**
     * The map privacy calls run here, before onViewCreated creates the MapView. Registering on
     * EventBus here is paired with unregistering in onDestroy, so onDownloadLinkEvent receives
     * events for the whole life of the fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapsInitializer.updatePrivacyShow(context, true, true);
        MapsInitializer.updatePrivacyAgree(context, true);
        EventBus.getDefault().register(this) // 注册EventBus订阅者
    }

    /**
     * MapView.onCreate must get the saved state before the map is read from it. aMap is assigned
     * before super.onViewCreated, so anything started by that base call can already use the map.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 初始化地图控制器对象
        view.findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        aMap = view.findViewById<MapView>(R.id.mapView).map
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * The order matters here: the listener is bound again because onDestroyView removes it, the
     * camera is nudged to trigger a task refresh, the location source is set again, a stale
     * boundary is removed, and location is activated before the MapView resumes.
     */
    override fun onResume() {
        super.onResume()
        LocationManager.instance.setListener(mLocationListener)
        moveMapToRefreshTasks()
        aMap.setLocationSource(LocationManager.instance)
        polygon?.remove()
        LocationManager.instance.activate { // 初始化默认的配置项
        }
        requireView().findViewById<MapView>(R.id.mapView).onResume() // 生命周期管理
    }

    /**
     * Hiding the card and the boundary means that coming back to this screen never shows a
     * selection from before the pause.
     */
    override fun onPause() {
        super.onPause()
        polygon?.remove()
        requireView().findViewById<MapView>(R.id.mapView).onPause()
        requireView().findViewById<ConstraintLayout>(R.id.taskCard).visibility = View.GONE
    }

    /**
     * The MapView keeps its own state inside the fragment's bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        requireView().findViewById<MapView>(R.id.mapView).onSaveInstanceState(outState)
    }

    /**
     * The listener is set to null and location is deactivated only here, while onDestroyView
     * removes the listener from the manager. A view that is recreated gets it back in onResume.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 释放集群工作线程
        mClusterOverlay?.onDestroy()
        mLocationListener = null
        LocationManager.instance.deactivate()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs before onDestroy, while the view still exists.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // 在视图销毁时停止地图动画并移除定位监听
        aMap.stopAnimation()
        // Pairs with setListener in onResume and setUpMap, so location callbacks stop touching the
        // map once the view is gone.
        LocationManager.instance.removeListener()
        // The view (and its MapView) is gone by onDestroy, so the map is released here.
        val mapView = view?.findViewById<MapView>(R.id.mapView)
        mapView?.onDestroy()
    }

    /**
     * Layout inflated by the base fragment; it must contain mapView, taskCard and every view id
     * looked up below.
     */
    override fun getLayoutId(): Int {
        return R.layout.home_fragment
    }

    /**
     * The camera check runs first, so a device that has not been checked sees its dialog at once.
     * The boolean it returns is ignored here. The permission request and map setup come before the
     * click listeners are attached.
     */
    override fun initView() {
        testCameraCall()    // 拍照性能检测
        requestPermission() //权限请求
        setUpMap()  // 设置地图控制器对象属性
        // 筛选框点击事件
        requireView().findViewById<ImageButton>(R.id.btnFilter).setOnClickListener {
            // In POI mode refreshTask always asks for type 100, so there is nothing to filter.
            if (Constants.taskType == "poi") {
                Toast.makeText(application, "点任务无筛选类型。", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showFilterDialog()
        }
        // 任务显示已经领取开关
        requireView().findViewById<ImageButton>(R.id.btnFilterUnreceived).setOnClickListener {
            // Flips the global flag, updates the icon and refreshes at once. The flag only changes
            // the POI request, because requestHallTask does not read it.
            if (Constants.showReceiveState == true){
                // 目前在显示已经领取的任务，切换成隐藏
                Constants.showReceiveState = false
                requireView().findViewById<ImageButton>(R.id.btnFilterUnreceived).setImageResource(R.drawable.baseline_visibility_off_24)
                refreshTask(Constants.taskType,Constants.showReceiveState)
                Toast.makeText(application, "隐藏已领取任务。", Toast.LENGTH_SHORT).show()
            }else{
                // 目前在隐藏已经领取的任务，切换成显示
                Constants.showReceiveState = true
                refreshTask(Constants.taskType,Constants.showReceiveState)
                requireView().findViewById<ImageButton>(R.id.btnFilterUnreceived).setImageResource(R.drawable.baseline_visibility_24)
                Toast.makeText(application, "显示已领取任务。", Toast.LENGTH_SHORT).show()
            }
        }
        // Copies whatever pid showTaskDetail last wrote into tvID.
        requireView().findViewById<TextView>(R.id.tvID).setOnClickListener {
            // 任务ID复制到剪贴板
            val id = requireView().findViewById<TextView>(R.id.tvID).text.toString()
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("任务ID", id)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(application, "任务ID已复制到剪贴板", Toast.LENGTH_SHORT).show()
        }
        // 回到当前位置移动点的按钮事件
        requireView().findViewById<ImageButton>(R.id.btnMoveView).setOnClickListener {
            // Recentres on the last fix at the current zoom. The camera move that follows also
            // triggers a refresh.
            aMap.animateCamera(CameraUpdateFactory.newLatLng(mLatLng))
        }

        // 任务语音记录点击事件
        requireView().findViewById<GifImageView>(R.id.taskSimple).setOnClickListener {
            // 启动录音页面
            SoundRecordActivity.start(context, "1")
        }

        // 任务拍照记录点击事件
        requireView().findViewById<GifImageView>(R.id.taskPics).setOnClickListener {
            // Opens the camera performance test directly, without the prompt that testCameraCall
            // shows.
            startActivity(Intent(context, CameraPerformanceTestActivity::class.java))
        }
    }

    override fun onMapLoaded() {
        // 地图加载完成
    }
    /**
     * Lets the overlay regroup markers while the camera is still moving.
     */
    override fun onCameraChange(cameraPosition: CameraPosition?) {
        // 地图移动时同步聚合图层
        mClusterOverlay?.onCameraChange(cameraPosition)
    }
    /**
     * Each finished move asks for tasks again, including the moves started by this class (the
     * nudge, recentring, bounds and marker animations). refreshTask does nothing until there is a
     * usable fix.
     */
    override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
        mClusterOverlay?.onCameraChangeFinish(cameraPosition)
        // 刷新任务列表
        refreshTask(Constants.taskType,Constants.showReceiveState)
        Log.i("Mao", "Home地图移动了。")
    }

    /**
     * Returns the opposite of the base class setting.
     */
    override fun isStatusBarEnabled(): Boolean {
        // 不使用沉浸式状态栏
        return !super.isStatusBarEnabled()
    }

    /**
     * 聚合点的绘制
     */
    override fun getDrawAble(clusterNum: Int): Drawable {
        // Sizes are sorted into buckets: 1 → key 1, below 5 (including 0) → key 2, 5 to 9 → key 3,
        // 10 and above → key 4. For example, clusterNum 7 uses key 3. Each bucket loads its
        // drawable on first use and then comes from mBackDrawables. All four branches currently
        // load R.drawable.gifts.
        var drawable: Drawable? = null
        if (clusterNum == 1) {
            drawable = mBackDrawables[1]
            if (drawable == null) {
                val bitmapDrawable: Drawable = application!!.resources.getDrawable(R.drawable.gifts)
                mBackDrawables[1] = bitmapDrawable
                drawable = bitmapDrawable
            }
        } else if (clusterNum < 5) {
            drawable = mBackDrawables[2]
            if (drawable == null) {
                val bitmapDrawable: Drawable = application!!.resources.getDrawable(R.drawable.gifts)
                mBackDrawables[2] = bitmapDrawable
                drawable = bitmapDrawable
            }
        } else if (clusterNum < 10) {
            drawable = mBackDrawables[3]
            if (drawable == null) {
                val bitmapDrawable: Drawable = application!!.resources.getDrawable(R.drawable.gifts)
                mBackDrawables[3] = bitmapDrawable
                drawable = bitmapDrawable
            }
        } else {
            drawable = mBackDrawables[4]
            if (drawable == null) {
                val bitmapDrawable: Drawable = application!!.resources.getDrawable(R.drawable.gifts)
                mBackDrawables[4] = bitmapDrawable
                drawable = bitmapDrawable
            }
        }
        // Each branch either finds a cached drawable or stores a new one, so the value is never
        // null at this point.
        return drawable!!
    }

    /**
     * 设置地图控制器对象的各种属性
     */
    private fun setUpMap() {
        // 设置定位回调
        LocationManager.instance.setListener(mLocationListener)
        // The same LocationManager instance is both the location source of the map and the holder
        // of mLocationListener.
        aMap.setLocationSource(LocationManager.instance)
        // This listener is what connects camera moves to refreshTask.
        aMap.setOnCameraChangeListener(this) // 加载更多任务
        aMap.setOnMapLoadedListener(this)  // 设置地图控制器加载完成时的回调函数
        aMap.setMyLocationEnabled(true) // 设置定位蓝点是否可见，默认为false
        aMap.getUiSettings().setZoomControlsEnabled(false) // 设置缩放按钮是否显示，默认为true
        aMap.getUiSettings().setCompassEnabled(false) // 设置指南针是否显示，默认为false
        aMap.getUiSettings().setMyLocationButtonEnabled(false) //设置定位按钮是否显示，默认false
        aMap.getUiSettings().setLogoLeftMargin(9000) // 把高德地图logo移出屏幕
        aMap.setMapType(AMap.MAP_TYPE_NAVI) // 设置地图显示类型，其中AMAP_TYPE_NORMAL地图 MAP_TYPE_NAVI导航模式 MAP_TYPE_SATELLITE卫星模式
        // The map opens at zoom 14 and the first fix animates it to mZoomLevel.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(14f)) // 地图的缩放比例
        setLocationStyle()  // 设置蓝点样式
    }

    /**
     * 权限申请
     */
    private fun requestPermission() {
        // The two location permissions are checked together, and both are requested if either is
        // missing.
        val permissions = arrayOf(
            Permission.ACCESS_COARSE_LOCATION,
            Permission.ACCESS_FINE_LOCATION
        )

        if (!XXPermissions.isGranted(
                Constants.application,
                permissions
            )
        ) {
            // The request is asynchronous, so location activates only from a callback. If
            // permission is already granted, the else branch activates at once.
            XXPermissions.with(this)
                .permission(Permission.ACCESS_COARSE_LOCATION)
                .permission(Permission.ACCESS_FINE_LOCATION)
                .request(object : OnPermissionCallback {
                    // Activates even when allGranted is false, so coarse location alone is enough
                    // to start.
                    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                        LocationManager.instance.activate { // 初始化默认的配置项
                        }
                    }

                    // Denial closes the host through finish, which leaves the app without this
                    // screen.
                    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                        Toast.makeText(application, "权限不足，请重启应用并同意权限申请", Toast.LENGTH_SHORT).show()
                        finish() // 关闭activity
                    }
                })

        } else {
            LocationManager.instance.activate { // 初始化默认的配置项
            }
        }
    }

    /**
     * 定位回调接口
     */
    private var mLocationListener: LocationCallback? = object : LocationCallback {

        // The map's location source is set through LocationManager, so this hook has no work of
        // its own.
        override fun activate() {}

        // A null location or a non-zero errorCode shows a toast and returns early, so mLatLng and
        // the camera keep their last good values.
        override fun onLocationChanged(aMapLocation: AMapLocation?) {
            if (aMapLocation == null) {
                Toast.makeText(application, "获取定位对象失败。", Toast.LENGTH_SHORT).show()
                return
            }
            if (aMapLocation.errorCode != 0) {
                // Codes 12 and 13 get the message about location permission; any other non-zero
                // code shows the generic error with the number.
                if (intArrayOf(
                        12,
                        13
                    ).contains(aMapLocation.errorCode)
                ) {
                    Toast.makeText(
                        application,
                        "系统没有开启定位权限，请开启定位权限[${aMapLocation.errorCode}]",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        application,
                        "获取定位错误[${aMapLocation.errorCode}]",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // A failed fix carries no position: the last one stays.
                return
            }
            val longitude = aMapLocation.longitude        // 获取经度
            val latitude = aMapLocation.latitude          // 获取纬度
            mLatLng = LatLng(latitude, longitude)         // 更新当前ll值
            // mCity is only written when the city changes between fixes.
            if (aMapLocation.city != mCity) {             // 获取当前城市
                mCity = aMapLocation.city
            }
            mAccuracy = aMapLocation.accuracy.toDouble()        // 获取精度信息
            // mFirstLocation is cleared only in onFinish. If the animation is cancelled, for
            // example by a user gesture, the next fix animates to the user again.
            if (mFirstLocation) {                         // 首次定位
                aMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        mLatLng,
                        mZoomLevel
                    ),
                    object : AMap.CancelableCallback {
                        override fun onFinish() {
                            mFirstLocation = false
                        }

                        override fun onCancel() {}
                    }
                )
            } else {    // 持续定位
                // The circle and marker exist only after addCircle or addMarker has run. Before
                // that, these safe calls do nothing and only mLatLng changes.
                mCircle?.setCenter(mLatLng)
                mCircle?.radius = mAccuracy
                mLocMarker?.position = mLatLng
                // One-shot request: the flag is reset before animating, so later fixes do not pull
                // the camera back again.
                if (moveToCenter) {                       // 移动到定位中心
                    moveToCenter = false
                    aMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            mLatLng,
                            mZoomLevel
                        )
                    )
                }
            }
        }

        // Only the marker reference is dropped; the marker, the circle and mLatLng stay as they
        // are.
        override fun deactivate() {
            mLocMarker = null
        }
    }

    /**
     * 设置 蓝点的样式
     */
    private fun setLocationStyle() {
        // One style object is kept and its type is set from mMapType on every call.
        if (mLocationStyle == null) {
            mLocationStyle = MyLocationStyle()
        }
        mLocationStyle!!.myLocationType(mMapType)
        aMap.setMyLocationStyle(mLocationStyle)
    }

    /**
     * 请求大厅任务
     */
    private fun requestHallTask(json: String) {
        // EasyHttp.post(this) ties the request to this fragment's lifecycle. The callbacks run on
        // the main thread, where they show toasts and change the overlay.
        EasyHttp.post(this)
            .api(TaskHallRequestApi())
            .body(JsonBody(json))
            .request(object : OnHttpListener<TaskHallRequestApi.TaskHall> {
                override fun onSucceed(result: TaskHallRequestApi.TaskHall?) {
                    if (result === null) {
                        BuglyLog.e("requestHallTask", "结果为空")
                        Toast.makeText(application, "[err]请求结果为空", Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                    // On 401 or 403 the login screen opens and every other activity is finished,
                    // which leaves LoginActivity.
                    if (result.code == 401 || result.code == 403) {
                        Toast.makeText(application, "登录失效，请重新登录。", Toast.LENGTH_LONG)
                            .show()
                        if (context !== null) LoginActivity.start(requireContext())
                        ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)
                        return
                    }

                    // The empty-result toast depends on the filter label, compared with the same
                    // string resources used in showFilterDialog. The code then carries on, so the
                    // overlay still receives the empty or null list.
                    if (result.data.isNullOrEmpty()) {
                        if (Constants.FILTER_CONTENT == getString(R.string.task_all)){
                            Toast.makeText(application, "当前区域无道路任务", Toast.LENGTH_SHORT).show()
                        } else if (Constants.FILTER_CONTENT == getString(R.string.task_plgx)){
                            Toast.makeText(application, "当前区域无道路批量任务", Toast.LENGTH_SHORT).show()
                        } else if (Constants.FILTER_CONTENT == getString(R.string.task_ksyz)) {
                            Toast.makeText(application, "当前区域无道路快速验证任务", Toast.LENGTH_SHORT).show()
                        } else if (Constants.FILTER_CONTENT == getString(R.string.task_poisj)) {
                            Toast.makeText(application, "当前区域无POI扫街任务", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(application, "当前区域无任务", Toast.LENGTH_SHORT).show()
                        }
                    }
                    // The overlay is built from the first response that reaches this point.
                    // setClusters then runs on every response, including the one that created the
                    // overlay.
                    if (mClusterOverlay == null) {
                        mClusterOverlay = ClusterOverlay(
                            aMap, result.data,
                            getDp(clusterRadius),
                            context?.applicationContext
                        )
                        mClusterOverlay?.setClusterRenderer(this@HomeFragment)
                        mClusterOverlay?.setOnClusterClickListener(this@HomeFragment)
                    }
                    mClusterOverlay!!.setClusters(result.data)
                }

                override fun onFail(e: Exception?) {
                    Toast.makeText(application, "任务展示失败，请重试😭", Toast.LENGTH_SHORT)
                        .show()
                }
            })
    }

    /**
     * 请求大厅POI任务
     */
    private fun requestPoiHallTask(json: String, showReceived :Boolean = true) {
        // Same flow as requestHallTask but for the POI API, with the option to hide tasks that
        // have already been claimed.
        EasyHttp.post(this)
            .api(PoiTaskHallRequestApi())
            .body(JsonBody(json))
            .request(object : OnHttpListener<PoiTaskHallRequestApi.TaskHall> {
                override fun onSucceed(result: PoiTaskHallRequestApi.TaskHall?) {
                    if (result === null) {
                        BuglyLog.e("requestHallTask-poi", "结果为空")
                        Toast.makeText(application, "[err]请求结果为空", Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                    // Same login handling as requestHallTask, with a shorter toast.
                    if (result.code == 401 || result.code == 403) {
                        Toast.makeText(application, "登录失效，请重新登录。", Toast.LENGTH_SHORT)
                            .show()
                        if (context !== null) LoginActivity.start(requireContext())
                        ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)
                        return
                    }
                    // An empty or null list changes nothing, so the markers from the last
                    // non-empty response stay on the map.
                    if (!result.data.isNullOrEmpty()) {
                        var tasks: List<TaskPoint> = mutableListOf<TaskPoint>()
                        // With showReceived false only tasks in state 2 are kept; for example,
                        // states [2, 10, 0] reduce to the one task in state 2.
                        if (showReceived == true){
                            tasks = result.data!!
                        }else{
                            tasks = receiveFilter(result.data!!)
                        }

                        if (mClusterOverlay == null) {
                            mClusterOverlay = ClusterOverlay(
                                aMap, tasks,
                                getDp(clusterRadius),
                                context?.applicationContext
                            )

                            mClusterOverlay?.setClusterRenderer(this@HomeFragment)
                            mClusterOverlay?.setOnClusterClickListener(this@HomeFragment)
                        }
                        mClusterOverlay!!.setClusters(tasks)
                    }
                }

                override fun onFail(e: Exception?) {
                    Toast.makeText(application, "任务展示失败，请重试😭", Toast.LENGTH_SHORT)
                        .show()
                }
            })
    }

    /**
     * 请求领取任务
     */
    private fun requestAcceptTask(json: String) {
        // Claims a road task. A successful response fills clickedTaskPoint, can start the track
        // download and saves the record.
        EasyHttp.post(this)
            .api(TaskAcceptRequestApi())
            .body((JsonBody(json)))
            .request(object : OnHttpListener<TaskAcceptRequestApi.TaskAccept> {
                override fun onSucceed(result: TaskAcceptRequestApi.TaskAccept?) {
                    if (result === null) {
                        Toast.makeText(application, "[err]返回空。", Toast.LENGTH_SHORT).show()
                        return
                    }

                    // The server desc is appended to the login toast so that the reason can be
                    // seen.
                    if (result.code == 401 || result.code == 403) {
                        Toast.makeText(
                            application, "登录失效，请重新登录。" + result.desc,
                            Toast.LENGTH_LONG
                        ).show()
                        if (context !== null) {
                            LoginActivity.start(requireContext())
                        }
                        ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)
                        return
                    }

                    // success false and a null data are handled separately: the first logs desc,
                    // the second logs errTrace, and both show desc.
                    if (result.success == false) {
                        BuglyLog.e("requestAcceptTask", result.desc)
                        Toast.makeText(application, "请求失败。" + result.desc, Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                    if (result.data === null) {
                        BuglyLog.e("requestAcceptTask", result.errTrace)
                        Toast.makeText(application, "请求失败。" + result.desc, Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                    // 保存 TaskPoint 对象到 MMKV
                    clickedTaskPoint.linkInfoTrackList = result.data!!.linkInfoTrackList
                    clickedTaskPoint.pkgOrderId = result.data!!.pkgOrderId
                    clickedTaskPoint.lastLocLat = mLatLng!!.latitude
                    clickedTaskPoint.lastLocLng = mLatLng!!.longitude
                    clickedTaskPoint.endTime = result.data!!.endTime
                    // The download starts only when pkgUrl is neither null nor the literal text
                    // "null". In every case the record is still written to MMKV below.
                    if (result.data!!.pkgUrl != null) {
                        if (result.data!!.pkgUrl != "null") {
                            Toast.makeText(application, "⌛️正在下载任务线数据...[请勿操作直到下载完成]", Toast.LENGTH_SHORT).show()
                            // The wait dialog stays up until the service reports back through
                            // onDownloadLinkEvent, which then opens the task detail screen.
                            readPkgLinkInfo(result.data!!.pkgUrl, clickMarkerPID)
                        }
                    }
                    // The key is the pid of the selected marker and the value is the Gson JSON of
                    // the whole record.
                    MMKV.defaultMMKV().encode(clickMarkerPID, Gson().toJson(clickedTaskPoint))
                }

                override fun onFail(e: Exception?) {
                    Toast.makeText(application, "领取任务失败，请重试😭", Toast.LENGTH_SHORT)
                        .show()
                }
            })
    }

    /**
     * 请求领取任务-POI
     */
    private fun requestAcceptPoiTask(json: String) {
        // Claims a POI task. Unlike the road version, it opens the building record screen at once
        // instead of waiting for a download.
        EasyHttp.post(this)
            .api(PoiTaskAcceptRequestApi())
            .body(JsonBody(json))
            .request(object : OnHttpListener<PoiTaskAcceptRequestApi.TaskAccept> {
                override fun onSucceed(result: PoiTaskAcceptRequestApi.TaskAccept?) {
                    if (result === null) {
                        Toast.makeText(application, "[err]返回空", Toast.LENGTH_SHORT).show()
                        return
                    }

                    if (result.code == 401 || result.code == 403) {
                        Toast.makeText(application, "登录失效，请重新登录。", Toast.LENGTH_SHORT)
                            .show()
                        if (context !== null) {
                            LoginActivity.start(requireContext())
                        }
                        ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)
                        return
                    }

                    // Code 500 is checked before success, so its desc is shown as an error.
                    if (result.code == 500) {
                        Toast.makeText(application, "[err]" + result.desc, Toast.LENGTH_SHORT)
                            .show()
                        return
                    }

                    if (result.success == false) {
                        BuglyLog.e("requestAcceptTask", result.desc)
                        Toast.makeText(application, "领取任务失败。", Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (result.data === null) {
                        BuglyLog.e("requestAcceptTask", result.errTrace)
                        Toast.makeText(application, "任务返回空。", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // The success toast is followed by saving the record and navigating away, then
                    // the card is hidden.
                    Toast.makeText(application, "您已成功领取任务^_^" + result.desc, Toast.LENGTH_SHORT)
                        .show()
                    // 保存 TaskPoint 对象到 MMKV
                    clickedTaskPoint.pkgOrderId = result.data!!.orderId
                    clickedTaskPoint.lastLocLat = mLatLng!!.latitude
                    clickedTaskPoint.lastLocLng = mLatLng!!.longitude
                    // Only the order id and current position are added here, on top of what
                    // onClick and the detail request stored.
                    MMKV.defaultMMKV().encode(clickMarkerPID, Gson().toJson(clickedTaskPoint))

                    if (context != null) {
                        // Both context and pid must be non-null for the record screen to open.
                        context?.let { clickMarkerPID?.let { pid -> BuildingRecordActivity.start(it, pid) } }
                    }
                    // 重置顶部面板的可见性
                    requireView().findViewById<ConstraintLayout>(R.id.taskCard).visibility =
                        View.GONE
                }

                override fun onFail(e: Exception?) {
                    Toast.makeText(application, "任务领取失败，请重试😭", Toast.LENGTH_SHORT)
                        .show()
                }
            })
    }

    /**
     * 请求任务详情POI
     */
    private fun requestPoiTaskDetail(pid: String): PoiTaskDetailRequestApi.TaskDetailInfo? {
        // detail is assigned only inside the listener, when the response arrives. The listener
        // also writes the title and updates clickedTaskPoint.
        var detail:PoiTaskDetailRequestApi.TaskDetailInfo? = null
        EasyHttp.get(this)
            .api(PoiTaskDetailRequestApi(pid))
            .request(object : OnHttpListener<PoiTaskDetailRequestApi.TaskDetail> {
                override fun onSucceed(result: PoiTaskDetailRequestApi.TaskDetail?) {
                    if (result == null) {
                        BuglyLog.e("requestTaskDetail", "返回空")
                        android.util.Log.i("mao","1返回空")
                        return
                    }
                    // Here an expired login only shows a toast and logs; it does not open the
                    // login screen.
                    if (result.code == 401 || result.code == 403) {
                        toast("登录失效，请重新登录")
                        android.util.Log.i("mao","1登陆失效")
                        return
                    }
                    if (result.success == false) {
                        BuglyLog.e("requestTaskDetail", result.desc)
                        android.util.Log.i("mao","1requestTaskDetail")
                        return
                    }
                    if (result.data === null) {
                        BuglyLog.e("requestTaskDetail", result.errTrace)
                        android.util.Log.i("mao","1requestTaskDetail")
                        return
                    }
                    android.util.Log.i("mao","dsqwdq")
                    detail = result.data!!
                    // The card title is replaced by the package name from the detail response.
                    requireView().findViewById<TextView>(R.id.taskTitle).text = detail!!.packageName

                    // orderId is converted with toLong, and a null orderId gives a null
                    // pkgOrderId.
                    clickedTaskPoint.pid = detail!!.pid
                    clickedTaskPoint.pkgOrderId = detail!!.orderId?.toLong()
                }

                override fun onFail(e: Exception?) {
                    BuglyLog.e("requestTaskDetail", "请求失败$e")
                    android.util.Log.i("Mao","fa")
                }
            })
        return detail
    }


    /**
     * 请求任务详情
     */
    private fun requestTaskDetail(json: String, pid: String?) {
        // The task type picks the call: road tasks post the JSON body, and any other type gets the
        // POI detail by pid.
        var boundary = ""
        if (Constants.taskType == "road"){
            EasyHttp.post(this)
                .api(TaskDetailRequestApi())
                .body(JsonBody(json))
                .request(object : OnHttpListener<TaskDetailRequestApi.TaskDetail> {
                    override fun onSucceed(result: TaskDetailRequestApi.TaskDetail?) {
                        if (result == null) {
                            Toast.makeText(application, "返回空值。", Toast.LENGTH_SHORT)
                                .show()
                            return
                        }
                        if (result.code == 401 || result.code == 403) {
                            Toast.makeText(
                                application,
                                "账号过期，请重新登陆。",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            if (context !== null) {
                                LoginActivity.start(requireContext())
                            }
                            ActivityManager.getInstance()
                                .finishAllActivities(LoginActivity::class.java)
                            return
                        }

                        if (result.success == false) {
                            BuglyLog.e("requestTaskDetail", result.desc)
                            Toast.makeText(
                                application,
                                "请求失败-false。" + result.desc,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            return
                        }
                        if (result.data === null) {
                            BuglyLog.e("requestTaskDetail", result.errTrace)
                            Toast.makeText(
                                application,
                                "请求失败-null。" + result.desc,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            return
                        }

                        // The boundary text becomes the task area polygon and also sets the camera
                        // bounds.
                        boundary = result.data!!.boundary.toString()

                        val areaInfo = boundary.split(";") // 所有坐标点范围
                        val polygonOptions = PolygonOptions() // 任务范围边界坐标点
                        val latLngList = mutableListOf<LatLng>() // 范围坐标列表

                        // 构建框选边界
                        for (position in areaInfo) {
                            val idx = position.split(",") // 分解坐标字符串
                            latLngList.add(LatLng(idx[1].toDouble(), idx[0].toDouble()))
                        }
                        // 构建边界并自动放缩地图
                        val builder = LatLngBounds.Builder()
                        for (item in latLngList) {         // 遍历每一移动元素,生成当前边界
                            builder.include(item)
                        }
                        // The bounds cover every boundary vertex; the animation fits them with
                        // mZoomLevel.toInt() (17) pixels of padding over 500 ms.
                        val bounds = builder.build()    // 构建边界
                        aMap.animateCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                bounds,
                                mZoomLevel.toInt()
                            ),
                            500,
                            null
                        ) // 自动放缩地图

                        // 添加每个点形成任务范围边界
                        for (item in latLngList) {
                            polygonOptions.add(item)
                        }

                        // 设置多边形覆盖物风格
                        polygonOptions.strokeWidth(15f)
                            .strokeColor(Color.argb(100, 123, 20, 132))
                            .fillColor(Color.argb(80, 214, 240, 252))
                        // The old boundary is removed before adding a new one, so only one task
                        // area is drawn.
                        polygon?.remove() // 如果已经有任务范围，先移除
                        // 添加覆盖物到地图控制器
                        polygon = aMap.addPolygon(polygonOptions)

                        clickedTaskPoint.boundary = result.data!!.boundary
                        clickedTaskPoint.pid = result.data!!.pid
                        // taskInfoCur is what the price popup in showTaskDetail reads, so the
                        // popup shows the prices of the last road detail received.
                        taskInfoCur = result.data!!
                        // emptyPrice is divided by 100.00 and shown with one decimal; for example,
                        // 1234 gives "+ 空驶费用 12.3 元".
                        val moneyAdd =
                            "+ 空驶费用 %.1f 元".format(result.data!!.emptyPrice / 100.00)
                        requireView().findViewById<TextView>(R.id.tvMoneyAdd).text = moneyAdd
                    }

                    override fun onFail(e: Exception?) {
                        Toast.makeText(application, "详情展示失败，请重试😭", Toast.LENGTH_SHORT)
                            .show()
                    }
                })
        } else {
            // The POI branch only updates pid and order id in the shared record; it changes no
            // views.
            EasyHttp.get(this)
                .api(PoiTaskDetailRequestApi(pid.toString()))
                .request(object : OnHttpListener<PoiTaskDetailRequestApi.TaskDetail> {
                    override fun onSucceed(result: PoiTaskDetailRequestApi.TaskDetail?) {
                        if (result == null) {
                            BuglyLog.e("requestTaskDetail", "返回空")
                            android.util.Log.i("mao","1返回空")
                            return
                        }
                        if (result.code == 401 || result.code == 403) {
                            toast("登录失效，请重新登录")
                            android.util.Log.i("mao","1登陆失效")
                            return
                        }
                        if (result.success == false) {
                            BuglyLog.e("requestTaskDetail", result.desc)
                            android.util.Log.i("mao","1requestTaskDetail")
                            return
                        }
                        if (result.data === null) {
                            BuglyLog.e("requestTaskDetail", result.errTrace)
                            android.util.Log.i("mao","1requestTaskDetail")
                            return
                        }
                        clickedTaskPoint.pid = result.data!!.pid
                        clickedTaskPoint.pkgOrderId = result.data!!.orderId?.toLong()
                    }

                    override fun onFail(e: Exception?) {
                        BuglyLog.e("requestTaskDetail", "请求失败$e")
                        android.util.Log.i("Mao","fa")
                    }
                })
        }
    }

    /**
     * 生成点marker的bitmap描述
     * @param task 点任务
     * @return BitmapDescriptor对象
     */
    fun getBitmapDes(task: TaskPoint, isClick: Boolean): BitmapDescriptor {
        // The marker view is inflated for the task and turned into a descriptor, so its price text
        // and state icon become the icon. isClick does not change the result.
        val bitmap = drawView(task)
        return BitmapDescriptorFactory.fromView(bitmap)
    }

    /**
     * 绘制定位圈
     */
    fun addCircle(latlng: LatLng, radius: Double) {
        // The returned circle is kept in mCircle so that later fixes can move and resize it.
        val options = CircleOptions()
        options.strokeWidth(1f)
        options.strokeColor(LottieProperty.STROKE_COLOR)
        options.center(latlng)
        options.radius(radius)
        mCircle = aMap.addCircle(options)
    }

    /**
     * 绘制定位蓝点
     */
    fun addMarker(latlng: LatLng) {
        // The icon is anchored at its centre, so the middle of the image sits on the coordinate;
        // the marker is kept in mLocMarker for later fixes.
        val options = MarkerOptions()
        val icon = BitmapDescriptorFactory.fromBitmap(
            BitmapFactory
                .decodeResource(
                    resources,
                    R.drawable.ic_marker
                )
        )
        options.icon(icon)
        options.anchor(0.5f, 0.5f)
        options.position(latlng)
        mLocMarker = aMap.addMarker(options)
    }

    /**
     * 绘制聚合
     */
    @SuppressLint("SetTextI18n")
    private fun drawMultiIcon(cluster: Cluster): View {
        // Shows the member count and the summed price of the TaskPoint members. Members of any
        // other type count toward the number but not the price.
        val view =
            LayoutInflater.from(context).inflate(R.layout.widget_icon_multi_marker, null, false)
        view.findViewById<TextView>(R.id.tv_number).text = cluster.clusterCount.toString()

        // icon中加入金钱信息
        val clusterItems: List<ClusterItem> = cluster.clusterItems
        var priceTotal = 0.0
        for (item in clusterItems) {
            if (item is TaskPoint) {
                priceTotal += item.taskPrice
            }
        }
        // The sum is divided by 100 and shown with one decimal; for example, prices 1500 and 250
        // give "¥17.5".
        view.findViewById<TextView>(R.id.tv_price).text = "¥" + "%.1f".format(priceTotal / 100)
        Log.i("mao", "%.1f".format(priceTotal / 100))
        return view
    }

    /**
     * 绘制点
     */
    @SuppressLint("SetTextI18n")
    private fun drawView(task: TaskPoint): View {
        // Builds a single-task marker from widget_icon_marker; it is used both for clusters of one
        // and for the icon set on a tapped marker.
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.widget_icon_marker, null, false)

        // icon中加入金钱信息
        view.findViewById<TextView>(R.id.tv_price).text = "¥" + task.taskPrice / 100
        // States 10 and 0 replace the task image; any other state keeps the image from the layout.
        when(task.state){
            // 已完成 状态
            10 ->{
                val finish = view.findViewById<ImageView>(R.id.taskImg)
                finish.setImageDrawable(application!!.resources.getDrawable(R.drawable.finish))
            }
            // 任务排队中状态
            0 ->{
                val finish = view.findViewById<ImageView>(R.id.taskImg)
                finish.setImageDrawable(application!!.resources.getDrawable(R.drawable.sand))
            }
            // 正在申请 状态
            else -> {
            }
        }

        return view
    }

    /**
     * 绘制圆形
     */
    private fun drawCircle(radius: Int, color: Int): Bitmap {
        // A square bitmap twice the radius wide, filled with a full 360-degree arc; for example,
        // radius 20 gives a 40×40 disc.
        val size = radius * 2
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        val rectF = RectF(0f, 0f, size.toFloat(), size.toFloat())
        paint.color = color
        canvas.drawArc(rectF, 0f, 360f, true, paint)
        return bitmap
    }

    /**
     * 点击事件
     */
    override fun onClick(marker: Marker?, clusters: List<ClusterItem>?) {
        // -1.0 marks a bound as unset, and any negative value counts as unset. The min/max
        // tracking below relies on coordinates being positive.
        val builder = LatLngBounds.Builder()
        var minLatitude = -1.0
        var maxLatitude = -1.0
        var minLongitude = -1.0
        var maxLongitude = -1.0
        if (clusters != null) {

            // Each member widens the builder and the min/max latitude and longitude.
            for (item in clusters) {
                builder.include(item.position)
                val latitude: Double = item.position.latitude
                if ((minLatitude < 0.0) || (minLatitude > latitude)) {
                    minLatitude = latitude
                }
                if ((maxLatitude < 0.0) || (maxLatitude < latitude)) {
                    maxLatitude = latitude
                }
                val longitude = item.position.longitude
                if ((minLongitude < 0.0) || (minLongitude > longitude)) {
                    minLongitude = longitude
                }
                if ((maxLongitude < 0.0) || (maxLongitude < longitude)) maxLongitude = longitude
            }
        }
        // The four corners pad the members' box by positionOffset (0.005 degrees). For example,
        // members at (30.0, 120.0) and (30.01, 120.02) give corners from 29.995/119.995 to
        // 30.015/120.025.
        builder.include(LatLng(minLatitude - positionOffset, minLongitude - positionOffset))
        builder.include(LatLng(minLatitude - positionOffset, maxLongitude + positionOffset))
        builder.include(LatLng(maxLatitude + positionOffset, minLongitude - positionOffset))
        builder.include(LatLng(maxLatitude + positionOffset, maxLongitude + positionOffset))
        // A cluster of one opens the task. Any larger cluster only zooms to the padded bounds, and
        // refreshTask then runs when that move ends.
        if (clusters != null && clusters.size == 1) {
            // The marker's attached object is cast to Cluster and kept as the last clicked
            // cluster.
            clickCluster = marker?.`object` as Cluster?
            when (val item = clusters[0]) {
                is TaskPoint -> {
                    // 聚合只有一个才处理
                    val iconMarker: BitmapDescriptor = getBitmapDes(item, true)
                    // The tapped marker gets a freshly drawn icon; the close callback given to
                    // showTaskDetail draws it again.
                    marker?.setIcon(iconMarker)
                    clickMarkerPID = item.pid
                    // The detail request sends openId and pid, plus lat/lng only when a fix
                    // exists.
                    val json = JSONObject()
                    json.put("openId", LoginUserInfo.userInfo?.id)
                    json.put("pid", item.pid)
                    mLatLng?.let {
                        json.put("lat", it.latitude)
                        json.put("lng", it.longitude)
                    }
                    // The detail request is asynchronous, so the card below is filled from the
                    // list item while the response later adds pid, boundary and prices.
                    requestTaskDetail(json.toString(), item.pid)
                    // 处理点位详情页数据
                    clickedTaskPoint.pkgName = item.pkgName
                    clickedTaskPoint.collectCycle = item.collectCycle
                    clickedTaskPoint.taskPosX = item.taskPosX
                    clickedTaskPoint.taskPosY = item.taskPosY
                    clickedTaskPoint.taskPrice = item.taskPrice
                    clickedTaskPoint.taskType =item.taskType
                    latLngSearch(item)
                    // The card opens only if the back camera reports at least 300 in CameraUtils'
                    // pixel value; otherwise restrictJudge shows its own toast.
                    if (restrictJudge(300)) {
                        showTaskDetail(item) {
                            // 恢复之前的点状态
                            marker?.setIcon(getBitmapDes(item, false))
                        }
                    }

                    // The camera centres on the task after the card is set up; this move also
                    // triggers a refresh when it ends.
                    aMap.animateCamera(CameraUpdateFactory.newLatLng(item.position), 500, object : AMap.CancelableCallback {
                        override fun onFinish() {}

                        override fun onCancel() {}
                    })
                }
                else -> {

                }
            }
        } else {
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), mZoomLevel.toInt()), 500, null)
        }
    }

    private fun latLngSearch(item:TaskPoint){
    }


    /** 显示任务详情卡片 */
    private fun showTaskDetail(item: TaskPoint, closeCall: () -> Unit) {
        // Makes the card visible and fills it from the list item. Every listener is attached again
        // on each call, so the handlers always act on the latest task.
        requireView().findViewById<ConstraintLayout>(R.id.taskCard).visibility = View.VISIBLE
        // 计算用户和当前点位的距离（米）
        val distance =
            AMapUtils.calculateLineDistance(LatLng(item.taskPosY,item.taskPosX), mLatLng)
        // Meters are shown as kilometers with two decimals; for example, 1234.5 m gives "1.23".
        // The task position is built as (taskPosY, taskPosX), that is latitude then longitude.
        val disText = "%.2f".format(distance / 1000)
        requireView().findViewById<TextView>(R.id.tvDistance).text = "距你${disText}公里"
        // Titles longer than 15 characters are cut to 15 and "..." is added; a null pkgName throws
        // here.
        requireView().findViewById<TextView>(R.id.tvTitle).text =
            if (item.pkgName!!.length > 15) {
                // 如果字符超过 15 个，截取前 15 个字符并添加省略号
                item.pkgName!!.take(15) + "..."
            } else {
                // 如果字符不超过 15 个，直接使用原始字符串
                item.pkgName
            }
        requireView().findViewById<TextView>(R.id.tvMoney).text ="¥" + item.taskPrice / 100
        requireView().findViewById<TextView>(R.id.tvID).text = item.pid
        // Types 2 and 3 get the same label, and any value not listed shows the unknown-type text.
        when (item.taskType) {
            1 -> {
                requireView().findViewById<TextView>(R.id.tvType).text = "批量更新任务"
            }

            2 -> {
                requireView().findViewById<TextView>(R.id.tvType).text = "快速验证任务"
            }
            3 -> {
                requireView().findViewById<TextView>(R.id.tvType).text = "快速验证任务"
            }
            100 -> {
                requireView().findViewById<TextView>(R.id.tvType).text = "点任务-POI"
            }
            101 -> {
                requireView().findViewById<TextView>(R.id.tvType).text = "企业采集"
            }
            else -> {
                requireView().findViewById<TextView>(R.id.tvType).text = "未知任务类型"
            }
        }
        // Closing clears the selected pid, which makes onDownloadLinkEvent skip opening the detail
        // screen, and then restores the marker through the callback.
        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.taskCard).visibility = View.GONE
            clickMarkerPID = null
            closeCall() // 回调函数
        }

        // The popup shows the three prices of taskInfoCur, each divided by 100.0 to one decimal,
        // and is closed by touching outside it.
        requireView().findViewById<ImageView>(R.id.priceDesc).setOnClickListener { view ->
            val content =
                "里程价: %.1f元，等级价: %.1f元\n奖励价: %.1f元".format(
                    taskInfoCur.taskPrice / 100.0,
                    taskInfoCur.taskLevelPrice / 100.0,
                    taskInfoCur.rewardPrice / 100.0
                )

// Create a TextView to display the content
            val textView = TextView(view.context)
            textView.text = content
            textView.setTextColor(Color.WHITE)
            textView.setBackgroundResource(R.drawable.toast_demo)
            textView.setPadding(20, 20, 20, 20)

// Create a PopupWindow
            val popupWindow = PopupWindow(textView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true)
            popupWindow.isOutsideTouchable = true
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

// Show the PopupWindow next to the anchor view
            popupWindow.showAsDropDown(view, 50, -160)
        }

        // An empty handler keeps taps on the card from reaching the map below.
        requireView().findViewById<ConstraintLayout>(R.id.taskCard).setOnClickListener {
        }

        // Navigation needs a current fix; without mLatLng the tap does nothing.
        requireView().findViewById<ShapeTextView>(R.id.tvNavigation).setOnClickListener {
            if (context != null && activity != null) {
                mLatLng?.let { user ->
                    // 设置调起高德地图
                    NavUtil.with(activity as Activity, 1)
                        .navi(
                            user.latitude,
                            user.longitude,
                            "我的位置",
                            item.position.latitude,
                            item.position.longitude,
                            "目的地",
                            requireContext().packageName
                        )
                }
            }
        }
        requireView().findViewById<TextView>(R.id.tvPeriod).text = "需要在${item.endTime}之前完成"

        // The remaining-time text is computed only for road tasks; in POI mode tvLevel keeps its
        // previous text.
        if (Constants.taskType == "road"){
            // 任务剩余时间
            val remainingTime = TimeUtil.calculateTimeDifference(item.endTime.toString())
            requireView().findViewById<TextView>(R.id.tvLevel).text = remainingTime
        }

        // TaskDesc
        if (item.description != "") {
            // An empty description leaves whatever text taskDesc already holds.
            requireView().findViewById<TextView>(R.id.taskDesc).text = item.description
        }

        when (item.state) {
            // 可领取状态
            2 -> {
                // The claim handler checks, in order: screen size, then distance, then (for road
                // tasks only) the camera performance flag. Only when all of them pass is the
                // accept request sent.
                requireView().findViewById<ShapeTextView>(R.id.tvGet).text = "领取任务"
                requireView().findViewById<ShapeTextView>(R.id.tvGet).setOnClickListener {
                    val json = JSONObject()
                    json.put("openId", LoginUserInfo.userInfo?.id)
                    json.put("pid", clickMarkerPID)
                    json.put("version", AppConfig.versionCode)
                    // 辨支持的分辨率
                    val screenResolution: Pair<Int, Int> = getScreenResolution(requireContext())
                    val widthPixels = screenResolution.first
                    val heightPixels = screenResolution.second
                    // Both sides must reach the limit; for example, 720×1600 fails on width and
                    // 1080×1500 fails on height.
                    if(widthPixels<815 || heightPixels<1580){
                        Toast.makeText(application, "您的手机分辨率不够，无法领取任务～", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    // 根据不同任务类型区分
                    if (Constants.taskType == "road"){
                        // 判断距离，只允许 200公里内的领取
                        if (distance < Constants.road_task_receive_dis_limit || Constants.DEVELOP_STATE) {
                            // 查看拍照检测是否达到要求
                            if (testCameraCall()) {
                                // true -> 达到要求
                                requestAcceptTask(json.toString())
                            }
                        } else {
                            Toast.makeText(application, "任务距您十万八千里，请领取附近的任务吧～", Toast.LENGTH_SHORT).show()
                        }
                    } else{
                        // poi 任务不可能超过150m
                        if (distance < Constants.poi_task_receive_dis_limit || Constants.DEVELOP_STATE) {
                            requestAcceptPoiTask(json.toString())
                        } else {
                            Toast.makeText(application, "任务距您十万八千里!", Toast.LENGTH_SHORT).show()
                        }
                    }

                }
            }
            // States 0 and 10 only change the button text and a toast; they send no request.
            0 -> {
                requireView().findViewById<ShapeTextView>(R.id.tvGet).text = "请联系运营人员领取任务"
                requireView().findViewById<ShapeTextView>(R.id.tvGet).setOnClickListener {
                    Toast.makeText(application, "请联系运营人员领取任务，谢谢", Toast.LENGTH_SHORT).show()
                }
            }
            10 -> {
                requireView().findViewById<ShapeTextView>(R.id.tvGet).text = "去拍照"
                requireView().findViewById<ShapeTextView>(R.id.tvGet).setOnClickListener {
                    Toast.makeText(application, "请打开我的任务页开始拍照！", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                // For any other state only a toast is shown; the button text and handler are not
                // reset.
                Toast.makeText(application, "状态值有误，请下载更新app", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Same steps as the inline 401/403 handling in the requests: a toast, the login screen when a
     * context exists, then every other activity is finished.
     */
    private fun reLogin(){
            toast("登录失效，请重新登录")
            if (context != null) {
                LoginActivity.start(requireContext())
            }
            ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)
    }
    /**
     * 传入一个上下文的函数，返回一个Pair，包含分辨率的宽度和高度
     */
    fun getScreenResolution(context: Context): Pair<Int, Int> {
        // The values come from the resources' DisplayMetrics in pixels, not dp.
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        val widthPixels = displayMetrics.widthPixels
        val heightPixels = displayMetrics.heightPixels
        return Pair(widthPixels, heightPixels)
    }

    /**
     * 显示筛选面板
     */
    private fun showFilterDialog() {
        // A missing fix and a latitude below 10.0 are treated the same way: a toast and no dialog.
        if (mLatLng != null) {
            if (mLatLng!!.latitude < 10.0){
                Toast.makeText(application, "定位不在中国，请检查定位功能、定位权限是否正常。", Toast.LENGTH_LONG).show()
                return
            }
        } else {
            Toast.makeText(application, "定位不在中国，请检查定位功能、定位权限是否正常。", Toast.LENGTH_LONG).show()
            return
        }

        // The chosen label is saved globally so that later refreshes use the same filter, and then
        // an immediate road hall request is made.
        FilterDialog.Builder(requireContext())
            .setListener { content ->
                // 同步筛选内容到常量中
                Constants.FILTER_CONTENT = content
                val json = JSONObject()
                json.put("openId", LoginUserInfo.userInfo?.id)
                // This request uses camelCase keys; refreshTask sends the same region with
                // snake_case keys and also adds ifShowAll. farLeft is the top-left corner and
                // nearRight the bottom-right.
                json.put("bottomRightLocX", aMap.projection.visibleRegion.nearRight.longitude)
                json.put("bottomRightLocY", aMap.projection.visibleRegion.nearRight.latitude)
                json.put("topLeftLocX", aMap.projection.visibleRegion.farLeft.longitude)
                json.put("topLeftLocY", aMap.projection.visibleRegion.farLeft.latitude)
                json.put("userLocX", mLatLng!!.longitude)
                json.put("userLocY", mLatLng!!.latitude)
                val taskTypeList = JSONArray()

                // Labels map to type lists: all → [1, 2], batch → [1], quick check → [2], POI
                // street scan → [101]. An unknown label sends an empty list.
                if (content == getString(R.string.task_all)) {
                    taskTypeList.put(1)
                    taskTypeList.put(2)
                } else if (content == getString(R.string.task_plgx)) {
                    taskTypeList.put(1)
                } else if (content == getString(R.string.task_ksyz)) {
                    taskTypeList.put(2)
                } else if (content == getString(R.string.task_poisj)) {
                    taskTypeList.put(101)
                }
                json.put("taskTypeList", taskTypeList)
                requestHallTask(json.toString())
            }
            .show()
    }

    // 已经领取任务的过滤器
    private fun receiveFilter(tasks: List<TaskPoint>): List<TaskPoint> {
        // Keeps only state 2 (claimable) tasks in their original order and returns a new list.
        val claimable = mutableListOf<TaskPoint>()
        for (item in tasks){
            if (item.state == 2){
                claimable.add(item)
            }
        }
        return claimable
    }

    /**
     * A cluster of one (or less) draws the single-task marker, and its only item must be a
     * TaskPoint or the cast throws. Larger clusters get the count-and-total view.
     */
    override fun getView(cluster: Cluster): View? {
        return if (cluster.clusterCount <= 1) {
            drawView(cluster.clusterItems[0] as TaskPoint)
        } else {
            drawMultiIcon(cluster)
        }
    }

    /**
     * 刷新任务信息
     */
    private fun refreshTask(type: String, showReceived: Boolean = true):Boolean {
        // Returns false and sends nothing when there is no fix or the latitude is below 10.0; true
        // means a request was sent.
        if (mLatLng != null) {
            if (mLatLng!!.latitude < 10.0){
                return false
            }
        } else {
            return false
        }

        val json = JSONObject()
        json.put("open_id", LoginUserInfo.userInfo?.id)
        json.put("bottom_right_loc_x", aMap.projection.visibleRegion.nearRight.longitude)
        json.put("bottom_right_loc_y", aMap.projection.visibleRegion.nearRight.latitude)
        json.put("top_left_loc_x", aMap.projection.visibleRegion.farLeft.longitude)
        json.put("top_left_loc_y", aMap.projection.visibleRegion.farLeft.latitude)
        json.put("user_loc_x", mLatLng!!.longitude)
        json.put("user_loc_y", mLatLng!!.latitude)
        // ifShowAll is always true; showing or hiding claimed tasks is done on the client in
        // requestPoiHallTask.
        json.put("ifShowAll", true)

        // Road mode uses the same label-to-type mapping as showFilterDialog; any other type always
        // asks for [100] and passes showReceived on.
        if (type == "road"){
            val taskTypeList = JSONArray()
            if (Constants.FILTER_CONTENT == getString(R.string.task_all)) {
                taskTypeList.put(1)
                taskTypeList.put(2)
            } else if (Constants.FILTER_CONTENT == getString(R.string.task_plgx)) {
                taskTypeList.put(1)
            } else if (Constants.FILTER_CONTENT == getString(R.string.task_ksyz)) {
                taskTypeList.put(2)
            } else if (Constants.FILTER_CONTENT == getString(R.string.task_poisj)) {
                taskTypeList.put(101)
            }
            json.put("taskTypeList", taskTypeList)
            requestHallTask(json.toString())
        } else {
            val taskTypeList = JSONArray()
            taskTypeList.put(100)
            json.put("taskTypeList", taskTypeList)
            requestPoiHallTask(json.toString(), showReceived)
        }

        return true
    }

    /**
     * The dialog is built the first time it is used, so that first use needs an attached context.
     * After that the same instance is shown and dismissed again.
     */
    val waitDialog: BaseDialog by lazy {
        // Build the loading dialog
        WaitDialog.Builder(requireContext())
            .setMessage(getString(R.string.common_loading))
            .create()
    }

    private fun readPkgLinkInfo(pkgUrl : String?, pid: String?) {
        // The dialog is shown only when the context is an Activity.
        val activity = context as? Activity
        activity?.runOnUiThread {
            waitDialog.show() // Show loading dialog on main thread
        }

        val intent = Intent(context, LinkDownloadService::class.java)
        // URL and pid are joined with a comma into one extra; for example, url "A" and pid "P1"
        // give "A,P1".
        intent.putExtra("pkg_url", pkgUrl+","+pid)
        // The service finishes asynchronously; the fragment only hears back through the
        // DownloadLinkEvent subscriber.
        LinkDownloadService.enqueueWork(context, intent)
    }

    // 接收DownloadLinkEvent事件的方法
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadLinkEvent(event: DownloadLinkEvent) {

        // Runs on the main thread (ThreadMode.MAIN). It dismisses the wait dialog and opens the
        // detail screen for the pid still selected.
        val activity = context as? Activity
        activity?.runOnUiThread {
            waitDialog.dismiss() // Dismiss loading dialog on main thread
        }
        // If the card was closed meanwhile, clickMarkerPID is null and no screen opens, but the
        // card is still hidden.
        if (context != null && clickMarkerPID != null) {
            context?.let { TaskDetailActivity.start(it, clickMarkerPID!!) }
        }
        // 重置顶部面板的可见性
        requireView().findViewById<ConstraintLayout>(R.id.taskCard).visibility = View.GONE
    }

    /**
     * 测试拍照密集型
     */
    private fun testCameraCall():Boolean{
        // -1 -> 不达标 0 -> 未检测 1 -> 达标
        when (Constants.TEST_CAMERA_PASS_FLAG) {
            -1 -> {
                // 判断本机不行
                Toast.makeText(application, "本机拍照性能不足，更换手机后再领取任务吧～", Toast.LENGTH_LONG).show()
            }
            // Not yet checked: a dialog offers the test, and cancelling it closes the host. The
            // method still returns false this time.
            0 -> {
                // 提示并进入测试
                context?.let {
                    MessageDialog.Builder(it)
                        .setTitle("提示")
                        .setMessage("📸请开始拍照性能检测")
                        .setCancel("取消")
                        .setConfirm("进入检测")
                        .setListener(object : MessageDialog.OnListener {
                            override fun onConfirm(dialog: BaseDialog?) {
                                dialog!!.dismiss()
                                val intent = Intent(context, CameraPerformanceTestActivity::class.java)
                                startActivity(intent)
                            }

                            override fun onCancel(dialog: BaseDialog?) {
                                dialog!!.dismiss()
                                finish()
                            }
                        }).show()
                }
            }
            // Only a passed check returns true; -1, 0 and any other value return false after their
            // message.
            1 -> {
                // 检测已通过
                return true
            }
            else -> {
                // 不存在
                Toast.makeText(application, "[检测错误]发生了未知错误，请截图反馈管理员。", Toast.LENGTH_SHORT).show()
            }
        }
        return false
    }

    /**
     * 判断相机和分辨率是否有权限
     */
    private fun restrictJudge(pixel:Int):Boolean{
       // The camera permission request is asynchronous and its result does not affect the value
       // returned; denial only shows a toast.
       XXPermissions.with(this) // 权限请求回调判定
            .permission(Permission.CAMERA)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: List<String?>, all: Boolean) {
                }

                override fun onDenied(permissions: List<String?>, doNotAskAgain: Boolean) {
                    toast("请同意权限请求，否则无法领取任务")
                }
            })

        CameraUtils.getCameraPixels(CameraUtils.HasFrontCamera())
        val backCameraMaxResolution = CameraUtils.getCameraPixels(CameraUtils.HasBackCamera())
        // "无" means no pixel value was available and returns false. Otherwise the value is parsed
        // as an Int and must reach pixel; for example, "1200" against 300 passes and "200" fails.
        if (backCameraMaxResolution != "无") {
            val res = backCameraMaxResolution.toInt()
            if (res < pixel){
                // 判断为本机不支持领取任务
                toast("您的相机像素过低或异常，不支持本任务的领取")
                return false
            }
            return true
        }

        return false
    }

}
