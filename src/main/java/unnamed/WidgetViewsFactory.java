/*
 * The widget host calls onDataSetChanged to load the list, then getCount, getViewAt and getItemId
 * for each row. These calls run on a binder thread of the RemoteViewsService, and the messages
 * field is the only state they share. Each row shows the thread's name, or its number when no name
 * is stored. It also shows the message text, or a fixed string when messageType is 1, and the
 * message's time.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.syberen.smartcall.R;
import com.syberen.smartcall.tables.MessageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the unread-messages widget: every received message not yet read (the messages the
 * header counts), newest first. Tapping a row fills the widget's template intent, which opens the
 * Messages tab of HomeActivity.
 */
public class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    /**
     * onDataSetChanged replaces this list instead of changing it in place, so every row comes from
     * a single load.
     */
    private List<MessageItem> messages = new ArrayList<MessageItem>();

    /**
     * The intent is not read, so every widget instance shows the same list.
     */
    public WidgetViewsFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Same condition as the header: nothing is listed before an account is logged in.
        if (AccountUtils.isLoggedIn(context)) {
            messages = MessageItem.getAllUnread();
        } else {
            messages = new ArrayList<MessageItem>();
        }
    }

    @Override
    public void onDestroy() {
        messages.clear();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        MessageItem item = messages.get(position);
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_item_layout);

        String name = TextUtils.isEmpty(item.messageThread.hisName) ? item.messageThread.hisNumber : item.messageThread.hisName;
        String text = item.messageType == 1
                ? context.getText(R.string.messagethread_text_default_for_location_type).toString() : item.message;

        row.setTextViewText(R.id.widget_item_name_textview, name);
        row.setTextViewText(R.id.widget_item_message_textview, text);
        // Today's messages show the hour; older ones show the day.
        row.setTextViewText(R.id.widget_item_time_textview, TimeFormatter.format(item.timestamp));

        Intent fillInIntent = new Intent();
        // These extras are merged into the click template set on the widget, so each row adds only
        // its own values.
        fillInIntent.putExtra("page_number_for_messagefragment", 2);
        fillInIntent.putExtra("message_thread_id_from_database", item.messageThread.getId());
        row.setOnClickFillInIntent(R.id.widget_item_view, fillInIntent);

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host use its default loading view while rows are being built.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // All rows use one layout, widget_item_layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return messages.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the message ids, so the host can keep rows matched to their messages across
        // reloads.
        return true;
    }
}
