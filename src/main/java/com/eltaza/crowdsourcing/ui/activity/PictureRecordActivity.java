/*
 * Runs a camera screen that takes up to a set number of photos, stores each one as a file in a
 * chosen folder, and hands the list back to the caller as the activity result. Callers start it
 * through launch. getIntentData reads the intent extras, then initview and initdata bind the
 * layout. onResume creates the camera once, and the camera's open callback enables the shutter.
 * Each shot arrives in onPicTakenListener, which on an io thread takes one unit from the remaining
 * count, writes the bytes, and builds a PictureBean with any current location; the bean joins the
 * list on the main thread before the preview updates. In landscape mode an orientation listener
 * disables the shutter while the device is held outside the allowed angles, and every way out ends
 * in backToPreActivity, after an optional keep-or-delete dialog.
 */
package com.eltaza.crowdsourcing.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.location.AMapLocation;
import com.eltaza.base.BaseDialog;
import com.eltaza.crowdsourcing.R;
import com.eltaza.crowdsourcing.camera.FileBitmapUtil;
import com.eltaza.crowdsourcing.camera.OnOrientationChangeListener;
import com.eltaza.crowdsourcing.camera.OrientationProvider;
import com.eltaza.crowdsourcing.manager.PicCamera;
import com.eltaza.crowdsourcing.map.LocationManager;
import com.eltaza.crowdsourcing.model.PictureBean;
import com.eltaza.crowdsourcing.other.Constants;
import com.eltaza.crowdsourcing.other.ImageUtil;
import com.eltaza.crowdsourcing.other.OnAntiFastClickListener;
import com.eltaza.crowdsourcing.other.UUIDUtil;
import com.eltaza.crowdsourcing.other.Utils;
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog;
import com.hjq.toast.ToastUtils;
import com.tencent.jasmine.camera.api.AutoFitTextureView;
import com.tencent.jasmine.camera.api.CameraApi;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 拍照功能
 */
