/*
 * Base class for app tests under RobolectricTestRunner. Before each test it starts and resets
 * SmartXServer, releases ResourceManager, grants every requested permission and registers
 * ContactsProviderStandIn for the contacts authority. After each test it clears static fields by
 * reflection, so that the next test starts with a fresh application. The waitFor helpers run the
 * main looper in step with real time, because server replies arrive on other threads. started,
 * nextStarted and launch read and run the intents the app starts.
 */
package com.syberen.smartcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.ContactsProviderStandIn;
import standin.SmartXServer;
import standin.StandInBillingService;
import unnamed.ResourceManager;

/**
 * Runs the app under Robolectric against the stand-in server, the way the launcher runs it, and
 * clears the app's static state after each test so that tests don't see each other's accounts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void startServer() throws Exception {
        SmartXServer.start();
        SmartXServer.reset();
        // The application built its client before the server's address was known.
        ResourceManager.getInstance().release();
        app = RuntimeEnvironment.getApplication();
        // The user has granted what the app asks for.
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Every permission the manifest requests is granted at once, so no permission prompt ever
        // appears.
        shadowOf(app).grantPermissions(permissions);
        // Robolectric has no contacts provider: the stand-in serves the rows a test gives it.
        ContactsProviderStandIn.clear();
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    @After
    public void clearStaticState() throws Exception {
        // Released after the test as well as before, so no client outlives the application it was
        // built for.
        ResourceManager.getInstance().release();
        // Nulling a singleton field makes its next use build a new instance for the new
        // application; a field name that does not exist throws NoSuchFieldException and fails the
        // test.
        setStatic(Class.forName("unnamed.AppPreferences"), "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        StandInBillingService.reset();
        // ACRA (BaseApplication) keeps the first application and chains its crash handler.
        while (Thread.getDefaultUncaughtExceptionHandler() instanceof org.acra.ErrorReporter) {
            // Each ErrorReporter keeps the handler it replaced in mDfltExceptionHandler; unwinding
            // one per round restores the handler that was there before the first one.
            Field previous = org.acra.ErrorReporter.class.getDeclaredField("mDfltExceptionHandler");
            previous.setAccessible(true);
            Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) previous.get(Thread.getDefaultUncaughtExceptionHandler()));
        }
        setStatic(org.acra.ACRA.class, "mApplication", null);
        setStatic(org.acra.ACRA.class, "errorReporterSingleton", null);
        // The SIP service's receivers remember the last network and the first service they served.
        setStatic(Class.forName("com.syberen.smartcall.receivers.ConnectionChangeReceiver"), "lastNetworkType", -1);
        setStatic(Class.forName("com.syberen.smartcall.receivers.ConnectionChangeReceiver"), "lastNetworkSubtype", -1);
        setStatic(Class.forName("com.syberen.smartcall.audiobluetooth.AudioInOutChangeReceiver"), "instance", null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds
     * (server replies arrive on other threads).
     */
    protected static void waitFor(BooleanSupplier condition) {
        // Allows 10 s, then checks once more and throws AssertionError if the condition still
        // fails.
        waitFor(condition, 10000);
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting");
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    protected static void waitFor(BooleanSupplier condition, long millis) {
        // Each round moves the looper's clock 20 ms and sleeps 20 ms of real time, so the two
        // clocks stay roughly together; a condition that already holds returns after one round.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that comes true in the
            // last round still counts; the wait can overrun by one round.
            if (System.currentTimeMillis() > end) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app started, checked to be of that class. */
    protected Intent started(Class<?> type) {
        // The intent is consumed, so a second call checks the start after this one.
        Intent intent = nextStarted();
        org.junit.Assert.assertNotNull("nothing started", intent);
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        // Pops the next intent started through the application's shadow; null once none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // The component must be named in the intent; the controller is not kept, so nothing
        // destroys this activity after the test.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
