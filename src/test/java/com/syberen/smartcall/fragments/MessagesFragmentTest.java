/*
 * Tests the messages tab, tab 2 of the home screen. The thread helper saves a MessageThread and
 * one message with the same time: Ana's at 1000 and Budi's at 2000. Threads are listed newest
 * first, so position 1 is Budi's thread and position 2 is Ana's. Later tests use a paused
 * AsyncTask executor to decide when thread loads and contact lookups run.
 */
package com.syberen.smartcall.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.SignedInAppTest;
import com.syberen.smartcall.activities.HomeActivity;
import com.syberen.smartcall.activities.MessageChatActivity;
import com.syberen.smartcall.activities.SearchActivity;
import com.syberen.smartcall.tables.LastMessageThread;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

import standin.ContactsProviderStandIn;

public class MessagesFragmentTest extends SignedInAppTest {

    private long older;
    private long newer;
    private HomeActivity home;
    private ListView list;

    @Before
    public void twoThreads() {
        older = thread("+628111000001", "Ana", "hello", 1000);
        newer = thread("+628111000002", "Budi", "see you", 2000);
        home = home(2);
        list = tab(home, MessagesFragment.class).getView().findViewById(R.id.msg_list_view);
    }

    /**
     * Returns the thread's database id, which is compared with the id the chat screen receives.
     */
    private static long thread(String number, String name, String text, long time) {
        MessageThread thread = new MessageThread(number, name, SIM, "", new Date(time));
        thread.save();
        MessageItem item = new MessageItem();
        item.messageThread = thread;
        item.message = text;
        item.timestamp = new Date(time);
        item.messageStatus = 3;
        item.save();
        return thread.getId();
    }

    private int rows() {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void listsTheThreadsNewestFirstAndATapOpensOne() {
        assertEquals(2, rows());
        // Position 2 is the older thread, Ana's.
        list.performItemClick(null, 2, 0);
        assertEquals(older, started(MessageChatActivity.class).getLongExtra("message_thread_id_from_database", -1));
    }

    @Test
    public void longPressMenuOpensAndDeletesAThread() {
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        pick("Open");
        assertEquals(newer, started(MessageChatActivity.class).getLongExtra("message_thread_id_from_database", -1));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        // Deleting position 1 removes Budi's thread, leaving only the older one in
        // LastMessageThread.
        pick("Delete");
        assertEquals(1, rows());
        assertEquals(older, LastMessageThread.getAll().get(0).threadID);
        assertEquals(1, LastMessageThread.getAll().size());
    }

    @Test
    public void menuClearsTheThreadsAndTheButtonSearchesForAMessage() {
        shadowOf(home).clickMenuItem(R.id.clearAllThread);
        assertEquals(0, rows());
        assertEquals(0, LastMessageThread.getAll().size());

        ViewGroup buttons = tab(home, MessagesFragment.class).getView().findViewById(R.id.message_container);
        buttons.getChildAt(0).performClick();
        // The first button opens search with param_open_as 1.
        assertEquals(1, started(SearchActivity.class).getIntExtra("param_open_as", -1));
    }

    private String shown(int position, int view) {
        // Builds a fresh row from the adapter, so it reads what the adapter would draw now,
        // whichever children are laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(view)).getText().toString();
    }

    @Test
    public void aThreadShowsItsNewestMessage() {
        // The reply at 3000 makes Ana's thread the newest. After the reload it moves to position 1
        // showing the reply, and Budi's thread moves to 2 with its own last message.
        MessageItem reply = new MessageItem();
        reply.messageThread = MessageThread.findById(older);
        reply.message = "on my way";
        reply.timestamp = new Date(3000);
        reply.save();
        ((MessagesFragment) tab(home, MessagesFragment.class)).loadThreads();
        waitFor(() -> false, 300);
        assertEquals("on my way", shown(1, R.id.message_textview));
        assertEquals("see you", shown(2, R.id.message_textview));
    }

    @Test
    public void aContactFoundAfterAThreadIsDeletedNamesItsOwnThread() {
        // A contact name for Ana's number, so each drawn row queues a lookup that the paused
        // executor holds.
        ContactsProviderStandIn.addContact("Ana Putri", "+628111000001");
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ((MessagesFragment) tab(home, MessagesFragment.class)).loadThreads();
        background.runAll();
        waitFor(() -> false, 100); // the rows are drawn, each looking its contact up

        // Budi's thread at position 1 is deleted while the lookups wait. After they run, Ana's
        // thread sits at position 1 and must show her contact name, so each lookup's result lands
        // on the thread it was made for.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        pick("Delete");
        background.runAll();
        waitFor(() -> false, 100);
        assertEquals(1, rows());
        assertEquals("Ana Putri", shown(1, R.id.name_textview));
    }
}
