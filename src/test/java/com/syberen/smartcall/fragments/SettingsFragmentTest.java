/*
 * Walks every row of the settings screen for a signed-in user in one test. Each info row opens a
 * dialog whose title must match its string resource. The ringtone row picks a tone and shows it,
 * and the first button in the settings container starts a share chooser. The logout row signs out
 * last, because it finishes the activity the other steps click on. The activity is kept in a field
 * so dialogOf can click its rows.
 */
package com.syberen.smartcall.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syberen.smartcall.R;
import com.syberen.smartcall.SignedInAppTest;
import com.syberen.smartcall.activities.AppSettingActivity;
import com.syberen.smartcall.activities.LoginSMSActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AccountUtils;
import unnamed.ActivationPrefs;

public class SettingsFragmentTest extends SignedInAppTest {

    private AppSettingActivity settings;

    /**
     * Clicks the row, reads the title of the newest dialog and dismisses it, so each call sees
     * only the dialog its own click opened and none is left open for the next row.
     */
    private String dialogOf(int row) {
        settings.findViewById(row).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        String title = dialog.getTitleView().getText().toString();
        dialog.dismiss();
        return title;
    }

    @Test
    public void eachRowOpensItsDialogOrSignsOut() {
        settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        assertEquals(app.getString(R.string.privacy), dialogOf(R.id.privacy_parent));
        assertEquals(app.getString(R.string.term_of_service), dialogOf(R.id.term_of_service_parent));
        assertEquals(app.getString(R.string.licenses), dialogOf(R.id.licenses_parent));
        assertEquals(app.getString(R.string.help), dialogOf(R.id.help_parent));
        assertEquals(app.getString(R.string.report_a_problem), dialogOf(R.id.report_problem_parent));
        assertEquals(app.getString(R.string.useGoogleLocationServices), dialogOf(R.id.location_parent));

        settings.findViewById(R.id.ringtone_parent).performClick();
        // After the tone is picked, the positive button confirms it, and the row's text view must
        // then show the picked name.
        pick("Bell");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Bell", ((TextView) settings.findViewById(R.id.ringtone_selected_textview)).getText().toString());

        ViewGroup buttons = settings.findViewById(R.id.settings_container);
        // The share entry is found by position, child 0 of the container, not by id, so reordering
        // the container's children changes which button this clicks.
        buttons.getChildAt(0).performClick();
        // The started intent is a chooser, so the share intent travels in its EXTRA_INTENT extra;
        // its text is the store link built from the package name.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));

        settings.findViewById(R.id.logout_view).performClick();
        started(LoginSMSActivity.class);
        assertTrue(settings.isFinishing());
        assertFalse(AccountUtils.isLoggedIn(app));
        // The secret is read with a null default and null is expected back, so no secret may
        // remain stored after logout.
        assertNull(ActivationPrefs.getSecret(null));
    }
}
