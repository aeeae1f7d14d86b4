/*
 * Lists MessageItems by their thread's contact name, with one row chosen by position marked in
 * blue with a tick. setItems replaces the list and redraws it.
 */
package unnamed;

import android.content.Context;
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

public class SelectableListAdapter extends BaseAdapter {

    /**
     * Static, so each new adapter replaces it. It is taken from the application context.
     */
    private static LayoutInflater inflater = null;
    private final Context context;
    private List<MessageItem> items;
    private int selectedPosition = -1;

    @Override
    public Object getItem(int index) {
        return getItemAt(index);
    }

    public SelectableListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(ArrayList<MessageItem> list) {
        items = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View vi, ViewGroup viewGroup) {
        if (vi == null)
            vi = inflater.inflate(R.layout.new_message_item_layout, null);

        // Reached only after setItems, since getCount returns 0 while the list is null.
        MessageItem item = items.get(position);

        TextView itemUpperText = (TextView) vi.findViewById(R.id.name_textview);
        ImageView itemTickView = (ImageView) vi.findViewById(R.id.tick_imageview);
        RoundedImageView itemAvatarView = (RoundedImageView) vi.findViewById(R.id.personal_profile_imageview);

        itemUpperText.setText(item.messageThread.hisName);

        // Both branches set the colour and the tick, so a recycled row never keeps another row's
        // selection.
        if (selectedPosition == position) {
            itemUpperText.setTextColor(context.getResources().getColor(R.color.blue));
            itemTickView.setVisibility(View.VISIBLE);
        } else {
            itemUpperText.setTextColor(context.getResources().getColor(R.color.black));
            itemTickView.setVisibility(View.GONE);
        }

        return vi;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public MessageItem getItemAt(int index) {
        // Returns null only when no list is set; an index outside the list still throws.
        return items != null ? items.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

}
