package com.syberen.smartcall.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.HomeActivity;
import com.syberen.smartcall.tables.MessageItem;

import unnamed.AccountUtils;
import unnamed.AppUtils;
import unnamed.NotificationIdGenerator;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id gets its own RemoteViews; the base class is called after all are pushed.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = buildRemoteViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private RemoteViews buildRemoteViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);

        // set up the intent that starts the WidgetService, which will
        // provide the views for this collection.
        Intent intent = new Intent(context, WidgetService.class);

        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that the extras will not be ignored.
        int generatedKey = NotificationIdGenerator.nextNotificationId(context);
        // Offsetting the generated key by the widget id keeps keys apart for widgets updated in
        // the same pass.
        generatedKey += widgetId;
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, generatedKey);
        // Encodes the intent, extras included, into its data URI so intents differing only in
        // extras no longer compare equal. Otherwise widgets could share one list factory.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        // The unread count is only queried once an account is configured. With no unread messages
        // the header shows the bare label.
        int unreadMessagesCount = AccountUtils.isLoggedIn(context) ?
                MessageItem.countUnread() : 0;
        if(unreadMessagesCount > 0) {
            remoteViews.setTextViewText(R.id.widget_header_textview, unreadMessagesCount + " "
                    + context.getText(R.string.widget_header_message));
        } else {
            remoteViews.setTextViewText(R.id.widget_header_textview,
                    context.getText(R.string.widget_header_message));
        }
        remoteViews.setRemoteAdapter(R.id.listViewWidget, intent);

        final Intent onItemClick = new Intent(context, HomeActivity.class);
        onItemClick.putExtra("page_number_for_messagefragment", 2);
        // Request code 0 and no flags, so every widget uses the same PendingIntent for this
        // intent. List item fill-in intents are merged into this template.
        PendingIntent onClickPendingIntent = PendingIntent.getActivity(context, 0,
                onItemClick, 0);
        remoteViews.setPendingIntentTemplate(R.id.listViewWidget, onClickPendingIntent);

        remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view);
        AppUtils.logDebug("smartcall-x", "remoteViews:" + remoteViews);
        return remoteViews;
    }
}
