package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Handler;

/**
 * Samples all rotation-rate axes at a fixed delay and classifies the rows once sensorData is full.
 */
public class GyroscopeDetector extends BaseDetector {

    private Handler mHandler;
    private final int delay;
    private final float[][] sensorData;
    private float[] lastSensorValues;
    private DataProcessor sensorDataProcessor;
    private boolean isSampling;
    private int eventCount;

    public GyroscopeDetector(int delay, int eventCount) {
        super();
        mHandler = new Handler();
        this.delay = delay;
        this.sensorData = new float[eventCount][];
        this.sensorDataProcessor = new DataProcessor();
    }

    @Override
    protected int getSensorType() {
        return Sensor.TYPE_GYROSCOPE;
    }

    @Override
    protected void onSensorEventReceived(SensorEvent sensorEvent, final Callback callback) {
        // Only the newest reading is kept. The first event starts one sampling chain, which
        // reposts itself every delay until sensorData is full.
        lastSensorValues = sensorEvent.values;
        if (!isSampling) {
            isSampling = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (eventCount < sensorData.length) {
                        sensorData[eventCount] = lastSensorValues.clone();
                        eventCount++;

                        if (eventCount == sensorData.length) {
                            onDetectionComplete();
                            callback.onDetect(sensorDataProcessor.isEmulator(sensorData, "Gyroscope"));
                        } else {
                            mHandler.postDelayed(this, delay);
                        }
                    }
                }
            }, delay);
        }
    }
}
