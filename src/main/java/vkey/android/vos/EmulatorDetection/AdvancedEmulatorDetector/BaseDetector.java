package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to one sensor type and hands every event, with the callback of the running detection,
 * to the subclass. The subclass calls onDetectionComplete once it has enough samples.
 */
public abstract class BaseDetector {

    private SensorManager sensorManager;
    private Callback callback;

    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (callback != null) {
                onSensorEventReceived(sensorEvent, callback);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    protected abstract int getSensorType();

    protected abstract void onSensorEventReceived(SensorEvent sensorEvent, Callback callback);

    /**
     * Registers the listener on the default sensor of getSensorType. Events arrive on the main
     * looper. Without a sensor, the callback gets onError and nothing is registered.
     */
    void start(Context ctx, Callback callback) {
        this.callback = callback;
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(getSensorType());
        if (sensor == null || !sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)) {
            this.callback = null;
            callback.onError(new IllegalStateException("sensor type " + getSensorType() + " is not available"));
        }
    }

    /**
     * Stops listening. Events already queued are dropped.
     */
    protected void onDetectionComplete() {
        callback = null;
        if (sensorManager != null) {
            sensorManager.unregisterListener(listener);
        }
    }
}
