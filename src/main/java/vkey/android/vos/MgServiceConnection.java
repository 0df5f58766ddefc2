/*
 * Service connection and Runnable whose connect callback and run are native, after the static
 * initializer loads the library; disconnects are ignored.
 */
package vkey.android.vos;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class MgServiceConnection implements ServiceConnection, Runnable{
    static {
        System.loadLibrary("vosWrapperEx");
    }

    @Override
    public native void onServiceConnected(ComponentName className, IBinder service);

    @Override
    public void onServiceDisconnected(ComponentName className) { }

    @Override
    public native void run();
}
