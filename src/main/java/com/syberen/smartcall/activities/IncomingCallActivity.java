/*
 * Shows a full-screen ringing screen for one incoming audio call and lets the user answer or
 * reject it. onCreate binds to SmartXService. Once it connects, handleIntent finds the Line for
 * the session id in the intent, and showCallInfo fills in the caller fields. A background contact
 * lookup may then replace the name and photo. Button presses go through ButtonClickListener, which
 * asks the service to reject or answer the call. CallStatusEvent posts on EventBus update the
 * status text and close the screen for certain codes, and calls made through start reach this
 * screen only when they are not video.
 */
package com.syberen.smartcall.activities;

import android.animation.Animator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.portsip.PortSipSdk;
import com.portsip.sipsample.util.Line;
import com.portsip.sipsample.util.Session;
import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.services.SmartXService;

import java.util.Calendar;

import unnamed.AppUtils;
import unnamed.CallStatusEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * An activity for getting incoming call.
 */
public class IncomingCallActivity extends BaseActivity {
    /**
     * Intent extra keys shared with start, which writes them, and handleIntent, which reads them.
     */
    public static String EXTRA_REMOTE_PHONE_NUMBER = "param_remote_phone_number";
    public static String EXTRA_REMOTE_NAME = "param_remote_name";
    public static String EXTRA_SESSION_ID = "param_session_id";

    /**
     * Both are taken from the bound service in onServiceConnected and stay null until then, which
     * is why each click first goes through isSipReady.
     */
    PortSipSdk sipSdk;
    SmartXService service;

