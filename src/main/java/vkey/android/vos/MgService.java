/*
 * Bound service whose onBind and binder method mCheck are both native; the static initializer
 * loads the native library before either can run.
 */
package vkey.android.vos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MgService extends Service {

    static {
        System.loadLibrary("vosWrapperEx");
    }

    private IBinder mBinder = new MgServiceStub();

    private class MgServiceStub extends IMgService.Stub {

        public MgServiceStub() {
        }

        @Override
        public native int mCheck(int index);
    }

    @Override
    public native IBinder onBind(Intent intent);
}
