package com.caldefen.android.support.permission;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.caldefen.android.support.content.ContextCompat;

/**
 * Invisible activity started by {@link VGuardPermissionManager}: asks Android for the permissions
 * in its intent, reports the answer to the waiting callback and finishes. It must be declared in
 * the app's manifest.
 */
public class VGuardPermissionActivity extends Activity {

    private static final int REQUEST_CODE = 0x5647;

    private String[] mPermissions;
    private int mRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mPermissions = intent.getStringArrayExtra(VGuardPermissionManager.EXTRA_PERMISSIONS);
        mRequestId = intent.getIntExtra(VGuardPermissionManager.EXTRA_REQUEST_ID, 0);

        if (mPermissions == null || mPermissions.length == 0) {
            VGuardPermissionManager.deliver(mRequestId, null, VGuardPermissionManager.ERROR_INVALID_ARGS);
            finish();
            return;
        }
        // After a re-creation the pending request still answers this activity, so it is not
        // asked again.
        if (savedInstanceState == null) {
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(mPermissions, REQUEST_CODE);
            } else {
                report();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An interrupted request comes back empty; the current state is reported then.
        if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0) {
            report();
        } else {
            VGuardPermissionManager.deliver(mRequestId, new PermissionResponse(permissions, grantResults), null);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Finished before the user answered: the caller still gets the state as it stands.
        if (isFinishing() && mPermissions != null) {
            VGuardPermissionManager.deliver(mRequestId, currentState(), null);
        }
        super.onDestroy();
    }

    private void report() {
        VGuardPermissionManager.deliver(mRequestId, currentState(), null);
        finish();
    }

    private PermissionResponse currentState() {
        int[] grantResults = new int[mPermissions.length];
        for (int i = 0; i < mPermissions.length; i++) {
            grantResults[i] = ContextCompat.checkSelfPermission(this, mPermissions[i]);
        }
        return new PermissionResponse(mPermissions, grantResults);
    }
}
