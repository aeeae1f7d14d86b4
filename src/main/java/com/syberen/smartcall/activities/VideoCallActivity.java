/*
 * Runs the full-screen video call screen in one of three modes chosen by an int extra: 0 resumes a
 * call already in progress, 1 shows an incoming call and 2 places an outgoing call. The screen
 * binds SmartXService, and only once the binding connects does it take the SIP SDK, read the
 * intent, attach the service's video surfaces and either place the call or load the caller's
 * details. From then on, EventBus events posted by the call machinery update the status text,
 * drive the call timer, switch to the in-call controls or close the screen. Button taps act on the
 * single currentLine through the service and the SDK. sipService, sdk, the surfaces and the
 * orientation listener stay null until the connection arrives.
 */
package com.syberen.smartcall.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.portsip.PortSipSdk;
import com.portsip.sipsample.util.Line;
import com.portsip.sipsample.util.Session;
import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.model.CheckVirtualNumberResponseModel;
import com.syberen.smartcall.services.SmartXService;
import com.syberen.smartcall.tables.CallHistory;

import java.util.Calendar;

import retrofit2.Call;

import unnamed.AppUtils;
import unnamed.CallStatusEvent;
import unnamed.DebugNotifier;
import unnamed.PaymentEvent;
import unnamed.TimeFormatter;
import unnamed.VideoRefreshEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VideoCallActivity extends BaseActivity {
    /**
     * Intent extra keys shared by the two start helpers and handleCallIntent; EXTRA_OPEN_AS_WHAT
     * carries 0, 1 or 2 as listed in onCreate's switch.
     */
    public static String EXTRA_REMOTE_PHONE_NUMBER
            = "param_remote_phone_number";
    public static String EXTRA_REMOTE_NAME
            = "param_remote_name";
    public static String EXTRA_OPEN_AS_WHAT
            = "param_open_as_what";
    public static String EXTRA_CALL_SESSION_ID
            = "param_call_session_id";

    ImageButton hangupButton;

    ImageButton cancelButton, rejectButton, answerButton;
    ImageButton muteButton, switchCameraButton;
    TextView callerNameView, callStatusView, callTimerView;
    ImageView callerPhotoView, statusImageView;
    RelativeLayout incomingPlate, outgoingPlate, insidePlate;
    LinearLayout remoteVideoContainer;
    LinearLayout localVideoContainer;
    RelativeLayout headerView;
    FrameLayout footerView;
    ButtonClickListener buttonClickListener;
    Call<CheckVirtualNumberResponseModel> virtualNumberCall;

    /**
     * Both are null from onCreate until onServiceConnected; the private wrappers near the end of
     * the class call through sipService without a null check, so they are only reached after the
     * connection.
     */
    SmartXService sipService;
    PortSipSdk sdk;
    /**
     * The line every button acts on; handleCallIntent sets it from a session id, placeCall from
     * the line it dials on, and while it is null the listener ignores every button but hang-up.
     */
    Line currentLine;
    String remotePhoneNumber;
    ServiceConnection serviceConnection;
    /**
     * Created in bindVideoSurfaces, so it exists only after the service connects; resumeVideo and
     * pauseVideo enable or disable it when present.
     */
    private OrientationEventListener orientationListener;
    boolean hasCallStarted = false;
    /**
     * Flipped only in the animation end callbacks, so a tap during an animation still sees the old
     * value.
     */
    boolean isLocalViewExpanded = false;

    /**
     * Both surfaces belong to SmartXService and are lent to this screen's containers by
     * bindVideoSurfaces.
     */
    private SurfaceView remoteSurface = null;
    private SurfaceView localSurface = null;
    /**
     * True selects camera device 1 with orientation 270, false selects device 0 with orientation
     * 90; the orientation listener also uses it as the camera index for Camera.getCameraInfo.
     */
    boolean isFrontCamera = true;

    /**
     * Holds the running pulse on the answer button and is cleared when that animation is
     * cancelled.
     */
    YoYo.YoYoString tadaAnimation = null;
    /**
     * Cleared on answer or reject; the pulse loop checks it before each restart, so the current
     * pulse finishes and no new one starts.
     */
    boolean canPlayAnswerAnimation = true;
    /**
     * Tracks whether header and footer are slid in; toggleControlsVisible flips it on each tap.
     */
    boolean areControlsVisible = true;


    /**
     * Opens the screen as mode 1 and passes the session id, which handleCallIntent uses to find
     * the ringing line. FLAG_ACTIVITY_NEW_TASK lets a non-activity context such as the service
     * start it, and FLAG_ACTIVITY_NO_HISTORY keeps it off the back stack once the user leaves.
     */
    public static void startReceivedCall(Context context, String phoneNumber, String name, long sessionId) {
        Intent intent = new Intent(context, VideoCallActivity.class);
        intent.putExtra(VideoCallActivity.EXTRA_REMOTE_PHONE_NUMBER, phoneNumber);
        intent.putExtra(VideoCallActivity.EXTRA_REMOTE_NAME, name);
        intent.putExtra(VideoCallActivity.EXTRA_OPEN_AS_WHAT, 1);
        intent.putExtra(VideoCallActivity.EXTRA_CALL_SESSION_ID, sessionId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    /**
     * Opens the screen as mode 2 without a session id, so handleCallIntent reads -1, leaves
     * currentLine null and placeCall picks an idle line.
     */
    public static void startOutgoingCall(Context context, String phoneNumber) {
        Intent callIntent = new Intent(context, VideoCallActivity.class);
        callIntent.putExtra(VideoCallActivity.EXTRA_REMOTE_PHONE_NUMBER, phoneNumber);
        callIntent.putExtra(VideoCallActivity.EXTRA_OPEN_AS_WHAT, 2);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(callIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags wake the device, show the screen over the lock screen and keep it lit
        // for the whole call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_layout_call_video);
        // Read once and kept final so the ServiceConnection below can use it; a missing extra
        // means 0, the resume mode.
        final int callType = AppUtils.getIntExtra(getIntent(), EXTRA_OPEN_AS_WHAT, 0);
        remotePhoneNumber = AppUtils.getStringExtra(getIntent(), EXTRA_REMOTE_PHONE_NUMBER, "");

        // Registered before binding so status events posted while the service starts are not lost.
        EventBus.getDefault().register(this);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                sipService = ((SmartXService.LocalBinder) service).getService();
                sdk = sipService.getSipSdk();
                // Makes the hardware volume keys change the voice-call stream rather than the
                // media stream.
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);


                handleCallIntent(getIntent(), callType);
                setControlsVisible(true);

                expandLocalView();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {

            }
        };

        // BIND_AUTO_CREATE starts the service if it is not running. The connection callback is
        // delivered on the main thread after onCreate returns, so every view looked up below
        // already exists when it runs.
        bindService(new Intent(getApplicationContext(),
                SmartXService.class), serviceConnection, BIND_AUTO_CREATE);

        buttonClickListener = new ButtonClickListener();

        callerPhotoView = (ImageView) findViewById(R.id.call_photo_view);
        callerNameView = (TextView) findViewById(R.id.call_name_view);
        callStatusView = (TextView) findViewById(R.id.call_status_view);
        callTimerView = (TextView) findViewById(R.id.call_timer_view);
        statusImageView = (ImageView) findViewById(R.id.call_status_imageview);
        // Placeholders until showLineInfo or the contact lookup fills them in.
        callerNameView.setText("--");
        callStatusView.setText("--");
        callTimerView.setText("--");
        headerView = (RelativeLayout) findViewById(R.id.call_header_view);
        footerView = (FrameLayout) findViewById(R.id.call_footer_view);
        remoteVideoContainer = (LinearLayout) findViewById(R.id.remoteVideoView);
        localVideoContainer = (LinearLayout) findViewById(R.id.localVideoView);
        insidePlate = (RelativeLayout) findViewById(R.id.call_inside_plate);
        incomingPlate = (RelativeLayout) findViewById(R.id.call_incoming_plate);
        outgoingPlate = (RelativeLayout) findViewById(R.id.call_outgoing_plate);


        hangupButton = (ImageButton) findViewById(R.id.call_hangup_button);
        hangupButton.setOnClickListener(buttonClickListener);

        muteButton = (ImageButton) findViewById(R.id.call_mute_button);
        muteButton.setOnClickListener(buttonClickListener);
        // The tag records the mute button's next action; ButtonClickListener compares it with
        // tag_for_mute, and setMuteButtonMuted or setMuteButtonUnmuted swaps it after each tap.
        muteButton.setTag(R.string.tag_for_mute);

        switchCameraButton = (ImageButton) findViewById(R.id.call_switch_camera_button);
        switchCameraButton.setOnClickListener(buttonClickListener);
        switchCameraButton.setTag(R.string.tag_for_mute);

        rejectButton = (ImageButton) findViewById(R.id.call_reject_button);
        rejectButton.setOnClickListener(buttonClickListener);


        answerButton = (ImageButton) findViewById(R.id.call_answer_button);
        answerButton.setOnClickListener(buttonClickListener);


        cancelButton = (ImageButton) findViewById(R.id.call_cancel_button);
        cancelButton.setOnClickListener(buttonClickListener);

        // Resume mode starts counting from zero at once; handleCallIntent may restart the timer
        // later at the elapsed time taken from the line's history.
        if (callType == 0)
            startTimer(0);

        switch (callType) {
            case 0:
                showInsidePlate();
                break;
            case 1:
                showIncomingPlate();
                // Only incoming mode starts the looping pulse on the answer button.
                playAnswerAnimation();
                break;
            case 2:
                showOutgoingPlate();
                break;
        }

        SmartXService.cancelNotification(this, getIntent());


        // Any finger lift on the window toggles the controls; returning false leaves the event
        // unconsumed, so the buttons and the local view still get their clicks.
        getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    toggleControlsVisible();
                return false;
            }
        });
    }

    /**
     * Unlike toggleControlsVisible, this sets the flag to a given value, so calling it with true
     * after connecting always slides the header and footer in over 400 ms.
     */
    private void setControlsVisible(boolean visible) {
        areControlsVisible = visible;

        if (areControlsVisible) {
            YoYo.with(Techniques.SlideInDown).duration(400).playOn(headerView);
            YoYo.with(Techniques.SlideInUp).duration(400).playOn(footerView);

        } else {
            YoYo.with(Techniques.SlideOutUp).duration(400).playOn(headerView);
            YoYo.with(Techniques.SlideOutDown).duration(400).playOn(footerView);
        }
    }

    private void toggleControlsVisible() {
        areControlsVisible = !areControlsVisible;

        if (areControlsVisible) {
            YoYo.with(Techniques.SlideInDown).duration(400).playOn(headerView);
            YoYo.with(Techniques.SlideInUp).duration(400).playOn(footerView);

        } else {
            YoYo.with(Techniques.SlideOutUp).duration(400).playOn(headerView);
            YoYo.with(Techniques.SlideOutDown).duration(400).playOn(footerView);
        }
    }


    /**
     * The three plates are mutually exclusive: each show method makes one visible and hides the
     * other two.
     */
    private void showIncomingPlate() {
        incomingPlate.setVisibility(View.VISIBLE);
        outgoingPlate.setVisibility(View.GONE);
        insidePlate.setVisibility(View.GONE);
    }

    private void showOutgoingPlate() {
        incomingPlate.setVisibility(View.GONE);
        outgoingPlate.setVisibility(View.VISIBLE);
        insidePlate.setVisibility(View.GONE);
    }

    /**
     * The tap-to-resize listener on the local preview is attached only here, so the preview can be
     * resized only once the in-call plate is showing.
     */
    private void showInsidePlate() {
        localVideoContainer.setOnClickListener(localViewClickListener);

        incomingPlate.setVisibility(View.GONE);
        outgoingPlate.setVisibility(View.GONE);
        insidePlate.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the camera choice held in isFrontCamera without flipping it, using the same device
     * and orientation pairs as switchCamera.
     */
    private void configureVideoOrientation(PortSipSdk portSipSDK) {
        if (isFrontCamera) {
            portSipSDK.setVideoOrientation(270);
            portSipSDK.setVideoDeviceId(1);
        } else {
            portSipSDK.setVideoOrientation(90);
            portSipSDK.setVideoDeviceId(0);
        }
    }

    /**
     * This method enables video cameras manually
     */
    private void resumeVideo() {
        // On the first onResume the binding has usually not connected yet, so this does nothing
        // until a later resume; bindVideoSurfaces refreshes the windows itself on connection.
        if (sipService != null) {
            refreshVideoWindows();
        }

        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /**
     * This method disables video cameras manually
     */
    private void pauseVideo() {
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.disable();
        }

        if (sipService != null) {
            Session currentSession = getCurrentSession();
            // The local preview is switched off only for a live session with a real id; otherwise
            // the SDK is left untouched.
            if (currentSession != null && currentSession.getSessionState() && currentSession.getSessionId() != -1) {
                sdk.displayLocalVideo(false);
            }
        }
    }

    /**
     * Show on screen windows of video cameras
     */
    public void refreshVideoWindows() {
        // A conference draws into the remote surface as a single conference window. For a plain
        // call the local preview is shown only when the session has an id and video, and the
        // remote window is attached and video sent only when the session is also active. Every
        // other case turns the preview off.
        if (isVideoConference()) {
            sdk.setConferenceVideoWindow(remoteSurface);
        } else {
            Session currentSession = getCurrentSession();
            if (currentSession != null && currentSession.getSessionId() != -1 && currentSession.getVideoState()) {
                sdk.displayLocalVideo(true);
                if (currentSession.getSessionState()) {
                    sdk.setRemoteVideoWindow(currentSession.getSessionId(), remoteSurface);
                    sdk.sendVideo(currentSession.getSessionId(), true);
                }
            } else {
                sdk.displayLocalVideo(false);
            }
        }
    }

    /**
     * Dismiss on screen windows of video cameras
     */
    private void removeVideoViews() {
        // Detaches the service-owned surfaces; bindVideoSurfaces calls this before adding them
        // again, because adding a view that already has a parent throws, and that happens when
        // onNewIntent rebinds.
        remoteVideoContainer.removeView(remoteSurface);
        localVideoContainer.removeView(localSurface);
    }

    @Subscribe
    public void onEvent(VideoRefreshEvent event) {
        refreshVideoWindows();
    }

    @Subscribe
    public void onEvent(PaymentEvent event) {
        if (event.getType() == PaymentEvent.PaymentEventType.UPDATE_VIDEO_WIDTH_HEIGHT) {
            final Session currentSession = getCurrentSession();
            if (remoteSurface != null && currentSession != null)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
        }
    }


    /**
     * Switches between the front and the back camera.
     */
    private void switchCamera(PortSipSdk portSipSDK) {
        // Flips the choice first, then stops the local preview, changes the device and
        // orientation, updates the button icon and starts the preview again. For example, leaving
        // the front camera selects device 0 at orientation 90 with the white icon.
        isFrontCamera = !isFrontCamera;

        portSipSDK.displayLocalVideo(false);

        if (isFrontCamera) {
            portSipSDK.setVideoDeviceId(1);
            portSipSDK.setVideoOrientation(270);
            switchCameraButton.setImageResource(R.drawable.switch_camera_grey_icon_88px);
        } else {
            portSipSDK.setVideoDeviceId(0);
            portSipSDK.setVideoOrientation(90);
            switchCameraButton.setImageResource(R.drawable.switch_camera_white_icon_88px);
        }

        portSipSDK.displayLocalVideo(true);
    }

    private void bindVideoSurfaces(SmartXService service) {
        remoteSurface = service.getRemoteView();
        localSurface = service.getLocalView();
        // setZOrderMediaOverlay places the local surface above the remote SurfaceView so the
        // smaller preview stays visible over the full-screen remote video.
        localSurface.setZOrderMediaOverlay(true);

        removeVideoViews();
        remoteVideoContainer.addView(remoteSurface);
        localVideoContainer.addView(localSurface);

        // The surfaces are attached and the camera configured before refreshVideoWindows, so the
        // SDK draws into surfaces that are already in the layout.
        configureVideoOrientation(sdk);
        refreshVideoWindows();


        // The listener is only created here; resumeVideo enables it and pauseVideo disables it.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                try {
                    // Only update the rotation near the four main orientations.
                    if (orientation > 345 || orientation < 15
                            || (orientation > 75 && orientation < 105)
                            || (orientation > 165 && orientation < 195)
                            || (orientation > 255 && orientation < 285)) {
                        // The band test above lets ORIENTATION_UNKNOWN (-1) through because it is
                        // below 15, which is why it is checked again below.
                        int index = isFrontCamera ? 1 : 0;
                        if (orientation == ORIENTATION_UNKNOWN) return;
                        Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                        Camera.getCameraInfo(index, info);
                        // Rounds to the nearest quarter turn and combines it with the camera's
                        // mount angle. For example, a front camera mounted at 270 with the device
                        // at 80 degrees gives (80 + 45) / 90 * 90 = 90 and a rotation of (270 - 90
                        // + 360) % 360 = 180. A back camera mounted at 90 with the device at 350
                        // gives 360, so the rotation is (90 + 360) % 360 = 90.
                        orientation = (orientation + 45) / 90 * 90;
                        int rotation = 0;
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            rotation = (info.orientation - orientation + 360) % 360;
                        } else {  // back-facing camera
                            rotation = (info.orientation + orientation) % 360;
                        }
                        sdk.setVideoOrientation(rotation);
                    }
                } catch (Exception e) {
                }

            }
        };

    }


    /**
     * Returns a number only for an ACTION_CALL intent with the tel scheme, for example
     * "tel:5551234" gives "5551234"; any other intent returns null and the caller falls back to
     * the extras.
     */
    private String getDialNumber(Intent intent) {
        String action = intent.getAction();
        intent.getType();

        Uri data = intent.getData();
        return Intent.ACTION_CALL.equals(action) && intent.getScheme().equals("tel") ? data.getSchemeSpecificPart() : null;
    }

    private void handleCallIntent(Intent intent, int restoreType) {
        String callNumber = getDialNumber(intent);
        int openType = restoreType;
        String phone = "";
        long sessionID = -1;


        // A tel dial intent always means an outgoing call to that number; otherwise mode, session
        // id and number come from the extras, with -1 as the session id when none was passed.
        if (TextUtils.isEmpty(callNumber)) {
            openType = AppUtils.getIntExtra(intent, EXTRA_OPEN_AS_WHAT, 0);
            sessionID = AppUtils.getLongExtra(intent, EXTRA_CALL_SESSION_ID, -1);
            phone = AppUtils.getStringExtra(intent, EXTRA_REMOTE_PHONE_NUMBER, "");
        } else {
            openType = 2;
            phone = callNumber;
        }

        // Only intents carrying a session id, such as those from startReceivedCall, attach to an
        // existing line; without one currentLine is cleared so placeCall chooses a line itself.
        if (sessionID > -1) {
            currentLine = this.sipService.findLineBySession(sessionID);
            showLineInfo(currentLine, phone);
        } else {
            currentLine = null;
        }

        // Runs on every intent, including ones from onNewIntent, and the loudspeaker is switched
        // on for every mode.
        bindVideoSurfaces(this.sipService);
        enableLoudspeaker();

        if (openType == 1) {
            statusImageView.setImageResource(R.drawable.ic_call_received_black_18dp);
            loadCallerInfoOnIncoming(phone);
        } else if (openType == 2) {
            statusImageView.setImageResource(R.drawable.ic_call_made_black_18dp);
            placeCall(phone, currentLine);
        } else if (openType == 0) {
            if (currentLine != null && currentLine.history != null) {
                if (currentLine.history.startTimestamp != null) {
                    // Resumes the timer at the seconds elapsed since the call started; for example
                    // a start 95,000 ms ago restarts the display at 95.
                    startTimer((Calendar.getInstance().getTimeInMillis() - currentLine.history.startTimestamp.getTime()) / 1000);
                }

                // History statuses 0 and 1 show the outgoing-call icon and 3 or 4 the incoming
                // one; any other status leaves the icon unchanged.
                if (currentLine.history.callStatus == 0 || currentLine.history.callStatus == 1) {
                    statusImageView.setImageResource(R.drawable.ic_call_made_black_18dp);
                } else if (currentLine.history.callStatus == 3 || currentLine.history.callStatus == 4) {
                    statusImageView.setImageResource(R.drawable.ic_call_received_black_18dp);
                }
            }

            loadCallerInfoOnRestore(phone);
        }
    }

    /**
     * The name view first shows the phone number and switches to the history name when one is
     * stored. The line's number is then overwritten with the given one, and its hold and mute
     * state are pushed to the SDK and the mute button.
     */
    private void showLineInfo(Line line, String phoneNumber) {
        if (line != null) {
            callStatusView.setText(line.getDescriptionString());
            callerNameView.setText(phoneNumber);

            if (!TextUtils.isEmpty(line.history.hisName)) {
                callerNameView.setText(line.history.hisName);
            }

            line.setNumber(phoneNumber);
            applyLineState(line);
        }
    }

    /**
     * Both caller-info loaders currently only start the contact photo and name lookup.
     */
    private void loadCallerInfoOnRestore(String phone) {
        loadCallerPhoto(phone);
    }

    private void loadCallerInfoOnIncoming(String phone) {
        loadCallerPhoto(phone);
    }

    private void placeCall(String phoneNumber, Line line) {
        // Each failed check toasts and closes the screen, so the activity never stays open without
        // a placed call.
        if (!isSipReady()) {
            showToast(getText(R.string.warning_sip_not_connected_or_registered).toString());
            finish();
            return;
        }

        // A line passed in from the intent is reused; otherwise the service supplies an idle one,
        // which may be null.
        Line callLine = line != null ? line : SmartXService.getIdleLine();

        // The history record is saved with status 0 before the busy and codec checks, so it is
        // stored even when those checks close the screen.
        CallHistory history = new CallHistory();
        history.callStatus = 0;
        history.hisName = "";
        history.hisNumber = phoneNumber;
        history.myName = "";
        history.myNumber = "";
        history.initTimestamp = Calendar.getInstance().getTime();
        history.save();

        if (callLine == null) {
            showToast(getText(R.string.call_call_line_is_busy).toString());
            finish();
            return;
        } else if (callLine.getSessionState() || callLine.getRecvCallState()) {
            showToast(getText(R.string.call_call_line_is_busy).toString());
            finish();
            return;
        }

        if (sdk.isAudioCodecEmpty()) {
            showToast(getText(R.string.call_call_audio_codec_empty).toString());
            finish();
            return;
        }
        long sessionId = sdk.call(phoneNumber, true, true);
        // Any session id of zero or below counts as a failed call.
        if (sessionId <= 0) {
            showToast(getText(R.string.call_call_failure).toString());
            finish();
            return;
        }

        loadCallerPhoto(phoneNumber);

        // The line is made active, given the session id and marked as in session with video before
        // showLineInfo reads it and the service is notified with state 0.
        currentLine = callLine;
        setActiveLine(currentLine);
        currentLine.setSessionId(sessionId);
        callLine.setSessionState(true);
        callLine.setVideoState(true);
        callLine.history = history;

        showLineInfo(currentLine, phoneNumber);

        sipService.notifyCallState(0, currentLine);

        postCallStateChanged();
    }

    /**
     * Hold state only selects between the two hold display methods, while mute state is applied
     * both to the SDK microphone and to the mute button's icon and tag.
     */
    private void applyLineState(final Line session) {
        if (session != null) {
            boolean isOnhold = session.getHoldState();
            boolean isMuted = session.getIsMuted();

            if (isOnhold) showHoldState();
            else showUnholdState();

            if (isMuted) {
                sdk.muteMicrophone(true);
                setMuteButtonMuted(muteButton);
            } else {
                sdk.muteMicrophone(false);
                setMuteButtonUnmuted(muteButton);
            }
        }
    }

    private void loadCallerPhoto(final String phoneNumber) {
        // The photo stays hidden unless a thumbnail is found.
        callerPhotoView.setVisibility(View.GONE);

        // The contacts query runs on a worker thread so the screen does not wait on it; only the
        // first matching row is read, and results are applied on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Cursor cursor = AppUtils.queryContactByPhone(VideoCallActivity.this, phoneNumber);

                if (cursor != null)
                    if (cursor.moveToFirst()) {

                        final String imageUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI));
                        final String imageThumbUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                        final String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // onDestroy nulls the views when the screen closes before the
                                // lookup ends.
                                if (callerNameView == null)
                                    return;
                                if (displayName != null)
                                    callerNameView.setText(displayName);

                                if (imageUri != null) {
                                    if (AppUtils.loadDrawable(VideoCallActivity.this, Uri.parse(imageUri)) != null) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                                        }
                                    }
                                }

                                if (imageThumbUri != null) {
                                    callerPhotoView.setVisibility(View.VISIBLE);
                                    callerPhotoView.setImageURI(Uri.parse(imageThumbUri));
                                }
                            }
                        });
                    }

                // The cursor is closed on the worker thread right after posting; the posted
                // runnable only uses strings already copied out of it.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }).start();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleCallIntent(intent, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeVideo();
    }


    @Subscribe
    public void onEvent(CallStatusEvent event) {
        callStatusView.setText(event.getMessage());

        if (event.getCode() == 12 || event.getCode() == 3 || event.getCode() == 4 || event.getCode() == 50) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 800);
        } else if (event.getCode() == 20) {
            showHoldState();
        } else if (event.getCode() == 21) {
            showUnholdState();
        } else if (event.getCode() == 60) {
            startTimer(0);
        } else if (event.getCode() == 61) {
            stopTimer();
        } else if (event.getCode() == 2) {
            showInsidePlate();
            shrinkLocalView();
        }
    }

    /**
     * Stopping first keeps a single tick runnable alive; for example startTimer(95) shows 95 at
     * once and counts up every second.
     */
    private void startTimer(long startAt) {
        stopTimer();
        timerRunnable = new CallTimer(startAt);
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        if (timerRunnable != null)
            handler.removeCallbacks(timerRunnable);
    }

    /**
     * Each tick shows the current count, increments it and reposts itself after 1000 ms until
     * stopTimer removes it from the handler.
     */
    class CallTimer implements Runnable {
        private long elapsedSeconds;

        public CallTimer(long startAt) {
            elapsedSeconds = startAt;
        }

        @Override
        public void run() {
            callTimerView.setText(TimeFormatter.format(elapsedSeconds));
            elapsedSeconds++;
            handler.postDelayed(this, 1000);
        }
    }

    /**
     * Created with the activity on the main thread, so the timer ticks and view updates run on the
     * UI thread.
     */
    private Handler handler = new Handler();
    private Runnable timerRunnable = null;


    private void showHoldState() {
    }

    private void showUnholdState() {

    }

    /**
     * The tag swap makes the next tap on the button do the opposite action.
     */
    private void setMuteButtonMuted(ImageButton button) {
        button.setImageResource(R.drawable.smartcall_uikit_call_mute_white_88px);
        button.setTag(R.string.tag_for_unmute);
    }

    private void setMuteButtonUnmuted(ImageButton button) {
        button.setImageResource(R.drawable.smartcall_speaker_icon_unmute_white_88x88px);
        button.setTag(R.string.tag_for_mute);
    }

    @Override
    protected void onPause() {
        // The local preview stops before the activity is paused.
        pauseVideo();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {

        // The timer is stopped first because its runnable would otherwise keep writing to the
        // timer view after the screen is gone.
        stopTimer();
        // The loudspeaker and microphone are put back to off and unmuted so the next use of the
        // SDK does not inherit this call's settings. A screen closed before the service connected
        // has no SDK.
        if (sdk != null) {
            sdk.setLoudspeakerStatus(false);
            sdk.muteMicrophone(false);
        }
        // Detaching returns the service-owned surfaces so another screen can add them to its own
        // containers.
        removeVideoViews();

        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }

        EventBus.getDefault().unregister(this);
        if (virtualNumberCall != null) {
            virtualNumberCall.cancel();
            virtualNumberCall = null;
        }
        buttonClickListener = null;
        muteButton = null;
        callerNameView = null;
        callStatusView = null;
        callerPhotoView = null;
        super.onDestroy();
    }


    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.call_hangup_button:
                    hangUp();
                    break;
            }

            if (!isSipReady()) {
                showToast(getText(R.string.warning_sip_not_connected_or_registered).toString());
                return;
            }

            if (currentLine == null) {
                return;
            }

            final Line session = currentLine;

            switch (v.getId()) {
                // Answer call
                case R.id.call_answer_button:
                    // Answering needs a ringing line and the service must manage to hold the other
                    // lines; if the answer call returns non-zero, the notification, Bluetooth
                    // audio and active line are cleared and the screen closes.
                    if (!session.getRecvCallState()) {
                        showToast(getText(R.string.no_incoming_call_on_current_line).toString());
                        return;
                    }

                    if (!isLineAnswerable(session)) {
                        showToast(getText(R.string.answer_failed_maybe_other_call_hold_by_remote).toString());
                        return;
                    }

                    canPlayAnswerAnimation = false;
                    session.setRecvCallState(false);
                    sipService.stopRingtone();
                    int ret = answerLine(session, session.getVideoState());
                    if (ret != 0) {
                        sipService.cancelCallNotification(session.getNumber(), currentLine.getSessionId());
                        sipService.stopBluetoothAudio();
                        setActiveLine(null);
                        session.reset();
                        finish();
                    } else {
                        showInsidePlate();
                        shrinkLocalView();
                    }
                    break;
                //Reject call
                case R.id.call_reject_button:
                    canPlayAnswerAnimation = false;
                    if (session.getRecvCallState()) {

                        // 486 is the SIP Busy Here response. The history gets status 6 and an end
                        // time, and the code-12 event is posted, though the screen also finishes
                        // at once without waiting for that event's delay.
                        sdk.rejectCall(session.getSessionId(), 486);
                        session.history.endTimestamp = Calendar.getInstance().getTime();
                        session.history.callStatus = 6;
                        session.history.save();

                        sipService.cancelCallNotification(currentLine.getNumber(), currentLine.getSessionId());

                        EventBus.getDefault().post(new CallStatusEvent(12, ""));
                        sipService.stopRingtone();
                        sipService.stopBluetoothAudio();
                        setActiveLine(null);
                        session.reset();


                        finish();
                    } else {
                        finish();
                    }
                    break;
                case R.id.call_cancel_button:
                    hangUp();
                    break;
                case R.id.call_mute_button:
                    Line line = currentLine;
                    // The tag decides the direction, and the line remembers the mute state so
                    // applyLineState can restore it later.
                    if (v.getTag().equals(R.string.tag_for_mute)) {
                        sdk.muteMicrophone(true);
                        line.setIsMuted(true);
                        setMuteButtonMuted(muteButton);
                    } else {
                        sdk.muteMicrophone(false);
                        line.setIsMuted(false);
                        setMuteButtonUnmuted(muteButton);
                    }
                    break;
                case R.id.call_switch_camera_button:
                    switchCamera(sdk);
                    break;
            }
        }
    }


    /**
     * These wrappers call through sipService unguarded, except isSipReady, which is the guard the
     * other paths check first.
     */
    private boolean isVideoConference() {
        return sipService.isConference();
    }

    private boolean isSipReady() {
        return sipService != null && sipService.isRegistered();
    }

    private void setActiveLine(Line line) {
        sipService.setCurrentLine(line);
    }

    private void postCallStateChanged() {
        sipService.postCallStateChanged();
    }

    private int answerLine(Line session, boolean isVideo) {
        return sipService.answerCall(session, isVideo);
    }

    private Session getCurrentSession() {
        return sipService.getCurrentLine();
    }

    /**
     * A line counts as answerable only when the service succeeds in holding every other line.
     */
    private boolean isLineAnswerable(Line line) {
        return sipService.holdOtherLines(line);
    }


    /**
     * Toggles the local preview between full screen and the small corner size.
     */
    View.OnClickListener localViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isLocalViewExpanded) {
                shrinkLocalView();
            } else {
                expandLocalView();
            }
        }
    };

    private boolean isAnimating = false;

    private void shrinkLocalView() {
        // When this flag is set, both resize methods return without starting a new animation.
        if (isAnimating) return;

        final int screenHeight = AppUtils.getScreenHeight(this);
        final int screenWidth = AppUtils.getScreenWidth(this);

        // Pivoting at the screen's bottom-right corner makes the preview shrink toward that
        // corner.
        localVideoContainer.setPivotX(screenWidth);
        localVideoContainer.setPivotY(screenHeight);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(localVideoContainer, "scaleX", 0.4f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(localVideoContainer, "scaleY", 0.4f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        animatorSet.setDuration(300);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After the scale-down the surface itself is resized to 40% of the screen; on a
                // 1080 by 1920 screen that is 432 by 768.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) localSurface.getLayoutParams();
                params.width = (int) (screenWidth * 0.4f);  // 40% of the screen
                params.height = (int) (screenHeight * 0.4f);
                localSurface.setLayoutParams(params);

                isAnimating = false;
                isLocalViewExpanded = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Scales the preview container back to full size from the same bottom-right pivot.
     */
    private void expandLocalView() {
        if (isAnimating) return;

        final int screenHeight = AppUtils.getScreenHeight(this);
        final int screenWidth = AppUtils.getScreenWidth(this);

        localVideoContainer.setPivotX(screenWidth);
        localVideoContainer.setPivotY(screenHeight);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(localVideoContainer, "scaleX", 1.0f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(localVideoContainer, "scaleY", 1.0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        animatorSet.setDuration(300);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) localSurface.getLayoutParams();
                params.height = screenHeight;
                params.width = screenWidth;

                localSurface.setLayoutParams(params);
                isAnimating = false;
                isLocalViewExpanded = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();


        // Unlike shrinkLocalView, the surface is also given full-screen size at once, not only
        // when the animation ends, so it fills the screen while the scale runs.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) localSurface.getLayoutParams();
        params.height = screenHeight;
        params.width = screenWidth;

        localSurface.setLayoutParams(params);
    }

    /**
     * Turns the speaker on and stops Bluetooth audio so call audio plays from the loudspeaker;
     * onDestroy switches the speaker back off.
     */
    private void enableLoudspeaker() {
        sdk.setLoudspeakerStatus(true);
        sipService.stopBluetoothAudio();
    }

    private void hangUp() {
        // Without a line there is nothing to end, so the screen shows a warning and closes.
        if (currentLine == null) {
            showToast(getText(R.string.malicious_activity).toString());
            finish();
            return;
        }

        final Line line = currentLine;
        sipService.stopBluetoothAudio();
        // A ringing line is rejected with SIP 486 and history status 6 rather than hung up; the
        // code-12 event lets any listener react before the screen closes.
        if (line.getRecvCallState()) {
            sdk.rejectCall(line.getSessionId(), 486);
            line.history.endTimestamp = Calendar.getInstance().getTime();
            line.history.callStatus = 6;
            line.history.save();

            sipService.cancelCallNotification(currentLine.getNumber(), currentLine.getSessionId());
            EventBus.getDefault().post(new CallStatusEvent(12, ""));
            line.reset();
            showToast(currentLine.getLineName() + getText(R.string.rejected_call));
            finish();
            return;
        }

        // An active session is hung up and its history ended. The chosen status code and code 61,
        // which stops the timer, are then posted to every subscriber, this screen included.
        if (line.getSessionState()) {
            sdk.hangUp(line.getSessionId());
            sipService.cancelCallNotification(line.getNumber(), line.getSessionId());
            line.history.endTimestamp = Calendar.getInstance().getTime();
            int finalStatus = 12;

            // The history status is moved on from its current value; status 4 keeps code 12, and
            // status 1 or a call not yet answered reports code 3, so the service releases the
            // audio. Ringback is stopped only for status 0.
            if (line.history.callStatus == 4) {
                line.history.callStatus = 5;
            } else if (line.history.callStatus == 1) {
                line.history.callStatus = 2;
                finalStatus = 3;
            } else {
                if (line.history.callStatus == 0)
                    sipService.stopRingbackTone();

                finalStatus = 3;
            }
            EventBus.getDefault().post(new CallStatusEvent(finalStatus, ""));
            EventBus.getDefault().post(new CallStatusEvent(61, null));

            line.history.save();
            line.reset();
            DebugNotifier.logAndShowDebugMessage(this, true, "sessionID : " + line.getSessionId());
        }

        // Reached for an active session and also for a line that is neither ringing nor active;
        // the service is told the call state changed before the screen closes.
        postCallStateChanged();
        finish();
    }

    public void showToast(String message) {
        AppUtils.showToast(this, message);
    }


    /**
     * Restarts itself from onAnimationEnd, so the pulse loops until canPlayAnswerAnimation is
     * cleared or the answer button is null; a cancel drops the stored reference instead of
     * restarting.
     */
    private void playAnswerAnimation() {
        if (answerButton != null && canPlayAnswerAnimation) {
            tadaAnimation = YoYo.with(Techniques.Tada)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            playAnswerAnimation();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            tadaAnimation = null;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .playOn(answerButton);
        }
    }
}
