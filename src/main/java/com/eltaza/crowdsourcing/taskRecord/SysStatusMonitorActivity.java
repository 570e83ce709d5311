/*
 * Watches battery level, free storage and device orientation while a capture screen runs, and
 * reports each notable change through one Callback. startMonitor registers a battery receiver that
 * stores the latest level in a static field, starts a ScreenOrientationMonitor and starts a Timer.
 * Each timer tick posts message 0 to mHandler, which runs all three checks on the handler's
 * thread. Each event is recorded as a bit in MASK_PLAY_AUDIO, so it is acted on once until that
 * bit is cleared. setCallback must precede startMonitor, and stopMonitor must follow it.
 */
package com.eltaza.crowdsourcing.taskRecord;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.crowdsourcing.taskRecord.ScreenOrientationMonitor.PhoneOrientation;

import java.util.Timer;
import java.util.TimerTask;

public class SysStatusMonitorActivity {
    private Context mContext;
    /**
     * The timer and its task are replaced together on each startTimer and dropped together in
     * stopTimer; a cancelled Timer cannot be scheduled again.
     */
    private Timer timer=null;
    private TimerTask timerTask=null;
    /**
     * Period between checks in milliseconds, passed to Timer.schedule.
     */
    private int mTimerValue;
    private Callback mCallback;
    /**
     * Set just before every callback, so work() can read which event fired through
     * getMonitorEventType.
     */
    private MonitorEventType monitorEventType;

    /**
     * The overlay most recently added by the portrait branch; it is kept so it can be removed
     * before a new one is added or when the device turns to landscape.
     */
    RotateToast mRotateToast;

    // Bit flags marking events that have already been handled
    private static final int BAT_PLAY_AUDIO_20 						=		0x01<<0;
    private static final int BAT_PLAY_AUDIO_10 						=   	0x01<<1;
    private static final int DISK_PLAY_AUDIO_360 					=   	0x01<<3;
    /**
     * Holds the handled-event bits; a set bit makes the handler skip that check on later ticks.
     */
    public int MASK_PLAY_AUDIO 					=   	0x00;
    private static final int BAT_PLAY_AUDIO_5 						=   	0x01<<2;
    private static final int DISK_PLAY_AUDIO_100 					=   	0x01<<4;
    private static final int SCREEN_PORTRAIT_PLAY_AUDIO 			=		0x01<<5;
    private static final int SCREEN_LANDSCAPE_PLAY_AUDIO 			=		0x01<<6;
    private static final int TEMP_PLAY_AUDIO 						=		0x01<<7;

    /**
     * Compared with the raw battery level stored by batteryReceiver, not with a value divided by
     * the scale.
     */
    private static final int BAT_VALUE_LOWEST 						=		5;
    private static final int BAT_VALUE_LOWER 						=		10;
    private static final int BAT_VALUE_LOW 						    =		20;
    /**
     * Units are whatever DiskMonitor.getDiskFreeSize returns.
     */
    private static final int DISK_FREE_SIZE_LOW						=		360;
    private static final int DISK_NO_FREE_SIZE						=		100;

    private ScreenOrientationMonitor screenOrientationMonitor;

    /**
     * A single callback serves every event; its implementation tells events apart with
     * getMonitorEventType.
     */
    public interface Callback{
        void work();
    }

    public enum MonitorEventType{
        BAT_5_MODULE,
        DISK_100_MODULE,
        SCREEN_PORTRAIT_MODULE,
        SCREEN_LANDSCAPE_MODULE,
        TEMP_MODULE,
        DIALOG_BUTTON_PRESS_MODULE,
        UNKNOW_MODULE,
    }

    public SysStatusMonitorActivity (Context context){
        mContext = context;
        // Default period of 10000 ms, so checks run every ten seconds after a first delay of 500
        // ms.
        mTimerValue = 10000;
        playAudioStatusInit();
        setMonitorEventType(MonitorEventType.UNKNOW_MODULE);
    }

    public SysStatusMonitorActivity (Context context, int value){
        mContext = context;
        mTimerValue = value;
        playAudioStatusInit();
        setMonitorEventType(MonitorEventType.UNKNOW_MODULE);
    }

    /**
     * Static, so every instance shares it and getBatteryValue returns the last level any receiver
     * stored; it is 0 until the first broadcast arrives.
     */
    private static int currentBatteryValue;

