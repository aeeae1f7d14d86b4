package com.syberen.smartcall.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.portsip.sipsample.util.SettingConfig;
import com.portsip.sipsample.util.UserInfo;
import com.syberen.smartcall.R;
import com.syberen.smartcall.SipTest;

import org.junit.Test;

import unnamed.ActivationPrefs;

public class SmartXServiceTest extends SipTest {

    @Test
    public void signedInServiceFetchesSipSettingsAndStopsAtTheLicenceCheck() throws Exception {
        signIn();
        startService();
        waitFor(() -> sdk.getLastLicenseKey() != null);

        UserInfo user = SettingConfig.getUserInfo(app);
        assertEquals(ActivationPrefs.getUserId(), user.getUserName());
        assertEquals("localhost", user.getSipServer());
        assertEquals(5060, user.getSipPort());
        assertEquals(app.getString(R.string.offline) + ":" + app.getString(R.string.license_key_is_wrong),
                service.getStatusText());
        assertFalse(sdk.isRegisterRequested());
        assertFalse(service.isRegistered());
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
