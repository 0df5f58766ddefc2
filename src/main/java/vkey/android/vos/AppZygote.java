/*
 * Loads the native library during app-zygote preloading, so processes forked from that zygote
 * already have it loaded.
 */
package vkey.android.vos;

import android.app.ZygotePreload;
import android.content.pm.ApplicationInfo;

public class AppZygote implements ZygotePreload {
    public AppZygote() {
    }

    @Override
    public void doPreload(ApplicationInfo appInfo) {
        System.loadLibrary("vosWrapperEx");
    }
}
