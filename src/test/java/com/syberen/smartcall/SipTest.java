/*
 * Base class for SIP service and call-screen tests. Frames are paused before each test. The
 * helpers create an account, sign USER in, and start the service with a chosen intent while
 * serving its binder. registered chains signIn, startService and a reported registration in that
 * order. Activities opened through open are recorded, so deliver can send them new intents and
 * stopAll can destroy those still alive, then the service, then empty the service's static
 * contacts list.
 */
package com.syberen.smartcall;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.portsip.PortSipSdk;
import com.syberen.smartcall.model.VerifyResponseModel;
import com.syberen.smartcall.services.SmartXService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;


/**
 * Tests of the SIP service and the call screens: a user signed in with the stand-in server, the
 * service started as the system starts it, the screens bound to it as the system binds them.
 */
public abstract class SipTest extends AppTest {

    protected static final String USER = "+628123456789";

    protected SmartXService service;
    protected PortSipSdk sdk;
    private ServiceController<SmartXService> serviceController;
    /**
     * Every screen opened through open, in order; deliver and stopAll walk this list.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();

    /**
     * The incoming-call screens play their answer animation for as long as the call rings: frames
     * run only as the clock is moved, or idling the main looper would never end.
     */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** Makes a SmartCall account on the server as the SMS login does: a code sent, then verified. */
    protected VerifyResponseModel account(String login) throws Exception {
        return Accounts.register(app, login);
    }

    /** Signs USER in: the account's credentials kept as the login screen keeps them. */
    protected void signIn() throws Exception {
        Accounts.signIn(app, USER);
    }

    /** Starts the service as MonitoringService does, and lets the screens bind to it. */
    protected SmartXService startService() {
        return startService(new Intent(app, SmartXService.class));
    }

    protected SmartXService startService(Intent start) {
        // The given intent is what the service's start command receives, so a test can start it
        // with its own action or extras.
        serviceController = Robolectric.buildService(SmartXService.class, start).create().startCommand(0, 1);
        service = serviceController.get();
        sdk = service.getSipSdk();
        Intent bind = new Intent(app, SmartXService.class);
        // The binder is tied to this bind intent, so a screen must bind with an equal intent to
        // reach the service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SmartXService.class), service.onBind(bind));
        return service;
    }

    /**
     * Signs in, starts the service and waits until it stopped at the licence check; then sets the
     * account on the engine and plays the SIP server accepting the registration (the tests begin
     * behind the check).
     */
    protected void registered() throws Exception {
        // signIn must come first, so that the service finds an account and goes on to the licence
        // check; the wait fails after 10 s if it never gets there.
        signIn();
        startService();
        waitFor(() -> sdk.getLastLicenseKey() != null);
        Accounts.setSipUser(app, sdk);
        service.onRegisterSuccess("OK", 200);
    }

    /** Starts an activity from the intent the app gave, as the system would, and keeps it to destroy. */
    @SuppressWarnings("unchecked")
    protected <T extends android.app.Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        // A condition that already holds returns after one round, so this runs the looper for just
        // 20 ms of its clock.
        waitFor(() -> true, 50);
        return controller.get();
    }

    /** Delivers an intent to a started single-top screen, as the system does when it is in front. */
    protected void deliver(android.app.Activity activity, Intent intent) {
        // Matched by identity; an activity not opened through open receives nothing.
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity) {
                controller.newIntent(intent);
            }
        }
    }


    @After
    public void stopAll() throws Exception {
        for (ActivityController<?> controller : activities) {
            // A screen the test already destroyed is skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (serviceController != null) {
            serviceController.destroy();
        }
        // The service keeps the presence contacts it was asked about for the life of the process.
        Field contacts = SmartXService.class.getDeclaredField("contacts");
        contacts.setAccessible(true);
        ((List<?>) contacts.get(null)).clear();
    }
}
