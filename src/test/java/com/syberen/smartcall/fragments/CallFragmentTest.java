/*
 * Tests the call history tab, tab 0 of the home screen. Before each test two CallHistory rows are
 * saved, Ana's number at time 1000 and an unnamed number at 2000, and list is taken from the tab.
 * The list shows newest first, so position 1 is the call to +628111000002 and position 2 is Ana's.
 * pauseLoads and messageArrives let a test trigger the tab's background reload and hold it. This
 * is how the tests check actions taken while a reload or name lookup is still pending.
 */
package com.syberen.smartcall.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.SignedInAppTest;
import com.syberen.smartcall.activities.Dialer2Activity;
import com.syberen.smartcall.activities.HomeActivity;
import com.syberen.smartcall.activities.InCallAndOutGoingActivity;
import com.syberen.smartcall.activities.MessageChatActivity;
import com.syberen.smartcall.activities.VideoCallActivity;
import com.syberen.smartcall.services.SmartXService;
import com.syberen.smartcall.tables.CallHistory;
import com.syberen.smartcall.tables.MessageThread;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

import standin.ContactsProviderStandIn;

import static org.robolectric.Shadows.shadowOf;

public class CallFragmentTest extends SignedInAppTest {

    private ListView list;
    private HomeActivity home;

    @Before
    public void twoCallsInTheHistory() {
        call("Ana", "+628111000001", 1000);
        // An outgoing call is kept without a name.
        call("", "+628111000002", 2000);
        home = home(0);
        list = tab(home, CallFragment.class).getView().findViewById(R.id.msg_list_view);
    }

    /**
     * Saves a call from this account's SIM with an empty own name. The time is in epoch
     * milliseconds, so a larger value is newer.
     */
    private static void call(String name, String number, long time) {
        CallHistory h = new CallHistory();
        h.hisName = name;
        h.hisNumber = number;
        h.myNumber = SIM;
        h.myName = "";
        h.initTimestamp = new Date(time);
        h.save();
    }

    /** Holds the app's background loads until the test runs them. */
    private static PausedExecutorService pauseLoads() {
        PausedExecutorService loads = new PausedExecutorService();
        // AsyncTask work now queues on the paused executor until runAll runs it on the test
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(loads);
        return loads;
    }

    /** A message arrives: the history reloads. */
    private void messageArrives() {
        // sendBroadcastSync delivers before it returns, so the reload is queued once this call
        // ends.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(SmartXService.ACTION_MESSAGE_ARRIVED));
    }

    private int rows() {
        // Counts data rows only, leaving out header and footer views.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void listsTheCallsNewestFirstAndATapCallsTheNumber() {
        assertEquals(2, rows());
        list.performItemClick(null, 1, 0);
        Intent call = started(InCallAndOutGoingActivity.class);
        assertEquals("+628111000002", call.getStringExtra(InCallAndOutGoingActivity.paramRemotePhoneNumber));
    }

    @Test
    public void longPressMenuChatsCallsAndDeletes() {
        // Position 2 is Ana's call. Chat must open a thread recorded with her number.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        pick("Chat");
        long thread = started(MessageChatActivity.class).getLongExtra("message_thread_id_from_database", -1);
        assertEquals("+628111000001", MessageThread.findById(thread).hisNumber);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        pick("Video call");
        assertEquals("+628111000001", started(VideoCallActivity.class).getStringExtra(VideoCallActivity.EXTRA_REMOTE_PHONE_NUMBER));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        pick("Contact");
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, nextStarted().getAction());

        // Deleting position 1 removes the newer call from both the list and the store, leaving
        // Ana's.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        pick("Delete");
        assertEquals(1, rows());
        assertEquals("+628111000001", CallHistory.getAll().get(0).hisNumber);
        assertEquals(1, CallHistory.getAll().size());
    }

    @Test
    public void menuClearsTheHistoryAndTheButtonOpensTheDialPad() {
        // The menu item empties both the list and the stored history.
        shadowOf(home).clickMenuItem(R.id.clearAllHistory);
        assertEquals(0, rows());
        assertEquals(0, CallHistory.getAll().size());

        ViewGroup buttons = tab(home, CallFragment.class).getView().findViewById(R.id.message_container);
        // The first child of the button container opens the dial pad.
        buttons.getChildAt(0).performClick();
        started(Dialer2Activity.class);
    }

    @Test
    public void aRowPressedWhileAReloadIsUnderWayStandsForTheCallItShows() {
        PausedExecutorService loads = pauseLoads();
        // A new call and a message: the reload has read the calls, the list still shows the old ones.
        call("Budi", "+628111000003", 3000);
        messageArrives();
        loads.runAll();
        // In the freshly read order (3000, 2000, 1000), position 2 would be +628111000002, while
        // in the shown list it is Ana's call. The loop proves that Ana's call is the one deleted.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        pick("Delete");
        assertEquals(2, CallHistory.getAll().size());
        for (CallHistory left : CallHistory.getAll()) {
            assertNotEquals("+628111000001", left.hisNumber);
        }
    }

    @Test
    public void clearAllWhileTheCallsOrTheirNamesAreStillLoading() {
        // This name for Ana's number makes the reloaded rows start name lookups of their own.
        ContactsProviderStandIn.addContact("Ana Maria", "+628111000001");
        PausedExecutorService loads = pauseLoads();
        // The rows shown again look their names up.
        messageArrives();
        // The first runAll runs the reload and the pause lets rows draw and queue their lookups.
        // The history is cleared while those lookups wait, and the second runAll runs them. The
        // list must stay empty afterwards.
        loads.runAll();
        waitFor(() -> false, 100);
        shadowOf(home).clickMenuItem(R.id.clearAllHistory);
        loads.runAll();
        waitFor(() -> false, 100);
        assertEquals(0, rows());

        // A home screen whose first load has not run yet.
        call("Ana", "+628111000001", 1000);
        HomeActivity early = home(0);
        shadowOf(early).clickMenuItem(R.id.clearAllHistory);
        loads.runAll();
        waitFor(() -> false, 100);
        list = tab(early, CallFragment.class).getView().findViewById(R.id.msg_list_view);
        assertEquals(0, rows());
    }
}
