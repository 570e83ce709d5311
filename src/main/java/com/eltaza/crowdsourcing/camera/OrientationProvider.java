/*
 * A process-wide singleton that, while listeners are registered, reads the accelerometer,
 * magnetometer and gyroscope. Gyroscope rates are integrated into per-axis angles, and the first
 * axis, taken relative to a baseline, is pushed to listeners once a 400 ms warm-up after
 * angleStart has passed. The accelerometer and magnetometer feed a separate azimuth that callers
 * poll with getAzimuthAngle. register starts the sensors, and removing the last listener through
 * unregister stops them through reset.
 */
package com.eltaza.crowdsourcing.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.eltaza.crowdsourcing.app.AppApplication;

import java.util.ArrayList;
import java.util.List;

public class OrientationProvider {
    /**
     * Converts event timestamps from nanoseconds to seconds.
     */
    private static final float NS2S = 1.0E-9f;
    public static final String TAG = "OrientationProvider";
    private Sensor aSensor;
    /**
     * Latest raw readings; zero arrays until the first event of each sensor arrives.
     */
    float[] accelerometerValues = new float[3];
    /**
     * Accumulated gyroscope rotation in radians per axis; neither reset nor angleStart clears it.
     */
    private float[] angle = new float[3];
    private List<OnOrientationChangeListener> listeners = new ArrayList<>();
    float[] magneticFieldValues = new float[3];
    private float mAzimuthAngle;
    Sensor mGyroSensor;
    private Sensor mSensor;
    SensorManager mSensorManager;
    private MySensorEventListener mySensorEventListener;
    /**
     * Baseline for getAngle, set by angleStart and, during the warm-up, by every gyro event.
     */
    private double mStartTime = 0.0d;
    private double mStartAngle = 0.0d;
    /**
     * Degree versions of the three accumulated angles; only mGyroA feeds getAngle.
     */
    private double mGyroA = 0.0d;
    private double mGyroB = 0.0d;
    private double mGyroC = 0.0d;
    // Integrates the gyroscope's angular velocity over time into rotation angles.
    private SensorEventListener gyroSensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // The first event only records its timestamp. Example: events 20,000,000 ns apart give
            // dt 0.02 s, and 1.5 rad/s about the first axis then adds 0.03 rad.
            if (OrientationProvider.this.timestamp != 0.0f) {
                float f = (sensorEvent.timestamp - OrientationProvider.this.timestamp) * OrientationProvider.NS2S;
                OrientationProvider.this.angle[0] = OrientationProvider.this.angle[0] + (sensorEvent.values[0] * f);
                OrientationProvider.this.angle[1] = OrientationProvider.this.angle[1] + (sensorEvent.values[1] * f);
                OrientationProvider.this.angle[2] = OrientationProvider.this.angle[2] + (f * sensorEvent.values[2]);
                OrientationProvider.this.mGyroA = (float) Math.toDegrees(OrientationProvider.this.angle[0]);
                OrientationProvider.this.mGyroB = (float) Math.toDegrees(OrientationProvider.this.angle[1]);
                OrientationProvider.this.mGyroC = (float) Math.toDegrees(OrientationProvider.this.angle[2]);
                // For 400 ms after angleStart the baseline follows the current angle, so nothing
                // turned during start-up is reported; after that, listeners get mGyroA minus the
                // baseline.
                if (System.currentTimeMillis() - OrientationProvider.this.mStartTime > 400.0d) {
                    OrientationProvider.getInstace().orientationChange(OrientationProvider.this.getAngle());
                } else {
                    OrientationProvider.this.mStartAngle = OrientationProvider.this.mGyroA;
                }
            }
            // Stored on every event so the next interval is measured from it.
            OrientationProvider.this.timestamp = sensorEvent.timestamp;
        }
    };
    private long timestamp;

    /**
     * The instance is created when getInstace first touches Holder, and class initialization
     * ensures only one is made.
     */
    static class Holder {
        static OrientationProvider instance = new OrientationProvider();

        Holder() {
        }
    }

    /**
     * Fuses accelerometer and magnetometer readings into an azimuth stored in mAzimuthAngle.
     */
    class MySensorEventListener implements SensorEventListener {
        MySensorEventListener() {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // The event's own values array is kept, not copied here.
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                OrientationProvider.this.magneticFieldValues = sensorEvent.values;
            }
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                OrientationProvider.this.accelerometerValues = sensorEvent.values;
            }
            float[] orientation = new float[3];
            float[] rotationMatrix = new float[9];
            SensorManager.getRotationMatrix(rotationMatrix, null, OrientationProvider.this.accelerometerValues, OrientationProvider.this.magneticFieldValues);
            SensorManager.getOrientation(rotationMatrix, orientation);
            // getOrientation gives an azimuth of -180 to 180 degrees; adding 90 and wrapping
            // negatives keeps it within 0 to 360. Example: -120 becomes -30, then 330.
            orientation[0] = (float) Math.toDegrees(orientation[0]);
            orientation[0] = orientation[0] + 90.0f;
            if (orientation[0] < 0.0f) {
                orientation[0] = orientation[0] + 360.0f;
            }
            OrientationProvider.this.mAzimuthAngle = orientation[0];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    public float getAzimuthAngle() {
        return this.mAzimuthAngle;
    }

    public static OrientationProvider getInstace() {
        return Holder.instance;
    }

    /**
     * Drops all listeners and unregisters every sensor; requires initSensor to have run, because
     * unInit uses mSensorManager.
     */
    public void reset() {
        this.listeners.clear();
        unInit();
    }

    /**
     * Delivers under the listeners lock, so register and unregister on other threads wait until
     * delivery ends; the angle is narrowed to float.
     */
    public void orientationChange(double angle) {
        synchronized (this.listeners) {
            for (OnOrientationChangeListener onOrientationChangeListener : this.listeners) {
                onOrientationChangeListener.onOrientationChange((float) angle);
            }
        }
    }

    /**
     * Restarts the baseline even for a null listener. The list does not check for duplicates, and
     * every non-null registration registers the sensors again.
     */
    public void register(OnOrientationChangeListener onOrientationChangeListener) {
        synchronized (this.listeners) {
            angleStart();
            if (onOrientationChangeListener == null) {
                return;
            }
            this.listeners.add(onOrientationChangeListener);
            initSensor();
        }
    }

    /**
     * Removes one occurrence; removing the last listener calls reset, which stops all sensors.
     */
    public void unregister(OnOrientationChangeListener onOrientationChangeListener) {
        synchronized (this.listeners) {
            if (onOrientationChangeListener == null) {
                return;
            }
            this.listeners.remove(onOrientationChangeListener);
            if (this.listeners.size() == 0) {
                reset();
            }
        }
    }

    /**
     * Gets the sensor manager from the application once. The accelerometer and magnetometer share
     * one listener and the gyroscope uses the integrating listener, all at game rate, then the
     * baseline restarts.
     */
    public void initSensor() {
        if (this.mSensorManager == null) {
            this.mSensorManager = (SensorManager) AppApplication.application.getSystemService(Context.SENSOR_SERVICE);
        }
        if (this.mySensorEventListener == null) {
            this.mySensorEventListener = new MySensorEventListener();
        }
        this.aSensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.mSensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.mSensorManager.registerListener(this.mySensorEventListener, this.aSensor, SensorManager.SENSOR_DELAY_GAME);
        this.mSensorManager.registerListener(this.mySensorEventListener, this.mSensor, SensorManager.SENSOR_DELAY_GAME);
        this.mGyroSensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        this.mSensorManager.registerListener(this.gyroSensorEventListener, this.mGyroSensor, SensorManager.SENSOR_DELAY_GAME);
        angleStart();
    }

    /**
     * Unregisters each sensor from its listener and clears the sensor references.
     */
    private void unInit() {
        this.mSensorManager.unregisterListener(this.mySensorEventListener, this.mSensor);
        this.mSensorManager.unregisterListener(this.mySensorEventListener, this.aSensor);
        this.mSensorManager.unregisterListener(this.gyroSensorEventListener, this.mGyroSensor);
        this.mSensor = null;
        this.aSensor = null;
        this.mGyroSensor = null;
    }

    /**
     * Marks now as the start of the 400 ms warm-up and the current first-axis angle as zero.
     */
    public void angleStart() {
        this.mStartAngle = this.mGyroA;
        this.mStartTime = System.currentTimeMillis();
    }

    /**
     * Degrees turned about the gyroscope's first axis since the baseline. Example: mGyroA of 95
     * with a baseline of 90 gives 5.
     */
    public double getAngle() {
        return this.mGyroA - this.mStartAngle;
    }
}
