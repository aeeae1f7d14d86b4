/*
 * Robolectric test of the new-group screen. Its member list loads for the signed-in account and
 * the search field filters it. Picked members are collected in that same field. The photo view
 * opens an upload dialog, and the first container button closes the screen.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syberen.smartcall.R;
import com.syberen.smartcall.SignedInAppTest;
import com.syberen.smartcall.tables.MessageItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AddNewGroupActivityTest extends SignedInAppTest {

    @Test
    public void searchPicksMembersAndDoneCloses() {
        AddNewGroupActivity group = Robolectric.buildActivity(AddNewGroupActivity.class).setup().get();
        // A pause for the member list to load before it is counted.
        waitFor(() -> false, 300);
        ListView list = group.findViewById(R.id.msg_list_view);
        assertEquals(14, list.getAdapter().getCount());

        TextView search = group.findViewById(R.id.search_edittext);
        search.setText("sonya");
        // The filter applies asynchronously, so the count is read after a pause.
        waitFor(() -> false, 600);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("SONYA HOWARD", ((MessageItem) list.getAdapter().getItem(0)).messageThread.hisName);

        search.setText("");
        // A pick writes the member's name followed by " , " into the search field, so later typing
        // is appended after it.
        list.performItemClick(null, 1, 0);
        assertEquals("SONYA HOWARD , ", search.getText().toString());
        // Typing on after a pick searches for the next member.
        search.append("elisa");
        waitFor(() -> false, 600);
        assertEquals("ELISA BATES", ((MessageItem) list.getAdapter().getItem(0)).messageThread.hisName);

        // The photo view opens a dialog titled with the upload image string.
        group.findViewById(R.id.photo_view).performClick();
        assertEquals(app.getString(R.string.upload_image),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        ViewGroup buttons = group.findViewById(R.id.add_group_container);
        buttons.getChildAt(0).performClick();
        assertTrue(group.isFinishing());
    }
}
