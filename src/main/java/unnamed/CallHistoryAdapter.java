/*
 * Binds a list of CallHistory records to rows showing the number, a status icon, a time and
 * sometimes a duration, then fills in the contact name and photo. Names and photos come from two
 * per-adapter caches keyed by phone number. When either cache lacks a number, getView starts a
 * ContactLoadTask that queries the contacts in the background and then, on the UI thread, updates
 * the row, the record's hisName and the caches. Rows are recycled, so each bind tags the name and
 * photo views with the number, and a task only touches views whose tags still match. Cache reads
 * in getView and writes in onPostExecute both run on the UI thread.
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
import com.syberen.smartcall.tables.CallHistory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CallHistoryAdapter extends BaseAdapter {
    /**
     * Static, so every adapter instance uses the inflater of the activity most recently passed to
     * a constructor.
     */
    private static LayoutInflater inflater = null;
    private final Activity activity;
    private List<CallHistory> callHistories;
    private HashMap<String, String> nameCache = new HashMap<>();
    private HashMap<String, String> photoCache = new HashMap<>();

    public CallHistoryAdapter(Activity activity) {
        this.activity = activity;
        inflater = this.activity.getLayoutInflater();
    }

    public void setCallHistories(ArrayList<CallHistory> callHistories) {
        // The caller's list is kept as given, not copied, so changes made to it later show up
        // after the next notify.
        this.callHistories = callHistories;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as is, so every view bound below must be set again for each
        // position.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.call_history_item_layout, null);
        }

        CallHistory item = callHistories.get(position);
        TextView user = (TextView) vi.findViewById(R.id.name_textview);
        TextView durationTextview = (TextView) vi.findViewById(R.id.message_textview);
        TextView numberTextview = (TextView) vi.findViewById(R.id.unread_message_textview);
        TextView timeTextview = (TextView) vi.findViewById(R.id.time_textview);
        ImageView callTypeImageView = (ImageView) vi.findViewById(R.id.reply_send_imageview);
        RoundedImageView prifileImageView = (RoundedImageView) vi.findViewById(R.id.personal_profile_imageview);

        Date callDate = null;


        String hisNumber = item.hisNumber;
        numberTextview.setText(hisNumber);
        // A record without startTimestamp falls back to initTimestamp, so callDate is null only
        // when both are null.
        if (item.startTimestamp == null) {
            callDate = item.initTimestamp;
        } else
            callDate = item.startTimestamp;

        // callStatus picks the icon and texts: 3 and 6 share one icon and show initTimestamp, with
        // an empty duration for 3 and a fixed 00:00:00 for 6; 5 and 2 show the span from callDate
        // to endTimestamp, with callDate as the time; 0 shows initTimestamp and no duration. Any
        // other value sets none of these three views, so a recycled row keeps what they last
        // showed.
        if (item.callStatus == 3) {
            durationTextview.setText("");
            callTypeImageView.setImageResource(R.drawable.ic_call_missed_black_18dp);
            timeTextview.setText(TimeFormatter.formatTime(item.initTimestamp));
        } else if (item.callStatus == 6) {
            durationTextview.setText("00:00:00");
            callTypeImageView.setImageResource(R.drawable.ic_call_missed_black_18dp);
            timeTextview.setText(TimeFormatter.formatTime(item.initTimestamp));
        } else if (item.callStatus == 5) {
            durationTextview.setText(TimeFormatter.formatDuration(callDate, item.endTimestamp));
            callTypeImageView.setImageResource(R.drawable.ic_call_received_black_18dp);
            timeTextview.setText(TimeFormatter.formatTime(callDate));
        } else if (item.callStatus == 0) {
            durationTextview.setText("");
            callTypeImageView.setImageResource(R.drawable.ic_call_missed_outgoing_black_18dp);
            timeTextview.setText(TimeFormatter.formatTime(item.initTimestamp));
        } else if (item.callStatus == 2) {
            durationTextview.setText(TimeFormatter.formatDuration(callDate, item.endTimestamp));
            callTypeImageView.setImageResource(R.drawable.ic_call_made_black_18dp);
            timeTextview.setText(TimeFormatter.formatTime(callDate));
        }

        // Tag the views with the number so the contact lookup can check they were not recycled
        user.setTag(item.hisNumber);
        prifileImageView.setTag(item.hisNumber);

        // An empty or null hisName turns into the number here.
        String displayName = TextUtils.isEmpty(item.hisName) ? item.hisNumber : item.hisName;
        // A cached name wins over the record's own hisName and is written back into the record, so
        // the record holds the shown name after every bind.
        if (nameCache.get(item.hisNumber) != null) {
            user.setText(nameCache.get(item.hisNumber));
            getCallHistory(position).hisName = nameCache.get(item.hisNumber);
        } else {
            user.setText(displayName);
            getCallHistory(position).hisName = displayName;
        }

        // Without a cached photo the row gets an initials icon built from displayName, not from
        // the cached name, until a task result replaces it.
        if (photoCache.get(item.hisNumber) != null) {
            prifileImageView.setImageURI(Uri.parse(photoCache.get(item.hisNumber)));
        } else {
            prifileImageView.setImageDrawableOrigin(IconFactory.createInitialsIcon(displayName, activity));
        }

        // A contact with a name but no photo never gets a photo entry, so its rows start a new
        // lookup on every bind, and several rows with the same number can each run one.
        if (nameCache.get(item.hisNumber) == null || photoCache.get(item.hisNumber) == null)
            new ContactLoadTask(new WeakReference<>(user), new WeakReference<>(prifileImageView), item.hisNumber, item).execute(activity.getApplicationContext());
        return vi;
    }

    @Override
    public int getCount() {
        // Zero rows until setCallHistories has been called, so getView never meets a null list
        // through the ListView.
        return callHistories != null ? callHistories.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return getCallHistory(i);
    }

    /**
     * Returns null only before a list is set; an index outside the list throws from List.get.
     */
    public CallHistory getCallHistory(int i) {
        return callHistories != null ? callHistories.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Looks up one number in the contacts and applies the result to the row it was started for.
     * Holding the views weakly lets them be collected while a query still runs; item is held
     * directly, so a found name still reaches that record after the adapter's list is replaced.
     */
    class ContactLoadTask extends AsyncTask<Object, Void, HashMap<String, String>> {
        private WeakReference<TextView> nameView;
        private WeakReference<RoundedImageView> photoView;
        private String contactKey;
        private CallHistory item;

        public ContactLoadTask(WeakReference<TextView> nameView, WeakReference<RoundedImageView> photoView, String contactKey, CallHistory item) {
            this.nameView = nameView;
            this.photoView = photoView;
            this.contactKey = contactKey;
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, String> doInBackground(Object[] objects) {
            return queryContact(objects);
        }

        /**
         * Reads only the first matching row. With no cursor or no rows the map is empty, and a
         * found row can still store null values when a column is null.
         */
        protected HashMap<String, String> queryContact(Object[] objects) {
            Cursor contactCursor = AppUtils.queryContactByPhone((Context) objects[0], contactKey);
            HashMap<String, String> map = new HashMap<>();
            if (contactCursor != null && contactCursor.moveToFirst()) {
                String photoUri = contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                String displayName = contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                contactCursor.close();
                map.put("photo", photoUri);
                map.put("name", displayName);

            }
            if (contactCursor != null)
                contactCursor.close();
            return map;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> stringStringHashMap) {
            applyContact(stringStringHashMap);
        }

        protected void applyContact(HashMap<String, String> stringMap) {
            super.onPostExecute(stringMap);
            TextView name = nameView.get();
            RoundedImageView photo = photoView.get();
            // Both views must still exist and both tags must still equal contactKey. A row rebound
            // to another number in the meantime carries new tags, so a late result for the old
            // number is dropped, cache update included.
            if (name != null && photo != null && name.getTag() != null && name.getTag().equals(contactKey) && photo.getTag() != null && photo.getTag().equals(contactKey)) {
                if (stringMap != null) {
                    String photoUri = stringMap.get("photo");
                    String displayName = stringMap.get("name");

                    if (!TextUtils.isEmpty(displayName)) {
                        name.setText(displayName);
                        // Written into the item the row was bound to, wherever a new list has put it.
                        item.hisName = displayName;
                    }

                    // The photo is the contact thumbnail when there is one, otherwise initials of
                    // the contact name, otherwise the view keeps the icon set in getView.
                    if (photoUri != null) {
                        photo.setImageURI(Uri.parse(photoUri));
                    } else if (!TextUtils.isEmpty(displayName)) {
                        photo.setImageDrawableOrigin(IconFactory.createInitialsIcon(displayName, activity));
                    }

                    // Only non-empty values are cached, so an empty or partial lookup runs again
                    // on the next bind of that number.
                    if (!TextUtils.isEmpty(displayName)) {
                        nameCache.put(contactKey, displayName);
                    }
                    if (!TextUtils.isEmpty(photoUri)) {
                        photoCache.put(contactKey, photoUri);
                    }
                }
            }
        }
    }
}
