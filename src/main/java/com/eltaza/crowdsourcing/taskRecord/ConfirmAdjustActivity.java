/*
 * Full-screen screen shown before RecordActivity opens, with a map, a live camera preview and a
 * confirm button, and a sound played once on open. The base activity's hooks drive setup:
 * initActivity sets window flags before calling super, initView builds the map and the button, and
 * initData creates the system monitor and the camera. The system monitor callback greys out and
 * disables the button in portrait and enables it in landscape. onResume and onPause attach and
 * detach the map, location and monitor listeners. start() releases the camera and stops location
 * before passing the task, order and group ids it was launched with on to RecordActivity.
 */
package com.eltaza.crowdsourcing.taskRecord;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.eltaza.base.BaseDialog;
import com.eltaza.crowdsourcing.R;
import com.eltaza.crowdsourcing.app.AppActivity;
import com.eltaza.crowdsourcing.camera.CameraTextureView;
import com.eltaza.crowdsourcing.map.LocationCallback;
import com.eltaza.crowdsourcing.map.LocationManager;
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog;
import com.tencent.jasmine.camera.CameraConst;
import com.tencent.jasmine.camera.api.Camera;
import com.tencent.jasmine.camera.api.CameraOptions;

public class ConfirmAdjustActivity extends AppActivity {

    public static final String INTENT_KEY_IS_HIGH_WAY = "intent_key_is_high_way";
    private UiSettings mUiSettings;
    private MapView mMapView = null;

    private TextView mConfirmBtn;

    private CameraTextureView mCameraView;
    private Camera mCamera;

    private BaseOrientationManager baseOrientationManager;
    private SysStatusMonitorActivity mSysMonitor;

    private com.amap.api.maps.AMap aMap;

    private MediaPlayer mediaPlayer;


    /**
     * Stores the three ids under the extra keys that start() reads back, so the key strings in
     * both places must stay identical.
     */
    public static void start(Context context, String taskId, String orderId, String groupId) {
        Intent intent = new Intent(context, ConfirmAdjustActivity.class);
        intent.putExtra("intent_task_id", taskId);
        intent.putExtra("intent_order_id", orderId);
        intent.putExtra("intent_group_id", groupId);
        context.startActivity(intent);
    }


    @Override
    protected void initActivity() {
        // The navigation bar colour setter exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Hides the status bar and keeps the screen awake while this screen is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.initActivity();
    }

