/*
 * Gives one lazily created instance whose native methods, bound to the loadTA library, get a VM
 * handle, load and unload by token and service id, then release it.
 */
package vkey.android.vtap;

public class LoadTaWrapper {
   private static LoadTaWrapper instance=null;

    private LoadTaWrapper() {
    }

    public static LoadTaWrapper getInstance(){
        if(instance == null){
            instance = new LoadTaWrapper();
        }

        return instance;
    }

    static {
        // Runs at class initialization, before getInstance can return, so the native methods are
        // linked before any call.
        System.loadLibrary("loadTA");
    }

    public native long getVmHandle();
    public native int loadTA(long vmHandle, String path, int token, int serviceId);
    public native int unLoadTA(long vmHandle, int token, int serviceId);
    public native void releaseVmHandle();
}
