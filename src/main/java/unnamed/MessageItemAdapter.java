/*
 * Binds MessageItem records to rows that show the thread's hisName, with the highlighting of each
 * row taken from that item's isSelected state. The list from setMessages is kept as given and read
 * by position in getView; before it is set getCount reports zero rows.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.custom.RoundedImageView;
import com.syberen.smartcall.tables.MessageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Message rows. Selected items get a blue name and a visible tick; other items get black text and
 * no tick.
 */
public class MessageItemAdapter extends BaseAdapter {
    /**
     * Static, so every adapter instance uses the inflater obtained by the most recent constructor
     * call, taken from the application context.
     */
    private static LayoutInflater inflater = null;
    private final Context context;
    private List<MessageItem> messages;
    private int selectedPosition = -1;

    public MessageItemAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setMessages(ArrayList<MessageItem> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused, so the name, colour and tick must all be set again below.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.new_message_item_layout, null);
        }

        MessageItem item = messages.get(position);
        TextView nametv = (TextView) vi.findViewById(R.id.name_textview);
        ImageView tickTransparentImageView = (ImageView) vi.findViewById(R.id.tick_imageview);
        RoundedImageView prifileImageView = (RoundedImageView) vi.findViewById(R.id.personal_profile_imageview);
        nametv.setText(item.messageThread.hisName);


        // Both branches set the colour and the tick visibility, so a recycled row never keeps the
        // selection look of the item it showed before.
        if (item.isSelected()) {
            nametv.setTextColor(ContextCompat.getColor(context, R.color.blue));
            tickTransparentImageView.setVisibility(View.VISIBLE);
        } else {
            nametv.setTextColor(ContextCompat.getColor(context, R.color.black));
            tickTransparentImageView.setVisibility(View.GONE);
        }

        return vi;
    }

    @Override
    public int getCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return getMessageItem(i);
    }

    public MessageItem getMessageItem(int i) {
        // Returns null only before setMessages; an index outside the list throws from List.get.
        return messages != null ? messages.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so they change when items move within the list.
        return i;
    }

}
