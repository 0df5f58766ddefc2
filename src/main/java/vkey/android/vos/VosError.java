package vkey.android.vos;

/**
 * Out-parameter of the VOS natives: the native side writes the error code of the call into
 * errorCode (0 when the call succeeded).
 */
public class VosError {

    private int errorCode;

    public VosError() {
    }

    public int getErrorCode() {
        return errorCode;
    }
}
