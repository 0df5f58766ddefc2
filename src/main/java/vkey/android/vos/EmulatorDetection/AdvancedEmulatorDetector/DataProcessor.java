package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import android.util.Log;

/**
 * Judges a series of sensor samples. A real sensor is never perfectly still: its readings carry
 * noise from sample to sample. An emulated sensor repeats the same value, so a series in which
 * every axis stays constant counts as an emulator.
 */
public class DataProcessor {

    private static final String TAG = "DataProcessor";
    /** Largest spread of an axis that still counts as constant. */
    private static final float EPSILON = 1e-6f;

    public boolean isEmulator1D(float[] samples, String name) {
        boolean emulator = samples.length > 1 && isConstant(samples);
        Log.d(TAG, name + ": " + samples.length + " samples, emulator=" + emulator);
        return emulator;
    }

    /**
     * Each row is one reading; only the axes present in every row are compared.
     */
    public boolean isEmulator(float[][] samples, String name) {
        int axes = Integer.MAX_VALUE;
        for (float[] row : samples) {
            axes = Math.min(axes, row == null ? 0 : row.length);
        }
        boolean emulator = samples.length > 1 && axes > 0;
        for (int axis = 0; emulator && axis < axes; axis++) {
            float[] column = new float[samples.length];
            for (int i = 0; i < samples.length; i++) {
                column[i] = samples[i][axis];
            }
            emulator = isConstant(column);
        }
        Log.d(TAG, name + ": " + samples.length + " samples, emulator=" + emulator);
        return emulator;
    }

    private boolean isConstant(float[] values) {
        float min = values[0];
        float max = values[0];
        for (float value : values) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        return max - min <= EPSILON;
    }
}
