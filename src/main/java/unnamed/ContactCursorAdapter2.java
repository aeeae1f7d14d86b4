/*
 * Adapts a cursor of contact phone rows to list rows that show a name, a number and either the
 * contact's thumbnail or an initials avatar. bindView also stores each row's name, number and id
 * as a map on the row's options button. showContactMenu turns such a map into a dialog whose
 * chosen option opens a chat, edits or views the contact, copies the number, starts a call or adds
 * a chat shortcut, then finishes the host activity if one was given. getItem wraps a row as a
 * MessageItem, reading at the requested position and then putting the cursor back. The cursor must
 * carry the _ID, DISPLAY_NAME, NUMBER and PHOTO_THUMBNAIL_URI columns.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.InCallAndOutGoingActivity;
import com.syberen.smartcall.activities.MessageChatActivity;
import com.syberen.smartcall.custom.RoundedImageView;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ContactCursorAdapter2 extends CursorAdapter {
    /**
     * May be null. When set, it is finished after any selection in the contact menu.
     */
    private Activity activity = null;

    /**
     * Returns a MessageItem built from the row rather than the Cursor that CursorAdapter would
     * return, or null when the position is out of range.
     */
    @Override
    public Object getItem(int position) {
        return getMessageItem(position);
    }

    /**
     * The context goes to CursorAdapter and becomes mContext, which the dialog, toasts, intents
     * and resources all use.
     */
    public ContactCursorAdapter2(Context context, Activity activity, Cursor c, int flags) {
        super(context, c, flags);
        this.activity = activity;
    }
    
    @Override
    public View newView(Context context, Cursor cursor, final ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the list view attaches the row itself.
        return inflater.inflate(R.layout.search_item_layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
        // cursor's projection.
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
        String nama = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        String nomor = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
        // Null when the contact has no thumbnail, which selects the initials avatar below.
        String photo = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));

        TextView tvNama = (TextView) view.findViewById(R.id.name_textview);
        ImageView imCallOut = (ImageView) view.findViewById(R.id.pop_option_imageview);
        RoundedImageView iv = (RoundedImageView) view.findViewById(R.id.personal_profile_imageview);

        tvNama.setText(nama);
        tvNama.setSingleLine();

        TextView tvNomor = (TextView) view.findViewById(R.id.number_textview);
        tvNomor.setText(nomor);
        tvNomor.setSingleLine();

        // Built on every bind but shown only when the row has no thumbnail URI.
        LetterAvatarDrawable iconDefault = IconFactory.createInitialsIcon(nama, mContext);

        if (photo != null) {
            iv.setImageURI(Uri.parse(photo));
        } else
            iv.setImageDrawableOrigin(iconDefault);

        @SuppressWarnings("unchecked")
        HashMap<String, String> map = new HashMap();
        map.put("contactName", nama);
        map.put("contactNumber", nomor);
        map.put("contactID", String.valueOf(id));

        imCallOut.setTag(map);
        imCallOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactMenu((HashMap<String, String>) v.getTag());
            }
        });
        // The listener is attached but the button is hidden. The menu is still reachable by
        // calling showContactMenu directly.
        imCallOut.setVisibility(View.GONE);
    }

    /**
     * The dialog title is "name (number)". The index i follows the order of
     * R.array.personal_option_string. An index outside 0 to 6 matches no case but still reaches
     * the finish step below.
     */
    public void showContactMenu(HashMap<String, String> map) {

        UiHelper.buildDialog(mContext, map.get("contactName") + " (" + map.get("contactNumber") + ")", R.array.personal_option_string, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {

                switch (i) {
                    case 0://open chat
                        // Looks up or creates the thread by number and name, stamped with the
                        // current time and with empty third and fourth arguments.
                        Date now = Calendar.getInstance().getTime();
                        MessageThread thread = MessageThread.findOrCreate(map.get("contactNumber"), map.get("contactName"), "", "", now);
                        // Casts mContext to Activity, so the adapter must have been built with an
                        // Activity context or this throws ClassCastException.
                        MessageChatActivity.openChat((Activity) mContext, thread.getId());
                        break;
                    case 1://edit contact
                        /*
                          1.ambil id dari contact
                          2.lempar id ke edit contact
                           */
                        long contactsID = AppUtils.getContactId(mContext, map.get("contactNumber"));
                        // The id comes from a fresh lookup by number rather than from the map's
                        // contactID. The URI is CONTENT_URI with that id appended.
                        Intent i2 = new Intent(Intent.ACTION_EDIT);
                        i2.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactsID));
                        mContext.startActivity(i2);
                        break;
                    case 2://view contact
                        long contactsID2 = AppUtils.getContactId(mContext, map.get("contactNumber"));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactsID2));
                        mContext.startActivity(intent);
                        break;
                    case 3://copy
                        AppUtils.copyToClipboard(mContext, "number", map.get("contactNumber"));
                        // The copied number fills the placeholder in the success string.
                        AppUtils.showToast(mContext, String.format(mContext.getText(R.string.smartx_contact_copy_phone_number_success).toString(), map.get("contactNumber")));
                        break;
                    // Options 4 and 5 differ only in the last flag passed to startCallWithMedia.
                    case 4:
                        InCallAndOutGoingActivity.startCallWithMedia(mContext, map.get("contactNumber"), true, false);
                        break;
                    case 5:
                        InCallAndOutGoingActivity.startCallWithMedia(mContext, map.get("contactNumber"), true, true);
                        break;
                    case 6://SendShortcut
                        Date now2 = Calendar.getInstance().getTime();
                        MessageThread thread2 = MessageThread.findOrCreate(map.get("contactNumber"), map.get("contactName"), "", "", now2);
                        // The shortcut is labelled with the thread's hisName, which may differ
                        // from the row's name when an existing thread was found.
                        UiHelper.createChatShortcut(mContext, thread2.hisName, thread2.getId());
                        break;
                }

                // Runs after every branch, so any choice closes the host activity.
                if (activity != null) {
                    activity.finish();
                }
            }
        }).show();
    }

    /**
     * Only positions in [0, count) yield an item; others return null. The cursor is moved to pos,
     * read, and then returned to its earlier position so a caller iterating it is not disturbed.
     * Example: with the cursor on row 3, getItem(7) reads row 7 and then moves back to row 3.
     */
    public MessageItem getMessageItem(int pos) {
        MessageItem item = null;
        if (pos >= 0 && pos < getCursor().getCount()) {

            item = new MessageItem();
            item.messageThread = new MessageThread();

            // May be -1 before the first move; moveToPosition(-1) is valid and returns the cursor
            // to before the first row.
            int currPos = getCursor().getPosition();

            getCursor().moveToPosition(pos);
            String nama = getCursor().getString(getCursor().getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String nomor = getCursor().getString(getCursor().getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String gambar = getCursor().getString(getCursor().getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));

            getCursor().moveToPosition(currPos);
            item.messageThread.hisName = nama;
            item.messageThread.hisNumber = nomor;
            item.messageThread.myName = "";
            item.messageThread.myNumber = "";
            // Only the name, number and thumbnail come from the row; the other fields get fixed
            // values. The call and action icons hold drawable ids.
            item.message = "message";
            item.setTime("times");
            item.setPhotoUri(gambar);
            item.setCallIcon(R.drawable.ic_action_phone_start);
            item.setDuration(mContext.getResources().getString(R.string.now));
            item.setClientType(mContext.getResources().getString(R.string.mobile));
            item.setActionIcon(R.drawable.ic_action_send);
            item.isUserMessage = false;
        }

        return item;
    }
}
