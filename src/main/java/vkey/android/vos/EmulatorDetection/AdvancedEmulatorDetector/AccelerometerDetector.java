package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import android.hardware.Sensor;

/**
 * Samples all acceleration axes the way MagnetometerDetector samples the field.
 */
public class AccelerometerDetector extends MagnetometerDetector {

    public AccelerometerDetector(int delay, int eventCount) {
        super(delay, eventCount);
    }

    @Override
    protected int getSensorType() {
        return Sensor.TYPE_ACCELEROMETER;
    }
}