    public static int getBatteryValue(){
        return currentBatteryValue;
    }

    /**
     * The orientation monitor is created here, so stopMonitor and the handler's orientation check
     * depend on this having run first.
     */
    public void startMonitor(){
        startObserveBattery();
        screenOrientationMonitor = new ScreenOrientationMonitor(mContext);
        screenOrientationMonitor.startScreenOrientationMonitor();
        startTimer();
    }

    /**
     * Sets an event's bit so later ticks skip it; for example, BAT_5_MODULE turns off the whole
     * battery check and DISK_100_MODULE the whole storage check. Values without a case do nothing.
     */
    public void setOneModuleMonitorStop(MonitorEventType module){
        switch(module){
            case BAT_5_MODULE:
                setOneplayAudioStatus(BAT_PLAY_AUDIO_5);
                break;

            case DISK_100_MODULE:
                setOneplayAudioStatus(DISK_PLAY_AUDIO_100);
                break;

            case SCREEN_PORTRAIT_MODULE:
                setOneplayAudioStatus(SCREEN_PORTRAIT_PLAY_AUDIO);
                break;

            case SCREEN_LANDSCAPE_MODULE:
                setOneplayAudioStatus(SCREEN_LANDSCAPE_PLAY_AUDIO);
                break;

            case TEMP_MODULE:
                setOneplayAudioStatus(TEMP_PLAY_AUDIO);
                break;

            default:
                break;
        }
    }

