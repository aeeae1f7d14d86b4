/*
 * Covers the video call screen on top of SipTest, whose sdk and service fields expose the SIP
 * sessions and the service's video views. The first test places an outgoing video call and feeds
 * the service the answer and connect callbacks by hand. It then checks that the views are attached
 * and stay in place when the ongoing-call notification reopens the screen. The second test checks
 * that the call timer stops when the screen is torn down before the service binds.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.TextView;

import com.portsip.PortSipSdk;
import com.syberen.smartcall.R;
import com.syberen.smartcall.SipTest;
import com.syberen.smartcall.services.SmartXService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class VideoCallActivityTest extends SipTest {

    @Test
    public void aVideoCallShowsTheLocalAndTheRemoteVideo() throws Exception {
        registered();
        InCallAndOutGoingActivity.startCallWithMedia(app, "628555000333", true, true);
        VideoCallActivity screen = open(started(VideoCallActivity.class));

        assertEquals(1, sdk.getSessions().size());
        PortSipSdk.CallSession call = sdk.getSessions().get(0);
        assertTrue(call.isVideo());
        ViewGroup local = screen.findViewById(R.id.localVideoView);
        ViewGroup remote = screen.findViewById(R.id.remoteVideoView);
        // The screen hosts the service's own view objects, as the first child of each container.
        assertSame(service.getLocalView(), local.getChildAt(0));
        assertSame(service.getRemoteView(), remote.getChildAt(0));

        // Answer and then connect, with the H264 codec and both video flags true. Only then does
        // the session show local video, use the loudspeaker and send video.
        service.onInviteAnswered(call.getId(), "", "628555000333", "", USER, "PCMU", "H264", true, true);
        service.onInviteConnected(call.getId());
        assertTrue(sdk.isLocalVideoDisplayed());
        assertTrue(sdk.isLoudspeakerOn());
        assertSame(service.getRemoteView(), call.getRemoteVideoWindow());
        assertTrue(call.isSendingVideo());

        // The call's notice brings the screen back to the front, the video still in place.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification ongoing = null;
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            // The notification's tag is the remote number with the session id appended.
            if (n.getTag().equals("628555000333" + call.getId())) {
                ongoing = n.getNotification();
            }
        }
        // deliver hands the saved intent to the screen that is already open. The local container
        // must still have one child, so the view is not added twice.
        deliver(screen, shadowOf(ongoing.contentIntent).getSavedIntent());
        assertEquals(1, local.getChildCount());
        assertSame(service.getRemoteView(), remote.getChildAt(0));
    }

    @Test
    public void aCallScreenClosedBeforeTheServiceConnectsStopsItsClock() throws Exception {
        signIn();
        // Making the service unbindable means the screen never connects to it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SmartXService.class));
        // The ongoing video call's notice opens the screen, closed before the service comes up.
        ActivityController<VideoCallActivity> screen = Robolectric.buildActivity(VideoCallActivity.class,
                new Intent(app, VideoCallActivity.class).putExtra(VideoCallActivity.EXTRA_REMOTE_PHONE_NUMBER, "628555000333")
                        .putExtra(VideoCallActivity.EXTRA_CALL_SESSION_ID, 1L).putExtra(VideoCallActivity.EXTRA_OPEN_AS_WHAT, 0)).setup();
        TextView clock = screen.get().findViewById(R.id.call_timer_view);
        screen.pause().stop().destroy();
        // The text read after destroy must not change over three seconds of main looper time, so
        // the clock's updates stop with the screen.
        String shown = clock.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, clock.getText().toString());
    }
}
