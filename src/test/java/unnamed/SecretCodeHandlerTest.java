/*
 * Types secret codes on the dial pad by clicking its labelled buttons and checks what each code
 * does. One code shows the account id in a dialog and clears the typed number. One asks for
 * confirmation, then signs out and keeps call history. Another asks first and, once confirmed,
 * signs out and deletes call history. Both sign-out codes open the phone login screen. Each
 * sign-in seeds an account and one call record, and the second test reuses the same dialer after
 * signing in again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syberen.smartcall.AppTest;
import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.Dialer2Activity;
import com.syberen.smartcall.activities.LoginSMSActivity;
import com.syberen.smartcall.tables.CallHistory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The secret codes typed on the dial pad (Dialer2Activity, opened from the call tab). */
public class SecretCodeHandlerTest extends AppTest {

    /**
     * Each character presses the button whose text equals it, so every key in a code, * and #
     * included, must exist as a labelled button; otherwise find returns null and the click throws.
     */
    private static void dial(Dialer2Activity dialer, String keys) {
        for (char key : keys.toCharArray()) {
            find(dialer.getWindow().getDecorView(), String.valueOf(key)).performClick();
        }
    }

    /**
     * Depth-first search from the given view for the first Button whose text is exactly the label;
     * returns null when nothing matches.
     */
    private static View find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs the work the button's click posted before the assertions
        // look at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a signed-in account and saves one call history row, so a test can see whether a code
     * keeps or deletes history.
     */
    private void signIn() {
        ActivationPrefs.setSimNumber("+628123456789");
        ActivationPrefs.setUserId("10001");
        AccountUtils.setLoggedIn(app, true);
        CallHistory call = new CallHistory();
        call.hisNumber = "+62811111";
        call.save();
    }

    @Test
    public void theIdCodeShowsTheAccountIdAndClearsThePad() {
        signIn();
        Dialer2Activity dialer = Robolectric.buildActivity(Dialer2Activity.class).setup().get();
        dial(dialer, "*#2580#*");
        assertEquals("your smartcall id is 10001",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The pad's number text is empty after the code, so the code is not left to be dialled.
        assertEquals("", ((TextView) dialer.findViewById(R.id.dialer_number_textview)).getText().toString());
    }

    @Test
    public void theLogoutCodeKeepsHistoryAndTheClearingOneDeletesIt() {
        signIn();
        Dialer2Activity dialer = Robolectric.buildActivity(Dialer2Activity.class).setup().get();
        dial(dialer, "*#14789#*");
        // The logout code asks for confirmation; accepting it signs out while the one saved call
        // stays.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AccountUtils.isLoggedIn(app));
        assertEquals(1, CallHistory.getAll().size());
        assertEquals(LoginSMSActivity.class.getName(), nextStarted().getComponent().getClassName());

        // This sign-in saves a second call, so history holds 2 rows, and the clearing code must
        // remove both, leaving 0.
        signIn();
        dial(dialer, "*#147893#*");
        // Declining the clearing code's confirmation changes nothing; only the second try,
        // accepted, signs out and clears history.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AccountUtils.isLoggedIn(app));
        dial(dialer, "*#147893#*");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AccountUtils.isLoggedIn(app));
        assertEquals(0, CallHistory.getAll().size());
        assertEquals(LoginSMSActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
