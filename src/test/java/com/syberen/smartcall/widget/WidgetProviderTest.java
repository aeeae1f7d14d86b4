/*
 * Checks the unread-messages home screen widget. Two chat messages reach the running service, and
 * afterwards the widget header counts them and the row factory lists them newest first. The test
 * hands each update broadcast the service sent to the widget's provider, as the system would, then
 * builds the widget service to read the rows.
 */
package com.syberen.smartcall.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.SignedInTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WidgetProviderTest extends SignedInTest {

    /**
     * Calls the service's incoming out-of-dialog message callback as if a message came from the
     * given number to the signed-in number. The body is a form-encoded string with message, id and
     * date, and its length is passed alongside.
     */
    private void receive(String from, String body) {
        service.onRecvOutOfDialogMessage("", "sip:" + from + "@localhost", "", "sip:+6281200000001@localhost",
                "application", "x-smartx-message", body.getBytes(), body.length());
    }

    @Test
    public void theWidgetCountsAndListsTheUnreadMessages() throws Exception {
        signIn("+6281200000001");
        startService();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
        TextView header = shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_header_textview);
        assertEquals("unread messages", header.getText().toString());

        // The first message is dated a minute earlier, so the second is the newest; the text is
        // URL-encoded, with Lunch%3F standing for Lunch?.
        receive("+6281200000002", "message=Lunch%3F&id=3&date=" + (System.currentTimeMillis() - 60000));
        receive("+6281200000003", "message=Call+me&id=9&date=" + System.currentTimeMillis());

        // The service asks the widget to refresh; the system hands that broadcast to the provider.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())) {
                shadowOf(widgets).getAppWidgetProviderFor(id).onReceive(app, sent);
            }
        }
        assertEquals("2 unread messages", header.getText().toString());

        // onCreate and onDataSetChanged are called by hand, as the widget host would, before the
        // rows can be counted.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(new Intent(app, WidgetService.class));
        rows.onCreate();
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
        // The RemoteViews for row 0 are inflated into a throwaway FrameLayout to read their texts.
        View newest = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("+6281200000003", ((TextView) newest.findViewById(R.id.widget_item_name_textview)).getText().toString());
        assertEquals("Call me", ((TextView) newest.findViewById(R.id.widget_item_message_textview)).getText().toString());
    }
}
