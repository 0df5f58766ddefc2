package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

/**
 * Result of one sensor detection.
 */
public interface Callback {

    void onDetect(boolean isEmulator);

    void onError(Exception e);
}