public class PictureRecordActivity extends AppCompatActivity {
    /**
     * Used when the caller passes no count extra; it then becomes both the remaining and the total
     * count.
     */
    public static final  int    DEFAULT_PICTURE_COUNT          = 5;
    /**
     * Intent extra keys shared with callers; PICTURE_PATHS_RESULT_TAG and PICTURE_VIEW_INDEX also
     * key the result intent.
     */
    public static final  String REMAIN_PICTURE_COUNT_TAG       = "remain_picture_count";
    public static final  String PICTURE_DIR_TAG                = "picture_dir";
    public static final  String PICTURE_PATHS_RESULT_TAG       = "picture_paths";
    public static final  String PICTURE_VIEW_INDEX             = "collect_view_index";
    /**
     * Request code checked in onActivityResult; a successful result under this code replaces the
     * list of taken pictures.
     */
    public static final  int    PICTURE_VIEW_REQUEST_CODE      = 0;
    public static final  String TITTLE_TAG                     = "tittle";
    public static final  String IS_LANDSCAPE                   = "is_landscape";
    /**
     * Monitor guarding the remaining-count decrement and give-back that run on the io thread.
     */
    private static final String LOCK                           = "lock";
    /**
     * Evaluated when the class loads, so the application in Constants must already be set. This
     * folder is emptied on each launch that passes no directory.
     */
    public static final  String DEFAULT_PIC_DIR                = Constants.INSTANCE.getApplication().getExternalFilesDir(null) + "/" + "tempPic" + "/";
    private static final Logger logger                         = LoggerFactory.getLogger("PictureRecordActivity");
    /**
     * Created while the activity is built on the main thread, so showErrorTipRunnable runs there
     * and may touch views.
     */
    private final        Handler mHandler                      = new Handler();
    // 闪光灯
    private              int[]   mFlashStates                  = {0, 1, 2};
    /**
     * Indexed by mCurFlashstate together with mFlashStates, so the icon at an index matches the
     * mode sent to the camera at the same index.
     */
    private              int[]   mFlashDrawableRes             = {R.drawable.cm_ic_flash_off, R.drawable.cm_ic_flash_on, R.drawable.cm_ic_flash_auto};
    private              int     mCurFlashstate                = 0;
    // 横向/纵向 拍照
    private              boolean isLandScape                   = false;
    //方向校验
    private              boolean isOrientationValid            = true;
    /**
     * Posted one second after the orientation flag flips. It reads the flag when it runs, so after
     * a quick flip back it shows the state current at that moment.
     */
    private final        Runnable showErrorTipRunnable         = new Runnable() {
        @Override
        public void run() {
            if (!isOrientationValid && orientationErrorTv != null) {
                orientationErrorTv.setVisibility(View.VISIBLE);
                mBtTakePhoto.setEnabled(false);
            } else {
                orientationErrorTv.setVisibility(View.GONE);
                mBtTakePhoto.setEnabled(true);
            }
        }
    };
    private              TextView                  orientationErrorTv;
    private              ImageView                 mFlashIv;
    // 标示采集界面上点击的按钮序号
    private              int                       mPicViewIndex = -1;
    private              OrientationEventListener  mOrientationListener;
    /**
     * Stores the latest value from OrientationProvider in mAngle; it is registered in onStart and
     * unregistered in onStop.
     */
    OnOrientationChangeListener mOListener       = new OnOrientationChangeListener() {

        @Override
        public void onOrientationChange(float pOrientation) {
            mAngle = pOrientation;
        }
    };
    private              float                     mAngle;
    private              ImageView                 mBtTakePhoto;
    /**
     * Shots still allowed. It drops by one on the io thread for each saved picture and is
     * recomputed from the returned list in onActivityResult.
     */
    private              int                       mRemainPictureCount;
    private              RelativeLayout            mPreviewLayout;
    // 显示已经拍摄的图片
    private              ImageView                 mPicturerIv;
    private              String                    mPicPath;
    private              View                      maskView;    // 模拟拍照的幕布
    private              AutoFitTextureView        mCameraTextureView;
    private              PicCamera                 mCamera;
    private              TextView                  mOverFiveRemindTv;
    private              View                      previewMaskView;
    /**
     * Pictures taken in this session; it grows on the main thread and is replaced by the list
     * returned from the preview screen.
     */
    private              ArrayList<PictureBean>    mRecordedPicturePaths;
    private              Button                    btnSave;
    private              TextView                  mTittleTv;
    private              String                    mTittle       = "";
    /**
     * The starting allowance, kept so that total minus remaining gives the number taken, e.g. 5
     * minus 3 gives 2.
     */
    private              int                       mTotalRemainPictureCount;
    private              TextView                  mTvTakenPicNum;
    /**
     * Receives raw image bytes from PicCamera. The work moves to an io thread, and the result, a
     * preview bitmap or null, comes back on the main thread.
     */
    CameraApi.OnPictureTakenListener onPicTakenListener = new CameraApi.OnPictureTakenListener() {

        @Override
        public void onPictureTaken(final byte[] pData) {
            Observable.just(pData).map(new Func1<byte[], Bitmap>() {
                @Override
                public Bitmap call(byte[] pData) {
                    // The check and the decrement happen together under LOCK, so two quick shots
                    // cannot both take the last unit. At zero the shot is dropped and onNext shows
                    // the failure toast.
                    synchronized (LOCK) {
                        if (mRemainPictureCount == 0) {
                            return null;
                        }
                        mRemainPictureCount--;

                    }
                    long   timeStamp = System.currentTimeMillis();
                    String uuid      = UUIDUtil.getUUID();
                    // The same uuid names the file and becomes the bean's picture id, so the two
                    // can be matched.
                    String path      = createPictureName(uuid);
                    File realFile = new File(path);// 保存到本地相机目录
                    //解密解码生成用于预览图片
                    Bitmap decrypt = ImageUtil.decryptDecodeBitmap(pData, 240, 240);
                    //将图片数据写入文件
                    if (Utils.writeToFile(realFile, pData)) {
                        // Called off the main thread, so it posts its view change.
                        hasTakedPicture();//有照片显示相关控件
                        PictureBean.Builder builder     = new PictureBean.Builder();
                        // Location may be null when no fix is held yet; the bean then carries only
                        // time, path, id and size.
                        AMapLocation        mapLocation = LocationManager.Companion.getInstance().getMapLocation();
                        PictureBean         bean;
                        if (mapLocation == null) {
                            // File size is read after the write, in whole kilobytes.
                            bean = builder.timeStamp(timeStamp).localUrl(path).pictrueId(uuid).fileSize(getPicFileSize(path)).build();
                        } else {
                            //图片方位角属性值在API 26及以上赋值
                            builder.timeStamp(timeStamp).localUrl(path)
                                    .picLat(mapLocation.getLatitude()).picLng(mapLocation.getLongitude())
                                    .pictrueId(uuid)
                                    .setAccuracy(mapLocation.getAccuracy());
                            // Direction is set only on API 26 and above, from the location's
                            // bearing. On older devices the builder never receives a direction.
                            if (Build.VERSION.SDK_INT >= 26) {
                                builder.setDirection(Double.parseDouble(mapLocation.getBearing() + ""));
                            }
                            bean = builder.setGpsProvider(mapLocation.getProvider())
                                    .fileSize(getPicFileSize(path)).build();
                        }
                        logger.debug("direction is: " + bean.getDirection());

                        // The list is read and replaced on the main thread, so the picture joins it there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRecordedPicturePaths.add(bean);
                            }
                        });
                        return decrypt;
                    }
                    // Not saved: the shot is given back.
                    synchronized (LOCK) {
                        mRemainPictureCount++;
                    }
                    return null;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Bitmap>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // Errors are only printed; the shutter, the list and the count are left as
                    // they are.
                    e.printStackTrace();
                }

                @Override
                public void onNext(Bitmap bitmap) {
                    if (bitmap != null) {
                        mPicturerIv.setImageBitmap(bitmap);
                        mPreviewLayout.setVisibility(View.VISIBLE);
                        // Counts taken shots from the allowance, e.g. a total of 5 with 2
                        // remaining shows 3.
                        showTakenPictureCount(mTotalRemainPictureCount - mRemainPictureCount);
                        btnSave.setVisibility(View.VISIBLE);
                        // The preview mask fades in for 60 ms and out for 60 ms, about 120 ms in
                        // all.
                        blink(previewMaskView, 60);
                    } else {
                        // This toast also appears when the allowance was already used up, since
                        // that path returns null as well.
                        ToastUtils.show("保存照片失败");
                    }
                }
            });
        }

        @Override
        public void onPictureTakenError() {

        }
    };
    /**
     * Handles the shutter, the preview image, flash and back, telling them apart by view id.
     */
    private OnAntiFastClickListener onAntiFastClickListener = new OnAntiFastClickListener() {
        @Override
        public void onAntiFastClick(View v) {
            final int id = v.getId();
            if (id == R.id.take_pic_btn) {// 拍照
                // 检测到需要提示上限的就只显示不拍摄
                if (mRemainPictureCount == 0) {
                    // The shutter stays enabled at the limit; a press only reveals the limit
                    // notice.
                    showOverFive();
                    return;
                }
                if (mCamera != null) {
                    // Only starts the capture; the count is taken later in onPicTakenListener.
                    mCamera.takePicture();
                }
            } else if (id == R.id.taked_picture_iv) {
                // 点击已拍图片不做处理
            } else if (id == R.id.ivTitleFlash) {//开关闪光灯
                switchFlashState();
            } else if (id == R.id.ivTitleBack) {//返回按钮
                showBackDialog();
            }

        }
    };

    /**
     * Short form: no title, portrait capture, and index -1, so the caller gets -1 back as the view
     * index.
     */
    public static void launch(Activity activity, int pictureCount, String saveDir, int requestCode) {
        launch(activity, saveDir, pictureCount, -1, requestCode);
    }

    public static void launch(Activity activity, String saveDir, int pictureCount, int index, int requestCode) {
        // Defaults to an empty title and portrait capture.
        launch(activity, saveDir, pictureCount, index, requestCode, "", false);
    }

    public static void launch(Activity activity, String saveDir, int pictureCount, int index, int requestCode, String tittle, boolean isLandScape) {
        Intent intent = new Intent(activity, PictureRecordActivity.class);
        intent.putExtra(PICTURE_DIR_TAG, saveDir);
        intent.putExtra(REMAIN_PICTURE_COUNT_TAG, pictureCount);
        intent.putExtra(PICTURE_VIEW_INDEX, index);
        intent.putExtra(TITTLE_TAG, tittle);
        intent.putExtra(IS_LANDSCAPE, isLandScape);
        // The caller's onActivityResult receives this under requestCode, with the index and
        // picture list set by backToPreActivity.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // 拍照界面屏幕常亮
        Log.i("PictureRecordActivity", "onCreate");
        // Keeps the screen on for the whole time this window is shown.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // getIntentData must run first: it sets the content view that initview searches, and the
        // mTotalRemainPictureCount that initview prints in the limit notice.
        getIntentData();
        initview();
        initdata();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {//横屏下才能拍照
        super.onConfigurationChanged(newConfig);
        // Only landscape mode reacts; in portrait mode configuration changes leave the shutter
        // alone.
        if (isLandScape) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //横屏
                mBtTakePhoto.setEnabled(true);
            } else {
                //竖屏
                ToastUtils.show("请横屏拍摄");
                mBtTakePhoto.setEnabled(false);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Creates the camera only once per activity life; it is released and set to null in
        // onDestroy.
        initCamera();
        Log.i("PictureRecordActivity", "onResume");
        // Restores the save button when shots were already taken, e.g. after returning from
        // another screen.
        btnSave.setVisibility(mTotalRemainPictureCount - mRemainPictureCount > 0 ? View.VISIBLE : View.GONE);
        // Paired with disable in onPause, so angle checks stop while the screen is not in front.
        mOrientationListener.enable();
    }

    private void getIntentData() {
        mPicViewIndex = getIntent().getIntExtra(PICTURE_VIEW_INDEX, -1);
        mPicPath = getIntent().getStringExtra(PICTURE_DIR_TAG);
        // With no directory given, the shared default folder is used and its earlier files are
        // deleted; a passed directory is never cleared.
        if (mPicPath == null || mPicPath.length() == 0) {
            mPicPath = DEFAULT_PIC_DIR;
            File file = new File(mPicPath);
            if (file.exists() && file.isDirectory()) {
                //新拍照之前清空已经拍过的照片
                for (File tempFile : file.listFiles()
                ) {
                    tempFile.delete();
                }
            }
        }
        // Also copied to mTotalRemainPictureCount below, so the total is whatever was passed in,
        // or 5 by default.
        mRemainPictureCount = getIntent().getIntExtra(REMAIN_PICTURE_COUNT_TAG, DEFAULT_PICTURE_COUNT);
        Log.i("PictureRecordActivity", "mRemainPictureCount: " + mRemainPictureCount);

        mTittle = getIntent().getStringExtra(TITTLE_TAG);
        mTotalRemainPictureCount = mRemainPictureCount;
        isLandScape = getIntent().getBooleanExtra(IS_LANDSCAPE, false);
        logger.debug("the orientation is: " + isLandScape);
        // The orientation request and the layout are chosen together; both layouts must hold the
        // view ids that initview looks up.
        if (isLandScape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.cm_activity_take_picture_land);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.cm_activity_take_picture_port);
        }
    }

    public void initview() {
        mCameraTextureView = findViewById(R.id.tv_camera);
        mCameraTextureView.setEnableAutoFit(true);
        mPreviewLayout = findViewById(R.id.picpreview_area);
        mPicturerIv = findViewById(R.id.taked_picture_iv);
        mOverFiveRemindTv = findViewById(R.id.over_five_remind_tv);
        btnSave = findViewById(R.id.btnSave);
        mFlashIv = findViewById(R.id.ivTitleFlash);
        orientationErrorTv = findViewById(R.id.orientation_error_tv);
        mTittleTv = findViewById(R.id.tvTitleText);
        mTvTakenPicNum = findViewById(R.id.tvTakenPicNum);
        // Fills the limit notice with the total allowance; the notice stays hidden until
        // showOverFive.
        this.mOverFiveRemindTv.setText(String.format(getString(R.string.photo_over_count_remind), mTotalRemainPictureCount));

        // The title view may be absent from a layout, so it is checked for null.
        if (mTittleTv != null) {
            mTittleTv.setText(mTittle);
        }
        mBtTakePhoto = findViewById(R.id.take_pic_btn);
        // Disabled until onCameraOpen enables it, so no capture is tried before the camera is
        // ready.
        mBtTakePhoto.setEnabled(false);
        mBtTakePhoto.setOnClickListener(onAntiFastClickListener);
        mPicturerIv.setOnClickListener(onAntiFastClickListener);
        mFlashIv.setOnClickListener(onAntiFastClickListener);
        findViewById(R.id.ivTitleBack).setOnClickListener(onAntiFastClickListener);

        maskView = findViewById(R.id.maskView);
        previewMaskView = findViewById(R.id.previewMaskView);
        // Saving skips the keep-or-delete dialog and returns the list as it is.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToPreActivity();
            }
        });
    }

    /**
     * 遮罩先淡入再淡出，模拟拍照闪烁效果
     */
    private void blink(final View view, long durationMiles) {
        AlphaAnimation darkAnimation  = new AlphaAnimation(0f, 1f);
        final AlphaAnimation unDarkAnimation = new AlphaAnimation(1f, 0f);
        darkAnimation.setDuration(durationMiles);
        unDarkAnimation.setDuration(durationMiles);
        darkAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation pAnimation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation pAnimation) {

            }

            @Override
            public void onAnimationEnd(Animation pAnimation) {
                // Starting the fade-out from the fade-in's end makes the two run one after the
                // other instead of overlapping.
                view.startAnimation(unDarkAnimation);
            }
        });
        unDarkAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation pAnimation) {

            }

            @Override
            public void onAnimationRepeat(Animation pAnimation) {

            }

            @Override
            public void onAnimationEnd(Animation pAnimation) {
                // Hidden at the end, so the mask is gone once both fades finish.
                view.setVisibility(View.GONE);
            }
        });

        view.startAnimation(darkAnimation);
    }

    private void initCamera() {
        if (mCamera == null) {
            mCamera = new PicCamera();
            // Binds the camera to the texture view found in initview, so initview must have run
            // first.
            mCamera.init(this, this.mCameraTextureView);
            mCamera.setOnPicTakenListener(onPicTakenListener);
            mCamera.setOnCameraListener(new PicCamera.OnCameraListener() {
                @Override
                public void onCameraOpen() {
                    // Each time the camera opens, flash goes back to the first mode so the icon
                    // and the camera agree.
                    resetCurFlashState();
                    if (!mBtTakePhoto.isEnabled()) {
                        mBtTakePhoto.setEnabled(true);
                    }
                }
            });

        }
    }

    public void initdata() {
        // 如果拍照保存路径的文件夹不存在则创建文件夹
        File dir = new File(mPicPath);
        // mkdir creates only the last folder in the path.
        if (!dir.exists()) {
            dir.mkdir();
        }
        // A fresh list for each creation; earlier pictures in the default folder were already
        // deleted in getIntentData.
        mRecordedPicturePaths = new ArrayList<PictureBean>();

        // 屏幕方向的监听
        mOrientationListener = new OrientationEventListener(this) {

            @Override
            public void onOrientationChanged(final int rotation) {
                // Portrait mode never checks angles, so isOrientationValid stays true there.
                if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN || !isLandScape) {
                    return;
                }
                // The outer test admits 45–135 and 225–315 degrees. The inner strict test makes
                // the state valid again only inside 46–134 or 226–314, so exactly 45, 135, 225 or
                // 315 keep the current state. Example: 90 makes it valid, while 0 or 180 make it
                // invalid.
                if ((rotation <= 315 && rotation >= 45) && (rotation <= 135 || rotation >= 225)) {
                    if ((((rotation > 225) && (rotation < 315)) || ((rotation > 45) && (rotation < 135))) && !isOrientationValid) {
                        isOrientationValid = true;
                        mHandler.postDelayed(showErrorTipRunnable, 1000);
                    }
                } else if (isOrientationValid) {
                    isOrientationValid = false;
                    mHandler.postDelayed(showErrorTipRunnable, 1000);
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so leaving always passes through showBackDialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBackDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    private void hasTakedPicture() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPicturerIv.setVisibility(View.VISIBLE);
            }
        });

    }

    private void showOverFive() {
        mOverFiveRemindTv.setVisibility(View.VISIBLE);
    }

    // 构造一个保存图片的文件名
    private String createPictureName() {
        return mPicPath + UUIDUtil.getUUID() + ".dat";
    }

    /**
     * Builds the path as folder plus id plus .dat; mPicPath needs a trailing separator, which
     * DEFAULT_PIC_DIR has.
     */
    private String createPictureName(String id) {
        return mPicPath + id + ".dat";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera made in initCamera and clears the field, so a later initCamera would
        // build a new one.
        mCamera.release();
        mCamera = null;
        Log.i("PictureRecordActivity", "onPause");
    }

    @Override
    protected void onStart() {

        super.onStart();
        Log.i("PictureRecordActivity", "onStart");
        // 方向监听
        OrientationProvider.getInstace().register(mOListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("PictureRecordActivity", "onPause");
        // Removing the pending runnable stops a delayed tip update once the screen has left the
        // front.
        mOrientationListener.disable();
        mHandler.removeCallbacks(showErrorTipRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        OrientationProvider.getInstace().unregister(mOListener);
        Log.i("PictureRecordActivity", "onPause");
    }

    /**
     * 拍摄完成返回键提示保存
     */
    private void showBackDialog() {
        // The dialog appears only when pictures exist; otherwise the screen returns at once.
        if (mRecordedPicturePaths != null && mRecordedPicturePaths.size() != 0) {
            new MessageDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("是否保留所拍照片")
                    .setCancel("删除")
                    .setConfirm("保留")
                    .setListener(new MessageDialog.OnListener() {

                        @Override
                        public void onConfirm(BaseDialog dialog) {
                            dialog.dismiss();
                            backToPreActivity();
                        }

                        @Override
                        public void onCancel(BaseDialog dialog) {
                            dialog.dismiss();
                            // Delete removes the files and clears the list, so the caller still
                            // gets RESULT_OK but with an empty list.
                            deleteTakenPictures();
                            backToPreActivity();
                        }
                    }).show();
        } else {
            backToPreActivity();
        }

    }

    private void backToPreActivity() {
        Intent intent = new Intent();
        // Returns the slot index given at launch, -1 if none, so the caller knows which button
        // started the capture.
        intent.putExtra(PICTURE_VIEW_INDEX, mPicViewIndex);
        if (mRecordedPicturePaths != null) {
            Bundle bundle = new Bundle();
            // The result is RESULT_OK even when the list is empty.
            bundle.putSerializable(PICTURE_PATHS_RESULT_TAG, mRecordedPicturePaths);
            intent.putExtras(bundle);
        }
        Log.i("PictureRecordActivity", "backToPreActivity");
        setResult(RESULT_OK, intent);
        finish();
    }

    private void deleteTakenPictures() {
        // Deletes each picture file that still exists; missing files are skipped.
        for (PictureBean bean : mRecordedPicturePaths
        ) {
            File   file = new File(bean.getLocalUrl());
            if (file.exists()) {
                file.delete();
            }
        }
        mRecordedPicturePaths.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the preview request replaces the list, taken from the
        // remain_path extra.
        if (requestCode == PICTURE_VIEW_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                mRecordedPicturePaths = (ArrayList<PictureBean>) data.getSerializableExtra("remain_path");
                // Example: a total of 5 with 2 kept gives 3 remaining; any non-zero remainder
                // hides the limit notice.
                mRemainPictureCount = mTotalRemainPictureCount - mRecordedPicturePaths.size();
                if (mRemainPictureCount != 0) {
                    mOverFiveRemindTv.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Runs for every result: an empty list clears the thumbnail and the count; otherwise the
        // last entry is reloaded from its file.
        if (mRecordedPicturePaths == null || mRecordedPicturePaths.size() == 0) {
            mPicturerIv.setImageBitmap(null);
            mPicturerIv.setVisibility(View.GONE);
            mTvTakenPicNum.setVisibility(View.GONE);
        } else {
            // Shows the newest kept picture in the thumbnail at the same 240 by 240 size used for
            // new shots.
            FileBitmapUtil.loadEncryptBitmapIntoIv(mRecordedPicturePaths.get(mRecordedPicturePaths.size() - 1).getLocalUrl(), mPicturerIv, 240, 240);
            showTakenPictureCount(mRecordedPicturePaths.size());
        }
    }

    /**
     * 点击切换闪光灯模式
     */
    private void switchFlashState() {
        if (mCamera != null) {
            // Cycles 0, 1, 2, 0; e.g. from 2, (2 + 1) % 3 gives 0.
            mCurFlashstate = (mCurFlashstate + 1) % 3;
            mCamera.setExposureMode(mFlashStates[mCurFlashstate]);
            mFlashIv.setImageResource(mFlashDrawableRes[mCurFlashstate]);

        }
    }

    private void resetCurFlashState() {
        if (mCamera != null) {
            mCurFlashstate = 0;
            mCamera.setExposureMode(mFlashStates[mCurFlashstate]);
            mFlashIv.setImageResource(mFlashDrawableRes[mCurFlashstate]);
        }
    }

    private void showTakenPictureCount(int size) {
        // Zero or less leaves the count view as it is; onActivityResult hides it itself for an
        // empty list.
        if (size > 0) {
            mTvTakenPicNum.setText(String.format(getString(R.string.bus_taken_picture_num), size));
            mTvTakenPicNum.setVisibility(View.VISIBLE);

        }
    }

    /**
     * 图片文件大小 KB
     */
    private long getPicFileSize(String filePath) {
        // An empty path or a missing file gives 0; the size is truncated to kilobytes, e.g. 3000
        // bytes gives 2.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                return file.length() / 1024;
            }
        }
        return 0;
    }

    //判断屏幕方向
    private boolean isScreenOriatationPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

}
