package com.caldefen.android.vtap;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.caldefen.android.vguard.BehindLicence;
import com.caldefen.android.vguard.VGuard;
import com.caldefen.android.vguard.VGuardFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VTapSetupTest {

    @Test
    public void setupReportsTheVosFailureWhenTheLicenceIsRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BehindLicence.Broadcasts broadcasts = new BehindLicence.Broadcasts();
        broadcasts.register(app, "vkey.android.vtap.VTAP_SETUP");

        VTapFactory.getInstance(app).setupVTap();

        Intent setup = broadcasts.await("vkey.android.vtap.VTAP_SETUP", i -> true);
        assertEquals(40203, setup.getIntExtra("vkey.android.vtap.VTAP_SETUP_STATUS", 0));
        VGuard vGuard = VGuardFactory.getInstance();
        if (vGuard != null) {
            vGuard.destroy();
        }
    }
}
