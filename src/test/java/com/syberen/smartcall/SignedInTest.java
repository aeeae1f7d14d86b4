/*
 * Helpers for tests with a signed-in account and a running SmartXService. register and signIn go
 * through Accounts. startService creates and starts the service; when an account is logged in, it
 * waits until the SDK has been given a licence key, sets the SIP user and reports a successful
 * registration to the service. It then hands the service's binder to Robolectric so that
 * bindService reaches it. destroyService tears the service down after each test.
 */
package com.syberen.smartcall;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.portsip.PortSipSdk;
import com.syberen.smartcall.services.SmartXService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import unnamed.AccountUtils;

/**
 * A user signed in with the stand-in server (as LoginVerifySMSActivity stores the reply) and,
 * when a test asks, SmartXService started as the app starts it, registered on the SIP server by
 * the service's own callback after the SDK's licence check has refused the key (the account set
 * on the engine by the test, as the service would after an accepted licence).
 */
public abstract class SignedInTest extends AppTest {

    protected ServiceController<SmartXService> serviceController;
    protected SmartXService service;
    protected PortSipSdk sdk;

    /** Signs a SIM number in on the stand-in server; the account exists there from then on. */
    protected String[] register(String sim) throws Exception {
        com.syberen.smartcall.model.VerifyResponseModel reply = Accounts.register(app, sim);
        // The account's id and secret, in that order.
        return new String[] {reply.getId(), reply.getSecret()};
    }

    protected void signIn(String sim) throws Exception {
        Accounts.signIn(app, sim);
    }

    /** Starts the service, lets the SIP server accept a signed-in user, and serves its binder. */
    protected SmartXService startService() {
        // startCommand(0, 1) passes flags 0 and start id 1.
        serviceController = Robolectric.buildService(SmartXService.class).create().startCommand(0, 1);
        service = serviceController.get();
        sdk = service.getSipSdk();
        // With no account logged in, there is no registration; only the binder is set up.
        if (AccountUtils.isLoggedIn(app)) {
            // Fails with AssertionError if no licence key reaches the SDK within 10 s.
            waitFor(() -> sdk.getLastLicenseKey() != null);
            Accounts.setSipUser(app, sdk);
            service.onRegisterSuccess("200 OK", 200);
        }
        // The binder is served for the service's component name.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SmartXService.class),
                service.onBind(new Intent(app, SmartXService.class)));
        return service;
    }

    @After
    public void destroyService() {
        if (serviceController != null) {
            serviceController.destroy();
        }
    }
}
