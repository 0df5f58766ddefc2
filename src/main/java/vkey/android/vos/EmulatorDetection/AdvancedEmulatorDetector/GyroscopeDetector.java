package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import android.hardware.Sensor;

/**
 * Samples all rotation-rate axes the way MagnetometerDetector samples the field.
 */
public class GyroscopeDetector extends MagnetometerDetector {

    public GyroscopeDetector(int delay, int eventCount) {
        super(delay, eventCount);
    }

    @Override
    protected int getSensorType() {
        return Sensor.TYPE_GYROSCOPE;
    }
}
