/*
 * A camera preview container that inflates a layout holding a texture view, a shutter hint and
 * overlay guides, and switches itself between a fixed 1280x720 size and the full display size by
 * rewriting its layout params. The mMax flag selects the size, refreshSizes fills both targets
 * from the display, and updateSizeInternal applies them only while attached, so attach and
 * configuration changes reapply the current choice. When auto switch is on, a click anywhere
 * toggles the size, because touches are intercepted before children see them. onShutter flashes
 * the hint through a main-looper handler, so it can be called from any thread.
 */
package com.eltaza.crowdsourcing.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import com.eltaza.crowdsourcing.R;
import com.tencent.jasmine.camera.api.AutoFitTextureView;

public class CameraTextureView extends RelativeLayout implements View.OnClickListener, ICameraView {
    private final double FACTOR;
    private final int MSG_HIDE_POINT;
    /**
     * Message codes for the shutter hint handler, set to the same values in each constructor.
     */
    private final int MSG_SHOW_POINT;
    /**
     * When true, onClick toggles between the two sizes; set only by autoSwitch.
     */
    private boolean mAutoSwitch;
    /**
     * Size targets: the min pair is fixed at 1280x720 and the max pair is the display size, both
     * filled by refreshSizes and zero until the view is attached.
     */
    private int mMaxHeight;
    private int mMaxWidth;
    /**
     * Current size choice; maxmize and minimal flip it, and updateSizeInternal reads it.
     */
    private boolean mMax;
    private int mMinHeight;
    private int mMinWidth;
    private View mShutterHinter;
    /**
     * Optional and may stay null; told only after a real change of size.
     */
    private OnSwitchListener mSwitchListenr;
    private AutoFitTextureView mTextureView;
    private Handler mUIHandler;

    /**
     * Callbacks fire after the new layout params have been applied, never on a repeated call that
     * leaves the state unchanged.
     */
    public interface OnSwitchListener {
        void onMaxmize();

        void onMinimal();
    }

