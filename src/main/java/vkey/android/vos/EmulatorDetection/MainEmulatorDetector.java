/*
 * Combines a synchronous basic check with asynchronous sensor-based checks and exposes the
 * combined verdict. detectStart runs BasicEmulatorDetector at once, then posts work to the main
 * thread that wraps accelerometer, gyroscope and magnetometer detectors in EmulatorDetector,
 * starting each one only if its valid count is nonzero. Callbacks later set sensor1 to sensor3 and
 * isAdvancedEmulator, so getters called earlier reflect only the basic result and any sensors that
 * have finished.
 */
package vkey.android.vos.EmulatorDetection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.AccelerometerDetector;
import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.Callback;
import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.EmulatorDetector;
import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.GyroscopeDetector;
import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.MagnetometerDetector;

public class MainEmulatorDetector {

    /**
     * isAdvancedEmulator is only ever set to true, so one sensor reporting an emulator is enough.
     * advancedNotAvailable stays false until the posted Runnable runs.
     */
    boolean isBasicEmulator, isAdvancedEmulator, advancedNotAvailable;
    private Context ctx;
    // -3: not started, -2: sensor not usable, -1: detection running, 0: real device, 1: emulator
    public int sensor1,sensor2,sensor3;

    public MainEmulatorDetector(Context ctx){
        this.ctx = ctx;
        sensor1 = -3;
        sensor2 = -3;
        sensor3 = -3;
    }

    public void detectStart() {
        BasicEmulatorDetector myBasicDetector = new BasicEmulatorDetector(ctx);
        isBasicEmulator = myBasicDetector.detect();

        // Posted to the main Looper so the detectors' no-argument Handlers are created on a thread
        // that has a Looper. detectStart returns before any sensor work begins.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
        final PackageManager pkgManager = ctx.getPackageManager();
        final boolean hasAccl = pkgManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        final boolean hasGyro = pkgManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        final boolean hasMagn = pkgManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        // Advanced checks are skipped only when all three features are missing. If any one is
        // present, all three detectors are built, and each is gated by its own valid count below.
        if (!hasAccl && !hasGyro && !hasMagn) {
            advancedNotAvailable = true;
        } else {
            advancedNotAvailable = false;
            // For MagnetometerDetector these arguments mean a sample every 50 ms until 100 samples
            // are held, so its verdict arrives about 5 seconds after its first event.
            final AccelerometerDetector myAccl = new AccelerometerDetector(50, 100);
            final GyroscopeDetector myGyro = new GyroscopeDetector(50, 100);
            final MagnetometerDetector myMagn = new MagnetometerDetector(50, 100);

            final EmulatorDetector myAccDetector = new EmulatorDetector(myAccl);
            myAccDetector.setValidCount(ctx);
            if (myAccDetector.getValidCount() != 0) {
                // Set before detect so that a caller polling sensor1 sees the check as running
                // until onDetect or onError replaces the value.
                sensor1 = -1;
                myAccDetector.detect(ctx, new Callback() {
                    @Override
                    public void onDetect(boolean isEmulator) {
                        if (isEmulator == true) {
                            sensor1 = 1;
                            isAdvancedEmulator = true;
                        } else {
                            sensor1 = 0;
                        }
                    }

                    // An error marks the sensor -2, the same value as a sensor that is not
                    // usable.
                    @Override
                    public void onError(Exception e) {
                        sensor1 = -2;
                    }
                });
            }else{
                sensor1 = -2;
            }

            final EmulatorDetector myGyrDetector = new EmulatorDetector(myGyro);
            myGyrDetector.setValidCount(ctx);
            if (myGyrDetector.getValidCount() != 0) {
                sensor2 = -1;
                myGyrDetector.detect(ctx, new Callback() {
                    @Override
                    public void onDetect(boolean isEmulator) {
                        if (isEmulator == true) {
                            sensor2 = 1;
                            isAdvancedEmulator = true;
                        } else {
                            sensor2 = 0;
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        sensor2 = -2;
                    }
                });
            }else{
                sensor2 = -2;
            }

            final EmulatorDetector myMagDetector = new EmulatorDetector(myMagn);
            myMagDetector.setValidCount(ctx);
            if (myMagDetector.getValidCount() != 0) {
                sensor3 = -1;
                myMagDetector.detect(ctx, new Callback() {
                    @Override
                    public void onDetect(boolean isEmulator) {
                        if (isEmulator == true) {
                            sensor3 = 1;
                            isAdvancedEmulator = true;
                        } else {
                            sensor3 = 0;
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        sensor3 = -2;
                    }
                });
            }else{
                sensor3 = -2;
            }
        }
            }});
    }

    public boolean isAdvancedNotAvailable() {
        return advancedNotAvailable;
    }

    /**
     * Maps the boolean to 1 or 0, the same values sensor1 to sensor3 use for an emulator and a
     * real device.
     */
    public int isBasicEmulator() {
        if (isBasicEmulator == true)
            return 1;
        else
            return 0;
    }

    public boolean isAdvancedEmulator() {
        return isAdvancedEmulator;
    }

    /**
     * If the basic check found nothing but the accelerometer callback reported an emulator,
     * isAdvancedEmulator is true and this returns true. When none of the three features exists,
     * only the basic result counts.
     */
    public boolean isEmulator() {
        if (advancedNotAvailable) {
            return isBasicEmulator;
        } else {
            return isBasicEmulator || isAdvancedEmulator;
        }
    }
}
