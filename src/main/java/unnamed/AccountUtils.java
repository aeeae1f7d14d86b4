/*
 * Keeps the sign-in state in two places that setLoggedIn always updates together: a boolean in
 * AppPreferences, and an AccountManager entry of ACCOUNT_TYPE that is added on sign-in and removed
 * on sign-out. Every sign-out path goes through clearCredentials, which wipes ActivationPrefs and
 * the token-sent flag before it drops the account. logoutAndClearHistory also empties the message,
 * thread, call and favourite tables. handleDeviceChanged and handleExpired are what the server
 * status sync calls, and the theme index is kept in the same preferences.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.syberen.smartcall.tables.CallHistory;
import com.syberen.smartcall.tables.FavoriteContact;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;

/**
 * Sign-in state of the one account this app holds: a flag in the app's preferences, mirrored by
 * an Android account of type ACCOUNT_TYPE that SmartCallAuthenticator serves.
 */
public class AccountUtils {

    public static final String ACCOUNT_TYPE = "com.syberen.smartcall";
    private static final String LOGGED_IN_KEY = "isLoggedIn";

    public static boolean isLoggedIn(Context context) {
        return AppPreferences.getInstance(context).getBoolean(LOGGED_IN_KEY, false);
    }

    public static void setLoggedIn(Context context, boolean loggedIn) {
        AppPreferences.getInstance(context).putBoolean(LOGGED_IN_KEY, loggedIn);
        AccountManager accountManager = AccountManager.get(context);
        if (loggedIn) {
            // The account takes the SIM number as its name when ActivationPrefs has one, else the
            // email; with an empty SIM number the email becomes the name.
            String name = TextUtils.isEmpty(ActivationPrefs.getSimNumber()) ? ActivationPrefs.getEmail() : ActivationPrefs.getSimNumber();
            // Only one account is ever added: if one exists, even under another name, it is kept
            // as it is.
            if (!hasAccount(context)) {
                accountManager.addAccountExplicitly(new Account(name, ACCOUNT_TYPE), null, null);
            }
        } else {
            // Every account of the type is removed, so a duplicate left from earlier goes too.
            for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
                accountManager.removeAccountExplicitly(account);
            }
        }
    }

    public static boolean hasAccount(Context context) {
        return AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).length > 0;
    }

    /**
     * Signs out: the stored account, its credentials and the sent mark of the push token go, so
     * that the next account uploads the token again.
     */
    public static void clearCredentials(Context context) {
        ActivationPrefs.clearAll();
        AppPreferences.getInstance(context).putBoolean("FCMTokenSent", false);
        setLoggedIn(context, false);
    }

    public static void logoutKeepHistory(Context context) {
        clearCredentials(context);
    }

    public static void logoutAndClearHistory(Context context) {
        clearCredentials(context);
        MessageItem.deleteAll();
        MessageThread.deleteAll();
        CallHistory.deleteAll();
        FavoriteContact.deleteAll();
    }

    /**
     * The server moved the account to another device: this one is signed out, keeping its history,
     * and remembers why.
     */
    public static void handleDeviceChanged(Context context) {
        // Sign-out has to run first, because it clears ActivationPrefs; setting the overridden
        // mark afterwards keeps the mark.
        logoutKeepHistory(context);
        ActivationPrefs.setOverrided(true);
    }

    /**
     * The virtual number expired: the account stays signed in and must be activated again.
     */
    public static void handleExpired(Context context) {
        // Only the expiry flag changes, so the preference flag and the account stay and isLoggedIn
        // keeps returning true.
        ActivationPrefs.setExpired(1);
    }

    /**
     * Index 0-9 of the colour theme ThemeResolver applies.
     */
    public static int getSelectedTheme(Context context) {
        // Returns 0 when no theme was ever stored.
        return AppPreferences.getInstance(context).getInt("selected_theme", 0);
    }

    public static void setSelectedTheme(Context context, int theme) {
        AppPreferences.getInstance(context).putInt("selected_theme", theme);
    }
}
