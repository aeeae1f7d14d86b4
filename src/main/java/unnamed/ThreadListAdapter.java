/*
 * Lists conversation threads, each with a last-message preview, time, CHAT/SMS label, unread
 * badge, send-status icon, contact name and avatar. Names and photos are resolved by
 * ContactLookupTask off the UI thread. Results are cached in nameCache and photoCache keyed by
 * phone number, and also written into the thread's hisName. Each row's name and avatar views are
 * tagged with the number, so a lookup that finishes after the row was rebound is dropped.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.custom.RoundedImageView;
import com.syberen.smartcall.tables.LastMessageThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ThreadListAdapter extends BaseAdapter {

    private final Activity activity;
    private LayoutInflater inflater = null;
    private List<LastMessageThread> threads;
    /**
     * Read in getView and written in onContactLoaded, both on the UI thread, so a plain HashMap is
     * shared without locking.
     */
    private HashMap<String, String> nameCache;
    private HashMap<String, String> photoCache;

    @Override
    public Object getItem(int i) {
        return getThread(i);
    }

    public ThreadListAdapter(Activity a) {
        nameCache = new HashMap<>();
        photoCache = new HashMap<>();
        activity = a;
        inflater = activity.getLayoutInflater();
    }

    public void setThreads(ArrayList<LastMessageThread> list) {
        threads = list;
        notifyDataSetChanged();
    }

    /**
     * Looks up one number's contact name and photo, then updates the row and the caches if the row
     * still shows that number.
     */
    class ContactLookupTask extends AsyncTask<Object, Void, HashMap<String, String>> {

        private WeakReference<TextView> nameView;
        private WeakReference<RoundedImageView> avatarView;
        private String number;
        private LastMessageThread thread;

        @Override
        protected HashMap<String, String> doInBackground(Object... objects) {
            return queryContact(objects);
        }

        @Override
        protected void onPostExecute(HashMap<String, String> stringStringHashMap) {
            onContactLoaded(stringStringHashMap);
        }

        public ContactLookupTask(WeakReference<TextView> itemLeftView, WeakReference<RoundedImageView> itemAvatarView, String itemNumber, LastMessageThread itemThread) {
            nameView = itemLeftView;
            avatarView = itemAvatarView;
            number = itemNumber;
            thread = itemThread;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns an empty map when the cursor is null or has no rows, which leaves the row
         * unchanged.
         */
        protected HashMap<String, String> queryContact(Object[] params) {
            Cursor c = AppUtils.queryContactByPhone((Context) params[0], number);

            HashMap<String, String> h = new HashMap<>();

            if (c != null && c.moveToFirst()) {
                String photo_thumb_uri = c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                String contactName = c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                c.close();

                h.put("photo", photo_thumb_uri);
                h.put("name", contactName);
            }

            if (c != null)
                c.close();

            return h;
        }

        protected void onContactLoaded(HashMap<String, String> result) {
            super.onPostExecute(result);

            TextView nameTextView = nameView.get();
            RoundedImageView avatar = avatarView.get();

            // Both views must still carry this number as their tag; otherwise the row was recycled
            // for another thread and the result is ignored.
            if (nameTextView != null && avatar != null &&
                    ((nameTextView.getTag().equals(number)) && (avatar.getTag().equals(number))) &&
                    (result != null)) {
                String photo_uri = result.get("photo");
                String contactName = result.get("name");

                if (!TextUtils.isEmpty(contactName)) {
                    nameTextView.setText(contactName);
                    // Writes the name back into the thread model, so the model carries the
                    // resolved name.
                    thread.hisName = contactName;
                }

                // With no photo and no name, the initials from the number set in getView stay in
                // place.
                if (photo_uri != null)
                    avatar.setImageURI(Uri.parse(photo_uri));
                else if (!TextUtils.isEmpty(contactName))
                    avatar.setImageDrawableOrigin(IconFactory.createInitialsIcon(contactName, activity));

                // Only non-empty values are cached. A contact without a photo therefore never
                // fills photoCache, and the check in getView starts a new lookup on every bind.
                if (!TextUtils.isEmpty(contactName))
                    nameCache.put(number, contactName);
                if (!TextUtils.isEmpty(photo_uri))
                    photoCache.put(number, photo_uri);
            }
        }
    }

    @Override
    public View getView(int position, View vi, ViewGroup viewGroup) {
        if (vi == null)
            vi = inflater.inflate(R.layout.messages_item_layout, null);

        LastMessageThread item = threads.get(position);

        TextView itemLeftView = (TextView) vi.findViewById(R.id.name_textview);
        TextView itemMessageView = (TextView) vi.findViewById(R.id.message_textview);
        TextView itemTypeView = (TextView) vi.findViewById(R.id.unread_message_textview);
        ImageView itemUnreadView = (ImageView) vi.findViewById(R.id.unread_number_imageview);
        TextView itemTimeView = (TextView) vi.findViewById(R.id.time_textview);
        ImageView itemSendView = (ImageView) vi.findViewById(R.id.reply_send_imageview);
        RoundedImageView itemAvatarView = (RoundedImageView) vi.findViewById(R.id.personal_profile_imageview);

        // type 1 is a location message
        if(item.lastMessageType == 1)
            itemMessageView.setText(R.string.messagethread_text_default_for_location_type);
        else
            itemMessageView.setText(item.lastmessage);
        itemTimeView.setText(TimeFormatter.format(item.timestamp));

        // hisNumberType 1 shows "CHAT" and 2 shows "SMS"; any other value hides the label.
        if (item.hisNumberType == 1) {
            itemTypeView.setVisibility(View.VISIBLE);
            itemTypeView.setText("CHAT");
        } else if (item.hisNumberType == 2) {
            itemTypeView.setVisibility(View.VISIBLE);
            itemTypeView.setText("SMS");
        } else {
            itemTypeView.setVisibility(View.GONE);
        }

        if (item.unreadcount > 0) {
            itemUnreadView.setVisibility(View.VISIBLE);
            itemUnreadView.setImageDrawable(IconFactory.createCountIcon(item.unreadcount, activity));
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so rows line up whether or not
            // they have unread messages.
            itemUnreadView.setVisibility(View.INVISIBLE);
        }

        // The status icon is always set but shown only when the last message is the user's own.
        itemSendView.setBackgroundResource(item.getStatusIconRes());
        if (!item.isLastUserMessage)
            itemSendView.setVisibility(View.GONE);
        else
            itemSendView.setVisibility(View.VISIBLE);

        // These tags are what ContactLookupTask compares against when its result arrives.
        itemLeftView.setTag(item.hisNumber);
        itemAvatarView.setTag(item.hisNumber);

        // Falls back to the number when the thread has no stored name. This value also seeds the
        // initials avatar below.
        String name = TextUtils.isEmpty(item.hisName) ? item.hisNumber : item.hisName;
        if (nameCache.get(item.hisNumber) != null) {
            itemLeftView.setText(nameCache.get(item.hisNumber));
            // Copies the shown name into the thread model, the same object as item.
            getThread(position).hisName = nameCache.get(item.hisNumber);
        } else {
            itemLeftView.setText(name);
            getThread(position).hisName = name;
        }

        if (photoCache.get(item.hisNumber) != null) {
            itemAvatarView.setImageURI(Uri.parse(photoCache.get(item.hisNumber)));
        } else {
            LetterAvatarDrawable avatar = IconFactory.createInitialsIcon(name, activity);
            itemAvatarView.setImageDrawableOrigin(avatar);
        }

        // A lookup starts whenever either the name or the photo is missing from the caches.
        if (nameCache.get(item.hisNumber) == null || photoCache.get(item.hisNumber) == null)
            new ContactLookupTask(new WeakReference<TextView>(itemLeftView), new WeakReference<RoundedImageView>(itemAvatarView),
                    item.hisNumber, item).execute(activity.getApplicationContext());

        return vi;
    }

    @Override
    public int getCount() {
        return threads != null ? threads.size() : 0;
    }

    public LastMessageThread getThread(int index) {
        // Returns null only when no list is set; an index outside the list still throws.
        return threads != null ? threads.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    /**
     * Returns the thread's own threadID, while getItemId returns only the position.
     */
    public long getThreadId(int index) {
        return getThread(index).threadID;
    }

}
