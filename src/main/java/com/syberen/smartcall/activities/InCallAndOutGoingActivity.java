/*
 * Runs the full-screen call screen for a non-video outgoing call, an incoming call, or a call the
 * app already has open, on top of a bound SmartXService that owns the SIP engine and the call
 * lines. The static start methods put the number, mode and session id into an Intent. onCreate
 * binds the service, and only once the service connects does handleIntent read that Intent, pick
 * the Line, and either place the call or show caller details. Button clicks and EventBus events
 * from the service then change hold, mute, speaker, DTMF, video and the call timer. onDestroy
 * undoes the binding and audio changes.
 */
package com.syberen.smartcall.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.portsip.PortSipSdk;
import com.portsip.sipsample.util.Line;
import com.portsip.sipsample.util.Session;
import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.model.CheckVirtualNumberResponseModel;
import com.syberen.smartcall.services.SmartXService;
import com.syberen.smartcall.tables.CallHistory;
import com.syberen.smartcall.tables.MessageThread;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ActivationApi;
import unnamed.AppUtils;
import unnamed.CallStatusEvent;
import unnamed.Dialog;
import unnamed.DebugNotifier;
import unnamed.DialogCancelListener;
import unnamed.DialogDismissListener;
import unnamed.DialogEventListener;
import org.greenrobot.eventbus.EventBus;
import unnamed.PaymentEvent;
import org.greenrobot.eventbus.Subscribe;
import unnamed.TimeFormatter;
import unnamed.VideoRefreshEvent;
import unnamed.ViewDialogContent;
import unnamed.ZoomDragTouchListener;

/**
 * The screen state lives in currentLine (the Line this screen controls) and in the image buttons'
 * tags. Each tag names the action the next click will take, and the set*Icon and speaker helpers
 * flip it.
 */
public class InCallAndOutGoingActivity extends BaseActivity {

    /**
     * These Intent extra keys are shared by the start methods, onCreate and handleIntent, so a key
     * written by one must be read back under the same name.
     */
    public static String paramRemotePhoneNumber = "param_remote_phone_number";
    public static String paramRemoteName = "param_remote_name";
    public static String paramIsExistAudio = "param_is_exist_audio";
    public static String paramIsExistVideo = "param_is_exist_video";
    public static String paramOpenAsWhat = "param_open_as_what";
    public static String paramCallSessionId = "param_call_session_id";

    /**
     * The open modes decide what handleIntent does. Incoming only shows the caller, outgoing
     * places a call, and none resumes an existing line and restarts the timer from its history.
     */
    public static int openModeNone = 0;
    public static int openModeIncoming = 1;
    public static int openModeOutgoing = 2;
    final int defaultState = 0;
    /**
     * This is the one in-flight virtual-number lookup. checkVirtualNumber cancels it before
     * starting another, and onDestroy cancels it too.
     */
    Call<CheckVirtualNumberResponseModel> checkNumberCall;
    SmartXService smartXService;
    Line currentLine; // Current line select
    ServiceConnection serviceConnection;
    ImageButton dialerButton;
    ImageButton muteButton;
    ImageButton speakerButton;
    ImageButton holdButton;
    ImageButton hangupButton;
    TextView numberView;
    TextView nameView;
    TextView callTypeView;
    TextView statusView;
    TextView timerView;
    View headerView;
    ImageView photoView;
    PowerManager.WakeLock proximityWakeLock;
    /**
     * This is static, so the camera choice outlives this screen and carries over to the next call
     * in the same process. True means the front camera, device id 1.
     */
    static boolean useFrontCamera = true;
    PortSipSdk sipSdk;
    LinearLayout remoteVideoLayout;
    LinearLayout localVideoLayout;
    /**
     * Both surfaces come from the service in attachVideoSurfaces and stay null for audio-only
     * calls.
     */
    private SurfaceView remoteVideoSurface = null;
    private SurfaceView localVideoSurface = null;
    private ImageButton spareButton = null;
    private boolean videoEnabled = false;
    private CallButtonListener buttonClickListener; // Click event listener for all the call buttons.
    /**
     * The handler is created on the main thread with the activity, so CallTimerTask runs there and
     * may update timerView directly.
     */
    private Handler timerHandler = new Handler();
    /**
     * This holds the task currently posted to timerHandler, so stopTimer can remove exactly that
     * one.
     */
    private Runnable timerTask = null;
    /**
     * The listener is created in attachVideoSurfaces, enabled in onResume and disabled in onPause.
     * It stays null for audio calls, and both enable and disable check for that.
     */
    private OrientationEventListener orientationListener;
    Dialog dialpadDialog;
    EditText dialerNumberEdit;
    GridLayout dialerGrid;
    /**
     * This is set by the dialpad's own hang-up key and cleared again by the dialog's dismiss
     * listener.
     */
    boolean dialpadHungUp = false;

