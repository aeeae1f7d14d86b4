/*
 * Runs the app's SIP service against the account server and an sdk object that records what the
 * service asks of it. The licence given to the sdk is refused, so a signed-in start fetches SIP
 * settings, reports the wrong-licence status and does not register. Other tests build on that
 * state: chat messages then fail, and a returning network or a later sign-in reaches the same
 * refusal. A device change or an expired number each produce their own status. Callbacks such as
 * an incoming invite, a REFER, a presence request or a voicemail notice are called on the service
 * directly, and the dialogs they raise are answered through a helper.
 */
package com.syberen.smartcall.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.portsip.PortSipSdk;

import com.portsip.sipsample.util.SettingConfig;
import com.portsip.sipsample.util.UserInfo;
import com.syberen.smartcall.R;
import com.syberen.smartcall.SipTest;
import com.syberen.smartcall.activities.MessageChatActivity;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.Date;

import standin.SmartXServer;
import unnamed.AccountUtils;
import unnamed.ActivationPrefs;
import unnamed.PaymentEvent;

public class SmartXServiceTest extends SipTest {

    @Test
    public void signedInServiceFetchesSipSettingsAndStopsAtTheLicenceCheck() throws Exception {
        signIn();
        PreferenceManager.getDefaultSharedPreferences(app).edit() // the status stays in the notifications
                .putBoolean(app.getString(R.string.service_ongoing_key), true).commit();
        startService();
        // A non-null last licence key shows the service got past fetching settings to setting up
        // the SIP engine.
        waitFor(() -> sdk.getLastLicenseKey() != null);

        UserInfo user = SettingConfig.getUserInfo(app);
        assertEquals(ActivationPrefs.getUserId(), user.getUserName());
        assertEquals("localhost", user.getSipServer());
        assertEquals(5060, user.getSipPort());
        // The status is the offline text, a colon and the wrong-key text, built by wrongLicence
        // from the same string resources.
        assertEquals(wrongLicence(), service.getStatusText());
        // With the ongoing preference on, the same status text appears in the notification stored
        // under id 272.
        Notification status = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(272);
        assertEquals(wrongLicence(), status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Nothing asked the sdk to register, so the refused licence stops the flow before
        // registration.
        assertFalse(sdk.isRegisterRequested());
        assertFalse(service.isRegistered());
        // The newest dialog is the licence warning, showing the wrong-licence tips message.
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(app.getString(R.string.wrong_lisence_tips), shadowOf(warning).getMessage().toString());
    }

    @Test
    public void behindTheRefusedLicenceATypedChatMessageFailsUnsent() throws Exception {
        signIn();
        startService();
        waitFor(() -> sdk.getLastLicenseKey() != null);
        MessageThread thread = MessageThread.findOrCreate("+6281200000002", "", USER, "", new Date());
        // A plain activity serves as the caller of openChat; the chat screen it started is fetched
        // through started and opened.
        MessageChatActivity.openChat(Robolectric.buildActivity(Activity.class).setup().get(), thread.getId());
        MessageChatActivity chat = open(started(MessageChatActivity.class));
        ((TextView) chat.findViewById(R.id.new_message_edittext)).setText("Hello there");
        chat.findViewById(R.id.send_parent).performClick();
        // The progress view hides once the send attempt has ended, so this waits for the result
        // rather than a fixed time.
        waitFor(() -> chat.findViewById(R.id.msg_progress).getVisibility() == View.GONE);

        assertTrue(sdk.getOutOfDialogMessages().isEmpty());
        MessageItem item = MessageItem.getByThreadId(thread.getId()).get(0);
        assertEquals("Failed", item.getStatusText());
        // Nothing reached the sdk, and the stored message id holds the sdk's not-initialised error
        // code.
        assertEquals(PortSipSdk.ERR_NOT_INITIALIZED, item.messageID);
    }

    /**
     * Composes the status text shown after a refused licence: the offline string, a colon and the
     * wrong-key string, with no spaces between them.
     */
    private String wrongLicence() {
        return app.getString(R.string.offline) + ":" + app.getString(R.string.license_key_is_wrong);
    }

    @Test
    public void theNetworkComingBackRegistersAgain() throws Exception {
        registered();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        // On the connectivity change the service drops its registration and shows the waiting
        // text, then goes through the whole start again until it stops at the licence refusal.
        waitFor(() -> !service.isRegistered());
        assertEquals(app.getString(R.string.please_waiting), service.getStatusText());
        waitFor(() -> wrongLicence().equals(service.getStatusText()));
    }

    @Test
    public void signingInWhileTheServiceRunsRegisters() throws Exception {
        startService();
        // Started with no account, the service reports that a login is needed first.
        assertEquals(app.getString(R.string.warning_need_login_first), service.getStatusText());

        signIn();
        // Writing the account alone is not what the test relies on; the ADD_ACCOUNT event is what
        // makes the running service start over with it.
        EventBus.getDefault().post(new PaymentEvent(PaymentEvent.PaymentEventType.ADD_ACCOUNT));
        waitFor(() -> wrongLicence().equals(service.getStatusText()));
        assertEquals(ActivationPrefs.getUserId(), SettingConfig.getUserInfo(app).getUserName());
    }

    @Test
    public void anAccountSignedInOnAnotherDeviceIsSignedOutHere() throws Exception {
        signIn();
        account(USER); // the same number signs in on another phone: this phone's secret is old
        startService();
        // The server refuses this phone's old secret; the service reports a device change, signs
        // out and marks the account overridden, all before any SIP set-up.
        waitFor(() -> app.getString(R.string.warning_device_changed_content).equals(service.getStatusText()));

        assertFalse(AccountUtils.isLoggedIn(app));
        assertTrue(ActivationPrefs.isOverrided());
        assertNull(sdk.getLastLicenseKey()); // no SIP engine set up
    }

    @Test
    public void aRefusedRegistrationFindsTheExpiredNumber() throws Exception {
        registered();
        SmartXServer.setExpired(USER, true);
        // The 403 failure is handed to the service directly; it leaves the registered state and
        // checks the number with the server, which now reports it expired.
        service.onRegisterFailure("Forbidden", 403);
        assertFalse(service.isRegistered());

        // The expired flag is stored as an int and reads 1 once set.
        waitFor(() -> ActivationPrefs.getExpired() == 1);
        assertEquals(app.getString(R.string.warning_virtual_number_already_expired_in_notification),
                service.getStatusText());
        // An expired number keeps the account signed in, unlike a device change.
        assertTrue(AccountUtils.isLoggedIn(app));
    }

    /** Checks the notice in front and presses one of its buttons. */
    private void answer(String message, int button) {
        // Reads the newest AlertDialog, checks that it is showing with the expected message,
        // clicks the given button and waits until it closes, so the next notice becomes the latest
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void transferPresenceAndVoicemailNoticesAskTheUser() throws Exception {
        registered();
        // The session is created in the sdk first, so the invite, the answer and the REFER all
        // refer to the same id, sid.
        long sid = sdk.newIncomingSession("sip:628555000444@localhost", false);
        service.onInviteIncoming(sid, "", "sip:628555000444@localhost", "", "sip:" + USER + "@localhost", "PCMU", "", true, false);
        service.answerCall(service.findLineBySession(sid), false);

        // The REFER names 628555000555 as the transfer target. Accepting it holds the answered
        // session and opens a second session to the target, which becomes the current line.
        service.onReceivedRefer(sid, 31, "sip:" + USER + "@localhost", "sip:628555000444@localhost",
                "REFER sip:" + USER + "@localhost SIP/2.0\r\nRefer-To: sip:628555000555@localhost\r\n\r\n");
        answer("Received REFER", DialogInterface.BUTTON_POSITIVE);
        assertTrue(sdk.isSessionHeld(sid));
        assertEquals(2, sdk.getSessions().size());
        assertEquals("sip:628555000555@localhost", sdk.getSessions().get(1).getRemote());
        assertEquals(sdk.getSessions().get(1).getId(), service.getCurrentLine().getSessionId());

        service.onPresenceRecvSubscribe(7, "Ani", "628555000444@localhost", "");
        // The presence request's dialog shows the subscriber's address; accepting it records
        // subscription 7 as Available.
        answer("628555000444@localhost", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Available", sdk.getAcceptedSubscriptions().get(7L));

        service.onWaitingVoiceMessage("sip:" + USER + "@localhost", 0, 0, 1, 0);
        // The voicemail notice names the mailbox; the negative button only has to close it.
        answer("sip:" + USER + "@localhost has voice message.", DialogInterface.BUTTON_NEGATIVE);
    }

    /** Sends an image from the chat's thread as the chat does: stored first, then handed over. */
    private MessageItem sendImage(MessageThread thread, Uri image) {
        // The item is saved before sending because the service receives only its id; findById then
        // rereads the status the service wrote.
        MessageItem item = new MessageItem();
        item.messageThread = thread;
        item.message = image.toString();
        item.isUserMessage = true;
        item.messageType = 2;
        item.save();
        service.sendImageMessage(image, thread.hisNumber, item.getId());
        return MessageItem.findById(item.getId());
    }

    @Test
    public void anImageIsSentWholeAndOneThatCannotBeReadFails() throws Exception {
        registered();
        MessageThread thread = MessageThread.findOrCreate("+6281200000002", "", USER, "", new Date());
        // 5000 bytes counting 0 to 255 over and over, so a dropped or reordered chunk changes the
        // Base64 text.
        byte[] image = new byte[5000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Like a provider's pipe, the stream has only part of the image ready at first.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new SequenceInputStream(
                new ByteArrayInputStream(image, 0, 1000), new ByteArrayInputStream(image, 1000, 4000)));
        // The item reads Sending, and the sdk got the Base64 of all 5000 bytes, so both the first
        // 1000-byte read and the remaining 4000 were included.
        assertEquals("Sending", sendImage(thread, picked).getStatusText());
        assertEquals(Base64.encodeToString(image, Base64.DEFAULT), sdk.getLastOutOfDialogMessage().getText());

        // Nothing can be read from this file Uri, so the item fails and no second message reaches
        // the sdk, which still holds 1.
        assertEquals("Failed", sendImage(thread, Uri.parse("file:///sdcard/DCIM/gone.jpg")).getStatusText());
        assertEquals(1, sdk.getOutOfDialogMessages().size());
    }
}
