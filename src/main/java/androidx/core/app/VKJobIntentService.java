/*
 * Subclass of JobIntentService that keeps a SecurityException thrown while taking the next queued
 * work item from propagating and logs it instead; it also logs when the service is unbound. It
 * sits in the androidx.core.app package so it can override dequeueWork, which JobIntentService
 * declares package-private.
 */
package androidx.core.app;

import android.content.Intent;

import com.caldefen.android.internal.vguard.cache.VGLogManager;
import com.caldefen.android.internal.vguard.util.Config;

public abstract class VKJobIntentService extends JobIntentService {

    private final String CLASS_NAME = "VKJobIntentService";

    @Override
    JobIntentService.GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            VGLogManager.addLog("Misc", CLASS_NAME, CLASS_NAME + e.getMessage(), false);
            if (Config.dbHandler != null) {
                Config.dbHandler.addLog(null, "VKJobIntentService " + e.getMessage(), false);
            }
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Any exception from the logging or from the superclass call is caught and logged, and
        // false is returned in its place.
        try {
            if (Config.dbHandler != null) {
                Config.dbHandler.addLog(null, "onUnbinding VKJobIntentService ", false);
            }
            return super.onUnbind(intent);
        } catch (Exception e) {
            if (Config.dbHandler != null) {
                Config.dbHandler.addLog(null, "onUnbinding VKJobIntentService error " + e.getMessage(), false);
            }
        }
        return false;
    }
}
