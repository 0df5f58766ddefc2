package vkey.android.vos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import vkey.android.vos.EmulatorDetection.MainEmulatorDetector;

/** The sensor emulator check as the native side calls it: detectBasicEmulator, then checkSensorResults. */
@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectionTest {

    private static final int[] TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD};

    @Test
    public void sensorsThatNeverChangeMarkAnEmulatorAndNoisyOnesARealDevice() {
        Context ctx = RuntimeEnvironment.getApplication();
        for (String feature : new String[] {PackageManager.FEATURE_SENSOR_ACCELEROMETER,
                PackageManager.FEATURE_SENSOR_GYROSCOPE, PackageManager.FEATURE_SENSOR_COMPASS}) {
            shadowOf(ctx.getPackageManager()).setSystemFeature(feature, true);
        }
        ShadowSensorManager sensors = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
        for (int type : TYPES) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        VosWrapper.getInstance(ctx);

        assertEquals(0, detect(sensors, false)); // noisy readings
        MainEmulatorDetector detector = ReflectionHelpers.getStaticField(VosWrapperBase.class, "emulatorDetector");
        assertEquals("0 0 0", detector.sensor1 + " " + detector.sensor2 + " " + detector.sensor3);

        assertEquals(1, detect(sensors, true)); // the same reading every time
    }

    /** Runs one detection on readings made here (150 rounds of 50 ms) and returns checkSensorResults. */
    private static int detect(ShadowSensorManager sensors, boolean constant) {
        assertEquals(0, (int) ReflectionHelpers.callStaticMethod(VosWrapperBase.class, "detectBasicEmulator"));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 150; i++) {
            float v = constant ? 9.81f : 9.81f + (i % 7) * 0.013f;
            for (int type : TYPES) {
                Sensor sensor = sensors.getSensorList(type).get(0);
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensor).setValues(new float[] {v, -v, v / 2}).setTimestamp(i).build(), sensor);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return ReflectionHelpers.callStaticMethod(VosWrapperBase.class, "checkSensorResults");
    }
}
