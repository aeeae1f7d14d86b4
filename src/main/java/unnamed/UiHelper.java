/*
 * Small unrelated UI helpers that share no state. They read the language code from the resource
 * configuration and ask the launcher, by broadcast, to add a chat shortcut. They also build a
 * centered list dialog with MaterialDialogs, which is styled further after it is built.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.MessageChatActivity;

public class UiHelper {

    /**
     * Plain holder of ten public EditText fields with no behavior; callers fill and read them.
     */
    public static class EditTextHolder {
        public EditText editText1;
        public EditText editText2;
        public EditText editText3;
        public EditText editText4;
        public EditText editText5;
        public EditText editText6;
        public EditText editText7;
        public EditText editText8;
        public EditText editText9;
        public EditText editText10;
    }

    public static String getLanguageCode(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Uses the configuration's primary locale, so the result is a language code such as "en",
        // without the country.
        return config.locale.getLanguage();
    }

    @SuppressWarnings("deprecation")
    public static void createChatShortcut(Context context, String name, long threadId) {
        Intent shortcutIntent = new Intent(context.getApplicationContext(), MessageChatActivity.class);
        // The extra carries the thread id for the chat activity to open.
        shortcutIntent.putExtra("message_thread_id_from_database", threadId);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), R.mipmap.ic_launcher));

        // The install request is a broadcast with the launcher's install action. The shortcut only
        // appears if the running launcher handles it, and nothing reports back.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.getApplicationContext().sendBroadcast(addIntent);
    }

    /**
     * itemsRes is an array resource id, not literal text. A null or empty title leaves the dialog
     * without a title.
     */
    public static MaterialDialog buildDialog(final Context context, final String title, final int itemsRes, MaterialDialog.ListCallback listCallback) {
        // The title is centered and white, to stand out against the theme-colored background set
        // after building.
        final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(context)
                .titleGravity(GravityEnum.CENTER)
                .titleColorRes(R.color.white);

        if (!TextUtils.isEmpty(title)) {
            dialogBuilder.title(title);
        }

        dialogBuilder
                .positiveText(android.R.string.ok)
                .positiveColorRes(R.color.colorPrimary)
                .itemsGravity(GravityEnum.CENTER)
                .items(itemsRes)
                .itemsCallback(listCallback);

        final MaterialDialog dialog = dialogBuilder.build();
        // These changes need the built dialog: its view gets the theme color from ThemeResolver,
        // the OK button shrinks to its text width, and the window uses the DialogAnimation style.
        int accentColor = ThemeResolver.getInstance().getThemeColor(context);
        dialog.getView().setBackgroundColor(accentColor);
        dialog.getActionButton(DialogAction.POSITIVE).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return dialog;
    }
}
