/*
 * A TextureView that can shrink its measured size to a set aspect ratio and passes its
 * SurfaceTexture lifecycle to a single AutoFitSurfaceTextureListener. It turns window visibility
 * changes and screen-off or user-present broadcasts into onResume and onPause calls, and the
 * isResumed flag stops either call from repeating. When zoom is enabled, a one-finger tap becomes
 * a focus rectangle in a -1000..1000 coordinate space, and a two-finger pinch becomes zoomIn or
 * zoomOut steps. The internal surface listener is installed in the constructor, and the public
 * SurfaceTextureListener accessors throw so that it cannot be replaced.
 */
package com.tencent.jasmine.camera.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.tencent.jasmine.camera.R;
import com.tencent.jasmine.camera.core.orientation.OrientationChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持AutoFit的TextureView.
 * 提供  {@link #setAspectRatio(int, int)} 方法来设置View的高宽比.
 * 当 enableAutoFit=true 时，该View的高宽比和设置的比例一致，否则和父Layout的大小一致.
 */
public class AutoFitTextureView extends TextureView implements OrientationChangedListener, View.OnTouchListener{

    public static final String TAG = AutoFitTextureView.class.getSimpleName();
    /**
     * Holds the last finger distance in pixels during a pinch. It is set when the second finger
     * goes down, moved forward each time a zoom step fires, and reset to 0 when a pointer lifts.
     */
    private double mDistance = 0;

    /**
     * Adds zoom, focus, lifecycle and configuration callbacks to the surface callbacks; this
     * view's own handlers call all of them.
     */
    public interface AutoFitSurfaceTextureListener extends SurfaceTextureListener {

        void zoomIn();

        void zoomOut();

        void focusOnRect(List<FocusingRect> focusingRects);

        void onResume();

        void onPause();

        void onConfigurationChanged(Configuration config);
    }

    /** 控件的宽高比例，例如16:9 或 4:3 */
    private int mRatioWidth = 0;
    /**
     * If either ratio field is 0, onMeasure ignores the ratio even when auto-fit is on.
     */
    private int mRatioHeight = 0;

    /** 点击对焦区域的边长 */
    private static final int FOCUS_AREA_SIZE = 50;

    /** 设置该开关为true，会根据 setAspectRatio设置的宽高比例限制TextureView的大小 */
    private boolean enableAutoFit = false;

    /** 设置缩放功能开关 */
    private boolean enableZoom = false;

    /**
     * True once the listener counts as resumed. It is also set on surface availability without
     * calling onResume, and cleared when the surface is destroyed.
     */
    private boolean isResumed = false;

    /**
     * Registered only while the window is visible. A user-present broadcast resumes the listener
     * and a screen-off broadcast pauses it.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Screen action: " + intent.getAction());
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                performResume();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                performPause();
            }
        }
    };

    /**
     * May be null; every forwarding call checks for null first.
     */
    private AutoFitSurfaceTextureListener listener;
    private TextureView.SurfaceTextureListener surfaceTextureListener =
       new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface,
                int width, int height) {
            if (listener != null) {
                listener.onSurfaceTextureAvailable(surface, width, height);
             }

            // Because the flag is set here, a later switch to VISIBLE does not call onResume again
            // for this surface.
            isResumed = true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                int height) {
            if (listener != null) {
                 listener.onSurfaceTextureSizeChanged(surface, width, height);
            }
           }

           @Override
           public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
               // The flag is cleared first so that the next performResume after the surface is
               // destroyed notifies the listener.
               isResumed = false;
               // With no listener this returns true, so the view releases the SurfaceTexture.
               return listener == null || listener.onSurfaceTextureDestroyed(surface);
           }

           @Override
           public void onSurfaceTextureUpdated(SurfaceTexture surface) {
               if (listener != null) {
                   listener.onSurfaceTextureUpdated(surface);
               }
           }
       };

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * enableAutoFit defaults to false and enableZoom to true, so a view with no attributes still
     * handles taps and pinches through onTouch.
     */
    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // This calls super because this class's own setSurfaceTextureListener override throws.
        super.setSurfaceTextureListener(surfaceTextureListener);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoFitTextureView);
        if (a != null) {
            enableAutoFit = a.getBoolean(R.styleable.AutoFitTextureView_enableAutoFit, false);
            enableZoom = a.getBoolean(R.styleable.AutoFitTextureView_enableZoom, true);
            a.recycle();
            if(enableZoom){
                this.setOnTouchListener(this);
            }
        }
    }

    /** 设置宽高比例，比如设置为 setAspectRatio(16, 9)，当宽度为 1920 的时候，高度就为 1080.*/
    public void setAspectRatio(int width, int height) {
        // Zero is accepted and acts like having no ratio, because onMeasure requires both values
        // to be non-zero.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        // While auto-fit is off, the ratio is only stored; setEnableAutoFit later requests a
        // layout that applies it.
        if (enableAutoFit) {
            requestLayout();
        }
    }

    /** 对外暴露开关，修改AutoFit功能是否启用 */
    public void setEnableAutoFit(boolean enable) {
        if (enableAutoFit == enable) {
            return;
        }
        enableAutoFit = enable;
        requestLayout();
    }

    public void setEnableZoom(boolean enable) {
        if (enableZoom == enable) {
            return;
        }
        // Disabling zoom sets the touch listener to null, which also removes any touch listener a
        // caller set on this view.
        setOnTouchListener(enable?this:null);
        enableZoom = enable;
    }

    /**
     * 获取View的bitmap，会根据View变换信息　{@link #getTransform(android.graphics.Matrix)} 对bitmap进行同样的变换
     */
    public Bitmap getTransformedBitmap() {
        return getTransformedBitmap(getWidth(), getHeight());
    }
    /**
     * Takes a snapshot with getBitmap and applies the view's transform matrix to it with
     * filtering. It returns the untransformed snapshot if that step throws, and returns null when
     * getBitmap gives no bitmap.
     */
    public Bitmap getTransformedBitmap(int width, int height) {
        Bitmap ori = getBitmap(width, height);
        if (ori != null) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(ori, 0, 0, ori.getWidth(), ori.getHeight(),
                        getTransform(null), true);
                // createBitmap may return the source instance itself, and recycling it would then
                // destroy the result.
                if (ori != bitmap) {
                    ori.recycle();
                }
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ori;
        }
        return null;
    }

    /**
     * Uses the spec sizes whatever the spec mode and fits the largest rectangle of the ratio
     * inside them, with integer division truncating. For example, w=1080, h=1920 at 16:9 gives
     * 1920*16/9=3413, which exceeds 1080, so the size is limited by width: 1080x607. With w=1920,
     * h=1080 at 4:3, 1080*4/3=1440 does not exceed 1920, so the result is 1440x1080.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (enableAutoFit && mRatioWidth != 0 && mRatioHeight != 0) {
            if (w < h * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(w, w * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(h * mRatioWidth / mRatioHeight, h);
            }
        } else {
            setMeasuredDimension(w, h);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Log.d(TAG, "onWindowVisibilityChanged() called with: visibility = [" + visibility + "]");
        // Becoming visible resumes the listener and starts watching the screen lock. Any other
        // visibility pauses the listener and stops watching.
        if (visibility == View.VISIBLE) {
            performResume();
            registerScreenLockReceiver();
        } else {
            performPause();
            unregisterScreenLockReceiver();
        }
    }

    /**
     * A registration failure is only logged, so screen broadcasts are then missed silently.
     */
    private void registerScreenLockReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            getContext().registerReceiver(screenReceiver, filter);
        } catch (Exception ex) {
            Log.d(TAG, "error when register receiver: " + ex.getMessage());
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, for example
     * when the first visibility change is not VISIBLE. That exception is caught and logged here.
     */
    private void unregisterScreenLockReceiver() {
        try {
            getContext().unregisterReceiver(screenReceiver);
        } catch (Exception ex) {
            Log.d(TAG, "error when unregister receiver: " + ex.getMessage());
        }
    }

    /**
     * Notifies the listener only on a change from paused to resumed. The flag advances even with
     * no listener attached.
     */
    private void performResume() {
        if (!isResumed && listener != null) {
            listener.onResume();
        }
        isResumed = true;
    }

    private void performPause() {
        if (isResumed && listener != null) {
            listener.onPause();
        }
        isResumed = false;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (listener != null) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    /** 强制内部会使用自己的SurfaceTextureListener，如果要监听SurfaceTexture生命周期请使用 {@link #setAutoFitSurfaceTextureListener(AutoFitSurfaceTextureListener)} */
    @Override
    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        throw new UnsupportedOperationException("Use setAutoFitSurfaceTextureListener instead.");
    }

    /**
     * Throws for the same reason as the setter; callers read the listener through
     * getAutoFitSurfaceTextureListener.
     */
    @Override
    public SurfaceTextureListener getSurfaceTextureListener() {
        throw new UnsupportedOperationException("Use getAutoFitSurfaceTextureListener instead.");
    }

    public void setAutoFitSurfaceTextureListener(AutoFitSurfaceTextureListener listener) {
        this.listener = listener;
    }

    public AutoFitSurfaceTextureListener getAutoFitSurfaceTextureListener() {
        return listener;
    }

    @Override
    public void onOrientationChanged() {
        if (listener != null) {
            listener.onConfigurationChanged(getResources().getConfiguration());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int pointerCount = event.getPointerCount();
        if(pointerCount == 1){
            if((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                Rect rect = calculateTapArea(event.getX(), event.getY(), v.getWidth(), v.getHeight());
                FocusingRect focusingRect = new FocusingRect(rect, 500);
                List<FocusingRect> focusingRects = new ArrayList<FocusingRect>();
                focusingRects.add(focusingRect);
                if(listener!=null){
                    listener.focusOnRect(focusingRects);
                }
                // Calling performClick keeps the view's normal click and accessibility handling
                // while this listener consumes the touch.
                v.performClick();
            }
            return true;
        }else if (pointerCount==2){
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    mDistance = getFingerDistance(event);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    double endDis = getFingerDistance(event);//结束距离
                    // The threshold is 5 pixels, and the baseline moves only when a step fires. A
                    // single move event can fire at most one step, because after the first check
                    // runs the second sees a difference of 0. For example, a jump from 100 to 120
                    // in one event produces one zoomIn with the baseline at 120.
                    if(endDis-mDistance>=5){
                        mDistance = endDis;
                        if(listener!=null){
                            listener.zoomIn();
                        }
                    }
                    if(endDis-mDistance<=-5){
                        mDistance = endDis;
                        if(listener!=null){
                            listener.zoomOut();
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP:{
                    // The next ACTION_POINTER_DOWN sets a new baseline, so this 0 is never
                    // compared against.
                    mDistance = 0;
                    break;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Coordinates are truncated to int before the differences are taken, and the result is
     * truncated as well. Points (0,0) and (3,4) give 5.
     */
    private int getFingerDistance(MotionEvent event) {
        int dx = Math.abs((int)event.getX(0)-(int)event.getX(1));
        int dy = Math.abs((int)event.getY(0)-(int)event.getY(1));
        double result = Math.sqrt((double) dx*dx+(double) dy*dy);
        return (int)result;
    }

    /**
     * Maps view pixels onto -1000..1000 and centres a FOCUS_AREA_SIZE square on the tap, clamping
     * each edge. A tap at the centre of a 1080-wide view gives x=0, so the rectangle is
     * (-25,-25,25,25). A tap at x=0 gives left -1025, clamped to -1000, and right -975, so
     * rectangles at the edges are only 25 wide.
     */
    private Rect calculateTapArea(float x, float y, float width, float height) {
        int left = Float.valueOf((x / width * 2000) - 1000).intValue();
        int top = Float.valueOf((y / height * 2000) - 1000).intValue();
        int left_after = clamp(left - FOCUS_AREA_SIZE / 2, -1000, 1000);
        int top_after = clamp(top - FOCUS_AREA_SIZE / 2, -1000, 1000);
        int right_after = clamp(left + FOCUS_AREA_SIZE / 2, -1000, 1000);
        int bottom_after = clamp(top + FOCUS_AREA_SIZE / 2, -1000, 1000);
        return new Rect(left_after, top_after, right_after, bottom_after);
    }

    private int clamp(int x, int min, int max) {
        if(x>max) {
            return max;
        }
        if(x<min) {
            return min;
        }
        return x;
    }
}
