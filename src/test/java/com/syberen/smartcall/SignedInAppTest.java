/*
 * Signs SIM in before each test, after AppTest's setup, and offers helpers to open HomeActivity on
 * a tab, find a tab's fragment and choose an entry of a MaterialDialog list. pick needs the list
 * dialog to be the latest dialog created.
 */
package com.syberen.smartcall;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syberen.smartcall.activities.HomeActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;


/**
 * AppTest with a user signed in by phone number through the stand-in server, the account kept as
 * the SMS verification screen keeps it.
 */
public abstract class SignedInAppTest extends AppTest {

    protected static final String SIM = "+628123456789";

    @Before
    public void signIn() throws Exception {
        // JUnit runs the superclass's @Before first, so the server and app are ready here.
        Accounts.signIn(app, SIM);
    }

    /** Home opened on a tab (0 call, 1 contacts, 2 messages), its lists loaded. */
    protected HomeActivity home(int page) {
        Intent intent = new Intent(app, HomeActivity.class).putExtra(HomeActivity.EXTRA_PAGE, page);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Gives the tab lists 300 ms for their replies to arrive.
        waitFor(() -> false, 300);
        return home;
    }

    protected static Fragment tab(FragmentActivity home, Class<? extends Fragment> type) {
        // Returns the first fragment of that type, or throws AssertionError when there is none.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Picks an entry of the list dialog in front, as a tap on it does. */
    protected static void pick(String item) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // An item not in the list gives -1 and no view holder, so the click below fails.
        int index = dialog.getItems().indexOf(item);
        RecyclerView items = dialog.getRecyclerView();
        // Measuring and laying out in a 1000 × 5000 area makes the RecyclerView bind view holders
        // for its items; without a layout it has none to click.
        items.measure(0, 0);
        items.layout(0, 0, 1000, 5000);
        items.findViewHolderForAdapterPosition(index).itemView.performClick();
        // Lets the click's handlers run on the main looper.
        waitFor(() -> false, 100);
    }

}
