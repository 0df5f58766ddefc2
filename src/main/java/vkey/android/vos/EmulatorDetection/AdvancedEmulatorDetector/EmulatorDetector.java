package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import android.content.Context;
import android.hardware.SensorManager;

/**
 * Runs one sensor detector. The valid count is the number of sensors of the detector's type on
 * the device; 0 means the detection cannot run.
 */
public class EmulatorDetector {

    private final BaseDetector detector;
    private int validCount;

    public EmulatorDetector(BaseDetector detector) {
        this.detector = detector;
    }

    public void setValidCount(Context ctx) {
        SensorManager sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        validCount = sensorManager == null ? 0 : sensorManager.getSensorList(detector.getSensorType()).size();
    }

    public int getValidCount() {
        return validCount;
    }

    /**
     * Starts listening; the callback gets the result once the detector has collected its samples.
     */
    public void detect(Context ctx, Callback callback) {
        detector.start(ctx, callback);
    }
}