    /**
     * Each of the three constructors repeats the same defaults and the same handler, then calls
     * init to inflate the children.
     */
    public CameraTextureView(Context context) {
        super(context);
        this.mAutoSwitch = false;
        this.FACTOR = 3.5d;
        this.MSG_SHOW_POINT = 256;
        this.MSG_HIDE_POINT = 257;
        this.mMax = false;
        this.mMinHeight = 0;
        this.mMinWidth = 0;
        this.mMaxHeight = 0;
        this.mMaxWidth = 0;
        // Runs on the main looper, so onShutter may be called from any thread. MSG_SHOW_POINT
        // fades the hint in and MSG_HIDE_POINT fades it out, each over 80 ms.
        this.mUIHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == MSG_SHOW_POINT) {
                    CameraTextureView.this.mShutterHinter.animate().alpha(1.0f).setDuration(80L).start();
                } else if (message.what == MSG_HIDE_POINT) {
                    CameraTextureView.this.mShutterHinter.animate().alpha(0.0f).setDuration(80L).start();
                }
            }
        };
        init(context);
    }

    /**
     * Same setup as the one-argument constructor, used when inflating from XML.
     */
    public CameraTextureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.mAutoSwitch = false;
        this.FACTOR = 3.5d;
        this.MSG_SHOW_POINT = 256;
        this.MSG_HIDE_POINT = 257;
        this.mMax = false;
        this.mMinHeight = 0;
        this.mMinWidth = 0;
        this.mMaxHeight = 0;
        this.mMaxWidth = 0;
        this.mUIHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == MSG_SHOW_POINT) {
                    CameraTextureView.this.mShutterHinter.animate().alpha(1.0f).setDuration(80L).start();
                } else if (message.what == MSG_HIDE_POINT) {
                    CameraTextureView.this.mShutterHinter.animate().alpha(0.0f).setDuration(80L).start();
                }
            }
        };
        init(context);
    }

    /**
     * Same setup again, with a default style attribute passed to the superclass.
     */
    public CameraTextureView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.mAutoSwitch = false;
        this.FACTOR = 3.5d;
        this.MSG_SHOW_POINT = 256;
        this.MSG_HIDE_POINT = 257;
        this.mMax = false;
        this.mMinHeight = 0;
        this.mMinWidth = 0;
        this.mMaxHeight = 0;
        this.mMaxWidth = 0;
        this.mUIHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == MSG_SHOW_POINT) {
                    CameraTextureView.this.mShutterHinter.animate().alpha(1.0f).setDuration(80L).start();
                } else if (message.what == MSG_HIDE_POINT) {
                    CameraTextureView.this.mShutterHinter.animate().alpha(0.0f).setDuration(80L).start();
                }
            }
        };
        init(context);
    }

    /**
     * Inflates the layout into this view itself, so every id used later is a child found with
     * findViewById. Registering this view as its own click listener, together with
     * onInterceptTouchEvent, turns any tap on the view into a call to onClick.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_camera_view, this);
        this.mTextureView = findViewById(R.id.texture_view);
        this.mShutterHinter = findViewById(R.id.shutter_hint);
        setOnClickListener(this);
    }

    /**
     * The min size ignores the display, while the max follows its current metrics, so after a
     * rotation the max width and height swap. Example: a 1080x2340 portrait display gives a max of
     * 1080x2340 and a min of 1280x720.
     */
    private void refreshSizes() {
        this.mMinWidth = 1280;
        this.mMinHeight = 720;
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        this.mMaxWidth = displayMetrics.widthPixels;
        this.mMaxHeight = displayMetrics.heightPixels;
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        Log.d("TextureView", "onConfigurationChanged, " + displayMetrics.widthPixels + "," + displayMetrics.heightPixels);
        refreshSizes();
        updateSizeInternal();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        Log.d("TextureView", "onAttachedToWindow, " + displayMetrics.widthPixels + "," + displayMetrics.heightPixels);
        refreshSizes();
        updateSizeInternal();
    }

    /**
     * Shows the hint fully at once, without the handler; a pending or later onShutter still fades
     * it out.
     */
    public void keepShutter() {
        this.mShutterHinter.setAlpha(1.0f);
    }

    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        this.mSwitchListenr = onSwitchListener;
    }

    @Override
    public AutoFitTextureView getTextureView() {
        return this.mTextureView;
    }

    @Override
    public void onShutter() {
        this.mUIHandler.removeMessages(MSG_SHOW_POINT);
        this.mUIHandler.removeMessages(MSG_HIDE_POINT);
        this.mUIHandler.sendEmptyMessage(MSG_SHOW_POINT);
        this.mUIHandler.sendEmptyMessageDelayed(MSG_HIDE_POINT, 180L);
    }

    /**
     * The switcher is shown only while clicks toggle the size.
     */
    public void autoSwitch(boolean flag) {
        // Only the flag gates onClick; turning it off keeps whatever size is already set.
        this.mAutoSwitch = flag;
        if (flag) {
            findViewById(R.id.camera_texture_view_switcher).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.camera_texture_view_switcher).setVisibility(GONE);
        }
    }

    /**
     * Shows or hides all four edge markers together.
     */
    public void edge(boolean flag) {
        if (flag) {
            findViewById(R.id.camera_texture_view_edge_top).setVisibility(VISIBLE);
            findViewById(R.id.camera_texture_view_edge_bottom).setVisibility(VISIBLE);
            findViewById(R.id.camera_texture_view_edge_left).setVisibility(VISIBLE);
            findViewById(R.id.camera_texture_view_edge_right).setVisibility(VISIBLE);
            return;
        }
        findViewById(R.id.camera_texture_view_edge_top).setVisibility(GONE);
        findViewById(R.id.camera_texture_view_edge_bottom).setVisibility(GONE);
        findViewById(R.id.camera_texture_view_edge_left).setVisibility(GONE);
        findViewById(R.id.camera_texture_view_edge_right).setVisibility(GONE);
    }

    /**
     * Shows or hides the horizontal and vertical baselines as a pair.
     */
    public void baseline(boolean flag) {
        if (flag) {
            findViewById(R.id.horizontal_baseline).setVisibility(VISIBLE);
            findViewById(R.id.vertical_baseline).setVisibility(VISIBLE);
            return;
        }
        findViewById(R.id.horizontal_baseline).setVisibility(GONE);
        findViewById(R.id.vertical_baseline).setVisibility(GONE);
    }

    public void maxmize() {
        // Returns early when already maximized, so the listener hears only real changes, and
        // always after the resize.
        if (this.mMax) {
            return;
        }
        this.mMax = true;
        updateSizeInternal();
        if (this.mSwitchListenr != null) {
            this.mSwitchListenr.onMaxmize();
        }
    }

    public void minimal() {
        // Mirror of maxmize: a no-op when already at the small size.
        if (!this.mMax) {
            return;
        }
        this.mMax = false;
        updateSizeInternal();
        if (this.mSwitchListenr != null) {
            this.mSwitchListenr.onMinimal();
        }
    }

    private void updateSizeInternal() {
        // Before attachment a call only records mMax; onAttachedToWindow applies it later.
        if (!ViewCompat.isAttachedToWindow(this)) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Example: with mMax false the view becomes 1280x720; with it true, the display width and
        // height.
        layoutParams.width = this.mMax ? this.mMaxWidth : this.mMinWidth;
        layoutParams.height = this.mMax ? this.mMaxHeight : this.mMinHeight;
        // Setting the params again, even the same object, requests a new layout pass.
        setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        // Ignored unless autoSwitch(true) was called; otherwise flips between the two sizes.
        if (this.mAutoSwitch) {
            if (this.mMax) {
                minimal();
            } else {
                maxmize();
            }
        }
    }

    // Children never receive touches; the whole view acts as one click target.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return true;
    }
}
