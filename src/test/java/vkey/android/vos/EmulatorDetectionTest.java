/*
 * Checks through Robolectric shadows that the sensor emulator check reacts to the readings it is
 * fed. The first test registers an accelerometer, a gyroscope and a magnetometer. It runs the
 * VGuard start twice through dfpHash, once with varying readings and once with fixed ones, and
 * compares the two device fingerprint hashes. The second test drives a barometer detector and a
 * magnetometer detector directly and counts their verdicts over simulated time. Time moves only
 * when the main looper is idled, so every reading sent to the shadow sensor manager is followed by
 * idleFor.
 */
package vkey.android.vos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.caldefen.android.vguard.BehindLicence;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.BarometerDetector;
import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.BaseDetector;
import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.Callback;
import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.EmulatorDetector;
import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.MagnetometerDetector;
import vkey.android.vos.EmulatorDetection.MainEmulatorDetector;

/** The sensor emulator check as VGuard's start runs it: the V-OS's init starts it, the device fingerprint takes its verdicts. */
@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectionTest {

    /**
     * The sensor types dfpHash feeds. A sensor of each type must be added before dfpHash runs,
     * because it takes the first sensor in each type's list.
     */
    private static final int[] TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD};
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void sensorsThatNeverChangeGiveAnotherDeviceFingerprintThanNoisyOnes() throws Exception {
        for (String feature : new String[] {PackageManager.FEATURE_SENSOR_ACCELEROMETER,
                PackageManager.FEATURE_SENSOR_GYROSCOPE, PackageManager.FEATURE_SENSOR_COMPASS}) {
            // Each feature pairs with one entry of TYPES, in the same order.
            shadowOf(ctx.getPackageManager()).setSystemFeature(feature, true);
        }
        ShadowSensorManager sensors = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
        for (int type : TYPES) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }

        byte[] noisy = dfpHash(sensors, false);
        // The constant run comes second, so the static detector field read below holds the state
        // left by it.
        byte[] constant = dfpHash(sensors, true);

        MainEmulatorDetector detector = ReflectionHelpers.getStaticField(VosWrapperBase.class, "emulatorDetector");
        // All three sensor fields must read 1 after the constant run.
        assertEquals("1 1 1", detector.sensor1 + " " + detector.sensor2 + " " + detector.sensor3);
        // Readings that never change must lead to a different fingerprint hash than readings that
        // vary.
        assertFalse(Arrays.equals(noisy, constant));
    }

    @Test
    public void readingsFasterThanTheDelayAreStillSampledOncePerDelay() {
        ShadowSensorManager sensors = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
        int[] types = {Sensor.TYPE_PRESSURE, Sensor.TYPE_MAGNETIC_FIELD};
        BaseDetector[] detectors = {new BarometerDetector(50, 20), new MagnetometerDetector(50, 20)};
        for (int i = 0; i < types.length; i++) {
            Sensor sensor = ShadowSensor.newInstance(types[i]);
            sensors.addSensor(sensor);
            // This is a one-element array so the anonymous callback can count verdicts. It starts
            // at zero again for each sensor type.
            final int[] verdicts = {0};
            new EmulatorDetector(detectors[i]).detect(ctx, new Callback() {
                @Override
                public void onDetect(boolean isEmulator) {
                    verdicts[0]++;
                }

                @Override
                public void onError(Exception e) {
                    // Any error from the detector fails the test at once, with the detector's
                    // message.
                    fail(e.getMessage());
                }
            });
            // a reading every 10 ms; 20 samples 50 ms apart take 1000 ms
            for (int ms = 0; ms < 1100; ms += 10) {
                // This is checked before each send. At ms = 990, 99 readings have gone out over
                // 990 ms of looper time, and no verdict may exist yet. At ms = 1000 exactly one
                // must exist, and it must still be one at 1090, so the detector answers only once,
                // however many readings follow.
                assertEquals("sensor " + types[i] + " after " + ms + " ms", ms < 1000 ? 0 : 1, verdicts[0]);
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensor).setValues(new float[] {ms, -ms, ms / 2f}).setTimestamp(ms).build(), sensor);
                // Idling 10 ms per reading makes readings arrive five times as often as the 50 ms
                // delay.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        }
    }

    /** Starts VGuard in a new process (the V-OS initialises), sends readings (150 rounds of 50 ms), returns the DFP hash. */
    private byte[] dfpHash(ShadowSensorManager sensors, boolean constant) throws Exception {
        // Clearing the singleton makes getInstance build a new wrapper, so each call starts
        // without the previous run's state.
        ReflectionHelpers.setStaticField(VosWrapper.class, "instance", null);
        BehindLicence start = new BehindLicence();
        try {
            start.start(ctx, BehindLicence.profile(new JSONArray()), BehindLicence.signatureData(new JSONObject()));
            for (int i = 0; i < 150; i++) {
                // In the varying run, (i % 7) * 0.013 repeats every 7 rounds; for example, i = 3
                // gives 9.849. The constant run sends 9.81 every round.
                float v = constant ? 9.81f : 9.81f + (i % 7) * 0.013f;
                for (int type : TYPES) {
                    Sensor sensor = sensors.getSensorList(type).get(0);
                    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                            .setSensor(sensor).setValues(new float[] {v, -v, v / 2}).setTimestamp(i).build(), sensor);
                }
                // Each round advances the looper 50 ms, so 150 rounds cover 7500 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            // The hash is read while VGuard is still started, before stop runs in the finally
            // block.
            return VosWrapper.getInstance(ctx).getDeviceFingerprintHash();
        } finally {
            // Stopping in finally lets the next call start again even when start or the readings
            // threw.
            start.stop();
        }
    }
}
