/*
 * Keeps chat display settings and reads inline commands from message text. The text size is stored
 * as an index from 0 to 10. getTextSizeByIndex and getTextSizeLabel turn that index into a size
 * and a label from two matching eleven-entry tables, and cycleTextSize steps it forward and saves
 * it. The text color is saved from either of two color dialogs and read back with black as the
 * fallback. Message bodies are checked for @name@ markers that pick a notification sound or
 * heads-up display, and for a /remove/id/ command that deletes a stored message and posts update
 * events.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.DoodleActicvity;
import com.syberen.smartcall.tables.MessageItem;

import org.greenrobot.eventbus.EventBus;

public class ChatTextSettings {

    /**
     * The value stored under this key is an index into the size and label tables, not a size.
     */
    public static String TEXT_SIZE_KEY = "text_size";
    /**
     * Index 5 maps to the unscaled dimension in the size table and to "default" in the label
     * table.
     */
    public static int DEFAULT_TEXT_SIZE_INDEX = 5;
    public static String TEXT_COLOR_KEY = "text_color";

    /**
     * Returns the stored index. getTextSizeByIndex and getTextSizeLabel throw
     * ArrayIndexOutOfBoundsException for any value outside 0 to 10.
     */
    public static int getTextSize(Context context) {
        return AppPreferences.getInstance(context).getInt(TEXT_SIZE_KEY, DEFAULT_TEXT_SIZE_INDEX);
    }

    public static float getTextSizeByIndex(Context context, int index) {

        // Base size from the dimension resource, in pixels as Resources.getDimension returns it;
        // every entry below is scaled from it.
        float defaultTextSize = context.getResources().getDimension(R.dimen.chat_message_text_size);

        // Entries 0 to 4 divide the base and 6 to 10 multiply it, so a base of 30 px gives 6 px at
        // index 1 and 90 px at index 7. Keep the order and length in step with the labels.
        float[] textSizes = new float[]{
                defaultTextSize / 6,
                defaultTextSize / 5,
                defaultTextSize / 4,
                defaultTextSize / 3,
                defaultTextSize / 2,
                defaultTextSize,
                defaultTextSize * 2,
                defaultTextSize * 3,
                defaultTextSize * 4,
                defaultTextSize * 5,
                defaultTextSize * 6,
        };

        return textSizes[index];
    }

    public static String getTextSizeLabel(Context context, int index) {
        // Same order and length as the size table, so one index gives a matching size and label.
        String[] labels = new String[]{
                "1/6 x",
                "1/5 x",
                "1/4 x",
                "1/3 x",
                "1/2 x",
                "default",
                "2x",
                "3x",
                "4x",
                "5x",
                "6x",
        };

        return labels[index];
    }

    /**
     * Moves the index up by one and wraps after the last entry: 9 becomes 10, and 10 becomes 0. A
     * stored 12 also resets to 0.
     */
    public static void cycleTextSize(Context context) {
        int index = getTextSize(context);

        if ((index + 1) > 10) {
            index = 0;
        } else {
            index += 1;
        }

        AppPreferences.getInstance(context).putInt(TEXT_SIZE_KEY, index);

        // Cancels the toast from the previous press, so quick taps show only the newest size
        // instead of queuing toasts.
        if (fontSizeToast != null) {
            fontSizeToast.cancel();
        }
        fontSizeToast = Toast.makeText(context, "font size : " + getTextSizeLabel(context, index), Toast.LENGTH_SHORT);
        fontSizeToast.show();
    }

    /**
     * Keeps the last size toast between calls so the next cycle can cancel it; it is null until
     * the first cycle.
     */
    public static Toast fontSizeToast;

    /**
     * Opens the picker only when DebugFlags reports the app unlocked, and shows a coming-soon
     * toast otherwise. The context must be a FragmentActivity, because the dialog is shown through
     * its support fragment manager and the cast throws ClassCastException otherwise. The picker
     * starts at the saved color and saves whatever color is picked.
     */
    public static void showColorPicker(final Context context) {
        if (!DebugFlags.isLocked()) {
            ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder();
            builder.setInitialColor(getTextColor(context));
            builder.setColorSpace(BaseColorSpace.ARGB).setColorFormat(ColorFormat.HEX)
                    .setOnColorSelectedListener(new OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int color) {
                            saveTextColor(context, color);
                        }
                    }).setIndicatorVisible(true);
            ColorPickerDialog cd = builder.build();
            cd.show(((FragmentActivity) context).getSupportFragmentManager(), "ColorOMaticDialog");
        } else {
            AppUtils.showToast(context, context.getText(R.string.coming_soon).toString());
        }
    }

    /**
     * Stores the color as an ARGB int; both color dialogs and the default button write through
     * here.
     */
    public static void saveTextColor(Context context, int color) {
        AppPreferences.getInstance(context).putInt(TEXT_COLOR_KEY, color);
    }

    public static int getTextColor(Context context) {
        // Black from resources is returned when no color has been saved yet.
        int def = ContextCompat.getColor(context, R.color.black);
        return AppPreferences.getInstance(context).getInt(TEXT_COLOR_KEY, def);
    }

    /**
     * Uses the same lock check as showColorPicker; maxWidth is passed to the doodle screen
     * unchanged.
     */
    public static void openDoodle(Context context, int maxWidth) {

        if (!DebugFlags.isLocked()) {
            DoodleActicvity.start(context, maxWidth);
        } else {
            AppUtils.showToast(context, context.getText(R.string.coming_soon).toString());
        }
    }

    /**
     * Unlike showColorPicker, this dialog is not behind the DebugFlags check. Picking a swatch
     * saves its color and closes the dialog because dismiss-on-select is set. The default button
     * saves Color.BLACK and closes the dialog itself.
     */
    public static void showColorChooser(final Context context) {
        final ColorChooserDialog dialog = new ColorChooserDialog(context);
        dialog.setOnColorChosenListener(new ColorChooserDialog.OnColorChosenListener() {
            @Override
            public void onColorChosen(int position, int color) {
                saveTextColor(context, color);
            }
        }).setDefaultButton(context.getText(R.string.color_default_title).toString(), new ColorChooserDialog.OnButtonClickListener() {
            @Override
            public void onClick(View dialogView, int position, int color) {
                saveTextColor(context, Color.BLACK);
                dialog.dismiss();
            }
        }).setCancelable(false).setDefaultColor(Color.BLACK).setColumns(5).setDismissOnSelect(true).show();
    }

    public static Uri getNotificationSoundUri(Context context, String messageBody) {
        if (messageBody.matches(".*\\@horn\\@.*")) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.horn);
        } else if (messageBody.matches(".*\\@sirine\\@.*")) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sirine);
        } else if (messageBody.matches(".*\\@bell\\@.*")) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.bell);
        } else if (messageBody.matches(".*\\@knock\\@.*")) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.knock);
        } else {
            return SettingsReader.getMessageRingtone(context);
        }
    }

    public static boolean isHeadsUp(Context context, String messageBody) {
        if (messageBody.matches(".*\\@headsup\\@.*")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param messageBody "/remove/10/ something text "
     */

    public static boolean handleRemoveMessage(Context context, String messageBody, String number) {
        // Returns true whenever the command pattern is present, even when no stored message
        // matches the id and number.
        boolean removed = false;
        // The id is the digits between "/remove/" and "/ ", wherever the command stands: "1/2
        // /remove/10/ text" gives 10. The id is looked up together with the number.
        if (messageBody.matches(".*\\/remove\\/[0-9]+\\/ .*")) {
            // More than 19 digits overflow a long, and parseLong then throws
            // NumberFormatException.
            long messageId = Long.parseLong(messageBody.replaceAll(".*\\/remove\\/([0-9]+)\\/ .*", "$1"));
            MessageItem messageItem = MessageItem.findByIdAndNumber(messageId, number);
            // A message without a thread is left in place, because the event needs the thread id.
            if (messageItem != null && messageItem.messageThread != null) {

                // The event fields are filled before the row is deleted, but subscribers get the
                // event only after the delete, so a refreshed list no longer contains the message.
                PaymentEvent event = new PaymentEvent(PaymentEvent.PaymentEventType.UPDATE_MESSAGELIST_AND_CHATBOARD);
                event.threadId = messageItem.messageThread.getId();
                event.messageId = messageId;

                messageItem.delete();

                EventBus.getDefault().post(event);
                // A second event asks for the message notification to be updated as well.
                EventBus.getDefault().post(new PaymentEvent(PaymentEvent.PaymentEventType.UPDATE_MESSAGE_NOTIF));

            }
            removed = true;
        }

        return removed;
    }


}
