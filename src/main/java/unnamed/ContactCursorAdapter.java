/*
 * Shows phone contacts from a cursor that has display name, phone number and photo thumbnail
 * columns, with an initials avatar when there is no photo. One row, chosen by cursor position
 * through setSelectedPosition, is marked with blue text and a tick. getItem turns a row into a new
 * MessageItem whose thread carries that contact's name, number and photo.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.custom.RoundedImageView;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;

public class ContactCursorAdapter extends CursorAdapter {
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;

    @Override
    public Object getItem(int position) {
        // Returns a newly built MessageItem rather than the cursor row.
        return getMessageAt(position);
    }

    public ContactCursorAdapter(final Context c, final Cursor cur, final int flags) {
        super(c, cur, flags);
    }

    @Override
    public View newView(final Context c, final Cursor cur, final ViewGroup vg) {
        return LayoutInflater.from(c).inflate(R.layout.new_message_item_layout, vg, false);
    }

    @Override
    public void bindView(final View v, final Context c, final Cursor cur) {
        TextView itemUpperText = (TextView) v.findViewById(R.id.name_textview);
        ImageView itemTickView = (ImageView) v.findViewById(R.id.tick_imageview);
        RoundedImageView itemAvatarView = (RoundedImageView) v.findViewById(R.id.personal_profile_imageview);

        // The cursor must include these three columns, or getColumnIndexOrThrow throws.
        String contactName = cur.getString(cur.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
        String contactNumber = cur.getString(cur.getColumnIndexOrThrow(Phone.NUMBER));
        String contactPhoto = cur.getString(cur.getColumnIndexOrThrow(Contacts.PHOTO_THUMBNAIL_URI));

        itemUpperText.setText(contactName + " - " + contactNumber);

        LetterAvatarDrawable tdrawable = IconFactory.createInitialsIcon(contactName, mContext);

        if (contactPhoto != null)
            itemAvatarView.setImageURI(Uri.parse(contactPhoto));
        else
            itemAvatarView.setImageDrawableOrigin(tdrawable);

        // Compares against the cursor's position, which matches the list position for this
        // adapter.
        if (selectedPosition == cur.getPosition()) {
            itemUpperText.setTextColor(mContext.getResources().getColor(R.color.blue));
            itemTickView.setVisibility(View.VISIBLE);
        } else {
            itemUpperText.setTextColor(mContext.getResources().getColor(R.color.black));
            itemTickView.setVisibility(View.GONE);
        }
    }

    public void setSelectedPosition(int position) {
        // Does not redraw; the caller must call notifyDataSetChanged for the tick to move.
        selectedPosition = position;
    }

    public MessageItem getMessageAt(int index) {
        MessageItem item = null;

        // Returns null for an index outside the cursor.
        if (index >= 0 && index < getCursor().getCount()) {
            item = new MessageItem();
            item.messageThread = new MessageThread();

            // The original position is restored after reading because the adapter shares this
            // cursor with bindView.
            int oldPos = getCursor().getPosition();
            getCursor().moveToPosition(index);
            String contactName = getCursor().getString(getCursor().getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
            String contactNumber = getCursor().getString(getCursor().getColumnIndexOrThrow(Phone.NUMBER));
            String contactPhoto = getCursor().getString(getCursor().getColumnIndexOrThrow(Contacts.PHOTO_THUMBNAIL_URI));
            getCursor().moveToPosition(oldPos);

            item.messageThread.hisName = contactName;
            item.messageThread.hisNumber = contactNumber;
            item.messageThread.myName = "";
            item.messageThread.myNumber = "";
            // Apart from the contact's name, number and photo, every field is filled with fixed
            // values.
            item.message = "message";

            item.setTime("times");
            item.setPhotoUri(contactPhoto);
            item.setCallIcon(R.drawable.ic_action_phone_start);
            item.setDuration(mContext.getResources().getString(R.string.now));
            item.setClientType(mContext.getResources().getString(R.string.mobile));
            item.setActionIcon(R.drawable.ic_action_send);

            item.isUserMessage = false;
        }

        return item;
    }
}
