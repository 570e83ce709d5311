/*
 * Holds the mutable camera settings as fluent setters that return this, together with the int
 * codes they accept, grouped under source-retention annotation types. Defaults are back camera,
 * api 1, 16:9, auto focus, legacy size strategy, the fixed-as-inited rotate mode, and a background
 * handler taken from CameraWorker when the object is constructed. Camera reads the activity and
 * api type from it and writes the api type through apiType() when switching.
 */
package com.tencent.jasmine.camera.api;

import android.app.Activity;
import android.os.Handler;

import com.tencent.jasmine.camera.core.utils.CameraWorker;
import com.tencent.jasmine.camera.size.basic.Size;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public class CameraOptions {
    /**
     * These annotation types are empty and dropped after compiling, so they check nothing; any int
     * is accepted by the setters that use them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraApi {
    }

    /**
     * The three api codes match the cases in Camera.useApi; any other value makes useApi throw
     * UnsupportedOperationException.
     */
    public static final int CAMERA_API_1 = 1;
    public static final int CAMERA_API_2 = 2;
    public static final int CAMERA_API_1_preview = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraType {
    }

    public static final int CAMERA_TYPE_FRONT = 0;
    public static final int CAMERA_TYPE_BACK = 1;
    public static final int CAMERA_TYPE_EXTERNAL = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraRatio {
    }

    /**
     * Ratio codes are indices, not ratios themselves; getRatioValue turns them into width:height
     * sizes.
     */
    public static final int CAMERA_RATIO_1_1 = 0;
    public static final int CAMERA_RATIO_16_9 = 1;
    public static final int CAMERA_RATIO_4_3 = 2;  // 4:3 or 3:4
    public static final int CAMERA_RATIO_3_2 = 3; // 3:2 or 2 :3

    @Retention(RetentionPolicy.SOURCE)
    public @interface FocusMode {
    }

    /**
     * 手动对焦
     */
    public static final int CAMERA_FOCUS_MODE_MANUAL = 0;
    /**
     * String form paired with the manual focus int code; the other focus codes have no string
     * here, and the codes are not contiguous (fixed is 8, infinity 7, none is 6).
     */
    public static final String CAMERA_FOCUS_MODE_MANUAL_LITERAL = "manual";
    /**
     * 自动对焦
     */
    public static final int CAMERA_FOCUS_MODE_AUTO = 1;
    /**
     * 微距对焦
     */
    public static final int CAMERA_FOCUS_MODE_MACRO = 2;

    /**
     * 固定焦距
     */
    public static final int CAMERA_FOCUS_MODE_FIXED = 8;

    /**
     * 视频连续对焦
     */
    public static final int CAMERA_FOCUS_MODE_CONTINUOUS_VIDEO = 3;
    /**
     * 照片连续对焦
     */
    public static final int CAMERA_FOCUS_MODE_CONTINUOUS_PICTURE = 4;
    /**
     * 景深延长
     */
    public static final int CAMERA_FOCUS_MODE_EDOF = 5;
    /**
     * 无限远
     */
    public static final int CAMEAR_FOCUS_MODE_INFINITY = 7;

    /**
     * 尺寸选择策略
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraSizeStrategy {
    }

    /**
     * 保持原有逻辑不变
     */
    public static final int CAMERA_SIZE_STRATEGY_LEGACY = 0;
    /**
     * 优先选择视频分辨率相近的, 最后再保证占比等其他指标
     */
    public static final int CAMERA_SIZE_STRATEGY_VIDEO_RESOLUTION_FIRST = 1;
    /**
     * 优先选择比例相同的
     */
    public static final int CAMERA_SIZE_STRATEGY_PICTURE_RATIO_FIRST = 2;
    /**
     * 优先选择比例相同且图片预览占比合理的
     */
    public static final int CAMERA_SIZE_STRATEGY_PICTURE_RATIO_FRAME_FIRST = 3;
    /**
     * 优先选择高分辨率
     */
    public static final int CAMERA_SIZE_STRATEGY_PICTURE_RESOLUTION_FIRST = 4;

    /**
     * Codes 0 to 3 for the picture-rotate setting, defaulting to the fixed-as-inited mode.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PictureRotate {
    }

    /**
     * 不进行任何图片旋转
     */
    public static final int PICTURE_ROTATE_MODE_NONE = 0;
    /**
     * 自动检查exif里的旋转信息并进行旋转
     */
    public static final int PICTURE_ROTATE_MODE_AUTO = 1;

    /**
     * 当且仅当exif里有旋转信息时进行旋转
     */
    public static final int PICTURE_ROTATE_MODE_USE_EXIF_ONLY = 2;

    /**
     * 只要开启的时候是竖直的，就固定不会旋转
     */
    public static final int PICTURE_ROTATE_MODE_FIXED_AS_INITED = 3;

    //AE control.
    public static final int CONTROL_AE_MODE_OFF = 0;
    /**
     * Each AE int code from 0 to 5 is paired with a string name, declared right after it.
     */
    public static final String AE_MODE_OFF_LITERAL = "off";
    public static final int CONTROL_AE_MODE_ON = 1;
    public static final String AE_MODE_ON_LITERAL = "auto-no-flash";
    public static final int CONTROL_AE_MODE_ON_AUTO_FLASH = 2;
    public static final String AE_MODE_ON_AUTO_FLASH_LITERAL = "auto";
    public static final int CONTROL_AE_MODE_ON_ALWAYS_FLASH = 3;
    public static final String AE_MODE_ON_ALWAYS_FLASH_LITERAL = "on";
    public static final int CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE = 4;
    public static final String AE_MODE_ON_AUTO_FLASH_REDEYE_LITERAL = "red-eye";
    public static final int CONTROL_AE_MODE_FLASH_TORCH = 5;
    public static final String AE_MODE_FLASH_TORCH = "torch";

    /**
     * Must be set before a Camera is constructed, because Camera calls isDestroyed and isFinishing
     * on it and uses it for the permission request.
     */
    private Activity activity;
    private AutoFitTextureView textureView;
    private LocationProvider locationProvider;
    private int cameraType = CAMERA_TYPE_BACK;
    /**
     * Default api 1 selects Camera1 in Camera.useApi.
     */
    private int apiType = CAMERA_API_1;
    private int ratio = CAMERA_RATIO_16_9;
    private int focusMode = CAMERA_FOCUS_MODE_AUTO;
    private int cameraSizeStrategy = CAMERA_SIZE_STRATEGY_LEGACY;
    private int pictureRotateMode = PICTURE_ROTATE_MODE_FIXED_AS_INITED;

    /**
     * Both suggested sizes stay null until photoSize or videoSize is called.
     */
    private Size suggestedPhotoSize;
    private Size suggestedVideoSize;
    /**
     * Evaluated per instance at construction; backgroundHandler() replaces it.
     */
    private Handler backgroundHandler = CameraWorker.getHandler();
    private boolean isSkipAutoProcessor = false;

    public CameraOptions() {
    }

    public Activity getActivity() {
        return activity;
    }

    public CameraOptions activity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public AutoFitTextureView getTextureView() {
        return textureView;
    }

    public CameraOptions textureView(AutoFitTextureView textureView) {
        this.textureView = textureView;
        return this;
    }

    public int getCameraType() {
        return cameraType;
    }

    public CameraOptions cameraType(@CameraType int cameraType) {
        this.cameraType = cameraType;
        return this;
    }

    public int getApiType() {
        return apiType;
    }

    /**
     * Only records the value; Camera.setApi calls this and then rebuilds, so calling it alone does
     * not switch a Camera that is already built.
     */
    public CameraOptions apiType(@CameraApi int apiType) {
        this.apiType = apiType;
        return this;
    }

    public int getRatio() {
        return ratio;
    }

    /**
     * return <code>new Size(w,h)</code> , represents <code>w:h</code>
     */
    public Size getRatioValue() {
        // Example: the default CAMERA_RATIO_16_9 gives Size(16, 9), and CAMERA_RATIO_3_2 gives
        // Size(3, 2); a ratio outside 0 to 3 throws here, the only place in this class where a
        // code is checked.
        switch (ratio) {
            case CAMERA_RATIO_1_1:
                return new Size(1, 1);
            case CAMERA_RATIO_16_9:
                return new Size(16, 9);
            case CAMERA_RATIO_4_3:
                return new Size(4, 3);
            case CAMERA_RATIO_3_2:
                return new Size(3, 2);
            default:
                throw new IllegalArgumentException("不支持的宽高比类型：" + ratio);
        }

    }

    public CameraOptions ratio(@CameraRatio int ratio) {
        this.ratio = ratio;
        return this;
    }

    public Handler getBackgroundHandler() {
        return backgroundHandler;
    }

    public CameraOptions backgroundHandler(Handler backgroundHandler) {
        this.backgroundHandler = backgroundHandler;
        return this;
    }

    public boolean isSkipAutoProcessor() {
        return isSkipAutoProcessor;
    }

    /**
     * Named with a set prefix unlike most setters, but it also returns this for chaining.
     */
    public CameraOptions setSkipAutoProcessor(boolean isSkipAutoProcessor) {
        this.isSkipAutoProcessor = isSkipAutoProcessor;
        return this;
    }

    public Size getSuggestedPhotoSize() {
        return suggestedPhotoSize;
    }

    public CameraOptions photoSize(Size captureSize) {
        this.suggestedPhotoSize = captureSize;
        return this;
    }

    public Size getSuggestedVideoSize() {
        return suggestedVideoSize;
    }

    public CameraOptions videoSize(Size suggestedVideoSize) {
        this.suggestedVideoSize = suggestedVideoSize;
        return this;
    }

    public int getFocusMode() {
        return focusMode;
    }

    public CameraOptions focusMode(@FocusMode int focusMode) {
        this.focusMode = focusMode;
        return this;
    }

    public int getPictureRotateMode() {
        return pictureRotateMode;
    }

    public CameraOptions pictureRotateMode(@PictureRotate int pictureRotateMode) {
        this.pictureRotateMode = pictureRotateMode;
        return this;
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    public CameraOptions locationProvider(LocationProvider locationProvider) {
        this.locationProvider = locationProvider;
        return this;
    }

    public int getCameraSizeStrategy() {
        return cameraSizeStrategy;
    }

    /**
     * Stores the code as given; no range check against the five strategy constants.
     */
    public CameraOptions setCameraSizeStrategy(@CameraSizeStrategy int cameraSizeStrategy) {
        this.cameraSizeStrategy = cameraSizeStrategy;
        return this;
    }
}
