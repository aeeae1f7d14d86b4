/*
 * Binds MessageItem records to rows showing the thread's hisName and the item's client type, each
 * with an options button. Tapping that button opens a MaterialDialog listing the
 * personal_option_string array with an OK button; choosing an entry shows a toast of its index and
 * text, for example 0 followed by a colon and the first entry's text. The dialog is built from the
 * adapter's context alone and is given nothing about the row whose button was tapped.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syberen.smartcall.R;
import com.syberen.smartcall.custom.RoundedImageView;
import com.syberen.smartcall.tables.MessageItem;

import java.util.ArrayList;
import java.util.List;

public class OnlineMessageAdapter extends BaseAdapter {
    /**
     * Static, so every adapter instance uses the inflater obtained by the most recent constructor
     * call.
     */
    private static LayoutInflater inflater = null;
    private final Context context;
    private List<MessageItem> messages;

    public OnlineMessageAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setMessages(ArrayList<MessageItem> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            // Reuses a recycled row when one is given, so each view below is set again for this
            // position.
            vi = inflater.inflate(R.layout.online_item_layout, null);
        }

        MessageItem item = messages.get(position);
        TextView nametv = (TextView) vi.findViewById(R.id.online_name_textview);
        TextView messagetv = (TextView) vi.findViewById(R.id.web_mobile_textview);
        ImageView sendImageView = (ImageView) vi.findViewById(R.id.online_pop_option_imageview);
        RoundedImageView prifileImageView = (RoundedImageView) vi.findViewById(R.id.online_personal_profile_imageview_2);
        nametv.setText(item.messageThread.hisName);
        messagetv.setText(item.getClientType());

        // A new listener is set on every bind, replacing the one a recycled row carried.
        sendImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsMenu();
            }
        });

        return vi;
    }

    private void showOptionsMenu() {
        new MaterialDialog.Builder(context)
                .items(R.array.personal_option_string)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        Toast.makeText(context, which + ": " + text, Toast.LENGTH_SHORT).show();
                    }
                })
                .positiveText(android.R.string.ok)
                .show();
    }

    @Override
    public int getCount() {
        // Zero rows until setMessages has been called, so getView never meets a null list through
        // the ListView.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return getMessageItem(i);
    }

    public MessageItem getMessageItem(int i) {
        return messages != null ? messages.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

}