    /**
     * Clears an event's bit so the next tick can fire it again; after clearing BAT_5_MODULE, a
     * level still at or below 5 shows the dialog again.
     */
    public void setOneModuleMonitorRestart(MonitorEventType module){
        switch(module){
            case BAT_5_MODULE:
                clearOneplayAudioStatus(BAT_PLAY_AUDIO_5);
                break;

            case DISK_100_MODULE:
                clearOneplayAudioStatus(DISK_PLAY_AUDIO_100);
                break;

            case SCREEN_PORTRAIT_MODULE:
                clearOneplayAudioStatus(SCREEN_PORTRAIT_PLAY_AUDIO);
                break;

            case TEMP_MODULE:
                clearOneplayAudioStatus(TEMP_PLAY_AUDIO);
                break;

            default:
                break;
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Throws NullPointerException if setCallback has not been called, because every event path
     * ends here.
     */
    public void sysMonitorDoWork() {
        mCallback.work();
    }

    public MonitorEventType getMonitorEventType() {
        return monitorEventType;
    }

    private void setMonitorEventType(MonitorEventType monitorSwitchEvent) {
        this.monitorEventType = monitorSwitchEvent;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * that thread needs a Looper; the dialogs and overlay built below then run on it.
     */
    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {

                // The battery block runs only while the BAT_PLAY_AUDIO_5 bit is clear. For
                // example, level 15 sets bit 0x01 once, level 8 sets bit 0x02 once, and level 5
                // shows the dialog and sets 0x04, which stops the block.
                if(!(0 != (MASK_PLAY_AUDIO & BAT_PLAY_AUDIO_5))) {
                    // The 20 and 10 bands only record a bit and fire no callback; nothing in this
                    // class clears those bits after construction.
                    if ((currentBatteryValue <= BAT_VALUE_LOW && currentBatteryValue > BAT_VALUE_LOWER) && !(0 != (MASK_PLAY_AUDIO & BAT_PLAY_AUDIO_20)))
                    {
                        SysStatusMonitorActivity.this.setOneplayAudioStatus(BAT_PLAY_AUDIO_20);

                    } else if ((currentBatteryValue <= BAT_VALUE_LOWER && currentBatteryValue > BAT_VALUE_LOWEST) && !(0 != (MASK_PLAY_AUDIO & BAT_PLAY_AUDIO_10)))
                    {
                        SysStatusMonitorActivity.this.setOneplayAudioStatus(BAT_PLAY_AUDIO_10);

                    } else if (currentBatteryValue <= BAT_VALUE_LOWEST)
                    {
                        final SysMonitorDialog dialog = new SysMonitorDialog(mContext);
                        dialog.setText("手机电量低，无法继续拍照");
                        dialog.setDetailTextColor(0xFF333333);
                        dialog.setBtnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The type is set before the callback so work() sees a button
                                // press rather than the earlier battery event.
                                SysStatusMonitorActivity.this.setMonitorEventType(MonitorEventType.DIALOG_BUTTON_PRESS_MODULE);
                                SysStatusMonitorActivity.this.sysMonitorDoWork();
                                dialog.dismiss();
                            }
                        });
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                // Returning true consumes the back key, so it ends the dialog the
                                // same way as the button.
                                if (keyCode == event.KEYCODE_BACK) {
                                    SysStatusMonitorActivity.this.setMonitorEventType(MonitorEventType.DIALOG_BUTTON_PRESS_MODULE);
                                    SysStatusMonitorActivity.this.sysMonitorDoWork();
                                    dialog.dismiss();
                                    return true;
                                }
                                return false;
                            }
                        });
                        dialog.show();
                        SysStatusMonitorActivity.this.setOneplayAudioStatus(BAT_PLAY_AUDIO_5);
                        // Bit, type and then callback, in that order, so work() reads BAT_5_MODULE
                        // and the next tick skips this block.
                        SysStatusMonitorActivity.this.setMonitorEventType(MonitorEventType.BAT_5_MODULE);
                        SysStatusMonitorActivity.this.sysMonitorDoWork();
                    }
                }

                if (!(0 != (MASK_PLAY_AUDIO & DISK_PLAY_AUDIO_100))) {
                    long diskSize;
                    diskSize = DiskMonitor.getDiskFreeSize();
                    // The two tests are separate ifs, not an else-if: a size of 50 fails the first
                    // test (50 > 100 is false) and goes on to the second.
                    if ((diskSize <= DISK_FREE_SIZE_LOW && diskSize > DISK_NO_FREE_SIZE) && !(0 != (MASK_PLAY_AUDIO & DISK_PLAY_AUDIO_360)))
                    {
                        SysStatusMonitorActivity.this.setOneplayAudioStatus(DISK_PLAY_AUDIO_360);
                    }

                    // The lower bound of -1 leaves out negative results such as -1, so only sizes
                    // from 0 to 100 show the dialog.
                    if ((diskSize <= DISK_NO_FREE_SIZE && diskSize > -1) && !(0 != (MASK_PLAY_AUDIO & DISK_PLAY_AUDIO_100)))
                    {
                        final SysMonitorDialog diskDialog = new SysMonitorDialog(mContext);
                        diskDialog.setText("存储空间剩余不足100M，已停止拍照", "当前手机存储空间不足，无法继续拍摄\n为了确保您能顺利拍摄任务，可选择如下方式释放存储空间：\n1.清理系统存储空间；2.上传已拍摄的成果");
                        diskDialog.setBtnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SysStatusMonitorActivity.this.setMonitorEventType(MonitorEventType.DIALOG_BUTTON_PRESS_MODULE);
                                SysStatusMonitorActivity.this.sysMonitorDoWork();
                                diskDialog.dismiss();
                            }
                        });
                        diskDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == event.KEYCODE_BACK) {
                                    SysStatusMonitorActivity.this.setMonitorEventType(MonitorEventType.DIALOG_BUTTON_PRESS_MODULE);
                                    SysStatusMonitorActivity.this.sysMonitorDoWork();
                                    diskDialog.dismiss();
                                    return true;
                                }
                                return false;
                            }
                        });
                        diskDialog.setDetailTextColor(0xFF333333);
                        diskDialog.show();
                        SysStatusMonitorActivity.this.setOneplayAudioStatus(DISK_PLAY_AUDIO_100);
                        SysStatusMonitorActivity.this.setMonitorEventType(MonitorEventType.DISK_100_MODULE);
                        SysStatusMonitorActivity.this.sysMonitorDoWork();
                    }
                }

                PhoneOrientation screenOFG = screenOrientationMonitor.getScreenOrientation();
                // Four orientations count as portrait and one as landscape; the portrait and
                // landscape bits alternate, so each change of orientation fires once.
                if(((screenOFG == PhoneOrientation.SCREEN_PORTRAIT_UP_Y_POSITIVE_g)
                        ||(screenOFG == PhoneOrientation.SCREEN_HORIZONTAL_UP_Z_POSITIVE_g)
                        ||(screenOFG == PhoneOrientation.SCREEN_PORTRAIT_DOWNY_Y_NEGATIVE_g)
                        ||(screenOFG == PhoneOrientation.SCREEN_HORIZONTAL_DOWN_Z_NEGATIVE_g))
                        && !(0 != (MASK_PLAY_AUDIO & SCREEN_PORTRAIT_PLAY_AUDIO))){
                    // An earlier overlay is detached first so repeated portrait prompts do not
                    // stack overlays.
                    if(mRotateToast != null && mRotateToast.getParent() != null){
                        ((ViewGroup)mRotateToast.getParent()).removeView(mRotateToast);
                    }
                    mRotateToast = new RotateToast(mContext);
                    mRotateToast.setText("请将手机" + "横屏");
                    mRotateToast.setTextSize(40);
                    mRotateToast.setOrientation(RotateToast.Type.ORITATION_270);
                    ((Activity)mContext).addContentView(mRotateToast, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    SysStatusMonitorActivity.this.setOneplayAudioStatus(SCREEN_PORTRAIT_PLAY_AUDIO);
                    // Clearing the landscape bit lets a later landscape reading fire its branch
                    // again.
                    SysStatusMonitorActivity.this.clearOneplayAudioStatus(SCREEN_LANDSCAPE_PLAY_AUDIO);
                    SysStatusMonitorActivity.this.setMonitorEventType(MonitorEventType.SCREEN_PORTRAIT_MODULE);
                    SysStatusMonitorActivity.this.sysMonitorDoWork();
                }else if ((screenOFG == PhoneOrientation.SCREEN_LANDSCAPE_UP_X_POSITIVE_g)
                        && !(0 != (MASK_PLAY_AUDIO & SCREEN_LANDSCAPE_PLAY_AUDIO))){
                    if(mRotateToast != null){
                        ((ViewGroup)mRotateToast.getParent()).removeView(mRotateToast);
                        // Clearing the portrait bit lets a return to portrait show the overlay
                        // again.
                        SysStatusMonitorActivity.this.clearOneplayAudioStatus(SCREEN_PORTRAIT_PLAY_AUDIO);
                    }

                    SysStatusMonitorActivity.this.setOneplayAudioStatus(SCREEN_LANDSCAPE_PLAY_AUDIO);
                    SysStatusMonitorActivity.this.setMonitorEventType(MonitorEventType.SCREEN_LANDSCAPE_MODULE);
                    SysStatusMonitorActivity.this.sysMonitorDoWork();
                }
            }
            super.handleMessage(msg);
        }
    };

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())){
                Bundle bundle = intent.getExtras();
                int level = bundle.getInt(BatteryManager.EXTRA_LEVEL,0);
                int scale = bundle.getInt(BatteryManager.EXTRA_SCALE,100);
                int temperature=bundle.getInt(BatteryManager.EXTRA_TEMPERATURE,0);
                int health=bundle.getInt(BatteryManager.EXTRA_HEALTH,0);
                // Integer division turns tenths of a degree into whole degrees, so 315 becomes 31.
                temperature/=10;
                health/=10;

                // Stores the raw level; with a scale of 100, level 50 is stored as 50.
                currentBatteryValue = level;
            }
        }
    };

    private void startTimer(){
        // Stopping first keeps a restart from leaving an earlier Timer thread running.
        stopTimer();
        timer = new Timer();
        timerTask = new TimerTask(){
            @Override
            public void run() {
                // The timer thread only posts a message; all checks and UI work happen in
                // mHandler.
                Message message = mHandler.obtainMessage();
                message.what = 0;
                mHandler.sendMessage(message);
            }
        };
        // First check after 500 ms, then every mTimerValue ms.
        timer.schedule(timerTask, 500, mTimerValue);
    }

    private void stopTimer(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }

        if(timerTask != null){
            timerTask.cancel();
            timerTask = null;
        }
    }

    public void stopMonitor(){
        screenOrientationMonitor.stopScreenOrientationMonitor();
        stopObserveBattery();
        stopTimer();
    }

    private void playAudioStatusInit(){
        // AND with zero resets every bit, so each instance starts with no event handled.
        MASK_PLAY_AUDIO &= 0;
    }

    private void setOneplayAudioStatus(int status){
        MASK_PLAY_AUDIO |= status;
    }

    private void clearOneplayAudioStatus(int status){
        MASK_PLAY_AUDIO &= ~status;
    }

    private void startObserveBattery(){
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
        // soon after registering instead of waiting for the next change.
        mContext.registerReceiver(batteryReceiver, filter);
    }

    private void stopObserveBattery(){
        if(batteryReceiver != null){
            mContext.unregisterReceiver(batteryReceiver);
        }
    }
}
