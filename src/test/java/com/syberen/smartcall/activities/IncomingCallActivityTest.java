/*
 * Drives the incoming-call flow from end to end. The service is fed an INVITE through
 * onInviteIncoming, and the tests then answer the call, reject it, let the caller hang up, fill
 * every line, or close it while the caller's name is being looked up. ring brings up a ringing
 * screen and passes the session id back through a one-element array. onlyRow checks the single
 * call-history row that each flow must leave. The assertions cover the SDK's session state, the
 * CallHistory row, the activities started and the notifications posted, which are found by tag
 * through notification.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.portsip.sipsample.util.Line;
import com.syberen.smartcall.R;
import com.syberen.smartcall.SipTest;
import com.syberen.smartcall.tables.CallHistory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;
import java.time.Duration;

import standin.ContactsProviderStandIn;

public class IncomingCallActivityTest extends SipTest {

    /**
     * The caller's number without a sip: prefix or host. ring builds the SIP URI from it, and the
     * missed-call notification tag is this number with "100" appended.
     */
    private static final String CALLER = "628555000222";

    /** Plays the SIP server offering a call from CALLER; returns the screen the service opened. */
    private IncomingCallActivity ring(long[] sid) throws Exception {
        registered();
        // The SDK session must exist before the service hears of the INVITE, because the service
        // acts on that session id. sid[0] carries the id back because the method already returns
        // the screen.
        sid[0] = sdk.newIncomingSession("sip:" + CALLER + "@localhost", false);
        service.onInviteIncoming(sid[0], "Ani", "sip:" + CALLER + "@localhost", "", "sip:" + USER + "@localhost",
                "PCMU", "", true, false);
        // The service is expected to have started IncomingCallActivity itself. The screen is
        // opened from that started intent, so it reads the same extras the service put in.
        IncomingCallActivity screen = open(started(IncomingCallActivity.class));
        // The number is the user part of the SIP URI, and the name is the display name passed to
        // onInviteIncoming.
        assertEquals(CALLER, ((TextView) screen.findViewById(R.id.incoming_call_number_textview)).getText().toString());
        assertEquals("Ani", ((TextView) screen.findViewById(R.id.incoming_call_name_textview)).getText().toString());
        return screen;
    }

    /**
     * Asserts that exactly one history row exists before returning it, so a duplicate row written
     * by any step fails here.
     */
    private CallHistory onlyRow() {
        assertEquals(1, CallHistory.getAll().size());
        return CallHistory.getAll().get(0);
    }

    @Test
    public void answeringARingingCallConnectsIt() throws Exception {
        long[] sid = new long[1];
        IncomingCallActivity screen = ring(sid);
        assertEquals(3, onlyRow().callStatus); // incoming, not answered yet

        // Answering must do three things: answer the SDK session, finish the ringing screen, and
        // start the in-call screen with the same session id.
        screen.findViewById(R.id.incoming_call_answer_button).performClick();
        assertTrue(sdk.getSession(sid[0]).isAnswered());
        assertTrue(screen.isFinishing());
        Intent inCall = started(InCallAndOutGoingActivity.class);
        assertEquals(sid[0], inCall.getLongExtra(InCallAndOutGoingActivity.paramCallSessionId, -1));
        InCallAndOutGoingActivity call = open(inCall);
        // The history row turns to answered only when the SIP server reports the session
        // connected. That is why status 4 and the start timestamp are checked after
        // onInviteConnected and not right after the click.
        service.onInviteConnected(sid[0]);
        assertEquals(4, onlyRow().callStatus); // incoming, answered
        assertNotNull(onlyRow().startTimestamp);
        assertEquals(CALLER, ((TextView) call.findViewById(R.id.in_call_and_outgoing_call_number_textview)).getText().toString());
        assertEquals(app.getString(R.string.incoming_call_type),
                ((TextView) call.findViewById(R.id.in_call_and_outgoing_call_calltype_textview)).getText().toString());
    }

    @Test
    public void rejectingEndsTheCallAsBusyAndTellsTheCaller() throws Exception {
        long[] sid = new long[1];
        IncomingCallActivity screen = ring(sid);

        screen.findViewById(R.id.incoming_call_reject_button).performClick();
        // 486 is SIP's Busy Here response. The session is removed from the SDK as part of the
        // rejection.
        assertEquals(486, sdk.getLastRejectCode());
        assertFalse(sdk.hasSession(sid[0]));
        assertTrue(screen.isFinishing());
        assertEquals(6, onlyRow().callStatus);
        // Rejecting also sends the caller an out-of-dialog message. Its text is URL-encoded, so it
        // is decoded before checking that it contains the unanswered notice.
        assertEquals(CALLER, sdk.getLastOutOfDialogMessage().getTo());
        assertTrue(URLDecoder.decode(sdk.getLastOutOfDialogMessage().getText(), "UTF-8")
                .contains(app.getString(R.string.incoming_call_unanswered_notice)));
        // The line the call held is released, so no line still maps to the closed session.
        assertNull(service.findLineBySession(sid[0]));
    }

    @Test
    public void anUnansweredCallLeavesAMissedCallNoticeThatCallsBack() throws Exception {
        long[] sid = new long[1];
        IncomingCallActivity screen = ring(sid);

        // The caller hanging up happens in two steps: the SDK drops the session, then the service
        // is told. The one-second idle lets work posted to the main looper finish the screen.
        sdk.closeSession(sid[0]);
        service.onInviteClosed(sid[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        assertEquals(3, onlyRow().callStatus); // stays a missed call

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification missed = notification(nm, CALLER + "100");
        assertNotNull("no missed-call notification", missed);
        assertTrue(missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .startsWith(app.getString(R.string.call_call_missed_notif)));
        // The call-back action must be the notification's first action.
        Notification.Action callBack = missed.actions[0];
        assertEquals(app.getString(R.string.call_action_string_in_notification), callBack.title.toString());

        // Firing the action's pending intent dials the caller back. The result is one outgoing
        // session to CALLER, and the missed-call notice is cancelled.
        callBack.actionIntent.send();
        Intent back = started(InCallAndOutGoingActivity.class);
        open(back);
        assertEquals(1, sdk.getSessions().size());
        assertEquals(CALLER, sdk.getSessions().get(0).getRemote());
        assertNull("the call back clears the notice", notification(nm, CALLER + "100"));
    }

    @Test
    public void aCallWhileEveryLineIsBusyIsTurnedAwayAsMissed() throws Exception {
        registered();
        // Each of the Line.MAX_LINES lines gets a ringing call from a distinct number, made by
        // appending the loop index. The next INVITE therefore finds no free line.
        for (int i = 0; i < Line.MAX_LINES; i++) {
            String caller = "sip:62855500100" + i + "@localhost";
            service.onInviteIncoming(sdk.newIncomingSession(caller, false), "", caller, "", USER, "PCMU", "", true, false);
        }
        long sid = sdk.newIncomingSession("sip:" + CALLER + "@localhost", false);
        service.onInviteIncoming(sid, "", "sip:" + CALLER + "@localhost", "", USER, "PCMU", "", true, false);

        // The extra call is refused with 486 and its session dropped. It still gets a missed-call
        // notice and its own history row, which gives MAX_LINES + 1 rows.
        assertEquals(486, sdk.getLastRejectCode());
        assertFalse(sdk.hasSession(sid));
        assertNotNull(notification(app.getSystemService(NotificationManager.class), CALLER + "100"));
        assertEquals(Line.MAX_LINES + 1, CallHistory.getAll().size());
    }

    @Test
    public void aCallGivenUpWhileTheCallerIsLookedUpClosesCleanly() throws Exception {
        registered();
        // The contact is stored with a leading "+" and the SIP URI has none, so the lookup has to
        // match across that difference. When it finishes, the screen shows "Ani Wijaya" in place
        // of the SIP display name "Ani".
        ContactsProviderStandIn.addContact("Ani Wijaya", "+" + CALLER);
        long sid = sdk.newIncomingSession("sip:" + CALLER + "@localhost", false);
        service.onInviteIncoming(sid, "Ani", "sip:" + CALLER + "@localhost", "", "sip:" + USER + "@localhost",
                "PCMU", "", true, false);
        Intent ringing = started(IncomingCallActivity.class);
        ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class, ringing).setup();
        TextView name = screen.get().findViewById(R.id.incoming_call_name_textview);
        // Waiting for the looked-up name proves the lookup has completed before the call is given
        // up.
        waitFor(() -> "Ani Wijaya".contentEquals(name.getText()));
        // The ringing call's notice is tapped, and the caller gives up at once.
        screen.newIntent(ringing);
        // The session closes right after the new intent arrives, while the screen is still alive
        // and holds the lookup's result.
        sdk.closeSession(sid);
        service.onInviteClosed(sid);
        screen.pause().stop().destroy();
        // A condition that is never true just lets time pass, so any late work from the destroyed
        // screen runs. The test passes as long as nothing throws.
        waitFor(() -> false, 300);
    }

    /**
     * Returns the active notification with the given tag, or null when none is posted. Callers use
     * it to assert both that a notice is present and that it is gone.
     */
    private static Notification notification(NotificationManager nm, String tag) {
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (tag.equals(n.getTag())) {
                return n.getNotification();
            }
        }
        return null;
    }
}
