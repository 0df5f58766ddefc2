/*
 * Checks VGuardPermissionManager.requestPermission in three cases. A denied permission launches
 * VGuardPermissionActivity, which asks the system and reports once through the callback after the
 * result. An already granted permission is answered at once, with no activity. An empty list
 * yields the invalid_args error. The callback appends each answer, a PermissionResponse or an
 * error string, to answers, so each case is checked by its index.
 */
package com.caldefen.android.support.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VGuardPermissionManagerTest {

    /**
     * Grows by one entry per callback, in order; indexes 0, 1 and 2 belong to the three requests.
     */
    private final List<Object> answers = new ArrayList<>();
    private final PermissionResultCallback callback = new PermissionResultCallback() {
        @Override
        public void onResult(PermissionResponse permissionResponse) {
            answers.add(permissionResponse);
        }

        @Override
        public void onError(String error) {
            answers.add(error);
        }
    };

    @Test
    public void activityAsksAndReportsOnceThenAGrantedPermissionIsAnsweredAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION};
        // The permission is denied first, so the manager has to go through the activity.
        shadowOf(app).denyPermissions(perms);

        VGuardPermissionManager.requestPermission(app, perms, callback);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VGuardPermissionActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<VGuardPermissionActivity> controller =
                Robolectric.buildActivity(VGuardPermissionActivity.class, started).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(perms, asked.requestedPermissions);
        // No answer may arrive before the system's result.
        assertTrue(answers.isEmpty());

        // Acts as the user denying in the system dialog, using the request code the activity
        // chose.
        controller.get().onRequestPermissionsResult(asked.requestCode, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // Checked after destroy: exactly one answer, so finishing and destroying do not report a
        // second time.
        assertEquals(1, answers.size());
        assertFalse(((PermissionResponse) answers.get(0)).isGranted());

        shadowOf(app).clearNextStartedActivities(); // the system's permission dialog
        shadowOf(app).grantPermissions(perms);
        VGuardPermissionManager.requestPermission(app, perms, callback);
        // A granted permission needs no activity: nothing new is started and the answer is already
        // in.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(((PermissionResponse) answers.get(1)).isGranted());

        // An empty permission array is rejected through onError instead of with a response.
        VGuardPermissionManager.requestPermission(app, new String[0], callback);
        assertEquals("invalid_args", answers.get(2));
    }
}
