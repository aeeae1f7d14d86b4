/*
 * Drives the whole compose flow under a signed-in session. The home menu opens the new-message
 * screen, the only contact is picked, and text is typed and sent. The chat screen that opens is
 * then checked against what reached sdk and what was stored for the thread. Each screen is built
 * from the intent the previous one started, so the steps follow the app's own navigation order.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.SignedInTest;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.ContactsProviderStandIn;

public class NewMessageActivityTest extends SignedInTest {

    @Test
    public void pickingAContactAndTypingOpensTheChatWhichSendsTheText() throws Exception {
        signIn("+6281200000001");
        startService();
        ContactsProviderStandIn.addContact("Budi", "+6281200000002");

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(home.get()).clickMenuItem(R.id.home_menu_new_message);
        Intent compose = nextStarted();
        // The menu click can start other activities first, so started intents are consumed until
        // the one for NewMessageActivity turns up.
        while (!NewMessageActivity.class.getName().equals(compose.getComponent().getClassName())) {
            compose = nextStarted();
        }
        ActivityController<NewMessageActivity> screen = Robolectric.buildActivity(NewMessageActivity.class, compose).setup();
        NewMessageActivity activity = screen.get();
        ListView contacts = activity.findViewById(R.id.msg_list_view);
        // The contact list fills asynchronously, and exactly one row is expected because only Budi
        // was added.
        waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);

        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        assertEquals("Budi", ((TextView) activity.findViewById(R.id.name_textview)).getText().toString());
        ((TextView) activity.findViewById(R.id.new_message_edittext)).setText("Hi Budi");
        activity.findViewById(R.id.send_parent).performClick();

        ActivityController<MessageChatActivity> chat = Robolectric.buildActivity(MessageChatActivity.class, nextStarted()).setup();
        MessageThread thread = MessageThread.findByNumber("+6281200000002");
        waitFor(() -> sdk.getLastOutOfDialogMessage() != null);
        assertEquals("+6281200000002", sdk.getLastOutOfDialogMessage().getTo());
        // Only the prefix is checked. The text goes out form-encoded, so the space becomes '+',
        // and further fields follow the '&'.
        assertTrue(sdk.getLastOutOfDialogMessage().getText().startsWith("message=Hi+Budi&"));
        assertEquals("Hi Budi", MessageItem.getByThreadId(thread.getId()).get(0).message);
        assertEquals("Budi", ((TextView) chat.get().findViewById(R.id.user_name_textview)).getText().toString());

        chat.pause().stop().destroy();
        screen.pause().stop().destroy();
        home.pause().stop().destroy();
    }
}
