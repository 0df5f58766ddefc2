/*
 * Works like the barometer detector but keeps every value of each magnetic-field event, storing a
 * copy per sample as one row of sensorData and handing the full two-dimensional array to
 * sensorDataProcessor.isEmulator. Events only refresh lastSensorValues, while a Runnable posted on
 * mHandler takes a sample every delay milliseconds and reposts itself until the array fills.
 */
package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Handler;

public class MagnetometerDetector extends BaseDetector {

    private Handler mHandler;
    private final int delay;
    private final float[][] sensorData;
    private float[] lastSensorValues;
    private DataProcessor sensorDataProcessor;
    private boolean isSleeping;
    private int eventCount;

    public MagnetometerDetector(int delay, int eventCount) {
        super();
        // A no-argument Handler binds to the calling thread's Looper, so this constructor must run
        // on a thread that has one; MainEmulatorDetector builds it inside a Runnable posted to the
        // main Looper.
        mHandler = new Handler();
        this.delay = delay;
        this.sensorData = new float[eventCount][];
        this.sensorDataProcessor = new DataProcessor();
    }

    @Override
    protected int getSensorType() {
        return Sensor.TYPE_MAGNETIC_FIELD;
    }

    @Override
    protected void onSensorEventReceived(SensorEvent sensorEvent, final Callback callback) {
        lastSensorValues = sensorEvent.values;
        if (!isSleeping) {
            isSleeping = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (eventCount < sensorData.length) {
                        // Copied so each row keeps the values from sampling time, even if the
                        // array lastSensorValues refers to is written to later.
                        sensorData[eventCount] = copy(lastSensorValues);
                        eventCount++;

                        if (eventCount == sensorData.length) {
                            onDetectionComplete();
                            callback.onDetect(sensorDataProcessor.isEmulator(sensorData, "Magnetometer"));
                        } else {
                            mHandler.postDelayed(this, delay);
                            return;
                        }
                        isSleeping = false;
                    }
                }
            }, delay);
        }
    }

    private float[] copy(float[] values) {
        float[] copy = new float[values.length];
        System.arraycopy(values, 0, copy, 0, values.length);
        return copy;
    }
}
