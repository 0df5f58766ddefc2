/*
 * Forwards start, lock, stop, callback registration and fingerprint requests to the VosWrapper
 * that VosWrapper.getInstance returns for the given context. The two start overloads differ only
 * in also passing vmMemSize and vaMemSize. stop, callback registration and the fingerprint read
 * check the wrapper for null first, while start and lock call it directly.
 */
package vkey.android.vos;

import android.content.Context;

public class Vos {

    private final VosWrapper mVosWrapper;


    public Vos(Context ctx) {
        mVosWrapper = VosWrapper.getInstance(ctx);
    }


    public long start(final byte[] firmware,
                      final byte[] customerKey,
                      final int[] customerId,
                      final int[] customerFeature,
                      final byte[][] signatureKeyPtr) {
        return mVosWrapper.startVOS(firmware, customerKey, customerId, customerFeature, signatureKeyPtr);
    }


    public long start(final int vmMemSize,
                      final int vaMemSize,
                      final byte[] firmware,
                      final byte[] customerKey,
                      final int[] customerId,
                      final int[] customerFeature,
                      final byte[][] signatureKeyPtr) {
        return mVosWrapper.startVOS(vmMemSize, vaMemSize, firmware, customerKey, customerId, customerFeature, signatureKeyPtr);
    }


    public int lock() {
        return mVosWrapper.lockVOS();
    }


    public void stop() {
        if (mVosWrapper != null) {
            mVosWrapper.stopVOS();
        }
    }


    public VosWrapper getVosWrapper() {
        return mVosWrapper;
    }


    public void registerVosWrapperCallback(VosWrapper.Callback callback) {
        if (mVosWrapper != null) {
            mVosWrapper.registerCallback(callback);
        }
    }


    public byte[] getDeviceFingerprintHash() {
        if (mVosWrapper != null) {
            return mVosWrapper.getDeviceFingerprintHash();
        } else {
            // Returns an empty array rather than null when there is no wrapper.
            return new byte[]{};
        }
    }
}