    /**
     * The incoming call
     *
     * @param context      the Context
     * @param remoteNumber the incoming caller's number
     * @param sessionId    sessionId
     */
    public static void startIncomingCall(Context context, String remoteNumber, long sessionId) {
        // There is no audio or video extra here, so onCreate leaves videoEnabled false until
        // handleIntent reads the video state from the line found by sessionId.
        Intent intent = new Intent(context, InCallAndOutGoingActivity.class);
        intent.putExtra(paramRemotePhoneNumber, remoteNumber);
        intent.putExtra(paramOpenAsWhat, openModeIncoming);
        intent.putExtra(paramCallSessionId, sessionId);
        // NEW_TASK is required because the caller may be a service or another non-activity
        // Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Start a new call actively.
     *
     * @param context       the Context
     * @param callNumberStr the callee's number
     */
    public static void startCall(Context context, String callNumberStr) {
        // This is an audio-only call. With videoCall false it always takes the Intent branch
        // below, not VideoCallActivity.
        startCallWithMedia(context, callNumberStr, true, false);
    }

    /**
     * Start a new call.
     * if videoCall = true, will call VideoCallActivity,
     * else will call InCallAndOutGoingActivity
     *
     * @param context       the Context
     * @param callNumberStr the callee's number
     * @param audioCall     whether audio call
     * @param videoCall     whether video call
     */
    public static void startCallWithMedia(Context context, String callNumberStr, boolean audioCall, boolean videoCall) {
        // Video calls are handed off completely, so this activity only ever sees paramIsExistVideo
        // as false from this method.
        if (videoCall) {
            VideoCallActivity.startOutgoingCall(context, callNumberStr);
        } else {
            Intent intent = new Intent(context, InCallAndOutGoingActivity.class);
            intent.putExtra(paramRemotePhoneNumber, callNumberStr);
            intent.putExtra(paramIsExistAudio, audioCall);
            intent.putExtra(paramIsExistVideo, videoCall);
            intent.putExtra(paramOpenAsWhat, openModeOutgoing);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With NO_HISTORY the outgoing screen is dropped from the back stack once the user
            // leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            context.startActivity(intent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which Android enforces. The window
        // flags let the call screen appear over the lock screen and wake the display.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_layout_in_call_and_outgoing);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // The mode is read once from the launching Intent and captured by the ServiceConnection
        // below. onNewIntent instead passes openModeNone and lets handleIntent read the mode from
        // the new Intent.
        final int openMode = AppUtils.getIntExtra(getIntent(), paramOpenAsWhat, openModeNone);
        videoEnabled = AppUtils.getBooleanExtra(getIntent(), paramIsExistVideo, false);
        EventBus.getDefault().register(this);

        // handleIntent needs smartXService and sipSdk. It is therefore run from
        // onServiceConnected, after binding, and not directly from onCreate.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                smartXService = ((SmartXService.LocalBinder) service).getService();
                sipSdk = smartXService.getSipSdk();
                handleIntent(getIntent(), openMode);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        // BIND_AUTO_CREATE starts the service if it is not running. The connection is undone in
        // onDestroy.
        bindService(new Intent(getApplicationContext(), SmartXService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        buttonClickListener = new CallButtonListener();
        holdButton = (ImageButton) findViewById(R.id.in_call_and_outgoing_hold_button);
        muteButton = (ImageButton) findViewById(R.id.in_call_and_outgoing_mute_button);
        dialerButton = (ImageButton) findViewById(R.id.in_call_and_outgoing_dialer_button);
        speakerButton = (ImageButton) findViewById(R.id.in_call_and_outgoing_speaker_button);
        numberView = (TextView) findViewById(R.id.in_call_and_outgoing_call_number_textview); // number, who re you calling
        nameView = (TextView) findViewById(R.id.in_call_and_outgoing_call_name_textview);  // name, who re you calling
        statusView = (TextView) findViewById(R.id.in_call_and_outgoing_call_status_textview);
        remoteVideoLayout = (LinearLayout) findViewById(R.id.remote_video_view);
        localVideoLayout = (LinearLayout) findViewById(R.id.local_video_view);
        // The local preview can be zoomed and dragged over the remote video.
        localVideoLayout.setOnTouchListener(new ZoomDragTouchListener(localVideoLayout));
        headerView = findViewById(R.id.in_call_and_outgoing_call_header_view);
        photoView = (ImageView) findViewById(R.id.in_call_and_outgoing_call_photo_view);
        hangupButton = (ImageButton) findViewById(R.id.in_call_and_outgoing_hangup_button);
        holdButton.setOnClickListener(buttonClickListener);
        muteButton.setOnClickListener(buttonClickListener);
        speakerButton.setOnClickListener(buttonClickListener);
        dialerButton.setOnClickListener(buttonClickListener);
        // The initial tags mean the first click on each button holds, mutes or turns the speaker
        // on. Later states are set by setHoldIcon, setMuteIcon and enableSpeaker.
        holdButton.setTag(R.string.tag_for_hold);
        muteButton.setTag(R.string.tag_for_mute);
        speakerButton.setTag(R.string.tag_for_speaker);
        hangupButton.setOnClickListener(buttonClickListener);
        callTypeView = (TextView) findViewById(R.id.in_call_and_outgoing_call_calltype_textview);
        timerView = (TextView) findViewById(R.id.in_call_and_outgoing_call_timer_textview);
        nameView.setText("");
        statusView.setText("");
        callTypeView.setText("");
        timerView.setText("");
        // An incoming call opened here starts counting at 0 seconds right away. Outgoing calls
        // wait for event 60 from onEvent.
        if (openMode == openModeIncoming) {
            startTimer(0);
        }
        SmartXService.cancelNotification(this, getIntent());
    }

    /**
     * A new wake lock is created on every resume and released in onPause. A held proximity lock
     * lets the sensor blank the screen while the phone is at the ear.
     */
    private void acquireProximityLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                getString(R.string.app_name) + "_proximity_wakelock_tag");

        if (!proximityWakeLock.isHeld()) {
            proximityWakeLock.acquire();
        }
    }

    /**
     * Releases the proximity lock if it is currently held.
     */
    private void releaseProximityLock() {
        // The null check covers onPause running before onResume ever acquired a lock.
        if ((proximityWakeLock != null) && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }

    //Set the video orientation and select which camera to use
    private void applyCameraSettings(PortSipSdk sdk) {
        // Front camera means device 1 with orientation 270, and back means device 0 with 90.
        // switchCamera uses the same pairs.
        if (useFrontCamera) {
            sdk.setVideoOrientation(270);
            sdk.setVideoDeviceId(1);
        } else {
            sdk.setVideoOrientation(90);
            sdk.setVideoDeviceId(0);
        }
    }

    /**
     * This is called from onResume. Video windows are only refreshed once the service is bound.
     */
    private void enableVideoOrientation() {
        if (smartXService != null) {
            refreshVideoWindows();
        }

        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /**
     * Local video is hidden only when the current session exists, is active and has a real id (not
     * -1).
     */
    private void disableVideoOrientation() {
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.disable();
        }

        if (smartXService != null) {
            Session session = currentSession();
            if (session == null || !session.getSessionState() || session.getSessionId() == -1) {
                return;
            }
            sipSdk.displayLocalVideo(false);
        }
    }

    // 刷新远程视频和本地视频的窗口
    public void refreshVideoWindows() {
        // A conference draws all video into the one remote surface. Otherwise the current session
        // must be active with an id other than -1, or the local preview is switched off.
        if (isConferenceVideo()) {
            sipSdk.setConferenceVideoWindow(remoteVideoSurface);
        } else {
            Session session = currentSession();
            if (session == null || !session.getSessionState() || session.getSessionId() == -1) {
                sipSdk.displayLocalVideo(false);
                return;
            }
            // For a video session this shows the local preview, binds the remote surface to the
            // session and starts sending video, in that order.
            if (session.getVideoState()) {
                sipSdk.displayLocalVideo(true);
                sipSdk.setRemoteVideoWindow(session.getSessionId(), remoteVideoSurface);
                sipSdk.sendVideo(session.getSessionId(), true);
            } else {
                sipSdk.displayLocalVideo(false);
            }
        }
    }

    /**
     * The surfaces belong to the service and are reused across screens. They are detached here so
     * the next screen can add them again.
     */
    private void removeVideoViews() {
        remoteVideoLayout.removeView(remoteVideoSurface);
        localVideoLayout.removeView(localVideoSurface);
    }

    @Subscribe
    public void onEvent(VideoRefreshEvent videoRefreshEvent) {
        refreshVideoWindows();
    }

    /**
     * Only the UPDATE_VIDEO_WIDTH_HEIGHT type is handled. The resize runs on the UI thread because
     * the event may arrive on another thread.
     */
    @Subscribe
    public void onEvent(PaymentEvent paymentEvent) {
        if (paymentEvent.getType() == PaymentEvent.PaymentEventType.UPDATE_VIDEO_WIDTH_HEIGHT) {
            final Session session = currentSession();
            if (remoteVideoSurface != null && session != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        float layoutWidth = remoteVideoLayout.getWidth();
                        float layoutHeight = remoteVideoLayout.getHeight();
                        float videoHeight = session.getVideoHeight();
                        float videoWidth = session.getVideoWidth();
                        // The smaller of the two ratios is used so the whole video fits the
                        // layout. For a 1080x1920 layout and a 640x480 video, the ratios are
                        // 1920/480=4 and 1080/640=1.6875. The scale is 1.6875, giving 1080x810,
                        // which is centred.
                        float scale = ((layoutHeight / videoHeight) < (layoutWidth / videoWidth)) ? (layoutHeight / videoHeight) : (layoutWidth / videoWidth);
                        LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) remoteVideoSurface.getLayoutParams();
                        lps.height = (int) (videoHeight * scale);
                        lps.width = (int) (videoWidth * scale);
                        lps.gravity = Gravity.CENTER;
                        remoteVideoSurface.setLayoutParams(lps);
                    }
                });
            }
        }
    }

    /**
     * This flips the shared static flag. The preview is turned off while the device id and
     * orientation change, then turned back on.
     */
    private void switchCamera(PortSipSdk sdk) {
        useFrontCamera = !useFrontCamera;
        sdk.displayLocalVideo(false);

        if (useFrontCamera) {
            sdk.setVideoDeviceId(1);
            sdk.setVideoOrientation(270);
        } else {
            sdk.setVideoDeviceId(0);
            sdk.setVideoOrientation(90);
        }

        sdk.displayLocalVideo(true);
    }

    /**
     * The video setup runs in this order: take the surfaces from the service, attach them, apply
     * the camera settings, refresh the windows, and then build the orientation listener that
     * onResume enables.
     */
    private void attachVideoSurfaces(final SmartXService smartXService) {
        remoteVideoSurface = smartXService.getRemoteView();
        localVideoSurface = smartXService.getLocalView();
        localVideoSurface.setZOrderMediaOverlay(true);
        // A re-shown call attaches them again, and a view that has a parent cannot be added.
        removeVideoViews();
        remoteVideoLayout.addView(remoteVideoSurface);
        localVideoLayout.addView(localVideoSurface);
        applyCameraSettings(sipSdk);
        refreshVideoWindows();
        // Each sensor reading can re-set the outgoing video orientation so the picture stays
        // upright as the phone turns.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                try {
                    // Only readings within 15 degrees of 0, 90, 180 or 270 are acted on, so
                    // readings between positions are ignored. ORIENTATION_UNKNOWN (-1) also passes
                    // the "< 15" test, which is why it is checked separately below.
                    if ((orientation > 345 || orientation < 15) ||
                            ((orientation > 75) && (orientation < 105)) ||
                            ((orientation > 165) && (orientation < 195)) ||
                            ((orientation > 255) && (orientation < 285))) {
                        final int currentCamerId = useFrontCamera ? 1 : 0;
                        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                            return;
                        }

                        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                        android.hardware.Camera.getCameraInfo(currentCamerId, info);
                        // round to the nearest 90 degrees
                        orientation = ((orientation + 45) / 90 * 90);

                        // Suppose the reading is 80, which rounds to 90. If the front camera
                        // reports info.orientation 270, the result is (270-90+360)%360 = 180. A
                        // back camera reporting 90 gives (90+90)%360 = 180.
                        int degrees = 270;
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            degrees = (info.orientation - orientation + 360) % 360;
                        } else {
                            // back-facing camera
                            degrees = (info.orientation + orientation) % 360;
                        }
                        sipSdk.setVideoOrientation(degrees);
                    }
                } catch (Exception e) {

                }
            }
        };
    }

    /**
     * Type 1 shows the free-call label, type 2 shows nothing, and any other value shows "--".
     */
    private void showCallType(int hisNumberType) {
        if (hisNumberType == 1) {
            callTypeView.setText(R.string.incall_outgoing_free_type);
        } else if (hisNumberType == 2) {
            callTypeView.setText("");
        } else {
            callTypeView.setText("--");
        }
    }

    /**
     * Incoming calls always get the fixed incoming label. Outgoing calls use the type cached on
     * the number's MessageThread, which is created if missing. They ask the server only when no
     * type (0 or less) has been stored yet.
     */
    private void resolveCallType(final String number, final int openMode) {
        if (openMode == openModeIncoming) {
            callTypeView.setText(R.string.incoming_call_type);
        } else {
            MessageThread thread = MessageThread.findOrCreate(number, "", "", "", Calendar.getInstance().getTime());
            if (thread.hisNumberType > 0) {
                showCallType(thread.hisNumberType);
            } else {
                checkVirtualNumber(thread.hisNumber, thread);
            }
        }
    }

    /**
     * The result is saved on the thread, so later calls to the same number take the cached branch
     * in resolveCallType and skip the request.
     */
    private void checkVirtualNumber(String number, final MessageThread thread) {
        if (checkNumberCall != null) {
            checkNumberCall.cancel();
            checkNumberCall = null;
        }

        checkNumberCall = ActivationApi.getService(this).checkVirtualNumber(ActivationApi.getAuthToken(), number);
        checkNumberCall.enqueue(new Callback<CheckVirtualNumberResponseModel>() {
            @Override
            public void onResponse(Call<CheckVirtualNumberResponseModel> call, Response<CheckVirtualNumberResponseModel> response) {

                if (response.isSuccessful() && response.body() != null) {

                    // A status of 1 or more is a valid answer. isSmartcall 1 maps to type 1, and
                    // anything else maps to type 2. A status of 0 or below only produces a debug
                    // message, and the type stays unset.
                    if (response.body().getStatus() >= 1) {
                        int isSmartcall = response.body().getIsSmartcall();
                        if (isSmartcall == 1) {
                            thread.hisNumberType = 1;
                        } else {
                            thread.hisNumberType = 2;
                        }
                        thread.save();
                        showCallType(thread.hisNumberType);
                    } else if (response.body().getStatus() <= -1) {
                        DebugNotifier.logAndShowDebugMessage(InCallAndOutGoingActivity.this, true, response.body().getMessage());
                    } else {
                        DebugNotifier.logAndShowDebugMessage(InCallAndOutGoingActivity.this, true, response.body().getMessage());
                    }
                } else {
                    DebugNotifier.logAndShowDebugMessage(InCallAndOutGoingActivity.this, true, response.message());
                }
            }

            @Override
            public void onFailure(Call<CheckVirtualNumberResponseModel> call, Throwable t) {
                DebugNotifier.logAndShowDebugMessage(InCallAndOutGoingActivity.this, true, t.getMessage());
            }
        });
    }


    /**
     * This returns the number from an ACTION_CALL tel: Intent; for example "tel:1234" gives
     * "1234". Any other Intent returns null, so handleIntent falls back to the extras.
     */
    private String extractDialNumber(Intent intent) {
        String action = intent.getAction();
        intent.getType();
        Uri uri = intent.getData();
        if (Intent.ACTION_CALL.equals(action) && intent.getScheme().equals("tel")) {
            return uri.getSchemeSpecificPart();
        }

        return null;
    }

    /**
     * This needs smartXService to be bound. For a dialed number, the mode is forced to outgoing
     * and the session id stays -1. Otherwise the mode, session id and number come from the extras.
     */
    private void handleIntent(Intent intent, int openModeFor) {
        String dialedNumber = extractDialNumber(intent);
        int openMode = openModeNone;
        String hisNumber = "";
        long sessionId = -1;
        if (TextUtils.isEmpty(dialedNumber)) {
            openMode = AppUtils.getIntExtra(intent, paramOpenAsWhat, openModeNone);
            sessionId = AppUtils.getLongExtra(intent, paramCallSessionId, -1);
            hisNumber = AppUtils.getStringExtra(intent, paramRemotePhoneNumber, "");
        } else {
            openMode = openModeOutgoing;
            hisNumber = dialedNumber;
        }

        Line line = null;
        // A Line is looked up only for a known session id. The video flag then follows that line.
        // Without a session, videoEnabled keeps the value onCreate read from the extras.
        if (sessionId > -1) {
            line = smartXService.findLineBySession(sessionId);
            showLineInfo(line, hisNumber);
            videoEnabled = (line == null) ? false : line.getVideoState();
        }

        currentLine = line;
        // Video calls attach the surfaces and turn the loudspeaker on by default.
        if (videoEnabled) {
            attachVideoSurfaces(smartXService);
            enableSpeaker(speakerButton);
        }

        if (numberView != null) {
            numberView.setText(hisNumber);
        }

        resolveCallType(hisNumber, openMode);
        if (openMode == openModeIncoming) {
            showIncomingContact(hisNumber);
        } else if (openMode == openModeOutgoing) {
            placeCall(hisNumber, line);
        } else if (openMode == openModeNone) {
            // When reopening an existing call, the timer resumes from the elapsed seconds since
            // the history's start. For example, a start 95,000 ms ago resumes at 95.
            if (line != null && line.history != null) {
                if (line.history != null && line.history.startTimestamp != null) {
                    startTimer((Calendar.getInstance().getTimeInMillis() - line.history.startTimestamp.getTime()) / 1000);
                }

            }
            showContactInfo(hisNumber);
        }

    }

    /**
     * This reads line.history, so a non-null line is expected to carry a history.
     */
    private void showLineInfo(Line line, String hisNumber) {
        if (line != null) {
            statusView.setText(line.getDescriptionString());
            // The stored name is shown only if it is not itself a phone number. A number in that
            // field leaves the name blank for the contact lookup to fill.
            if (!TextUtils.isEmpty(line.history.hisName)
                    && !PhoneNumberUtils.isGlobalPhoneNumber(line.history.hisName)) {
                nameView.setText(line.history.hisName);
            } else {
                nameView.setText("");
            }
            // This stores the number on the line. hangUpCall later uses it to cancel the call
            // notification.
            line.setNumber(hisNumber);
            updateLineButtons(line);
        }
    }

    private void showContactInfo(String hisNumber) {
        loadContactPhoto(hisNumber);
    }

    private void showIncomingContact(String hisNumber) {
        loadContactPhoto(hisNumber);
    }

    // Place out going call
    private void placeCall(String hisNumber, Line line) {
        // Each failure path shows a toast and closes the screen.
        if (!isSipReady()) {
            showToast(getText(R.string.warning_sip_not_connected_or_registered).toString());
            finish();
            return;
        }

        // A line passed in from handleIntent is reused. Otherwise the service hands out an idle
        // one, and null means none is free.
        if (line == null) {
            line = SmartXService.getIdleLine();
        }

        // The history row is saved with status 0 before the line, busy and codec checks run.
        // hangUpCall later treats status 0 as a call that is still ringing out.
        CallHistory history = new CallHistory();
        history.callStatus = 0;
        history.myName = "";
        history.myNumber = "";
        history.hisNumber = hisNumber;
        history.hisName = "";
        history.initTimestamp = Calendar.getInstance().getTime();
        history.save();

        if (line == null) {
            showToast(getText(R.string.call_call_line_is_busy).toString());
            finish();
            return;
        } else if (line.getSessionState() || line.getRecvCallState()) {
            showToast(getText(R.string.call_call_line_is_busy).toString());
            finish();
            return;
        } else if (sipSdk.isAudioCodecEmpty()) {
            showToast(getText(R.string.call_call_audio_codec_empty).toString());
            finish();
            return;
        }

        // This calls the number with audio on, and with video when videoEnabled is set. A returned
        // session id of 0 or less is treated as failure.
        long sessionId = sipSdk.call(hisNumber, true, videoEnabled);
        if (sessionId <= 0) {
            showToast(getText(R.string.call_call_failure).toString());
            finish();
            return;
        }

        loadContactPhoto(hisNumber);


        // The line becomes the service's current line and is filled with the new session, its
        // active state, the video flag and the history. Then the service is notified so other
        // views refresh.
        currentLine = line;
        setActiveLine(currentLine);
        currentLine.setSessionId(sessionId);
        currentLine.setSessionState(true);
        currentLine.setVideoState(videoEnabled);
        currentLine.history = history;
        showLineInfo(line, hisNumber);
        smartXService.notifyCallState(0, line);
        postCallStateChanged();
    }

    /**
     * Beyond the icons, this re-applies the line's mute state to the SDK, so the microphone
     * matches the line after the screen is reopened.
     */
    private void updateLineButtons(Line line) {
        if (line != null) {
            boolean holdState = line.getHoldState();
            boolean muteState = line.getIsMuted();
            if (holdState) {
                setHoldIcon(holdButton);
            } else {
                setUnholdIcon(holdButton);
            }

            if (muteState) {
                sipSdk.muteMicrophone(true);
                setMuteIcon(muteButton);
            } else {
                sipSdk.muteMicrophone(false);
                setUnmuteIcon(muteButton);
            }
        }
    }

    /**
     * The contact query runs on a new thread. Column values are copied out before the UI post,
     * because the worker closes the cursor right after.
     */
    private void loadContactPhoto(final String hisNumber) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                Cursor cursor = AppUtils.queryContactByPhone(InCallAndOutGoingActivity.this, hisNumber);
                if (cursor != null && cursor.moveToFirst()) {
                    final String photoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI));
                    final String photoThumbUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                    final String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));

                    // Views may only be touched on the UI thread, so name and photo updates are
                    // posted back to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // onDestroy nulls the views when the screen closes before the lookup ends.
                            if (nameView == null) {
                                return;
                            }
                            if (displayName != null) {
                                nameView.setText(displayName);
                            }
                            if (photoUri != null && AppUtils.loadDrawable(InCallAndOutGoingActivity.this, Uri.parse(photoUri)) != null
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            }

                            if (photoThumbUri != null) {
                                photoView.setImageURI(Uri.parse(photoThumbUri));
                            }
                        }
                    });
                }

                if (cursor != null) {
                    cursor.close();
                }

            }
        }).start();
    }

    /**
     * One listener serves all the call buttons and switches on the view id.
     */
    class CallButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Hang-up is handled before the SIP-ready and line checks, so a call can be ended even
            // when registration is lost.
            switch (v.getId()) {
                case R.id.in_call_and_outgoing_hangup_button:
                    hangUpCall();
                    break;

                default:
                    break;
            }

            if (!isSipReady()) {
                showToast(getText(R.string.warning_sip_not_connected_or_registered).toString());
                return;
            }

            if (currentLine == null) {
                return;
            }

            switch (v.getId()) {
                //Hold / unhold call
                case R.id.in_call_and_outgoing_hold_button:
                    Line line = currentLine;
                    // The tag decides the action. The hold tag holds an active, unheld session,
                    // and an SDK return other than 0 shows a failure toast and leaves the icon
                    // unchanged.
                    if (v.getTag().equals(R.string.tag_for_hold)) {
                        if (line != null) {
                            if (line.getSessionState() && !line.getHoldState()) {

                                int err = sipSdk.hold(line.getSessionId());
                                if (err != 0) {
                                    showToast(getText(R.string.hold_operation_failed).toString());
                                    return;
                                } else {
                                    line.setHoldState(true);
                                    setHoldIcon((ImageButton) v);
                                }
                            }
                        }
                    } else {
                        // Other lines are put on hold before this one resumes, so only one line
                        // carries audio. If that fails, this line stays held.
                        if (line.getSessionState() && line.getHoldState()) {
                            // Hold other lines
                            boolean holdOthersOk = smartXService.holdOtherLines(line);
                            if (!holdOthersOk) {
                                showToast(currentLine.getLineName() + getText(R.string.unhold_failure_maybe_hold_by_remote).toString());
                                return;
                            }

                            // unHold the current line
                            int err = sipSdk.unHold(line.getSessionId());
                            if (err != 0) {
                                showToast(currentLine.getLineName() + getText(R.string.unhold_failure).toString());
                            } else {
                                line.setHoldState(false);
                                setUnholdIcon((ImageButton) v);
                            }
                        }
                    }

                    break;
                case R.id.in_call_and_outgoing_mute_button:
                    // Mute is written to both the SDK and the line, so updateLineButtons can
                    // restore it later.
                    line = currentLine;
                    if (v.getTag().equals(R.string.tag_for_mute)) {
                        sipSdk.muteMicrophone(true);
                        line.setIsMuted(true);
                        setMuteIcon(muteButton);
                    } else {
                        sipSdk.muteMicrophone(false);
                        line.setIsMuted(false);
                        setUnmuteIcon(muteButton);
                    }
                    break;
                case R.id.in_call_and_outgoing_speaker_button:
                    if (v.getTag().equals(R.string.tag_for_speaker)) {
                        enableSpeaker(v);
                    } else {
                        disableSpeaker(v);
                    }
                    break;
                case R.id.in_call_and_outgoing_dialer_button:
                    // In a video call this button switches the camera instead of opening the
                    // dialpad.
                    if (videoEnabled) {
                        switchCamera(sipSdk);
                    } else {
                        showDialpad(InCallAndOutGoingActivity.this);
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Each key press is appended to the dialpad field. DTMF is sent only while the current line
     * has an active session.
     */
    class DialpadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!isSipReady()) {
                showToast(getText(R.string.warning_sip_not_connected_or_registered).toString());
                return;
            }
            switch (v.getId()) {
                case R.id.dialer2_number_1:
                case R.id.dialer2_number_2:
                case R.id.dialer2_number_3:
                case R.id.dialer2_number_4:
                case R.id.dialer2_number_5:
                case R.id.dialer2_number_6:
                case R.id.dialer2_number_7:
                case R.id.dialer2_number_8:
                case R.id.dialer2_number_9:
                case R.id.dialer2_number_star:
                case R.id.dialer2_number_0:
                case R.id.dialer2_number_cress:
                    // Each key is a LinearLayout whose first child TextView holds the symbol, and
                    // its first character is the key.
                    String symbleStr = ((TextView) ((LinearLayout) v).getChildAt(0)).getText().toString();
                    char keyChar = symbleStr.charAt(0);

                    dialerNumberEdit.getText().append(keyChar);
                    if (!isSipReady()) {
                        return;
                    }
                    if (currentLine != null && currentLine.getSessionState()) {
                        // Send DTMF
                        if (keyChar == '*') {
                            // '*' is sent as tone 10 and '#' as tone 11. Digits are sent as their
                            // own value, so "5" becomes tone 5.
                            sipSdk.sendDtmf(currentLine.getSessionId(), 0, 10, 160, true);

                        } else if (keyChar == '#') {
                            sipSdk.sendDtmf(currentLine.getSessionId(), 0, 11, 160, true);
                        } else {
                            int dtmfTonetag = Integer.valueOf(symbleStr);
                            sipSdk.sendDtmf(currentLine.getSessionId(), 0, dtmfTonetag, 160, true);
                        }
                    }

                    break;
                case R.id.dialer2_number_hangup_button:
                    // Pressing the dialpad's own hang-up key only closes the dialog; it does not
                    // end the call.
                    dialpadHungUp = true;
                    dialpadDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Any open dialpad is dismissed first, so only one exists and the dialerNumberEdit and
     * dialerGrid fields point at the visible one. The dialog is 90% of the screen width (972 px on
     * a 1080 px screen), with 10 dp top and bottom margins, and sits at the bottom.
     */
    private void showDialpad(Context context) {
        int margin = (int) AppUtils.dpToPx(context, 10);

        if (dialpadDialog != null && dialpadDialog.isShowing()) {
            dialpadDialog.dismiss();
        }

        dialpadDialog = Dialog.create(context)
                .setCancelable(true)
                .setCanceledOnTouchOutside(false)
                .setMargins(0, margin, 0, margin)
                .setWidth(AppUtils.getScreenWidth(context) * 9 / 10)
                .setBackgroundColor(R.color.white)
                .setContent(new ViewDialogContent(R.layout.activity_layout_dialpad_for_call))
                .setGravity(Gravity.BOTTOM)
                .setOnDismissListener(new DialogDismissListener() {
                    @Override
                    public void accept(Dialog dialog) {
                        if (dialpadHungUp) {

                        }
                        dialpadHungUp = false;
                    }
                })
                .setOnCancelListener(new DialogCancelListener() {
                    @Override
                    public void accept(Dialog dialog) {
                    }
                })
                .setOnEventListener(new DialogEventListener() {
                    @Override
                    public void accept(Dialog dialog) {
                    }
                })
                .build();

        View dialogView = dialpadDialog.getView();
        dialerNumberEdit = (EditText) dialogView.findViewById(R.id.dialer2_number_view);
        dialerGrid = (GridLayout) dialogView.findViewById(R.id.dialer2_grid);
        bindGridClicks(dialerGrid, new DialpadClickListener());

        dialpadDialog.show();
    }

    /**
     * Only direct children of the grid get the listener, which matches how DialpadClickListener
     * reads each key's first child.
     */
    private void bindGridClicks(GridLayout parent, View.OnClickListener dialpadClickListener) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            parent.getChildAt(i).setOnClickListener(dialpadClickListener);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused screen re-reads its Intent. It passes openModeNone, but handleIntent takes the
        // mode from the new Intent's extras anyway.
        handleIntent(intent, openModeNone);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The proximity lock and orientation listener are paired with onPause, which releases
        // both.
        acquireProximityLock();
        enableVideoOrientation();
    }

    @Subscribe
    public void onEvent(CallStatusEvent event) {
        // Every event updates the status text first. The code then chooses whether to close,
        // change the hold icon, or start or stop the timer.
        statusView.setText(event.getMessage());
        // These codes close the screen after 800 ms, so the final status text stays visible
        // briefly. hangUpCall posts 12 or 3 and then 61.
        if (event.getCode() == 12
                || event.getCode() == 3
                || event.getCode() == 4
                || event.getCode() == 50) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 800);
        } else if (event.getCode() == 20) {
            // Codes 20 and 21 keep the hold button in step with hold changes made outside this
            // screen.
            setHoldIcon(holdButton);
        } else if (event.getCode() == 21) {
            setUnholdIcon(holdButton);
        } else if (event.getCode() == 60) {
            startTimer(0);
        } else if (event.getCode() == 61) {
            stopTimer();
        }
    }

    /**
     * The previous task is stopped first, so only one ticking task ever updates timerView.
     */
    private void startTimer(long initVal) {
        stopTimer();
        timerTask = new CallTimerTask(initVal);
        timerHandler.post(timerTask);
    }

    /**
     * This removes the pending post. timerTask itself is kept, so a later startTimer simply
     * replaces it.
     */
    private void stopTimer() {
        if (timerTask != null) {
            timerHandler.removeCallbacks(timerTask);
        }
    }

    /**
     * This shows the held icon and tags the button so the next click unholds.
     */
    private void setHoldIcon(ImageButton button) {
        button.setImageResource(R.drawable.smartcall_uikit_cal_hold_88px);
        button.setTag(R.string.tag_for_unhold);
    }

    private void setUnholdIcon(ImageButton holdButton) {
        holdButton.setImageResource(R.drawable.smartcall_uikit_cal_unhold_88px);
        holdButton.setTag(R.string.tag_for_hold);
    }

    /**
     * This shows the muted icon and tags the button so the next click unmutes.
     */
    private void setMuteIcon(ImageButton button) {
        button.setImageResource(R.drawable.smartcall_uikit_cal_mute_88px);
        button.setTag(R.string.tag_for_unmute);
    }

    private void setUnmuteIcon(ImageButton button) {
        button.setImageResource(R.drawable.smartcall_uikit_cal_unmute_green_88px);
        button.setTag(R.string.tag_for_mute);
    }

    @Override
    protected void onPause() {
        // The lock and listener are released before super.onPause, mirroring the order used in
        // onResume.
        releaseProximityLock();
        disableVideoOrientation();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer first keeps CallTimerTask from running against a closing screen.
        stopTimer();
        // Loudspeaker and mute are reset so the next call does not inherit them. A screen closed
        // before the service connected has no sdk.
        if (sipSdk != null) {
            sipSdk.setLoudspeakerStatus(false);
            sipSdk.muteMicrophone(false);
        }
        removeVideoViews();
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        // Unregistering stops service events from reaching this screen. Cancelling the lookup
        // keeps its callback from running afterwards.
        EventBus.getDefault().unregister(this);
        if (checkNumberCall != null) {
            checkNumberCall.cancel();
            checkNumberCall = null;
        }

        // The views are nulled so a contact lookup that finishes late sees nameView as null and
        // returns without touching them.
        buttonClickListener = null;
        holdButton = null;
        muteButton = null;
        speakerButton = null;
        numberView = null;
        nameView = null;
        statusView = null;
        headerView = null;
        photoView = null;
        super.onDestroy();
    }

    /**
     * These helpers all dereference smartXService, so they must only run after onServiceConnected.
     */
    private boolean isConferenceVideo() {
        return smartXService.isConference();
    }

    /**
     * This is false both before the service binds and while SIP is not registered.
     */
    private boolean isSipReady() {
        return smartXService != null && smartXService.isRegistered();
    }

    private void setActiveLine(Line line) {
        smartXService.setCurrentLine(line);
    }

    private void postCallStateChanged() {
        smartXService.postCallStateChanged();
    }

    /**
     * The service's current line doubles as the session whose video state and id the video methods
     * read.
     */
    private Session currentSession() {
        return smartXService.getCurrentLine();
    }

    /**
     * Turning the loudspeaker on also stops Bluetooth audio. The tag then makes the next click
     * turn the speaker off.
     */
    private void enableSpeaker(View v) {
        sipSdk.setLoudspeakerStatus(true);
        smartXService.stopBluetoothAudio();
        ((ImageButton) v).setImageResource(R.drawable.smartcall_uikit_cal_speaker_88px);
        v.setTag(R.string.tag_for_unspeaker);
    }

    /**
     * This turns the loudspeaker off, hands the call to the service's enableBluetoothAudio(false),
     * and tags the button so the next click turns the speaker on.
     */
    private void disableSpeaker(View v) {
        sipSdk.setLoudspeakerStatus(false);
        smartXService.enableBluetoothAudio(false);
        ((ImageButton) v).setImageResource(R.drawable.smartcall_uikit_cal_unspeaker_88px);
        v.setTag(R.string.tag_for_speaker);
    }

    /**
     * The outcome depends on the line state. A ringing incoming line is rejected, an active
     * session is hung up and its history closed, and otherwise only event 3 is posted. Every path
     * that has a line reports the change to the service and closes the screen.
     */
    private void hangUpCall() {
        if (currentLine == null) {
            showToast(getText(R.string.malicious_activity).toString());
            finish();
            return;
        }

        Line line = currentLine;
        smartXService.stopBluetoothAudio();

        // Rejecting a ringing call records history status 6 and posts event 12, which closes the
        // screen. The line is reset after its history and notification are handled, since both
        // read from it.
        if (line.getRecvCallState()) {
            sipSdk.rejectCall(line.getSessionId(), 486);
            line.history.endTimestamp = Calendar.getInstance().getTime();
            line.history.callStatus = 6;
            line.history.save();
            smartXService.cancelCallNotification(line.getNumber(), line.getSessionId());
            EventBus.getDefault().post(new CallStatusEvent(12, ""));
            line.reset();
            showToast(currentLine.getLineName() + getText(R.string.rejected_call).toString());
            finish();
            return;
        }

        if (line.getSessionState()) {
            sipSdk.hangUp(line.getSessionId());
            smartXService.cancelCallNotification(line.getNumber(), line.getSessionId());
            line.history.endTimestamp = Calendar.getInstance().getTime();
            int hangupStatusCode = 12;
            // History status moves 4 to 5 with event 12, and 1 to 2 with event 3. Any other status
            // (a call not yet answered) posts event 3 too, so the service releases the audio, and
            // status 0 also stops the ringback tone. Event 61 then stops the timer.
            if (line.history.callStatus == 4) {
                line.history.callStatus = 5;
            } else if (line.history.callStatus == 1) {
                line.history.callStatus = 2;
                hangupStatusCode = 3;
            } else {
                if (line.history.callStatus == 0) {
                    smartXService.stopRingbackTone();
                }
                hangupStatusCode = 3;
            }
            EventBus.getDefault().post(new CallStatusEvent(hangupStatusCode, ""));
            EventBus.getDefault().post(new CallStatusEvent(61, null));
            line.history.save();
            line.reset();
            DebugNotifier.logAndShowDebugMessage(this, true, "sessionID : " + line.getSessionId());
        } else {
            // With no active session there is nothing to hang up. Event 3 still lets the service
            // and this screen wind down.
            EventBus.getDefault().post(new CallStatusEvent(3, ""));
        }

        // The service is notified of the state change before the screen closes.
        postCallStateChanged();
        finish();
    }

    public void showToast(String msg) {
        AppUtils.showToast(this, msg);
    }

    /**
     * This counts elapsed call seconds and reposts itself every second on timerHandler until
     * stopTimer removes it.
     */
    class CallTimerTask implements Runnable {

        private long time;

        public CallTimerTask(long initVal) {
            time = initVal;
        }

        @Override
        public void run() {
            // The current value is shown first and then incremented. A task started at 95 shows 95
            // at once and 96 a second later.
            timerView.setText(TimeFormatter.format(time));
            time++;
            timerHandler.postDelayed(this, 1000);
        }
    }
}
