/*
 * Binds one conversation's messages into chat bubble rows: the user's own messages show on the
 * right and the other party's on the left. Each row always holds both sides, and the side that
 * does not apply is hidden. getView sends each item to bindTextMessage or bindLocationMessage by
 * messageType. It also starts AvatarLoadTask for the contact photo and GeocodeTask for the address
 * text. Because rows are recycled, both tasks write their result only while the view's tag still
 * equals the item id. Results are kept in shared fields: the contact's photo and name in photoUri
 * and hisName, and addresses in locationNames, so later rows skip the lookups.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.custom.RoundedImageView;
import com.syberen.smartcall.services.SmartXService;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<MessageItem> messages;
    private MessageThread thread;

    private Context context;
    private SmartXService service = null;
    private PlayServicesConnector playServicesConnector = null;
    /**
     * Geocoded address text keyed by the raw "lat,lon" string. It is a concurrent map because
     * GeocodeTask writes it on a background thread while bindLocationMessage reads it on the UI
     * thread.
     */
    private Map<String, String> locationNames = new ConcurrentHashMap<String, String>();
    /**
     * Starts at -1. Only the value 1 switches the outgoing bubble to the green background in
     * getView.
     */
    private int numberType = -1;
    /**
     * Both stay null until AvatarLoadTask finds a contact with a photo. From then on, every
     * incoming row uses them directly instead of starting another lookup.
     */
    private String hisName, photoUri;

    @Override
    public Object getItem(int i) {
        return getMessage(i);
    }

    public void setNumberType(int numberType) {
        this.numberType = numberType;
        // Redraws the visible rows so they pick up the new bubble background.
        notifyDataSetChanged();
    }

    public void setService(SmartXService s) {
        // No redraw is triggered, so read status is sent only for incoming rows bound after the
        // service is set.
        service = s;
    }

    /**
     * Looks up the contact for a phone number off the UI thread, then sets the left avatar on the
     * UI thread. When a photo is found, it also records the photo and name in the adapter's
     * fields.
     */
    class AvatarLoadTask extends AsyncTask<Object, Void, HashMap<String, String>> {

        /**
         * Held weakly so a pending lookup does not keep a recycled or discarded row in memory.
         */
        private WeakReference<RoundedImageView> avatarView;
        private long itemId;
        private String number;

        @Override
        protected HashMap<String, String> doInBackground(Object... objects) {
            // objects[0] must be a Context; getView passes the application context.
            return queryContact(objects);
        }

        @Override
        protected void onPostExecute(HashMap<String, String> stringStringHashMap) {
            onContactLoaded(stringStringHashMap);
        }

        public AvatarLoadTask(WeakReference<RoundedImageView> itemAvatarView, long item_id, String itemNumber) {
            avatarView = itemAvatarView;
            itemId = item_id;
            number = itemNumber;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns an empty map when the cursor is null or has no rows. onContactLoaded then sees a
         * null name and photo and falls back to initials built from the number.
         */
        protected HashMap<String, String> queryContact(Object[] objects) {
            Cursor c = AppUtils.queryContactByPhone((Context) objects[0], number);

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

        protected void onContactLoaded(HashMap<String, String> stringStringHashMap) {
            super.onPostExecute(stringStringHashMap);

            RoundedImageView avatar = avatarView.get();

            // The tag check drops the result if the avatar has since been rebound to a different
            // message id.
            if (avatar != null && ((Long) avatar.getTag() == itemId) && (stringStringHashMap != null)) {
                String photo_uri = stringStringHashMap.get("photo");
                String contactName = stringStringHashMap.get("name");
                // If the contact name is empty, the initials come from the number instead.
                LetterAvatarDrawable drawable = IconFactory.createInitialsIcon(TextUtils.isEmpty(contactName) ? number : contactName, avatar.getContext());
                if (photo_uri != null) {
                    avatar.setImageURI(Uri.parse(photo_uri));
                    // The photo and name are kept only when a photo exists. Without a photo
                    // nothing is stored, and each later bind of an incoming row starts a new
                    // lookup.
                    photoUri = photo_uri;
                    hisName = contactName;
                } else
                    avatar.setImageDrawableOrigin(drawable);
            }
        }
    }

    /**
     * Turns a "lat,lon" string into readable address text off the UI thread, then shows it in the
     * row's text view.
     */
    class GeocodeTask extends AsyncTask<Object, Void, String> {

        private WeakReference<TextView> addressView;
        private long itemId;
        private String coordinates;

        @Override
        protected String doInBackground(Object... objects) {
            return reverseGeocode(objects);
        }

        @Override
        protected void onPostExecute(String result) {
            onAddressLoaded(result);
        }

        public GeocodeTask(WeakReference<TextView> addrView, long item_id, String coords) {
            addressView = addrView;
            itemId = item_id;
            coordinates = coords;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String reverseGeocode(Object[] objects) {
            // Expects exactly one comma. For example, "48.85,2.35" splits into two parts and is
            // geocoded; any other number of parts skips the lookup and returns null.
            String[] latlon = coordinates.split(",");
            Geocoder gcd = new Geocoder(context, Locale.getDefault());

            String address = null;

            if (latlon.length == 2) {
                try {
                    // Requests at most one result, so only addresses.get(0) is ever read.
                    List<Address> addresses = gcd.getFromLocation(Double.parseDouble(latlon[0]),
                            Double.parseDouble(latlon[1]), 1);
                    if (addresses != null && addresses.size() > 0) {
                        List<String> lines = new ArrayList<String>();
                        // getMaxAddressLineIndex is inclusive, hence the <= bound. For example,
                        // the lines "1 Main St" and "Springfield" are joined as "1 Main St
                        // Springfield" and then placed into the location string resource.
                        for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                            lines.add(addresses.get(0).getAddressLine(i));
                        }
                        String joined = TextUtils.join(" ", lines);
                        address = String.format(context.getText(R.string.chat_message_custom_for_location).toString(), joined);
                        // The text is cached before returning, so later binds of the same
                        // coordinates show it without starting another task.
                        locationNames.put(coordinates, address);
                    } else {
                        return null;
                    }
                } catch (IOException ignored) {

                } catch (IllegalArgumentException ex) {

                }
            }

            return address;
        }

        /**
         * The default location text is replaced only by a non-empty result, and only while the
         * view's tag still holds this item id.
         */
        protected void onAddressLoaded(String result) {
            super.onPostExecute(result);

            TextView view = addressView.get();

            if (view != null && !TextUtils.isEmpty(result) && ((Long) view.getTag() == itemId)) {
                view.setText(result);
            }
        }
    }

    /**
     * Caches the view lookups for one row so a recycled row does not repeat findViewById for both
     * sides.
     */
    static class ChatViewHolder {
        TextView rightText;
        TextView leftText;
        TextView rightTime;
        TextView leftTime;
        RoundedImageView leftAvatar;
        RoundedImageView rightAvatar;
        ImageView leftPicture;
        ImageView rightPicture;
        RelativeLayout leftContent;
        RelativeLayout rightContent;
        TextView rightStatus;
        ImageView rightStatusIcon;
    }

    public ChatAdapter(Context context, MessageThread thread, PlayServicesConnector playServicesConnector) {
        this.context = context;
        this.thread = thread;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.playServicesConnector = playServicesConnector;
    }

    public void setMessages(ArrayList<MessageItem> list) {
        // Stores the caller's list itself; later changes the caller makes to that list show up
        // here.
        messages = list;
        notifyDataSetChanged();
    }

    public void addMessages(ArrayList<MessageItem> list) {
        // messages must already have been set by setMessages. This does not call
        // notifyDataSetChanged, so the caller has to do that for the new items to appear.
        messages.addAll(list);
    }

    @Override
    public View getView(final int position, View vi, ViewGroup viewGroup) {
        // The holder is built only for a freshly inflated row; a recycled row already carries one
        // as its tag.
        if (vi == null) {
            vi = inflater.inflate(R.layout.messages_chat_item_layout, null);

            ChatViewHolder holder = new ChatViewHolder();
            holder.rightText = (TextView) vi.findViewById(R.id.txtMessage_right);
            holder.leftText = (TextView) vi.findViewById(R.id.txtMessage_left);
            holder.rightTime = (TextView) vi.findViewById(R.id.time_right);
            holder.leftTime = (TextView) vi.findViewById(R.id.time_left);
            holder.rightAvatar = (RoundedImageView) vi.findViewById(R.id.userImage_right);
            holder.leftAvatar = (RoundedImageView) vi.findViewById(R.id.userImage_left);
            holder.rightPicture = (ImageView) vi.findViewById(R.id.picture_imageview_right);
            holder.leftPicture = (ImageView) vi.findViewById(R.id.picture_imageview_left);
            holder.rightContent = (RelativeLayout) vi.findViewById(R.id.content_right);
            holder.leftContent = (RelativeLayout) vi.findViewById(R.id.content_left);
            holder.rightStatus = (TextView) vi.findViewById(R.id.status_right);
            holder.rightStatusIcon = (ImageView) vi.findViewById(R.id.status_image_right);

            vi.setTag(holder);
        }

        // The bubble background is reapplied on every bind because numberType can change after the
        // row was created.
        LinearLayout layout = (LinearLayout) vi.findViewById(R.id.contentWithBackground_right);
        if (numberType == 1) {
            layout.setBackgroundResource(R.drawable.bubble_green);
        } else {
            layout.setBackgroundResource(R.drawable.icon_700x190_chat_baloon02);
        }

        MessageItem item = getMessage(position);

        ChatViewHolder holderTag = (ChatViewHolder) vi.getTag();

        if (holderTag != null && item != null) {
            // Clears any map image a recycled row may still show from an earlier location message.
            holderTag.rightPicture.setImageDrawable(null);
            holderTag.leftPicture.setImageDrawable(null);

            if (item.isUserMessage) {
                holderTag.rightContent.setVisibility(View.VISIBLE);
                holderTag.leftContent.setVisibility(View.GONE);

                // Tags the text view with the item id so GeocodeTask can check the row is
                // unchanged before writing.
                holderTag.rightText.setTag(item.getId());
                // type 1 is a location message
                if (item.messageType == 1)
                    bindLocationMessage(holderTag, item);
                else
                    bindTextMessage(holderTag, item);
                holderTag.rightTime.setText(TimeFormatter.format(item.timestamp));
                holderTag.rightStatusIcon.setImageResource(item.getStatusIconRes());

                // The user's initials come from the activation name, or from the SIM number when
                // that name is empty. The avatar and the status line below are filled but then
                // hidden.
                LetterAvatarDrawable drawable = IconFactory.createInitialsIcon(ActivationPrefs.getName().isEmpty() ? ActivationPrefs.getSimNumber() : ActivationPrefs.getName(), context);
                holderTag.rightAvatar.setImageDrawableOrigin(drawable);
                holderTag.rightAvatar.setVisibility(View.GONE);
                holderTag.rightStatus.setVisibility(View.GONE);
                holderTag.rightStatus.setText(item.getStatusText());

            } else {
                holderTag.rightContent.setVisibility(View.GONE);
                holderTag.leftContent.setVisibility(View.VISIBLE);

                holderTag.leftText.setTag(item.getId());
                // Both left views are tagged with the id so the geocode and avatar tasks can match
                // their results to this row.
                holderTag.leftAvatar.setTag(item.getId());

                // Only types 0 and 1 are bound for incoming rows. Any other type leaves whatever
                // text the recycled row held before.
                if (item.messageType == 1) {
                    bindLocationMessage(holderTag, item);
                } else if (item.messageType == 0) {
                    bindTextMessage(holderTag, item);
                }
                holderTag.leftTime.setText(TimeFormatter.format(item.timestamp));

                // Uses the photo found by an earlier AvatarLoadTask. Until then, the row shows
                // initials and starts a lookup.
                if (photoUri != null) {
                    holderTag.leftAvatar.setImageURI(Uri.parse(photoUri));
                } else {
                    LetterAvatarDrawable drawable = IconFactory.createInitialsIcon(TextUtils.isEmpty(hisName) ? thread.hisNumber : hisName, context);
                    holderTag.leftAvatar.setImageDrawableOrigin(drawable);
                    new AvatarLoadTask(new WeakReference<RoundedImageView>(holderTag.leftAvatar), item.getId(), thread.hisNumber).execute(context.getApplicationContext());
                }
            }


        }

        // send the read status for incoming messages whose status is neither 4 nor 0, once the
        // service is bound (the activity hands it over when the binding completes)
        if (!item.isUserMessage) {
            // Statuses 4 and 0 are skipped, and 0 is saved before sending, so each message is sent
            // once. For example, a message with status 2 is set to 0, saved and sent. If sending
            // fails it is saved as 2 again, and the next bind retries.
            if (service != null && item.messageStatus != 4 && item.messageStatus != 0) {
                item.messageStatus = 0;
                item.save();
                if (service != null) {
                    boolean success = service.sendReadStatus(thread.hisNumber, item.getId(), item.messageID);
                    if (!success) {
                        item.messageStatus = 2;
                        item.save();
                    }
                }
            }
        }

        return vi;
    }

    /**
     * Shows the message in the text view for the message's side, either as HTML or as plain text.
     * It then applies the size and colour encoded in messageNotes.
     */
    private void bindTextMessage(ChatViewHolder holderTag, MessageItem item) {
        TextView text;
        if (item.isUserMessage)
            text = holderTag.rightText;
        else
            text = holderTag.leftText;

        if (SettingsReader.isChatHtmlInActive(context)) {
            // Newlines become <br/> because HTML rendering would otherwise collapse them into
            // spaces.
            text.setText(Html.fromHtml(item.message.replaceAll("\n", "<br/>"), new Html.ImageGetter() {

                @Override
                public Drawable getDrawable(String source) {
                    // Each img source gets a 200x200 placeholder returned at once, while Picasso
                    // loads the real bitmap in the background.
                    final ImageGetterDrawable imageDrawable = new ImageGetterDrawable();
                    // Picasso holds a target weakly, so the drawable, which the text holds, keeps it.
                    Picasso.with(context)
                            .load(source)
                            .into(imageDrawable.target = new Target() {
                                @Override
                                public void onPrepareLoad(Drawable arg0) {
                                }

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                                    // setImage resizes the drawable to the bitmap. Setting the
                                    // text again then makes the view measure the new size.
                                    imageDrawable.setImage(new BitmapDrawable(context.getResources(), bitmap));
                                    // Set again so the text is laid out with the image's size.
                                    text.setText(text.getText());
                                }

                                @Override
                                public void onBitmapFailed(Drawable arg0) {
                                }
                            });
                    return imageDrawable;
                }
            }, null));
        } else {
            text.setText(item.message);
        }

        String fontS = MessageUrlCodec.decodeMessageSize(item.messageNotes);
        String colorS = MessageUrlCodec.decodeMessageColor(item.messageNotes);

        // Resets the size and colour first, so a recycled row does not keep the previous message's
        // style when messageNotes has none.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(
                        R.dimen.chat_message_text_size));

        text.setTextColor(ContextCompat.getColor(context, R.color.black));

        // fontS is an index number, converted to a pixel size by ChatTextSettings.
        if (!TextUtils.isEmpty(fontS))
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ChatTextSettings.getTextSizeByIndex(context, Integer
                            .parseInt(fontS)));

        if (!TextUtils.isEmpty(colorS)) {
            // colorS is a packed ARGB integer. 0 would be fully transparent, so it is shown as
            // black instead.
            int colorInt = Integer.parseInt(colorS);

            if (colorInt == 0)
                text.setTextColor(ContextCompat.getColor(context, R.color.black));
            else
                text.setTextColor(colorInt);
        }
    }

    /**
     * Shows a location message: the address text (cached or geocoded) plus a static map image
     * centred on the coordinates.
     */
    private void bindLocationMessage(ChatViewHolder holderTag, MessageItem item) {
        String myLoc;
        TextView textView;
        ImageView imageView;

        if (item.isUserMessage) {
            myLoc = "my";
            textView = holderTag.rightText;
            imageView = holderTag.rightPicture;
        } else {
            // For an incoming message without a known contact name, the label falls back to "my".
            myLoc = TextUtils.isEmpty(hisName) ? "my" : hisName + "'s";
            textView = holderTag.leftText;
            imageView = holderTag.leftPicture;
        }

        String defLoc = String.format(context.getText(R.string.chat_message_default_for_location).toString(), myLoc);

        // the coordinates come before the first ":#:" delimiter
        String[] latlng = item.message.split(":#:");
        // For example, "48.85,2.35:#:extra" yields "48.85,2.35". A message without the delimiter
        // is taken whole as the coordinates.
        String latlon = latlng[0];

        // A cached address is shown directly. Otherwise the default text is shown and GeocodeTask
        // replaces it when the lookup succeeds.
        if (locationNames.get(latlon) != null) {
            textView.setText(locationNames.get(latlon));
        } else {
            textView.setText(defLoc);
            new GeocodeTask(new WeakReference<TextView>(textView), item.getId(), latlon).execute(context.getApplicationContext());
        }

        // Builds a static map request at zoom 18, 500x350 at scale 2, with a red marker labelled
        // with the owner's name plus " location". The coordinates are used both as the centre and
        // as the marker position.
        String requestString = String.format(
                "https://maps.googleapis.com/maps/api/staticmap?center=%s&zoom=18&size=500x350&scale=2&markers=color:red|label:%s|%s&maptype=roadmap&key=%s",
                latlon, myLoc + " location", latlon, context.getText(R.string.google_geo_api_key));

        Picasso.with(context)
                .load(requestString)
                .into(imageView);
    }

    @Override
    public int getCount() {
        // Reports 0 until setMessages has supplied a list.
        return messages != null ? messages.size() : 0;
    }

    public MessageItem getMessage(int index) {
        // Returns null only when no list is set; an index outside the list still throws.
        return messages != null ? messages.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        // The id is the position, not the message's stored id.
        return index;
    }

    /**
     * Drawable handed back to Html's image getter. It draws a faint square until setImage supplies
     * the loaded bitmap, and then takes that bitmap's size.
     */
    public static class ImageGetterDrawable extends Drawable {

        /**
         * A single shared placeholder: black at alpha 16 of 255, with fixed 200x200 bounds set
         * once in the static block.
         */
        private static final PaintDrawable placeholder = new PaintDrawable(Color.argb(16, 0, 0, 0));

        static {
            placeholder.setBounds(0, 0, 200, 200);
        }

        private Drawable image;
        private Target target;

        public ImageGetterDrawable() {
            setBounds(0, 0, 200, 200);
        }

        public void setImage(Drawable image) {
            this.image = image;

            // For example, a 640x480 bitmap sets both the image's bounds and this drawable's
            // bounds to 0,0,640,480, replacing the 200x200 start size.
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        }

        @Override
        public void draw(Canvas canvas) {
            if (image == null) {
                placeholder.draw(canvas);
            } else image.draw(canvas);
        }

        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // Returns 0, which equals PixelFormat.UNKNOWN.
            return 0;
        }
    }

}
