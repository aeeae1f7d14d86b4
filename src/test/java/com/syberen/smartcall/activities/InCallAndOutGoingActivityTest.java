/*
 * Robolectric tests of the call screen against the SIP engine, with SipTest supplying sdk,
 * service, registration and sign-in. Calls are driven through the UI and then through the
 * service's callbacks. dialPad and dial go from home's call tab through the dial pad to the
 * outgoing call screen. touch and pinch build raw multi-touch events for the video preview. The
 * last two tests tear screens down while asynchronous work is pending and check that nothing keeps
 * running or crashes.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.portsip.PortSipSdk;
import com.syberen.smartcall.Accounts;
import com.syberen.smartcall.R;
import com.syberen.smartcall.SipTest;
import com.syberen.smartcall.fragments.CallFragment;
import com.syberen.smartcall.services.SmartXService;
import com.syberen.smartcall.tables.CallHistory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.ContactsProviderStandIn;

public class InCallAndOutGoingActivityTest extends SipTest {

    /**
     * Kept without the plus sign, the form the dial pad types and the call and history record.
     */
    private static final String FRIEND = "628555000111";

    /** Opens the dial pad from the call tab's dial button. */
    private Dialer2Activity dialPad() throws Exception {
        HomeActivity home = open(new Intent(app, HomeActivity.class).putExtra(HomeActivity.EXTRA_PAGE, 0));
        // Only the call tab's fragment has the dial button; the last child of its message
        // container opens the dial pad.
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            if (tab instanceof CallFragment) {
                ViewGroup buttons = tab.getView().findViewById(R.id.message_container);
                buttons.getChildAt(buttons.getChildCount() - 1).performClick();
            }
        }
        return open(started(Dialer2Activity.class));
    }

    /** Dials the number on the call tab's dial pad and presses call; returns the call screen. */
    private InCallAndOutGoingActivity dial(String number) throws Exception {
        Dialer2Activity dialer = dialPad();
        for (char key : number.toCharArray()) {
            // Keys are searched under the content view, so each digit is a real button press.
            keyOf((ViewGroup) dialer.findViewById(android.R.id.content), String.valueOf(key)).performClick();
        }
        dialer.findViewById(R.id.dialer_call_button).performClick();
        Intent screen = started(InCallAndOutGoingActivity.class);
        // The dial pad must open the screen in outgoing mode.
        assertEquals(InCallAndOutGoingActivity.openModeOutgoing,
                screen.getIntExtra(InCallAndOutGoingActivity.paramOpenAsWhat, -1));
        return open(screen);
    }

    /**
     * Depth-first search among the group's descendants for a Button labelled label; the group
     * itself is never tested, and null means there is no such key.
     */
    private static View keyOf(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = keyOf((ViewGroup) child, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fails unless the engine holds exactly one session, then returns that session.
     */
    private PortSipSdk.CallSession onlySession() {
        List<PortSipSdk.CallSession> sessions = sdk.getSessions();
        assertEquals(1, sessions.size());
        return sessions.get(0);
    }

    @Test
    public void dialledCallRingsIsAnsweredCountsAndHangsUpIntoTheHistory() throws Exception {
        registered();
        account("+" + FRIEND); // the callee has a SmartCall number: the call is free
        InCallAndOutGoingActivity screen = dial(FRIEND);

        PortSipSdk.CallSession call = onlySession();
        assertEquals(FRIEND, call.getRemote());
        assertFalse(call.isVideo());
        assertEquals(FRIEND, text(screen, R.id.in_call_and_outgoing_call_number_textview));
        // The call type is settled asynchronously, so the test waits for the free-call label.
        waitFor(() -> text(screen, R.id.in_call_and_outgoing_call_calltype_textview)
                .equals(app.getString(R.string.incall_outgoing_free_type)));

        long sid = call.getId();
        // Calling the service's callbacks plays the remote side: ringing with 180, then answered,
        // then connected.
        service.onInviteRinging(sid, "Ringing", 180);
        assertEquals(app.getString(R.string.call_call_ringing), text(screen, R.id.in_call_and_outgoing_call_status_textview));
        service.onInviteAnswered(sid, "", FRIEND, "", USER, "PCMU", "", true, false);
        service.onInviteConnected(sid);
        assertEquals(app.getString(R.string.call_call_connected), text(screen, R.id.in_call_and_outgoing_call_status_textview));
        // The timer starts on connect; waiting until it reads 00:00:02 shows that it counts in
        // seconds.
        waitFor(() -> "00:00:02".equals(text(screen, R.id.in_call_and_outgoing_call_timer_textview)));

        screen.findViewById(R.id.in_call_and_outgoing_hangup_button).performClick();
        assertTrue(screen.isFinishing());
        // Hanging up ends the engine session, and the history then gets one row whose init, start
        // and end times are in order.
        assertFalse(sdk.hasSession(sid));
        List<CallHistory> history = CallHistory.getAll();
        assertEquals(1, history.size());
        CallHistory row = history.get(0);
        assertEquals(FRIEND, row.hisNumber);
        assertEquals(2, row.callStatus); // outgoing, answered, ended
        assertFalse(row.endTimestamp.before(row.startTimestamp));
        assertFalse(row.startTimestamp.before(row.initTimestamp));
    }

    @Test
    public void holdMuteSpeakerAndKeypadReachTheEngine() throws Exception {
        registered();
        InCallAndOutGoingActivity screen = dial("0215550123");
        long sid = onlySession().getId();
        service.onInviteConnected(sid);

        // Hold toggles: the first press holds the session and the second resumes it.
        screen.findViewById(R.id.in_call_and_outgoing_hold_button).performClick();
        assertTrue(sdk.isSessionHeld(sid));
        screen.findViewById(R.id.in_call_and_outgoing_hold_button).performClick();
        assertFalse(sdk.isSessionHeld(sid));

        screen.findViewById(R.id.in_call_and_outgoing_mute_button).performClick();
        // Mute reaches both the engine and the service's line record for the session.
        assertTrue(sdk.isMicrophoneMuted());
        assertTrue(service.findLineBySession(sid).getIsMuted());
        screen.findViewById(R.id.in_call_and_outgoing_speaker_button).performClick();
        assertTrue(sdk.isLoudspeakerOn());
        screen.findViewById(R.id.in_call_and_outgoing_speaker_button).performClick();
        assertFalse(sdk.isLoudspeakerOn());

        // The in-call keypad sends DTMF: the keys 5, star and cress give tones 5, 10 and 11 and
        // show 5*#.
        screen.findViewById(R.id.in_call_and_outgoing_dialer_button).performClick();
        View pad = screen.dialpadDialog.getView();
        pad.findViewById(R.id.dialer2_number_5).performClick();
        pad.findViewById(R.id.dialer2_number_star).performClick();
        pad.findViewById(R.id.dialer2_number_cress).performClick();
        assertEquals(Arrays.asList(5, 10, 11), sdk.getDtmfTones(sid));
        assertEquals("5*#", ((TextView) pad.findViewById(R.id.dialer2_number_view)).getText().toString());
    }

    @Test
    public void callsThatCannotBePlacedAreRefused() throws Exception {
        signIn();
        startService();
        // The service is started and has handed the engine a license key, but no SIP registration
        // exists yet.
        waitFor(() -> sdk.getLastLicenseKey() != null);
        InCallAndOutGoingActivity.startCall(app, "0215550123");
        // Without registration, the call screen finishes itself and shows the not-registered
        // warning.
        assertTrue(open(started(InCallAndOutGoingActivity.class)).isFinishing()); // not registered
        assertEquals(app.getString(R.string.warning_sip_not_connected_or_registered), ShadowToast.getTextOfLatestToast());

        Accounts.setSipUser(app, sdk);
        service.onRegisterSuccess("OK", 200);
        Dialer2Activity dialer = dialPad();
        // Once registered, pressing call with nothing typed starts no screen.
        dialer.findViewById(R.id.dialer_call_button).performClick();
        assertNull(nextStarted());

        // An empty number still opens the screen, which finishes at once with a call failure and
        // creates no session.
        InCallAndOutGoingActivity.startCall(app, "");
        InCallAndOutGoingActivity screen = open(started(InCallAndOutGoingActivity.class));
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.call_call_failure), ShadowToast.getTextOfLatestToast());
        assertTrue(sdk.getSessions().isEmpty());
    }

    /** A finger (or two, side by side) on the view at these x positions. */
    private static void touch(View view, long time, int action, float... xs) {
        // One pointer per x, with pointer ids 0 up to n-1, all at y 100.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 100;
        }
        // downTime and eventTime are the same; meta and button state are 0, x and y precision are
        // 1, and device, edge flags, source and flags are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers set down, spread from one distance apart to another, and lifted. */
    private static void pinch(View view, long time, float from, float to) {
        // Shifts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger stays at x 0, so the second finger's x is the distance between them:
        // from - 100 on touch down, then from, then to.
        touch(view, time, MotionEvent.ACTION_DOWN, 0);
        touch(view, time, MotionEvent.ACTION_POINTER_DOWN | second, 0, from - 100);
        touch(view, time + 10, MotionEvent.ACTION_MOVE, 0, from);
        touch(view, time + 20, MotionEvent.ACTION_MOVE, 0, to);
        touch(view, time + 30, MotionEvent.ACTION_POINTER_UP | second, 0, to);
        touch(view, time + 30, MotionEvent.ACTION_UP, 0);
    }

    @Test
    public void pinchesZoomTheLocalVideoFromWhereTheLastOneLeftIt() throws Exception {
        registered();
        View preview = dial("0215550123").findViewById(R.id.local_video_view);
        // Spreading from 500 to 1000 doubles the distance, for a scale of 2; the next pinch from
        // 500 to 750 multiplies that 2 by 1.5, giving 3 rather than restarting at 1.5.
        pinch(preview, 0, 500, 1000);
        assertEquals(2f, preview.getScaleX(), 0.01f);
        pinch(preview, 1000, 500, 750);
        assertEquals(3f, preview.getScaleY(), 0.01f);
    }

    @Test
    public void anAnsweredCallClosedBeforeTheServiceConnectsStopsItsClock() throws Exception {
        signIn();
        // The service does not come up before the answered call's screen is closed.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SmartXService.class));
        // An incoming call from FRIEND with session id 1 opens the call screen.
        InCallAndOutGoingActivity.startIncomingCall(app, FRIEND, 1);
        ActivityController<InCallAndOutGoingActivity> screen =
                Robolectric.buildActivity(InCallAndOutGoingActivity.class, started(InCallAndOutGoingActivity.class)).setup();
        TextView clock = screen.get().findViewById(R.id.in_call_and_outgoing_call_timer_textview);
        screen.pause().stop().destroy();
        // The clock's text at teardown; after three seconds of main looper time it must not have
        // changed.
        String shown = clock.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, clock.getText().toString());
    }

    @Test
    public void aCallClosedWhileItLooksUpTheContactClosesCleanly() throws Exception {
        registered();
        // With this contact present, the screen looks up a display name for the number.
        ContactsProviderStandIn.addContact("Budi", "+" + FRIEND);
        InCallAndOutGoingActivity.startCall(app, FRIEND);
        ActivityController<InCallAndOutGoingActivity> screen =
                Robolectric.buildActivity(InCallAndOutGoingActivity.class, started(InCallAndOutGoingActivity.class)).setup();
        // The name appears only once the asynchronous lookup has finished.
        waitFor(() -> "Budi".equals(text(screen.get(), R.id.in_call_and_outgoing_call_name_textview)));
        // The call's notice brings the screen back, and the screen is closed at once.
        screen.newIntent(new Intent(app, InCallAndOutGoingActivity.class)
                .putExtra(InCallAndOutGoingActivity.paramRemotePhoneNumber, FRIEND)
                .putExtra(InCallAndOutGoingActivity.paramOpenAsWhat, InCallAndOutGoingActivity.openModeNone)
                .putExtra(InCallAndOutGoingActivity.paramCallSessionId, onlySession().getId()));
        screen.pause().stop().destroy();
        // The pause lets any pending lookup or call work report back after the screen is gone.
        waitFor(() -> false, 300);
    }
}
