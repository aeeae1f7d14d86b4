/*
 * Tests the chat screen together with the SIP service's messaging, for a user signed in as ME who
 * chats with PEER. Messages go out as out-of-dialog SIP messages. Their sub-MIME type names the
 * kind, and their URL-encoded form body carries the text, the stored item's id and further fields.
 * receive plays messages and receipts from the peer in the same form through the service. Tests
 * open the chat with openChat, send with type, and wait for the screen's reloads with settle or
 * waitFor. They then check the stored MessageItem rows, what the SDK sent, the notification under
 * id 171 and the list shown. closeChat destroys any open chat and clears the picked place after
 * each test.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import com.afollestad.materialdialogs.MaterialDialog;
import android.widget.GridView;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.syberen.smartcall.custom.CustomAutoCompleteTextView;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import unnamed.ChatTextSettings;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.portsip.PortSipSdk;
import com.syberen.smartcall.R;
import com.syberen.smartcall.SignedInTest;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.List;

public class MessageChatActivityTest extends SignedInTest {

    static final String ME = "+6281200000001";
    static final String PEER = "+6281200000002";

    /**
     * The controller of the open chat, which closeChat destroys. A test that destroys the chat
     * itself and does not reopen it sets this to null so the chat is not destroyed twice.
     */
    private ActivityController<MessageChatActivity> chat;
    /**
     * The thread the chat opens. Some tests replace it with a thread for another number before
     * reopening.
     */
    private MessageThread thread;

    @Before
    public void signedInWithService() throws Exception {
        // Signing in and starting the service come before the thread is made. findOrCreate returns
        // the PEER–ME thread, making it if absent.
        signIn(ME);
        startService();
        thread = MessageThread.findOrCreate(PEER, "", ME, "", new Date());
    }

    @After
    public void closeChat() {
        // Clears any place a test gave PlacePicker, so it cannot carry into the next test.
        PlacePicker.setPickedPlace(null);
        // Null when the test never opened a chat or already destroyed it.
        if (chat != null) {
            chat.pause().stop().destroy();
        }
    }

    /** Opens the thread's chat the way the app's screens do, and waits for its first load. */
    private MessageChatActivity openChat() throws Exception {
        // A plain Activity calls openChat, and the intent it started builds the screen, so the
        // chat gets the same extras the app's own screens pass.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MessageChatActivity.openChat(from, thread.getId());
        chat = Robolectric.buildActivity(MessageChatActivity.class, nextStarted()).setup();
        MessageChatActivity activity = chat.get();
        ListView list = activity.findViewById(R.id.msg_list_view);
        // The list's adapter is set once the first load finishes. Until then the list shows
        // nothing to check.
        waitFor(() -> list.getAdapter() != null);
        return activity;
    }

    private void type(MessageChatActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.new_message_edittext)).setText(text);
        // send_parent is the send control. settle then waits for the reload that follows the send.
        activity.findViewById(R.id.send_parent).performClick();
        settle(activity);
    }

    /** Lets the chat's reload (after a send or a receipt) finish. */
    private static void settle(MessageChatActivity activity) {
        // The progress view turns GONE when a reload is done. Tests call this after each send so
        // later steps see the new rows.
        waitFor(() -> activity.findViewById(R.id.msg_progress).getVisibility() == View.GONE);
    }

    /** Long-presses a message and picks an entry of its menu, scrolling the menu to it. */
    private static void longPressAndPick(ListView list, int position, String entry) {
        // The long-click listener is called directly with a null view, and the screen answers by
        // showing a MaterialDialog menu.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Scrolling to the last item gets entries further down bound and shown, so findText can
        // find them. The click then goes to the text's parent, the menu row.
        menu.getRecyclerView().scrollToPosition(menu.getRecyclerView().getAdapter().getItemCount() - 1);
        waitFor(() -> findText(menu.getWindow().getDecorView(), entry) != null);
        ((View) findText(menu.getWindow().getDecorView(), entry).getParent()).performClick();
    }

    /**
     * Acts as PEER sending ME a message through the service's out-of-dialog callback, with type
     * "application" and the given sub-type. The length passed is body.length(), which equals the
     * byte count only for ASCII bodies like the ones used here.
     */
    private void receive(String subMime, String body) {
        service.onRecvOutOfDialogMessage("", "sip:" + PEER + "@localhost", "", "sip:" + ME + "@localhost",
                "application", subMime, body.getBytes(), body.length());
    }

    @Test
    public void twoTypedMessagesAreSentAndTheirReceiptsMarkThemDeliveredAndRead() throws Exception {
        MessageChatActivity activity = openChat();
        type(activity, "Hello there");
        type(activity, "Are you coming?");

        // Both messages are stored and sent before any receipt is played.
        List<MessageItem> stored = MessageItem.getByThreadId(thread.getId());
        assertEquals(2, stored.size());
        List<PortSipSdk.OutOfDialogMessage> sent = sdk.getOutOfDialogMessages();
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            MessageItem item = stored.get(i);
            assertEquals(PEER, sent.get(i).getTo());
            assertEquals("x-smartx-message", sent.get(i).getSubMimeType());
            // The body starts with "message=" and the text URL-encoded, with spaces as "+" and "?"
            // as "%3F". Then come "&id=", the stored item's id, and more fields.
            assertTrue(sent.get(i).getText().startsWith("message=" + (i == 0 ? "Hello+there" : "Are+you+coming%3F")
                    + "&id=" + item.getId() + "&"));
            // The SDK's message id is saved on the item as messageID, so the later send result can
            // be matched to it.
            assertEquals(sent.get(i).getId(), item.messageID);
            assertEquals("Sending", item.getStatusText());

            // The SIP server takes it, then the peer's phone reports it delivered and read.
            service.onSendOutOfDialogMessageSuccess(sent.get(i).getId(), "", "sip:" + ME + "@localhost", "",
                    "sip:" + PEER + "@localhost");
            // "Sent" follows the SIP server's success. Receipts from the peer naming the item's id
            // then move it to Delivered and then Read.
            assertEquals("Sent", MessageItem.findById(item.getId()).getStatusText());
            receive("x-smartx-message-status", "message=delivered&id=" + item.getId());
            assertEquals("Delivered", MessageItem.findById(item.getId()).getStatusText());
            receive("x-smartx-message-status", "message=read&id=" + item.getId());
            assertEquals("Read", MessageItem.findById(item.getId()).getStatusText());
        }
        ListView list = activity.findViewById(R.id.msg_list_view);
        // The chat reloads after the last receipt: the list shows it once that load is done.
        waitFor(() -> list.getCount() == 2 && "Read".equals(((MessageItem) list.getItemAtPosition(1)).getStatusText()));
        // The input field is cleared after each send.
        assertTrue(((TextView) activity.findViewById(R.id.new_message_edittext)).getText().toString().isEmpty());
    }

    @Test
    public void aMessageArrivingShowsInTheOpenChatTheNotificationAndTheMessagesTab() throws Exception {
        MessageChatActivity activity = openChat();
        // The date field carries the sender's time in milliseconds.
        receive("x-smartx-message", "message=See+you+at+8&id=77&date=" + System.currentTimeMillis());

        ListView list = activity.findViewById(R.id.msg_list_view);
        waitFor(() -> list.getCount() == 1);
        MessageItem shown = (MessageItem) list.getItemAtPosition(0);
        assertEquals("See you at 8", shown.message);
        // messageID keeps the sender's id 77, not the local row id. The delivered report below
        // echoes it.
        assertEquals(77, shown.messageID);
        // The service acknowledged it to the sender with the sender's own id.
        assertEquals("message=delivered&id=77", sdk.getOutOfDialogMessages().get(0).getText());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // All message notifications are posted under id 171, so each new one replaces the last.
        Notification notification = shadowOf(manager).getNotification(171);
        assertEquals(PEER + " : See you at 8", shadowOf(notification).getContentText().toString());

        // The notification's tap intent opens HomeActivity. Built from that intent, the home
        // screen shows the message in its pager and has page 2 selected.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        waitFor(() -> findText(home.findViewById(R.id.pager), "See you at 8") != null);
        assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void aMessageReadInTheChatIsReportedDeliveredThenReadAndCountsAsRead() throws Exception {
        openChat();
        receive("x-smartx-message", "message=Hi&id=1");
        // Because the chat is open, the service reports the message delivered and then read: two
        // out-of-dialog messages, in that order.
        waitFor(() -> sdk.getOutOfDialogMessages().size() == 2);
        assertEquals("message=delivered&id=1", sdk.getOutOfDialogMessages().get(0).getText());
        assertEquals("message=read&id=1", sdk.getOutOfDialogMessages().get(1).getText());

        // The SIP server accepts both reports.
        for (PortSipSdk.OutOfDialogMessage report : sdk.getOutOfDialogMessages()) {
            service.onSendOutOfDialogMessageSuccess(report.getId(), "", "sip:" + ME + "@localhost", "",
                    "sip:" + PEER + "@localhost");
        }
        // The pause lets the service handle both send successes before the stored status is read.
        waitFor(() -> false, 200);
        assertEquals("Read", MessageItem.getByThreadId(thread.getId()).get(0).getStatusText());
        assertEquals(0, MessageItem.countUnread());
        // Leaving the chat updates the notification: nothing is unread any more.
        chat.pause().stop().destroy();
        // Cleared so closeChat does not destroy the chat a second time.
        chat = null;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(171));
    }

    /**
     * Depth-first search, in child order, for a shown TextView whose text equals the given string
     * exactly. Returns the first match or null. Views that are not shown are skipped, so text on a
     * page not on screen is not found.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void chatModeForSmartCallNumbersAndSmsModeForOthers() throws Exception {
        // register(PEER) makes PEER a known number. The screen looks the number up and stores
        // hisNumberType 1, which gives chat mode with the message buttons showing. An unregistered
        // number gets type 2, which gives SMS mode with those buttons hidden.
        register(PEER);
        MessageChatActivity activity = openChat();
        waitFor(() -> MessageThread.findById(thread.getId()).hisNumberType == 1);
        assertEquals(activity.getString(R.string.chat_type_chat), ((TextView) activity.findViewById(R.id.send_text)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_button_view).getVisibility());
        // The first chat is destroyed before reopening. openChat reassigns chat, and closeChat
        // destroys the second one.
        chat.pause().stop().destroy();

        thread = MessageThread.findOrCreate("+6281299999999", "", ME, "", new Date());
        activity = openChat();
        waitFor(() -> MessageThread.findById(thread.getId()).hisNumberType == 2);
        assertEquals(activity.getString(R.string.chat_type_sms), ((TextView) activity.findViewById(R.id.send_text)).getText());
        assertEquals(View.GONE, activity.findViewById(R.id.message_button_view).getVisibility());
    }

    @Test
    public void aScheduledMessageIsSentWhenItsAlarmFires() throws Exception {
        MessageChatActivity activity = openChat();
        Calendar at = Calendar.getInstance();
        // One day ahead, so the scheduled time is in the future.
        at.add(Calendar.DATE, 1);
        // A text starting with "/ddMMyyyy/HHmm" and a space is scheduled. The prefix is removed,
        // the rest is stored with status Scheduled, nothing is sent yet, and an alarm is set for
        // that time.
        type(activity, new SimpleDateFormat("/ddMMyyyy/HHmm", Locale.US).format(at.getTime()) + " Happy birthday!");

        MessageItem stored = MessageItem.getByThreadId(thread.getId()).get(0);
        assertEquals("Happy birthday!", stored.message);
        assertEquals("Scheduled", stored.getStatusText());
        assertNull(sdk.getLastOutOfDialogMessage());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Times are compared in whole minutes, because the typed time has no seconds.
        assertEquals(at.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
        // The system hands the alarm's broadcast to the receiver it names.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        ((BroadcastReceiver) Class.forName(fired.getComponent().getClassName()).newInstance()).onReceive(app, fired);

        // The receiver named by the alarm's intent was instantiated and run by hand, as the system
        // would run it. It sends the stored item, with "!" encoded as "%21", and sets the status
        // back to Sending.
        assertTrue(sdk.getLastOutOfDialogMessage().getText().startsWith("message=Happy+birthday%21&id=" + stored.getId() + "&"));
        assertEquals("Sending", MessageItem.findById(stored.getId()).getStatusText());
    }

    @Test
    public void longPressDeleteRemovesTheMessage() throws Exception {
        MessageChatActivity activity = openChat();
        type(activity, "first");
        type(activity, "second");
        ListView list = activity.findViewById(R.id.msg_list_view);
        waitFor(() -> list.getCount() == 2);

        // Deleting row 0 removes the older message from both the store and the list.
        longPressAndPick(list, 0, "Delete");

        List<MessageItem> left = MessageItem.getByThreadId(thread.getId());
        assertEquals(1, left.size());
        assertEquals("second", left.get(0).message);
        assertEquals(1, list.getCount());
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textSizeAndColourGoWithTheMessageAndShowInTheChat() throws Exception {
        MessageChatActivity activity = openChat();
        // One tap on the text button sets the size to 2x. The message sent later carries
        // message_size=6, and its row uses ChatTextSettings' size for index 6.
        activity.findViewById(R.id.text_parent).performClick();
        assertEquals("font size : 2x", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.picture_parent).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser dialog's view is a GridView whose items are colour ints. Item 3 is picked,
        // and its int is kept for the checks below.
        GridView palette = (GridView) shadowOf(chooser).getView();
        int colour = (Integer) palette.getAdapter().getItem(3);
        palette.performItemClick(palette.getAdapter().getView(3, null, palette), 3, 3);
        // Picking a colour closes the chooser.
        assertTrue(!chooser.isShowing());

        // The colour picker is one of the features still locked.
        activity.findViewById(R.id.camera_parent).performClick();
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());

        type(activity, "big and coloured");
        // Size and colour are sent as the last two fields of the body.
        assertTrue(sdk.getLastOutOfDialogMessage().getText().endsWith("&message_size=6&message_color=" + colour));
        ListView list = activity.findViewById(R.id.msg_list_view);
        // Row 0's view is built straight from the adapter. The user's own message uses the
        // right-hand text view.
        TextView shown = list.getAdapter().getView(0, null, list).findViewById(R.id.txtMessage_right);
        assertEquals(ChatTextSettings.getTextSizeByIndex(activity, 6), shown.getTextSize(), 0.01);
        assertEquals(colour, shown.getCurrentTextColor());
    }

    @Test
    public void alertTagsAreOfferedAndSoundOrShowOnArrival() throws Exception {
        MessageChatActivity activity = openChat();
        CustomAutoCompleteTextView input = activity.findViewById(R.id.new_message_edittext);
        // Typing "@" opens the tag suggestions: five entries, of which the second is "@horn@".
        input.setText("@");
        assertTrue(input.isPopupShowing());
        assertEquals(5, input.getAdapter().getCount());
        assertEquals("@horn@", input.getAdapter().getItem(1));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An arriving "@horn@" text, encoded as "%40horn%40", gets a notification that plays the
        // app's raw horn sound below maximum priority.
        receive("x-smartx-message", "message=%40horn%40+wake+up&id=5");
        Notification horn = shadowOf(manager).getNotification(171);
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.horn, horn.sound.toString());
        assertTrue(horn.priority < Notification.PRIORITY_MAX);

        // "@headsup@" posts under the same id at PRIORITY_MAX.
        receive("x-smartx-message", "message=%40headsup%40+look&id=6");
        assertEquals(Notification.PRIORITY_MAX, shadowOf(manager).getNotification(171).priority);
    }

    @Test
    public void aPlacePickedIsSentAsALocationAndLocationsOpenInTheMapsApp() throws Exception {
        register(PEER);
        MessageChatActivity activity = openChat();
        // The location button is inside message_button_view, which only chat mode shows, so the
        // test waits for it.
        waitFor(() -> activity.findViewById(R.id.message_button_view).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.location_parent).performClick();
        // The location button starts the place picker for a result.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.intent.getAction());

        // The result intent is empty, so the picked place is set on PlacePicker before the result
        // arrives.
        PlacePicker.setPickedPlace(new Place("Monas", new LatLng(-6.1754, 106.8272)));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        settle(activity);

        MessageItem stored = MessageItem.getByThreadId(thread.getId()).get(0);
        assertEquals(1, stored.messageType);
        // A location is stored with messageType 1 as "lat,lng:#:name". It is sent under
        // x-smartx-location, with its body URL-encoded.
        assertEquals("-6.1754,106.8272:#:Monas", stored.message);
        PortSipSdk.OutOfDialogMessage sent = sdk.getLastOutOfDialogMessage();
        assertEquals("x-smartx-location", sent.getSubMimeType());
        assertTrue(sent.getText().startsWith("message=-6.1754%2C106.8272%3A%23%3AMonas&id=" + stored.getId()));

        receive("x-smartx-location", "message=-6.2%2C106.8%3A%23%3AKota&id=4");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification shows "Location" instead of the coordinates.
        assertEquals(PEER + " : Location", shadowOf(shadowOf(manager).getNotification(171)).getContentText().toString());

        // With a maps app on the phone, tapping the peer's location opens it there.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
        // An activity with a geo VIEW filter is registered, so the chat's intent has somewhere to
        // go.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        ListView list = activity.findViewById(R.id.msg_list_view);
        waitFor(() -> list.getCount() == 2);
        // Row 1 is the peer's location. Tapping it starts a geo: VIEW intent with the coordinates
        // followed by a label in parentheses.
        list.performItemClick(null, 1, 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("geo:-6.2,106.8("));
    }

    @Test
    public void deleteForBothRemovesTheMessageFromThePeersChat() throws Exception {
        MessageChatActivity activity = openChat();
        type(activity, "oops");
        long mine = MessageItem.getByThreadId(thread.getId()).get(0).getId();
        ListView list = activity.findViewById(R.id.msg_list_view);
        waitFor(() -> list.getCount() == 1);
        longPressAndPick(list, 0, "Delete for both");
        // "Delete for both" sends "/remove/<id>/ " as an ordinary message with id -1. The expected
        // body shows the encoded slashes and the trailing space.
        assertEquals("message=%2Fremove%2F" + mine + "%2F+&id=-1", sdk.getLastOutOfDialogMessage().getText());

        // The peer does the same to the message it sent us.
        receive("x-smartx-message", "message=Wrong+chat&id=77");
        waitFor(() -> list.getCount() == 2);
        // The peer's remove command names its own id 77. It deletes that message from our list and
        // store, and clears the notification the message raised.
        receive("x-smartx-message", "message=%2Fremove%2F77%2F+&id=-1");
        waitFor(() -> list.getCount() == 1);
        assertEquals("oops", ((MessageItem) list.getItemAtPosition(0)).message);
        assertEquals(1, MessageItem.getByThreadId(thread.getId()).size());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(171));
    }

    @Test
    public void aFailedMessageCanBeResent() throws Exception {
        MessageChatActivity activity = openChat();
        type(activity, "hello");
        MessageItem item = MessageItem.getByThreadId(thread.getId()).get(0);
        // A SIP failure, here 408, marks the stored item Failed.
        service.onSendOutOfDialogMessageFailure(sdk.getLastOutOfDialogMessage().getId(), "", "sip:" + ME + "@localhost", "",
                "sip:" + PEER + "@localhost", "Request Timeout", 408);
        assertEquals("Failed", MessageItem.findById(item.getId()).getStatusText());

        ListView list = activity.findViewById(R.id.msg_list_view);
        waitFor(() -> "Failed".equals(((MessageItem) list.getItemAtPosition(0)).getStatusText()));
        longPressAndPick(list, 0, "Resend");

        // Resend reuses the stored item: the body carries the same id, the status goes back to
        // Sending, and the SDK holds a second message.
        assertEquals(2, sdk.getOutOfDialogMessages().size());
        assertTrue(sdk.getLastOutOfDialogMessage().getText().startsWith("message=hello&id=" + item.getId() + "&"));
        assertEquals("Sending", MessageItem.findById(item.getId()).getStatusText());
    }

    @Test
    public void textsThatOnlyLookScheduledGoAtOnceAndShortNumbersAreRefused() throws Exception {
        MessageChatActivity activity = openChat();
        // "/31022030/0930" names no real day, and the second text has nothing after the prefix.
        // Neither is scheduled; both are sent at once with the prefix kept.
        type(activity, "/31022030/0930 no such day");
        type(activity, "/05032030/0930");
        List<PortSipSdk.OutOfDialogMessage> sent = sdk.getOutOfDialogMessages();
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).getText().startsWith("message=%2F31022030%2F0930+no+such+day&"));
        assertTrue(sent.get(1).getText().startsWith("message=%2F05032030%2F0930&"));
        chat.pause().stop().destroy();

        // A thread with a five-digit number. Sending is refused with a toast, nothing more goes
        // out, and the typed text stays in the field.
        thread = MessageThread.findOrCreate("12345", "", ME, "", new Date());
        activity = openChat();
        type(activity, "hi");
        assertEquals("The number must have at least 10 digits", ShadowToast.getTextOfLatestToast());
        assertEquals(2, sdk.getOutOfDialogMessages().size());
        assertEquals("hi", ((TextView) activity.findViewById(R.id.new_message_edittext)).getText().toString());
    }

    @Test
    public void receiptsArrivingOutOfOrderNeverTakeAMessageBack() throws Exception {
        MessageChatActivity activity = openChat();
        type(activity, "one");
        type(activity, "two");
        type(activity, "three");
        List<MessageItem> items = MessageItem.getByThreadId(thread.getId());
        // Receipts arrive out of order, and an item never moves back: read stays Read after a late
        // delivered, and delivered stays Delivered after failed. Only the third item, still
        // Sending, turns Failed.
        receive("x-smartx-message-status", "message=read&id=" + items.get(0).getId());
        receive("x-smartx-message-status", "message=delivered&id=" + items.get(0).getId());
        receive("x-smartx-message-status", "message=delivered&id=" + items.get(1).getId());
        receive("x-smartx-message-status", "message=failed&id=" + items.get(1).getId());
        receive("x-smartx-message-status", "message=failed&id=" + items.get(2).getId());
        assertEquals("Read", MessageItem.findById(items.get(0).getId()).getStatusText());
        assertEquals("Delivered", MessageItem.findById(items.get(1).getId()).getStatusText());
        assertEquals("Failed", MessageItem.findById(items.get(2).getId()).getStatusText());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        MessageChatActivity activity = openChat();
        // An empty text neither sends nor stores anything.
        type(activity, "");
        assertNull(sdk.getLastOutOfDialogMessage());
        assertTrue(MessageItem.getByThreadId(thread.getId()).isEmpty());
    }

    @Test
    public void aMessageGivenToSendOnOpeningGoesOnceThoughTheScreenIsRecreated() throws Exception {
        // openChatWithMessage puts a text in the intent, and the screen sends it on opening.
        MessageChatActivity.openChatWithMessage(Robolectric.buildActivity(Activity.class).setup().get(), thread.getId(), "On my way");
        chat = Robolectric.buildActivity(MessageChatActivity.class, nextStarted()).setup();
        waitFor(() -> sdk.getOutOfDialogMessages().size() == 1);
        chat.recreate(); // the phone is turned
        ListView list = chat.get().findViewById(R.id.msg_list_view);
        waitFor(() -> list.getAdapter() != null);
        settle(chat.get());
        // The recreated screen gets the same intent again, yet there is still only one message
        // sent and one stored.
        assertEquals(1, sdk.getOutOfDialogMessages().size());
        assertEquals(1, MessageItem.getByThreadId(thread.getId()).size());
    }

    @Test
    public void aStrayPercentOrASlashBeforeARemoveCommandStillGetsThrough() throws Exception {
        MessageChatActivity activity = openChat();
        ListView list = activity.findViewById(R.id.msg_list_view);
        // From a client that leaves "%" unescaped: the text is kept as it came.
        receive("x-smartx-message", "message=50%+off&id=77");
        waitFor(() -> list.getCount() == 1);
        // A "%" the sender left unescaped is kept as it arrived, and "+" is kept too, not turned
        // into a space.
        assertEquals("50%+off", ((MessageItem) list.getItemAtPosition(0)).message);

        // The remove command comes after other text with its own encoded slash. It is still found,
        // and it removes message 77, leaving the thread empty.
        receive("x-smartx-message", "message=Price+1%2F2+%2Fremove%2F77%2F+&id=-1");
        waitFor(() -> list.getCount() == 0);
        assertTrue(MessageItem.getByThreadId(thread.getId()).isEmpty());
    }

    @Test
    public void aMessageArrivingWhileAChatWithoutAThreadIsOpenIsStoredAndNotified() throws Exception {
        // The Online tab opens the chat without a thread.
        chat = Robolectric.buildActivity(MessageChatActivity.class, new Intent(app, MessageChatActivity.class)).setup();
        // No thread is open in the chat, yet the service stores the message in the PEER thread and
        // posts the notification.
        receive("x-smartx-message", "message=Hi&id=1");
        waitFor(() -> false, 200);
        assertEquals("Hi", MessageItem.getByThreadId(thread.getId()).get(0).message);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(PEER + " : Hi", shadowOf(shadowOf(manager).getNotification(171)).getContentText().toString());
    }
}
