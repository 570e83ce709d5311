/*
 * Keeps the latest accelerometer reading and, on request, maps it to a coarse device posture.
 * startScreenOrientationMonitor() registers this object for accelerometer events,
 * onSensorChanged() stores the three axis values, and getScreenOrientation() classifies the last
 * stored values. stopScreenOrientationMonitor() uses the sensor manager that start fetches, so
 * start must run first.
 */
package com.eltaza.crowdsourcing.taskRecord;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ScreenOrientationMonitor implements SensorEventListener{

    public enum PhoneOrientation {
        SCREEN_HORIZONTAL_UP_Z_POSITIVE_g,//手机水平叠布在桌子上，屏幕向上
        SCREEN_HORIZONTAL_DOWN_Z_NEGATIVE_g,//手机水平叠布在桌子上，屏幕向下
        SCREEN_PORTRAIT_UP_Y_POSITIVE_g,//竖直放置，顶部向上
        SCREEN_PORTRAIT_DOWNY_Y_NEGATIVE_g,//竖直放置，顶部向下
        SCREEN_LANDSCAPE_UP_X_POSITIVE_g,//横向放置，竖直方向右边在上
        SCREEN_LANDSCAPE_DOWN_X_NEGATIVE_g,//横向放置，竖直方向左边在上
        SCREEN_OTHER_MIX_XYZ,//无规则放置
        SCREEN_UNKNOW
    };
    /**
     * Gravity in m/s², what an axis reads when it points straight up or down.
     */
    private final float EARTHg=9.8f;
    /**
     * Allowed distance from gravity for an axis to count as vertical.
     */
    private final float ACCURACYg=3.5f;

    private Context mContext;
    private SensorManager mSensorMan;

    private float ax;
    private float ay;
    private float az;

    public ScreenOrientationMonitor(Context context){
        mContext=context;
    }

    public void startScreenOrientationMonitor(){
        mSensorMan= (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensorMan.registerListener(this,
                mSensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopScreenOrientationMonitor(){
        mSensorMan.unregisterListener(this);
    }

    public PhoneOrientation getScreenOrientation() {
        PhoneOrientation po=PhoneOrientation.SCREEN_UNKNOW;
        // Example: az of 9.0 gives an offset of 0.8, within tolerance.
        float xzOffset=Math.abs(Math.abs(ax)-EARTHg);
        float yzOffset=Math.abs(Math.abs(ay)-EARTHg);
        float zzOffset=Math.abs(Math.abs(az)-EARTHg);


        // Axes are tested z, then y, then x, and the first match wins. Before any event all values
        // are 0, no branch matches, and SCREEN_OTHER_MIX_XYZ is returned.
        if(az>0.1f && zzOffset<=ACCURACYg){
            po=PhoneOrientation.SCREEN_HORIZONTAL_UP_Z_POSITIVE_g;
        }else if(az< -0.1f && zzOffset<=ACCURACYg){
            po=PhoneOrientation.SCREEN_HORIZONTAL_DOWN_Z_NEGATIVE_g;
        }else if(ay>0.1f && yzOffset<=ACCURACYg){
            po=PhoneOrientation.SCREEN_PORTRAIT_UP_Y_POSITIVE_g;
        }else if(ay< -0.1f && yzOffset<=ACCURACYg){
            po=PhoneOrientation.SCREEN_PORTRAIT_DOWNY_Y_NEGATIVE_g;
        }else if(ax>0.1f && xzOffset<=ACCURACYg+1.75f){
            po=PhoneOrientation.SCREEN_LANDSCAPE_UP_X_POSITIVE_g;
        }else if(ax< -0.1f && xzOffset<=ACCURACYg){
            po=PhoneOrientation.SCREEN_LANDSCAPE_DOWN_X_NEGATIVE_g;
        }else{
            po=PhoneOrientation.SCREEN_OTHER_MIX_XYZ;
        }
        return po;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)return;

        // Indices 0, 1 and 2 are the x, y and z accelerations in m/s².
        this.ax = event.values[0];
        this.ay = event.values[1];
        this.az = event.values[2];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private boolean isScreenPORTRAIT(){
        return mContext.getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT;
    }
}