    @Override
    public void initView() {

        getIntentData();
        mMapView = findViewById(R.id.map);
        // MapView needs its lifecycle forwarded by hand: onCreate has to run before initMap calls
        // getMap, and onResume, onPause and onDestroy are forwarded below. Passing null restores
        // no saved map state.
        mMapView.onCreate(null);
        initMap();
        mConfirmBtn = findViewById(R.id.takePhoto);
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
                finish();
            }
        });
        mCameraView = findViewById(R.id.camera_view);


        // The sound plays once each time the view is built; the player is released in onDestroy.
        mediaPlayer = MediaPlayer.create(this, R.raw.tencent_set_flat);
        mediaPlayer.start();
    }

    private void initMap() {
        aMap = mMapView.getMap();
        mUiSettings = aMap.getUiSettings();
        mUiSettings.setZoomControlsEnabled(false);
        mUiSettings.setMyLocationButtonEnabled(false);
        mUiSettings.setLogoLeftMargin(9000);
        aMap.moveCamera(com.amap.api.maps.CameraUpdateFactory.zoomTo(15));
        // Set up for horizontal orientation with automatic go-back at an interval of 3 and
        // marker-only refresh; its map listeners are registered in onResume and removed in
        // onPause.
        baseOrientationManager = new BaseOrientationManager(null, BaseOrientationManager.ScreenOrientation.HORIZONTAL)
                .setAutoGoBackEnable(true)
                .setAutoGoBackInterval(3)
                .setJustRefreshMarker(true);
    }

    /**
     * Set as the shared LocationManager's listener in onResume; the methods have empty bodies, and
     * start() sets this field to null after deactivating location.
     */
    private LocationCallback mLocationListener = new LocationCallback() {
        @Override
        public void activate() {

        }

        @Override
        public void deactivate() {

        }

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {

        }
    };




    /**
     * 系统监测器 系统采样率1s
     */
    public void initSysMonitor() {
        // Samples every 1000 ms; the battery and disk modules are switched off before the callback
        // is attached.
        mSysMonitor = new SysStatusMonitorActivity(this, 1000);
        mSysMonitor.setOneModuleMonitorStop(SysStatusMonitorActivity.MonitorEventType.BAT_5_MODULE);  // 电池电量检测器
        mSysMonitor.setOneModuleMonitorStop(SysStatusMonitorActivity.MonitorEventType.DISK_100_MODULE);  // 100m磁盘空间检测器
        mSysMonitor.setCallback(new SysStatusMonitorActivity.Callback() {
            @Override
            public void work() {
                // Each callback reads the latest event type: portrait greys out and disables the
                // confirm button, landscape restores its background and enables it, and any other
                // event type leaves the button as it was.
                if (mSysMonitor.getMonitorEventType() == SysStatusMonitorActivity.MonitorEventType.SCREEN_PORTRAIT_MODULE) { //竖屏
                    mConfirmBtn.setBackgroundColor(Color.GRAY);
                    mConfirmBtn.setEnabled(false);
                } else if (mSysMonitor.getMonitorEventType() == SysStatusMonitorActivity.MonitorEventType.SCREEN_LANDSCAPE_MODULE) { // 横屏
                    mConfirmBtn.setBackgroundResource(R.drawable.route_blue_btn_bg);
                    mConfirmBtn.setEnabled(true);
                }

            }
        });
    }

    private void getIntentData() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.confirm_activity_adjust;
    }

    /**
     * Only stops sampling and keeps the object, so onResume can start the same monitor again.
     */
    public void deInitSysMonitor() {
        if (mSysMonitor != null) {
            mSysMonitor.stopMonitor();
        }
    }

    public void initCamera() {
        mCameraView.edge(false);
        mCameraView.autoSwitch(false);
        // Uses the legacy camera API 1 with continuous-picture focus and draws the preview into
        // the view's texture; init is called once per created Camera.
        CameraOptions cameraOptions = new CameraOptions()
                .activity(this)
                .textureView(mCameraView.getTextureView())
                .photoSize(CameraConst.DEFAULT_CAPTURE_SIZE)
                .apiType(CameraOptions.CAMERA_API_1)
                .focusMode(CameraOptions.CAMERA_FOCUS_MODE_CONTINUOUS_PICTURE);

        mCamera = new Camera(cameraOptions);
        mCamera.init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result returned here closes this screen, whatever the request or result code.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A camera is created only when none exists, for instance after start() released it and
        // set the field to null; the preview view is maximised on every start.
        if (mCamera == null) {
            initCamera();
        }
        mCameraView.maxmize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != mMapView) {
            mMapView.onResume();
        }
        // Each resume sets the listener and makes the shared LocationManager the map's location
        // source; onPause detaches only the orientation listeners and the monitor.
        LocationManager.Companion.getInstance().setListener(mLocationListener);
        baseOrientationManager.registerMapListeners(aMap);
        aMap.setLocationSource(LocationManager.Companion.getInstance());
        // Restarts the sampling that onPause stopped; skipped while the monitor has not been
        // created.
        if (mSysMonitor != null) {
            mSysMonitor.startMonitor();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
        baseOrientationManager.unregisterMapListeners();
        deInitSysMonitor();
    }


    @Override
    protected void onDestroy() {
        Log.d("MJNTEST", "confirmactivity onDestroy");
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        // After start() the field is null, so a camera it already released is not released again
        // here.
        if (mCamera != null) {
            mCamera.release();
        }
        // Clearing the field keeps a released player from being used again.
        if(mediaPlayer != null ){
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }


    @Override
    protected void initData() {
        initSysMonitor();
        initCamera();
    }


    /**
     * The confirm button ("开始") runs start(); the cancel button ("我知道了") only dismisses the
     * dialog.
     */
    private void showConfirmDialog() {

        MessageDialog.Builder messageDialog = new MessageDialog.Builder(this);
        String text =  getString(R.string.route_base_rule);
        messageDialog.setTitle("提示").setMessage(text).setCancel("我知道了")
                .setConfirm("开始").setListener(new MessageDialog.OnListener() {
            @Override
            public void onConfirm(BaseDialog dialog) {
                start();
                dialog.dismiss();
            }

            @Override
            public void onCancel(BaseDialog dialog) {
                dialog.dismiss();
            }
        }).show();
    }


    /**
     * Releases the camera and stops location updates, reads the three ids back from the launching
     * intent, opens RecordActivity with them and closes this screen. Setting mCamera to null keeps
     * onStart and onDestroy from treating it as live.
     */
    private void start() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        Intent prevIntent = this.getIntent();
        String taskId = prevIntent.getStringExtra("intent_task_id");
        String orderId = prevIntent.getStringExtra("intent_order_id");
        String groupId = prevIntent.getStringExtra("intent_group_id");
        LocationManager.Companion.getInstance().deactivate();
        mLocationListener = null;
        RecordActivity.Companion.start(this, taskId, orderId, groupId);
        finish();
    }
}
