/*
 * Static, stateless helpers for Android UI code: blocking alert dialogs, extra and bundle reads
 * with defaults, screen and density metrics, debug-gated logging, launching email, browser and
 * contact screens, contact lookup by phone number, clipboard access and the soft keyboard. The
 * email and link launchers branch on isApplicationContext. Without an Activity they send a
 * PendingIntent with a new-task flag, and otherwise they call startActivity. getContactId and
 * getContactName both go through queryContactByPhone and close the cursor it returns.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.syberen.smartcall.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AppUtils {
    /**
     * Shows a non-cancelable dialog with a single Close button, so back presses and outside taps
     * cannot dismiss it. The callback, if non-null, runs after the dialog is cancelled, and the
     * returned dialog is already showing.
     */
    public static AlertDialog showDialogWithCallback(Context context,
                                                      final String title, final String message,
                                                     final Runnable callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message).setCancelable(false)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (callback != null)
                            callback.run();
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.setTitle(title);

        dialog.show();
        return dialog;

    }
    /**
     * Same non-cancelable single-button dialog as showDialogWithCallback, with nothing run on
     * Close.
     */
    public static AlertDialog showDialog(Context context,
                                         final String title, final String message
    ) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message).setCancelable(false)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.setTitle(title);

        dialog.show();
        return dialog;

    }
    /**
     * The button label is supplied by the caller. The callback runs before the dialog is
     * cancelled, so it still sees the dialog open.
     */
    public static AlertDialog showDialogWithButton(Context context,
                                                   final String title, final String message,
                                                   final String button,final Runnable callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message).setCancelable(false)
                .setNegativeButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (callback != null)
                            callback.run();
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.setTitle(title);

        dialog.show();
        return dialog;

    }
    /**
     * The message is parsed as HTML, so markup such as <b> renders instead of showing as text.
     * btn1 is the positive button and btn2 the negative one; each runs its own callback, when
     * non-null, before cancelling.
     */
    public static AlertDialog showDialogWithTwoButtons(Context context,final String title, final String message,
                                                       final String btn1,final Runnable callback1,
                                                       final String btn2,final Runnable callback2) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle);
        builder.setMessage(Html.fromHtml(message)).setCancelable(false);
        builder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (callback2 != null)
                    callback2.run();
                dialog.cancel();
            }
        });
        builder.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (callback1 != null)
                    callback1.run();
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.setTitle(title);

        dialog.show();
        return dialog;

    }
    /**
     * Returns defaultValue for a null intent or a missing key. A key that is present with a null
     * value yields null, not the default.
     */
    public static String getStringExtra(Intent intent, String key, String defaultValue) {
        if (intent != null && intent.hasExtra(key)) {
            return intent.getStringExtra(key);
        }

        return defaultValue;
    }
    public static boolean getBooleanExtra(Intent intent, String key, boolean defaultValue) {
        if (intent != null && intent.hasExtra(key)) {
            return intent.getBooleanExtra(key,defaultValue);
        }

        return defaultValue;
    }
    /**
     * The key is checked first, so the inner fallback of 0 is reached only when the key exists but
     * holds a value that is not an int. The same holds for getLongExtra with 0L.
     */
    public static int getIntExtra(Intent intent, String key, int defaultValue) {
        if (intent != null && intent.hasExtra(key)) {
            return intent.getIntExtra(key, 0);
        }
        return defaultValue;
    }
    public static long getLongExtra(Intent intent, String key, long defaultValue) {
        if (intent != null && intent.hasExtra(key)) {
            return intent.getLongExtra(key, 0L);
        }
        return defaultValue;
    }
    /**
     * Bundle.getString already returns defaultValue for a missing key or a null mapping, so only
     * the null-bundle case needs handling here.
     */
    public static String getBundleString(Bundle bundle, String key, String defaultValue) {
        if (bundle != null) {
            return bundle.getString(key, defaultValue);
        }
        return defaultValue;
    }
    public static int getBundleInt(Bundle bundle, String key, int defaultValue) {
        if (bundle != null) {
            return bundle.getInt(key, defaultValue);
        }
        return defaultValue;
    }
    public static boolean getBundleBoolean(Bundle bundle, String key, boolean defaultValue) {
        if (bundle != null) {
            return bundle.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }
    public static int getScreenWidth(Context context) {
        // context must be an Activity; any other Context, including the Application, fails this
        // cast with ClassCastException. The same holds for getScreenHeight and getContentHeight.
        Activity activity = (Activity) context;
        return activity.getWindowManager().getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight(Context context) {
        Activity activity = (Activity) context;
        return activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * A 1920 px display with a 72 px status bar gives 1848 px. When the status bar size cannot be
     * found, the full height is returned.
     */
    public static int getContentHeight(Context context) {
        int height = getScreenHeight(context);
        int statusBarHeight = getStatusBarHeight(context);
        return height - statusBarHeight;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's own status_bar_height dimension by name. getIdentifier returns 0
        // when it is absent, which leaves the result at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    /**
     * Debug and error logging are dropped entirely unless DebugFlags.isDebug() is true.
     */
    public static void logDebug(String tag,String message) {
        if (DebugFlags.isDebug())
            Log.d(tag, message);
    }
    /**
     * The package name of the given context is used as the log tag.
     */
    public static void logPackageError(Context context,String message) {
        if (DebugFlags.isDebug())
            Log.e(context.getPackageName(), message);
    }
    public static void logError(String tag,String message) {
        if (DebugFlags.isDebug())
            Log.e(tag, message);
    }
    /**
     * Logs whenever enabled is true, regardless of the debug flag.
     */
    public static void logInfo(String tag,String message,boolean enabled) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    /**
     * Returns true only if the chooser was launched without a caught exception. chooserTitle is
     * the chooser title, with a default when null.
     */
    public static boolean sendEmail(Context context, String address, String subject, String body, String chooserTitle) {

        boolean result = false;

        // Subject and body are percent-encoded so spaces, ampersands and question marks cannot
        // break the query; for example, "Hi there" becomes "Hi%20there". The address is inserted
        // as given.
        String uriText =
                "mailto:" + address +
                        "?subject=" + Uri.encode(subject) +
                        "&body=" + Uri.encode(body);
        Uri uri = Uri.parse(uriText);

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        try {
            if (chooserTitle == null)
                chooserTitle = "Send email...";
            // An Application context has no Activity task to start into, so the chooser is wrapped
            // in a PendingIntent with FLAG_ACTIVITY_NEW_TASK (request code 22) and sent. An
            // Activity context starts the chooser directly.
            if (isApplicationContext(context)) {
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 22, Intent.createChooser(sendIntent, chooserTitle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                pendingIntent.send();

            } else
                context.startActivity(Intent.createChooser(sendIntent, chooserTitle));
            // Reached only when no exception was thrown; either caught exception leaves result
            // false.
            result = true;
        } catch (ActivityNotFoundException e1) {
        } catch (PendingIntent.CanceledException e) {
        }
        return result;

    }
    /**
     * True only for the Application object itself; an Activity, a Service or a wrapper around the
     * Application gives false.
     */
    public static boolean isApplicationContext(Context context) {
        return context instanceof Application ? true : false;
    }
    public static int getVersionCode(Context context) {
        PackageInfo pInfo = null;
        // -1 is what the caller receives when the package lookup throws NameNotFoundException.
        int versionCode = -1;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            versionCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }
    public static String getVersionName(Context context) {
        PackageInfo pInfo = null;
        // Returns an empty string when the lookup fails, and otherwise whatever versionName the
        // package declares.
        String versionName = "";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }
    public static boolean openLink(Context context, String link) {
        boolean result = false;
        if (!link.startsWith("http://") && !link.startsWith("https://"))
            link = "http://" + link;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(link));
        try {
            // As in sendEmail, the Application path goes through a chooser in a new-task
            // PendingIntent. An Activity context opens the browser intent directly with no
            // chooser. A true result means the launch did not throw.
            if (isApplicationContext(context)) {
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 22, Intent.createChooser(browserIntent, "open link with :").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                pendingIntent.send();

            } else
                context.startActivity(browserIntent);
            result = true;

        } catch (ActivityNotFoundException e1) {
        } catch (PendingIntent.CanceledException e) {
        }
        return result;
    }
    public static String getDensityName(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        int density = displayMetrics.densityDpi;

        String name = "";

        // Only exact bucket values match. A density between buckets, such as 420 dpi between XHIGH
        // (320) and XXHIGH (480), hits no case, and the name stays empty. Each match is also
        // logged through logInfo, which ignores the debug flag.
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                AppUtils.logInfo("DisplayMetrics", "LDPI : " + density, true);
                name = "LDPI";
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                AppUtils.logInfo("DisplayMetrics", "MDPI : " + density, true);
                name = "MDPI";
                break;

            case DisplayMetrics.DENSITY_HIGH:
                AppUtils.logInfo("DisplayMetrics", "HDPI : " + density, true);
                name = "HDPI";
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                AppUtils.logInfo("DisplayMetrics", "XHDPI : " + density, true);
                name = "XHDPI";
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                AppUtils.logInfo("DisplayMetrics", "XXHDPI : " + density, true);
                name = "XXHDPI";
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                AppUtils.logInfo("DisplayMetrics", "XXXHDPI : " + density, true);
                name = "XXXHDPI";
                break;
        }
        // These range checks run after the switch and cover values outside the bucket range; for
        // example, 100 dpi is below DENSITY_LOW and gives "Very Low LDPI".
        if (density < DisplayMetrics.DENSITY_LOW) {
            AppUtils.logInfo("DisplayMetrics", "Very Low LDPI: " + density, true);
            name = "Very Low LDPI";
        }
        if (density > DisplayMetrics.DENSITY_XXXHIGH) {
            AppUtils.logInfo("DisplayMetrics", "Very High XXXHDPI : " + density, true);
            name = "Very High XXXHDPI";
        }
        return name;

    }
    public static void showToast(Context context, String message) {
        // A null context is skipped silently instead of showing a toast.
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static float dpToPx(Context context, int valueToConvert) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by densityDpi / 160. The float cast before multiplying keeps fractions: 3 dp at
        // 240 dpi is 720 / 160 = 4.5 px rather than a truncated 4.
        return (float) metrics.densityDpi * valueToConvert / DisplayMetrics.DENSITY_DEFAULT;

    }

    /**
     * Returns null for a null or empty number without querying. The PhoneLookup filter URI matches
     * the encoded number, and the projection fetches the id, display name and both photo URIs. The
     * caller owns the returned cursor and must close it.
     */
    public static Cursor queryContactByPhone(Context context, String phoneNumber){
        if (!TextUtils.isEmpty(phoneNumber)) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            return context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI}, null, null, null);
        }
        return null;
    }

    public static long getContactId(Context context, String phoneNumber){
        final Cursor contactCursor = queryContactByPhone(context, phoneNumber);
        long contactId = -1L;
        // Only the first matching row is read. With no match, an empty number or a null cursor,
        // the id stays -1.
        if (contactCursor != null) {
            final boolean contactExists = contactCursor.moveToFirst();
            if (contactExists) {
                contactId = contactCursor.getLong(contactCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }
        }
        if(contactCursor!=null){
            contactCursor.close();
        }
        return contactId;
    }

    public static String getContactName(Context context, String phoneNumber){
        final Cursor contactCursor = queryContactByPhone(context, phoneNumber);
        String contactName = null;
        // Mirrors getContactId but reads DISPLAY_NAME from the first row, returning null when
        // nothing matches.
        if (contactCursor != null) {
            final boolean contactExists = contactCursor.moveToFirst();
            if (contactExists) {
                contactName = contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        }
        if(contactCursor!=null){
            contactCursor.close();
        }
        return contactName;
    }

    public static Drawable loadDrawable(Context context, Uri uri){
        Drawable drawable = null;
        try{
            // A URI that cannot be opened throws FileNotFoundException, which is caught, so the
            // method returns null.
            InputStream assetStream = context.getContentResolver().openInputStream(uri);
            drawable = Drawable.createFromStream(assetStream, uri.toString());
            // The stream is closed once decoding is done. A failure while closing is ignored, so
            // the decoded drawable is still returned.
            if(assetStream !=null){
                try {assetStream.close();} catch (IOException e) {}
            }
        }
        catch(FileNotFoundException e){

        }
        return drawable;
    }

    public static void openContactCard(Context context, String phoneNumber){
        Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, ContactsContract.Contacts.CONTENT_URI);
        // setData replaces the Contacts CONTENT_URI given to the constructor, so the intent
        // carries only the tel: number. The contacts app can then show the matching contact or
        // offer to create one.
        intent.setData(Uri.parse("tel:" + phoneNumber));
        context.startActivity(intent);
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        // Replaces whatever was on the clipboard with a single plain-text item.
        clipboard.setPrimaryClip(clip);
    }

    public static CharSequence getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cd = clipboard.getPrimaryClip();
        if (cd == null) {
            return null;
        }
        // Only the first item is read. When it has no text, its URI is returned as a string; null
        // comes back when the clipboard is empty or the item has neither.
        ClipData.Item item = cd.getItemAt(0);
        CharSequence result = item.getText();
        if (result == null) {
            Uri uri = item.getUri();
            if (uri != null) {
                result = uri.toString();
            }
        }
        return result;
    }

    public static void showKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as one the user did not make explicitly.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
