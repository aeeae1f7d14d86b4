/*
 * Exercises the contact search screen under Robolectric: every test launches SearchActivity with
 * some intent, lets its loading and filtering settle with fixed pauses, and then reads the visible
 * rows or the intents the screen started. The helpers follow one flow. search builds and sets up
 * the activity, type puts text in the search box and pauses, shown collects the name on every
 * visible row, and tap clicks a row by position. Two contacts, Ana and Budi, are added before
 * every test, and Ana's contact id is kept for the contact menu checks.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.SignedInAppTest;
import com.syberen.smartcall.tables.MessageThread;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.ContactsProviderStandIn;

public class SearchActivityTest extends SignedInAppTest {

    /**
     * Ana's contact id, compared with the data of the edit and view intents in the contact menu
     * test.
     */
    private long anaId;

    @Before
    public void twoContacts() {
        anaId = ContactsProviderStandIn.addContact("Ana", "+628111000001");
        ContactsProviderStandIn.addContact("Budi", "+628111000002");
    }

    private SearchActivity search(Intent intent) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // The condition is never true, so the call only pauses for the given length, which lets
        // the first contact load fill the list.
        waitFor(() -> false, 400);
        return search;
    }

    private static List<String> shown(SearchActivity search) {
        ListView list = search.findViewById(R.id.msg_list_view);
        List<String> names = new ArrayList<>();
        // The loop stops at once when the list is hidden, so a search with no match yields an
        // empty list. Only rows laid out as children are read.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_textview)).getText().toString());
        }
        return names;
    }

    private static void type(SearchActivity search, String text) {
        ((TextView) search.findViewById(R.id.search_edittext)).setText(text);
        // The pause is longer than the one at launch so that the filtering started by the text
        // change finishes before any rows are read.
        waitFor(() -> false, 600);
    }

    private static void tap(SearchActivity search, int position) {
        ListView list = search.findViewById(R.id.msg_list_view);
        // The position is also used as the child index, which matches only while the list is
        // scrolled to its top.
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    @Test
    public void typingNarrowsTheContactsAndAnEmptySearchShowsAll() {
        SearchActivity search = search(new Intent(app, SearchActivity.class));
        // With no text both contacts show, Ana before Budi.
        assertEquals(List.of("Ana", "Budi"), shown(search));
        // "bu" matches Budi's name in lower case. "0001" then matches the end of Ana's number, so
        // the search covers numbers as well as names.
        type(search, "bu");
        assertEquals(List.of("Budi"), shown(search));
        type(search, "0001");
        assertEquals(List.of("Ana"), shown(search));
        // The cancel icon clears the search, and after the pause the full list is back.
        search.findViewById(R.id.cancel_imageview).performClick();
        waitFor(() -> false, 600);
        assertEquals(List.of("Ana", "Budi"), shown(search));
    }

    @Test
    public void inCallModeATapCallsAndInMessageModeItOpensTheChat() {
        // startForCall queues the intent that nextStarted then takes, so the screen is built with
        // exactly the extras a caller sends.
        SearchActivity.startForCall(app);
        SearchActivity search = search(nextStarted());
        // Position 1 is Budi, so the call screen must get Budi's number, and the screen then
        // finishes.
        tap(search, 1);
        assertEquals("+628111000002", started(InCallAndOutGoingActivity.class)
                .getStringExtra(InCallAndOutGoingActivity.paramRemotePhoneNumber));
        assertTrue(search.isFinishing());

        SearchActivity.startForMessage(app);
        search = search(nextStarted());
        // Position 0 is Ana. The default of -1 makes a missing thread extra fail the lookup
        // instead of finding some other thread.
        tap(search, 0);
        long thread = started(MessageChatActivity.class).getLongExtra("message_thread_id_from_database", -1);
        assertEquals("Ana", MessageThread.findById(thread).hisName);
        assertTrue(search.isFinishing());
    }

    @Test
    public void sharedTextGoesToTheChatOfThePickedContact() {
        // The share sheet offers the app's screen that takes plain text.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        // Resolving the plain-text share checks that the manifest declares a screen for it. The
        // intent is then aimed at that class so Robolectric builds it with the shared text.
        String target = app.getPackageManager().resolveActivity(share, 0).activityInfo.name;
        SearchActivity search = search(share.setClassName(app, target));
        tap(search, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 100);
        Intent chat = started(MessageChatActivity.class);
        assertEquals("look at this", chat.getStringExtra("param_extra_message_to_be_sent_immediately"));
        assertEquals("Budi", MessageThread.findById(chat.getLongExtra("message_thread_id_from_database", -1)).hisName);
        // Only the chat opened: the pick placed no call.
        assertNull(nextStarted());
        assertTrue(search.isFinishing());
    }

    @Test
    public void aTelLinkSearchesItsNumber() {
        // The number has no plus sign or country code; resolving the link checks that tel links
        // reach this screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:8111000002"));
        String target = app.getPackageManager().resolveActivity(link, 0).activityInfo.name;
        SearchActivity search = search(link.setClassName(app, target));
        // The search box gets the number without its scheme.
        assertEquals("8111000002", ((TextView) search.findViewById(R.id.search_edittext)).getText().toString());
        waitFor(() -> false, 600);
        // The digits are part of Budi's number only, so only Budi is listed.
        assertEquals(List.of("Budi"), shown(search));
    }

    @Test
    public void theContactMenuActsOnTheContact() {
        SearchActivity search = search(new Intent(app, SearchActivity.class));
        ListView list = search.findViewById(R.id.msg_list_view);
        // Expected result per menu item by index: the class name for explicit intents and the
        // action for implicit ones. A null entry marks an item that starts no activity.
        String[] expected = {MessageChatActivity.class.getName(), Intent.ACTION_EDIT, Intent.ACTION_VIEW, null,
                InCallAndOutGoingActivity.class.getName(), VideoCallActivity.class.getName()};
        String[] items = search.getResources().getStringArray(R.array.personal_option_string);
        for (int i = 0; i < items.length; i++) {
            // The menu is reopened for each item and always acts on row 0, which is Ana.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
            pick(items[i]);
            Intent next = nextStarted();
            // Items past the end of the expected array are not checked here; their effects are
            // checked after the loop.
            if (i < expected.length && expected[i] == null) {
                assertEquals(null, next);
            } else if (i < expected.length) {
                assertEquals(expected[i], next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
            }
            // The edit and view items both target Ana's contact URI, built from the id saved in
            // setup.
            if (i == 1 || i == 2) {
                assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anaId), next.getData());
            }
        }
        // After the loop, the clipboard must hold Ana's number and the last broadcast must be a
        // launcher shortcut request named Ana.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+628111000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Ana", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(search.isFinishing());
    }

    @Test
    public void aTypedNumberWithNoContactCanBeCalledMessagedOrAdded() {
        SearchActivity search = search(new Intent(app, SearchActivity.class));
        // A number that matches no contact empties the list and shows the zero-result panel.
        type(search, "+628999000111");
        assertEquals(List.of(), shown(search));
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_zero_result_layout).getVisibility());

        // Each button on the panel acts on the typed number: a call, a chat thread recorded for
        // that number, and a show-or-create contact request for its tel URI.
        search.findViewById(R.id.search_zero_result_call_button).performClick();
        assertEquals("+628999000111", started(InCallAndOutGoingActivity.class)
                .getStringExtra(InCallAndOutGoingActivity.paramRemotePhoneNumber));
        search.findViewById(R.id.search_zero_result_message_button).performClick();
        long thread = started(MessageChatActivity.class).getLongExtra("message_thread_id_from_database", -1);
        assertEquals("+628999000111", MessageThread.findById(thread).hisNumber);
        search.findViewById(R.id.search_zero_result_add_contact_button).performClick();
        Intent add = nextStarted();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, add.getAction());
        assertEquals("tel:+628999000111", add.getDataString());
    }
}
