package com.syberen.smartcall.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.SignedInAppTest;
import com.syberen.smartcall.activities.Dialer2Activity;
import com.syberen.smartcall.activities.HomeActivity;
import com.syberen.smartcall.activities.InCallAndOutGoingActivity;
import com.syberen.smartcall.activities.MessageChatActivity;
import com.syberen.smartcall.activities.VideoCallActivity;
import com.syberen.smartcall.tables.CallHistory;
import com.syberen.smartcall.tables.MessageThread;

import org.junit.Before;
import org.junit.Test;

import java.util.Date;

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

    private static void call(String name, String number, long time) {
        CallHistory h = new CallHistory();
        h.hisName = name;
        h.hisNumber = number;
        h.myNumber = SIM;
        h.myName = "";
        h.initTimestamp = new Date(time);
        h.save();
    }

    private int rows() {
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

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        pick("Delete");
        assertEquals(1, rows());
        assertEquals("+628111000001", CallHistory.getAll().get(0).hisNumber);
        assertEquals(1, CallHistory.getAll().size());
    }

    @Test
    public void menuClearsTheHistoryAndTheButtonOpensTheDialPad() {
        shadowOf(home).clickMenuItem(R.id.clearAllHistory);
        assertEquals(0, rows());
        assertEquals(0, CallHistory.getAll().size());

        ViewGroup buttons = tab(home, CallFragment.class).getView().findViewById(R.id.message_container);
        buttons.getChildAt(0).performClick();
        started(Dialer2Activity.class);
    }
}
