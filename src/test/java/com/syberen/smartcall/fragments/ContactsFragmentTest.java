/*
 * Tests the contacts tab, tab 1 of the home screen. Budi is added before Ana, yet Ana shows at
 * position 1 and Budi at 2, so rows are sorted by name. row turns an adapter position into a child
 * index by subtracting the first visible position.
 */
package com.syberen.smartcall.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.SignedInAppTest;
import com.syberen.smartcall.activities.HomeActivity;
import com.syberen.smartcall.activities.InCallAndOutGoingActivity;
import com.syberen.smartcall.activities.SearchActivity;

import org.junit.Before;
import org.junit.Test;

import standin.ContactsProviderStandIn;

public class ContactsFragmentTest extends SignedInAppTest {

    private HomeActivity home;
    private ListView list;

    @Before
    public void twoContacts() {
        ContactsProviderStandIn.addContact("Budi", "+628111000002");
        ContactsProviderStandIn.addContact("Ana", "+628111000001");
        home = home(1);
        list = tab(home, ContactsFragment.class).getView().findViewById(R.id.online_list_view);
        // The load runs in the background. A count of 4 covers the two contacts plus two entries
        // that are not contacts.
        waitFor(() -> list.getAdapter().getCount() == 4);
    }

    private View row(int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void listsTheContactsByNameAndATapCallsOne() {
        assertEquals("Ana", ((TextView) row(1).findViewById(R.id.name_textview)).getText().toString());
        assertEquals("Budi", ((TextView) row(2).findViewById(R.id.name_textview)).getText().toString());
        list.performItemClick(row(2), 2, 0);
        assertEquals("+628111000002", started(InCallAndOutGoingActivity.class)
                .getStringExtra(InCallAndOutGoingActivity.paramRemotePhoneNumber));
    }

    @Test
    public void longPressOpensTheContactMenuAndHomeStays() {
        // A long press on Ana's row opens the contact menu, and "Call" dials her number. The home
        // screen stays open, unlike the search screen after a pick.
        list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 0);
        pick("Call");
        assertEquals("+628111000001", started(InCallAndOutGoingActivity.class)
                .getStringExtra(InCallAndOutGoingActivity.paramRemotePhoneNumber));
        assertFalse(home.isFinishing());
    }

    @Test
    public void menuSearchesForACallAndTheButtonAddsAContact() {
        shadowOf(home).clickMenuItem(R.id.searchContacts);
        // The search menu opens SearchActivity with param_open_as 0; the messages tab's button
        // passes 1.
        assertEquals(0, started(SearchActivity.class).getIntExtra("param_open_as", -1));

        ViewGroup buttons = tab(home, ContactsFragment.class).getView().findViewById(R.id.online_container);
        buttons.getChildAt(0).performClick();
        // Adding a contact is started for a result, so it is read from the for-result queue, not
        // from nextStarted.
        Intent add = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, add.getData());
    }
}
