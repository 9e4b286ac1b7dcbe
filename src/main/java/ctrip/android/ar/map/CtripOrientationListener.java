/*
 * Reports changes in the orientation sensor's azimuth. start registers this object with the system
 * sensor service at UI rate, and each event's first value is compared with the previous reading.
 * The callback fires only when the value moved by more than one degree. Call start before stop,
 * because sensorManager is assigned only in start.
 */
package ctrip.android.ar.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class CtripOrientationListener implements SensorEventListener {
    /**
     * Azimuth from the previous event. It starts at 0, so the first reading more than one degree
     * from 0 fires a callback.
     */
    private float lastOrientation;
    private SensorManager sensorManager;
    private Sensor sensor;
    private Context context;

    /**
     * 开启并注册监听器
     */
    public void start() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        }
        if (sensor != null) {
            sensorManager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public CtripOrientationListener(Context context) {
        this.context = context;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            float x = event.values[SensorManager.DATA_X];

            // Example: after 120.0, a reading of 120.4 is dropped and 121.5 is reported.
            // lastOrientation updates on every event, so a drift made only of steps under one
            // degree never fires.
            if (Math.abs(x - lastOrientation) > 1.0) {
                if (orientationListener != null)
                    orientationListener.onOrientationChanged(x);
            }
            lastOrientation = x;
        }

    }

    /**
     * When this is null, events still update lastOrientation but nothing is notified.
     */
    private onOrientationListener orientationListener;

    public void setOrientationListener(onOrientationListener orientationListener) {
        this.orientationListener = orientationListener;
    }

    public interface onOrientationListener {
        void onOrientationChanged(float x);
    }
}
