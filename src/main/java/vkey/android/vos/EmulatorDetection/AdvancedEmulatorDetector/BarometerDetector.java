/*
 * Samples the latest pressure reading at a fixed interval until a set number of samples is
 * collected, then passes them to the data processor and reports its verdict through the callback.
 * Sensor events only refresh lastSensorValue and start the timer, while a self-reposting Runnable
 * on mHandler does the sampling. isSleeping stops a second timer from starting while one is
 * running.
 */
package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Handler;

public class BarometerDetector extends BaseDetector {

    private Handler mHandler;
    private final int delay;
    private final float[] sensorData;
    private float lastSensorValue;
    private DataProcessor sensorDataProcessor;
    private boolean isSleeping;
    private int eventCount;

    /**
     * The eventCount parameter only sizes sensorData. The field of the same name starts at 0 and
     * counts stored samples. With 0, the array is empty, so the Runnable stores nothing and the
     * callback is never called.
     */
    public BarometerDetector(int delay, int eventCount) {
        super();
        mHandler = new Handler();
        this.delay = delay;
        this.sensorData = new float[eventCount];
        this.sensorDataProcessor = new DataProcessor();
    }

    @Override
    protected int getSensorType() {
        return Sensor.TYPE_PRESSURE;
    }

    @Override
    protected void onSensorEventReceived(SensorEvent sensorEvent, final Callback callback) {
        lastSensorValue = sensorEvent.values[0];
        if (!isSleeping) {
            isSleeping = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (eventCount < sensorData.length) {
                        sensorData[eventCount] = lastSensorValue;
                        eventCount++;

                        if (eventCount == sensorData.length) {
                            onDetectionComplete();
                            callback.onDetect(sensorDataProcessor.isEmulator1D(sensorData, "Barometer"));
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
}
