/*
 * Watches ACTION_BATTERY_CHANGED only while at least one listener is attached, and passes level,
 * scale and temperature to each listener. Adding the first listener registers the receiver with
 * the stored Context. Removing the last one unregisters it.
 */
package com.eltaza.crowdsourcing.taskRecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BatteryMonitor {


    private List<IBatteryChangeListener> batteryChangeListeners = new ArrayList<>();
    private Context context;

    public static final String TAG = BatteryMonitor.class.getSimpleName();


    public BatteryMonitor(Context context) {
        this.context = context;
    }


    public void addBatteryChangeListener(IBatteryChangeListener listener) {
        if (listener != null) {
            // Registration happens only when the list is empty, so adding the same listener twice
            // does not register twice. Because this broadcast is sticky, the receiver gets the
            // latest values right after registering.
            if (batteryChangeListeners.size() == 0) startObserveBattery();
            if (!batteryChangeListeners.contains(listener)) {
                batteryChangeListeners.add(listener);
            }
        }
    }

    public void removeBatteryChangeListener(IBatteryChangeListener listener) {
        if (listener != null) {
            // The receiver is unregistered when the last listener is removed, and only then.
            if (batteryChangeListeners.remove(listener) && batteryChangeListeners.isEmpty()) stopObserveBattery();
        }
    }


    /**
     * 注册监听电池变化
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                int current = bundle.getInt(BatteryManager.EXTRA_LEVEL, 0);    //设备当前电量
                // The scale defaults to 100 when the extra is absent; the level out of it gives
                // the charge fraction.
                int total = bundle.getInt(BatteryManager.EXTRA_SCALE, 100);    //设备电池总量
                // The extra is in tenths of a degree Celsius; integer division truncates, so 315
                // becomes 31.
                int temperature = bundle.getInt(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;    //温度
                int health = bundle.getInt(BatteryManager.EXTRA_HEALTH, 0) / 10;    //健康

                //标准版打印
                Log.d(TAG,"battery:total = "+total+",current = "+current+",temperature = "+temperature);

                notifyBatteryChangeListener(current, total, temperature);
            }
        }
    };


    private void notifyBatteryChangeListener(int current, int total, int temperature) {
        // The loop runs over a copy, so a listener may remove itself during onChanged without
        // breaking the iteration.
        for (IBatteryChangeListener lis : new ArrayList<>(batteryChangeListeners)) {
            lis.onChanged(current, total, temperature);
        }
    }

    private void startObserveBattery() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(batteryReceiver, filter);
    }

    private void stopObserveBattery() {
        // This is reached only after a successful removal leaves the list empty, which follows a
        // registration made by the first add.
        context.unregisterReceiver(batteryReceiver);
    }

    public interface IBatteryChangeListener {
        void onChanged(int current, int total, int temperature);
    }

}