    /**
     * Handles both buttons, and does nothing until the service is bound and registered and a line
     * was found. Rejecting a line that is no longer receiving just closes the screen, while
     * answering in that case only shows a toast.
     */
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!isSipReady()) {
                showToast(getText(R.string.warning_sip_not_connected_or_registered).toString());
                return;
            }
            if (line == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.incoming_call_reject_button: {
                    Session session = line;
                    //reject call
                    ringing = false;
                    // If the line has stopped receiving there is nothing to reject, so the screen
                    // closes without calling the SDK or writing history.
                    if (!session.getRecvCallState()) {
                        finish();
                        break;
                    }
                    // Rejects with SIP response code 486, then records an end time and call status
                    // 6 in the line's history and saves it, all before session.reset() runs below.
                    sipSdk.rejectCall(session.getSessionId(), 486);
                    session.history.endTimestamp = Calendar.getInstance().getTime();
                    session.history.callStatus = 6;
                    session.history.save();
                    // The caller is sent the unanswered notice text, and the ringtone and
                    // Bluetooth audio are stopped before the active line is cleared.
                    service.sendSimpleMessage(getString(R.string.incoming_call_unanswered_notice), remoteNumber);
                    service.stopRingtone();
                    service.stopBluetoothAudio();
                    // This activity is registered on the bus itself, so its own onEvent also
                    // receives code 12, blanks the status text and schedules a delayed finish.
                    EventBus.getDefault().post(new CallStatusEvent(12, ""));
                    setActiveLine(null);
                    session.reset();
                    finish();
                    break;
                }
                case R.id.incoming_call_answer_button: {
                    Line cur = line;
                    if (!cur.getRecvCallState()) {
                        showToast(getText(R.string.no_incoming_call_on_current_line).toString());
                        break;
                    }
                    if (!canAnswer(cur)) {
                        showToast(getText(R.string.answer_failed_maybe_other_call_hold_by_remote).toString());
                        break;
                    }
                    // Clearing ringing lets the answer-button animation loop end after its current
                    // run. Marking the line as no longer receiving before answering sends a
                    // repeated press to the toast branch above.
                    ringing = false;
                    cur.setRecvCallState(false);
                    service.stopRingtone();
                    int ret = acceptCall(cur, cur.getVideoState());
                    // answerCall returns 0 on success, and the in-call screen then takes over the
                    // session. Any other value sends the unanswered notice and clears the line
                    // here without calling rejectCall.
                    if (ret == 0) {
                        InCallAndOutGoingActivity.startIncomingCall(IncomingCallActivity.this, remoteNumber, cur.getSessionId());
                        finish();
                    } else {
                        service.sendSimpleMessage(getString(R.string.incoming_call_unanswered_notice), remoteNumber);
                        service.stopBluetoothAudio();
                        setActiveLine(null);
                        cur.reset();
                        finish();
                    }
                    break;
                }
            }
        }
    }

    private ButtonClickListener clickListener;
    //show caller's information
    TextView nameTextView;
    TextView numberTextView;
    TextView statusTextView;
    ImageButton answerButton;
    ImageButton rejectButton;
    View headerView;
    ImageView photoView;

    /**
     * Set by startAnswerAnimation, cleared when the animation is cancelled, and stopped in
     * onDestroy.
     */
    YoYo.YoYoString answerAnimation = null;

    /**
     * Starts true so the animation loops from onCreate; both button paths set it false so the loop
     * can end.
     */
    boolean ringing = true;

    String remoteNumber;

    /**
     * Looked up by session id in handleIntent and null until the service connects; a null lookup
     * result closes the screen in showCallInfo.
     */
    Line line;

    LinearLayout localVideoLayout = null;
    SurfaceView videoView = null;

    boolean callEnded = false;
    boolean handled = false;

    ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView. The flags let the screen show
        // over the lock screen, wake the display and keep it on while ringing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_layout_incoming_call);
        EventBus.getDefault().register(this);
        // The connection callback runs on the main thread after onCreate returns, so the views
        // found below already exist when handleIntent fills them. Disconnect does nothing, so
        // service keeps its last value.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((SmartXService.LocalBinder) binder).getService();
                sipSdk = service.getSipSdk();
                handleIntent(getIntent());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        bindService(new Intent(getApplicationContext(), SmartXService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        clickListener = new ButtonClickListener();

        localVideoLayout = (LinearLayout) findViewById(R.id.localVideoView);

        numberTextView = (TextView) findViewById(R.id.incoming_call_number_textview);
        nameTextView = (TextView) findViewById(R.id.incoming_call_name_textview);
        statusTextView = (TextView) findViewById(R.id.incoming_call_status_textview);
        rejectButton = (ImageButton) findViewById(R.id.incoming_call_reject_button);
        answerButton = (ImageButton) findViewById(R.id.incoming_call_answer_button);
        headerView = findViewById(R.id.incoming_call_header_view);
        photoView = (ImageView) findViewById(R.id.incoming_call_photo_view);
        rejectButton.setOnClickListener(clickListener);
        answerButton.setOnClickListener(clickListener);
        startAnswerAnimation();
    }

    /**
     * Plays the Tada effect once on the answer button and calls itself again from onAnimationEnd.
     * This makes a loop that lasts while ringing is true and answerButton is set; a cancel clears
     * answerAnimation instead of restarting.
     */
    private void startAnswerAnimation() {
        if (answerButton != null && ringing) {
            answerAnimation = YoYo.with(Techniques.Tada).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    startAnswerAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    answerAnimation = null;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(answerButton);
        }
    }

    /**
     * Does nothing while the service is unbound; onServiceConnected later runs it with
     * getIntent(). A missing session id becomes -1.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || service == null) return;
        long sid = AppUtils.getLongExtra(intent, EXTRA_SESSION_ID, -1);
        line = service.findLineBySession(sid);
        remoteNumber = AppUtils.getStringExtra(intent, EXTRA_REMOTE_PHONE_NUMBER, "");
        showCallInfo(line, remoteNumber);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * A null line means the session is gone, so the screen closes. The stored history name is
     * shown only when it is non-empty and does not itself look like a phone number: a label such
     * as Reception is shown, while 5550100 leaves the name blank. The contact lookup runs on a new
     * thread because it queries the contacts provider.
     */
    private void showCallInfo(Line cur, final String phoneNumber) {
        if (cur == null) {
            finish();
            return;
        }
        if (numberTextView != null)
            numberTextView.setText(phoneNumber);
        if (!TextUtils.isEmpty(cur.history.hisName) && !PhoneNumberUtils.isGlobalPhoneNumber(cur.history.hisName)) {
            nameTextView.setText(cur.history.hisName);
        } else {
            nameTextView.setText("");
        }

        statusTextView.setText(cur.getDescriptionString());
        //update remote information
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The three columns are copied into strings before the cursor is closed below, so
                // the UI runnable never reads the cursor.
                final Cursor cursor = AppUtils.queryContactByPhone(IncomingCallActivity.this, phoneNumber);
                if (cursor != null && cursor.moveToFirst()) {
                    final String photoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI));
                    final String photoThumbUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                    final String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    //update ui
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // onDestroy nulls the views when the call ends before the lookup does.
                            if (nameTextView == null) {
                                return;
                            }
                            if (displayName != null) {
                                nameTextView.setText(displayName);
                            }
                            if (photoUri != null) {
                                Drawable d = AppUtils.loadDrawable(IncomingCallActivity.this, Uri.parse(photoUri));
                                if (d != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    // the full-size photo is loaded but not shown
                                }
                            }
                            // Only the thumbnail reaches the photo view.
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

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    /**
     * Every event replaces the status text. Codes 12, 3, 4 and 50 also close the screen after 800
     * ms, which leaves the text visible briefly; other codes keep it open.
     */
    @Subscribe
    public void onEvent(CallStatusEvent status) {
        statusTextView.setText(status.getMessage());
        if (status.getCode() == 12
                || status.getCode() == 3
                || status.getCode() == 4
                || status.getCode() == 50) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 800);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }



    @Override
    protected void onStop() {
        super.onStop();


    }

    @Override
    protected void onDestroy() {

        clickListener = null;

        // stop(true) cancels the animation, so onAnimationCancel runs instead of a restart, and
        // the null answerButton below also ends the loop.
        if (answerAnimation != null) {
            answerAnimation.stop(true);
            answerAnimation = null;
        }

        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }

        // Unregistering before the views are cleared keeps onEvent from reaching a null
        // statusTextView.
        EventBus.getDefault().unregister(this);

        nameTextView = null;
        numberTextView = null;
        statusTextView = null;
        rejectButton = null;
        answerButton = null;
        headerView = null;
        photoView = null;
        localVideoLayout = null;
        videoView = null;
        super.onDestroy();
    }

    /**
     * Ready means the service is bound and reports that it is registered.
     */
    private boolean isSipReady() {
        return service != null && service.isRegistered();
    }

    /**
     * Passing null clears the service's current line.
     */
    private void setActiveLine(Line line) {
        service.setCurrentLine(line);
    }

    private int acceptCall(Line cur, boolean videoCall) {
        return service.answerCall(cur, videoCall);
    }

    /**
     * Answering is allowed only when the service manages to hold the other lines for this one.
     */
    private boolean canAnswer(Line cur) {
        return service.holdOtherLines(cur);
    }

    public void showToast(String msg) {
        AppUtils.showToast(this, msg);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added so that a non-activity context, such as the service, can
     * start the screen.
     */
    public static void start(Context context, String remotePhoneNumber, String remoteName, long sessionId, boolean isVideo) {
        if (isVideo) {
            VideoCallActivity.startReceivedCall(context, remotePhoneNumber, remoteName, sessionId);
        } else {
            Intent intent = new Intent(context, IncomingCallActivity.class);

            intent.putExtra(EXTRA_REMOTE_PHONE_NUMBER, remotePhoneNumber);
            intent.putExtra(EXTRA_REMOTE_NAME, remoteName);
            intent.putExtra(EXTRA_SESSION_ID, sessionId);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
