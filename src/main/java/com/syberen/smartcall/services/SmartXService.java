/*
 * Runs the app's SIP phone and chat engine as an Android service around one PortSipSdk instance,
 * which reports every registration, call, presence and message event back to this class. Login
 * checks, network changes and EventBus requests all lead into handleRegisterRequest, which fetches
 * SIP settings over Retrofit, stores them as UserInfo, then initializes the SDK and registers. The
 * registered and registering flags keep these steps from repeating. Call callbacks find their Line
 * in the shared static lines array by session id, advance its CallHistory, drive tones and
 * notifications, and post CallStatusEvents. Chat text, locations, images and read or delivered
 * receipts travel as out-of-dialog SIP MESSAGEs and are stored as MessageItem rows.
 */
package com.syberen.smartcall.services;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipSdk;
import com.portsip.Renderer;
import com.portsip.sipsample.util.Line;
import com.portsip.sipsample.util.Session;
import com.portsip.sipsample.util.SettingConfig;
import com.portsip.sipsample.util.SipContact;
import com.portsip.sipsample.util.UserInfo;
import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.HomeActivity;
import com.syberen.smartcall.activities.InCallAndOutGoingActivity;
import com.syberen.smartcall.activities.IncomingCallActivity;
import com.syberen.smartcall.activities.MessageChatActivity;
import com.syberen.smartcall.activities.VideoCallActivity;
import com.syberen.smartcall.audiobluetooth.AudioInOutChangeReceiver;
import com.syberen.smartcall.config.SmartXConstant;
import com.syberen.smartcall.core.BaseService;
import com.syberen.smartcall.model.GenericResponseModel;
import com.syberen.smartcall.model.SipConfigResponseModel;
import com.syberen.smartcall.model.StatusResponseModel;
import com.syberen.smartcall.receivers.BatteryStatusReceiver;
import com.syberen.smartcall.receivers.ConnectionChangeReceiver;
import com.syberen.smartcall.receivers.RemoteAudioReceiver;
import com.syberen.smartcall.tables.CallHistory;
import com.syberen.smartcall.tables.LastMessageThread;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;
import com.syberen.smartcall.tables.PendingMessageStatus;
import com.syberen.smartcall.widget.WidgetProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ActivationPrefs;
import unnamed.AccountEvent;
import unnamed.CallStatusEvent;
import unnamed.NetworkEvent;
import unnamed.PaymentEvent;
import unnamed.MessageSendEvent;
import unnamed.MessageThreadEvent;
import unnamed.VideoRefreshEvent;
import unnamed.RegistrationEvent;
import unnamed.ActivityStatusEvent;
import unnamed.MessageStatusTasks;
import unnamed.AdsHelper;
import unnamed.TimeFormatter;
import unnamed.DebugNotifier;
import unnamed.ChatTextSettings;
import unnamed.ActivationApi;
import unnamed.MessageUrlCodec;
import unnamed.AppPreferences;
import unnamed.SettingsReader;
import unnamed.AccountUtils;
import unnamed.AppUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Implements OnPortSIPEvent so that, once onCreate hands this instance to setOnPortSIPEvent, every
 * SDK callback below runs on this service and can touch its lines, flags and notifications
 * directly.
 */
public class SmartXService extends BaseService implements OnPortSIPEvent
{
    /**
     * Created in onCreate and never replaced, so every SDK call in this class goes through one
     * object; bound clients reach the same instance through getSipSdk.
     */
    PortSipSdk sipSdk;
    // Network connection receiver
    ConnectionChangeReceiver connectionReceiver;
    /**
     * Registered together with connectionReceiver in registerConnectionReceivers and unregistered
     * with it in onDestroy; it listens for low or okay battery and for the charger being plugged
     * in or out.
     */
    BatteryStatusReceiver batteryReceiver;

    /**
     * At most one token upload is kept in flight: sendFcmToken cancels any earlier call before
     * starting a new one, and onDestroy cancels whatever is still pending.
     */
    Call<GenericResponseModel> fcmTokenCall;

    // Support for conference
    boolean conference = false;

    /**
     * Only one of ringtone and mediaPlayer is used for a given ring, chosen by
     * SettingsReader.isCallLoopEnabled in playRingtone; stopRingtone reads the same setting to
     * decide which one to stop and release.
     */
    static Ringtone ringtone = null;

    /**
     * Used when looping is enabled, because a MediaPlayer can be set to loop; it is created per
     * ring and released and nulled by stopRingtone.
     */
    static MediaPlayer mediaPlayer = null;

    // flag to specify registered or not
    private boolean registered = false;
    /**
     * Set to true when a SIP configuration request starts, and cleared by onRegisterSuccess,
     * onRegisterFailure or a failed SDK initialization or registerServer call; together with a
     * non-null sipConfigCall it stops handleRegisterRequest from starting a second registration
     * while one is under way.
     */
    private boolean registering = false;

    /* Session State change notification */
    public static final String ACTION_SESSION_CHANGE = SmartXService.class.getCanonicalName() + "Session change";

    /* Contact State change notification */
    public static final String ACTION_CONTACT_CHANGE = SmartXService.class.getCanonicalName() + "Contact change";

    /* ACTION_MESSAGE_ARRIVED String to notify Activities */
    public static final String ACTION_MESSAGE_ARRIVED = SmartXService.class.getCanonicalName() + "Message Arrived";

    // Current application package name
    public static String appPackage = "com.syberen.smartcall";
    /**
     * Public static strings shared with other components; nothing in this service reads
     * sampleName.
     */
    public static String sampleName = "sample";

    // Current MimeType
    public static String cursorMimeType = "vnd.android.cursor.item/com.syberen.smartcall";

    /**
     * Filled in by initializeSdk with the external storage root plus a trailing slash and passed
     * to sipSdk.initialize.
     */
    String storagePath = null;

    // API clients
    Call<SipConfigResponseModel> sipConfigCall = null;
    /**
     * checkAccountStatus cancels any earlier status request before issuing a new one, so only the
     * latest answer can act on the account; onDestroy cancels it as well.
     */
    Call<StatusResponseModel> statusCall = null;

    /**
     * Returned from onBind, so in-process clients that bind to the service get the running
     * instance itself and call its public methods directly.
     */
    public class LocalBinder extends Binder
    {
        /**
         * Hands back the enclosing service; the binder holds no state of its own.
         */
        public SmartXService getService()
        {
            return SmartXService.this;
        }
    }

    /**
     * The remote and local video surfaces are created once in onCreate through the PortSIP
     * Renderer helpers and handed to activities through getRemoteView and getLocalView.
     */
    private SurfaceView remoteView = null;
    private SurfaceView localView = null;

    /**
     * Static, so the array is shared by every instance of the service and by the static
     * getIdleLine; each slot's index matches the id the Line was built with, and getLine,
     * findLineBySession and getIdleLine all scan it up to Line.MAX_LINES.
     */
    private static Line[] lines = new Line[Line.MAX_LINES];
    /**
     * The last status text and code given to updateStatus; startForegroundNotification and
     * getStatusText read them. The codes used in this class are 0 together with the online text, 1
     * for offline and error texts, and 3 while waiting or connecting.
     */
    private String statusText = null;
    private int statusType = -1;
    /**
     * When the class is first loaded the static array still holds nulls, so this starts as null;
     * onCreate fills the array and then points currentLine at lines[0].
     */
    private Line currentLine = lines[0];

    /**
     * Presence subscribers keyed by their "sip:"-prefixed address; onPresenceRecvSubscribe appends
     * to it, and the online and offline callbacks update matching entries in place. Being static,
     * it outlives a restart of the service.
     */
    private final static ArrayList<SipContact> contacts = new ArrayList<SipContact>();

    private LocalBinder binder = new LocalBinder();
    /**
     * Registered for ACTION_MEDIA_BUTTON only while a call is starting or active, driven by the
     * CallStatusEvent handler.
     */
    private RemoteAudioReceiver remoteAudioReceiver = new RemoteAudioReceiver();
    /**
     * Tracks whether remoteAudioReceiver is currently registered, because unregistering a receiver
     * that is not registered throws IllegalArgumentException on Android.
     */
    private boolean mediaButtonRegistered = false;

    /**
     * Called by the SDK with the decoded size of incoming video for a session.
     */
    @Override
    public void onVideoDecodedInfoCallback(long sessionId, int width, int height, int frameRate, int bitRate)
    {
        Line line = findLineBySession(sessionId);
        // Listeners are told only about a real size change: for example 640x480 followed by
        // 1280x720 updates the line and notifies once, a repeated 1280x720 does nothing, and a
        // report with a zero width or height is ignored.
        if (line != null && width != 0 && height != 0
                && (line.getVideoWidth() != width || line.getVideoHeight() != height)) {
            line.setVideoWidth(width);
            line.setVideoHeight(height);
            line.notifyVideosizeChanged();
        }
    }

    /**
     * Returns the live static array itself, so callers see and change the same Line objects the
     * callbacks use.
     */
    public Line[] getLines()
    {
        return lines;
    }

    /**
     * Order matters here: the SDK must exist and have its MIME types and event listener set before
     * any registration can start, and the lines must be rebuilt before onStartCommand or an
     * EventBus event reaches handleRegisterRequest.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        sipSdk = new PortSipSdk();
        // Declares the MESSAGE subtypes this app exchanges so the SDK delivers them to
        // onRecvOutOfDialogMessage.
        addSupportedMimeTypes();
        // From here on every SDK callback in this class is called on this instance.
        sipSdk.setOnPortSIPEvent(this);

        localView = Renderer.CreateLocalRenderer(this);
        remoteView = Renderer.CreateRenderer(this, true);

        // Line.MAX_LINES may have been changed (secret code) before this restart
        if (lines.length != Line.MAX_LINES) {
            lines = new Line[Line.MAX_LINES];
        }
        // Every slot gets a fresh Line built with its own index, so any call state held from a
        // previous service instance is dropped here.
        for (int i = 0; i < lines.length; i++) {
            lines[i] = new Line(i);
        }
        currentLine = lines[0];

        // The service starts in state 3 with the initiating text, so a foreground notification
        // built next gets the blue color from buildServiceNotification.
        statusText = getString(R.string.sip_initiating_text);
        statusType = 3;

        // The notification only goes foreground when the ongoing setting is on; otherwise a
        // PaymentEvent of type START_FOREGROUND can start it later.
        if(SettingsReader.isServiceOngoing(this)) {
            // set it to be foreground (sticky)
            startForegroundNotification();
        }

        // Registration is what lets the @Subscribe onEvent methods receive RegistrationEvent,
        // NetworkEvent, PaymentEvent, MessageSendEvent and CallStatusEvent; onDestroy unregisters
        // it again.
        EventBus.getDefault().register(this);
        registerConnectionReceivers();
        registerHeadsetReceiver();

    }

    /**
     * Listens for headset and bluetooth audio route changes.
     */
    private void registerHeadsetReceiver() {

        // One filter covers wired headset plugging and the Bluetooth link and adapter state
        // changes, all handled by the AudioInOutChangeReceiver singleton.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        // The singleton from getInstance is registered, so unregisterHeadsetReceiver can
        // unregister the same object later.
        registerReceiver(AudioInOutChangeReceiver.getInstance(this),intentFilter);
    }

    private void unregisterHeadsetReceiver() {
        // Must get the same singleton that registerHeadsetReceiver registered; unregistering a
        // different object would throw.
        unregisterReceiver(AudioInOutChangeReceiver.getInstance(this));
    }

    /**
     * Routes the audio through bluetooth SCO when a bluetooth headset is connected.
     *
     * @param force open bluetooth SCO even if no bluetooth headset is reported as connected.
     */
    public void enableBluetoothAudio(boolean force) {
        // Audio goes to Bluetooth SCO only when the receiver reports the adapter enabled and a
        // headset audio link connected, or when force is true, which the PaymentEvent
        // START_BLUETOOTH_AUDIO uses.
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if((AudioInOutChangeReceiver.getInstance(this).isBluetoothEnabled() && AudioInOutChangeReceiver.getInstance(this).isAudioConnected()) || force) {
            // If SCO is already on, nothing is restarted, so the call callbacks can call this on
            // every incoming or ringing call without toggling the route.
            if(!am.isBluetoothScoOn()) {
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                // MODE_IN_CALL is set together with SCO so call audio follows the headset;
                // stopBluetoothAudio restores MODE_NORMAL.
                am.setMode(AudioManager.MODE_IN_CALL);
            }
        }
    }

    /**
     * Does nothing unless SCO is on, so it can be called at every call close; onInviteClosed and
     * the STOP_BLUETOOTH_AUDIO event use it.
     */
    public void stopBluetoothAudio() {
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (am.isBluetoothScoOn()) {
            am.stopBluetoothSco();
            am.setBluetoothScoOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
        }
    }

    private void startForegroundNotification()
    {
        // Uses the same notification id that updateStatus passes to notify, so later status
        // updates replace this foreground notification instead of adding a second one.
        startForeground(272, buildServiceNotification(statusType, statusText));
    }

    private void stopForegroundNotification()
    {
        // The true argument removes the service notification as well as leaving the foreground
        // state.
        stopForeground(true);
    }
    /**
     * The same listener object is passed both to requestAudioFocus and abandonAudioFocus, because
     * AudioManager matches the abandon call by listener; focus changes themselves are ignored.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
        }
    };

    /**
     * Each subtype registered here under the app's MIME type has a branch in
     * onRecvOutOfDialogMessage or is used by one of the send methods further down.
     */
    private void addSupportedMimeTypes()
    {
        sipSdk.addSupportedMimeType("MESSAGE",  SmartXConstant.getInstance().getMime(), SmartXConstant.getInstance().getSubMimeMessage());
        sipSdk.addSupportedMimeType("MESSAGE",  SmartXConstant.getInstance().getMime(), SmartXConstant.getInstance().getSubMimeMessageStatus());
        sipSdk.addSupportedMimeType("MESSAGE",  SmartXConstant.getInstance().getMime(), SmartXConstant.getInstance().getSubMimeImage());
        sipSdk.addSupportedMimeType("MESSAGE",  SmartXConstant.getInstance().getMime(), SmartXConstant.getInstance().getSubMimeAudio());
        sipSdk.addSupportedMimeType("MESSAGE",  SmartXConstant.getInstance().getMime(), SmartXConstant.getInstance().getSubMimeVideo());
        sipSdk.addSupportedMimeType("MESSAGE",  SmartXConstant.getInstance().getMime(), SmartXConstant.getInstance().getSubMimeLocation());
    }


    /**
     * Both receivers are created fresh and registered at priority 999; connectivity changes reach
     * the connection receiver and power and battery changes reach the battery receiver.
     */
    private void registerConnectionReceivers()
    {
        connectionReceiver = new ConnectionChangeReceiver();
        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.setPriority(999);
        connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, connectionFilter);

        batteryReceiver = new BatteryStatusReceiver();
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.setPriority(999);
        // The battery actions are given as literal action strings, while the power actions use the
        // Intent constants.
        batteryFilter.addAction("android.intent.action.ACTION_BATTERY_LOW");
        batteryFilter.addAction("android.intent.action.ACTION_BATTERY_OKAY");

        batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(batteryReceiver, batteryFilter);
    }

    /**
     * The null checks cover the fields never having been set by registerConnectionReceivers.
     */
    private void unregisterConnectionReceivers()
    {
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
        }

        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
    }

    /**
     * Stores the status for later notifications and getStatusText, refreshes the service
     * notification only while the ongoing setting is on, and always posts the ongoing status to
     * activities.
     */
    public void updateStatus(int eventStatus, String text)
    {
        statusText = text;
        statusType = eventStatus;

        if(SettingsReader.isServiceOngoing(this)) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(272, buildServiceNotification(eventStatus, text));
        }
        updateOngoingStatus(eventStatus, text);
    }

    /**
     * Empty text falls back to the app name, and status 0 always shows the app name. For example
     * (0, "Online") gives the app name, (1, "") gives the app name, and (1, "Offline") gives
     * "Offline".
     */
    public String getStatusText()
    {
        String text = TextUtils.isEmpty(statusText) ? getString(R.string.app_name) : statusText;
        // Online status shows only the app name
        if (statusType == 0) {
            text = getString(R.string.app_name);
        }

        return text;
    }

    /**
     * Applies the same text rule as getStatusText, but to the arguments rather than the stored
     * fields, then posts the result as an ONGOING_STATUS ActivityStatusEvent.
     */
    private void updateOngoingStatus(int eventStatus, String text)
    {
        String status =	getString(R.string.app_name);
        if(!TextUtils.isEmpty(text)){
            status = text;
        }
        if (eventStatus == 0) {
            status = getString(R.string.app_name);
        }

        EventBus.getDefault().post(new ActivityStatusEvent(ActivityStatusEvent.StatusType.ONGOING_STATUS, status));
    }

    /**
     * Builds the service's status notification; tapping it opens HomeActivity, and both the
     * foreground start and updateStatus use it.
     */
    public Notification buildServiceNotification(int eventStatus, String text)
    {
        // this represents the Intent that is executed when the Notification is tapped.
        PendingIntent contentIntent;
        contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class), 0);

        Notification n = null;

        String txt = text;
        // An empty status falls back to the app name so the notification never shows a blank line.
        if (TextUtils.isEmpty(txt)) {
            txt = getString(R.string.app_name);
        }

        NotificationCompat.Builder nblder = new NotificationCompat.Builder(this);

        nblder.setAutoCancel(false)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(txt)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(txt))
            .setContentIntent(contentIntent);

        // Ongoing follows the same setting that decides in onCreate whether the service goes
        // foreground.
        nblder.setOngoing(SettingsReader.isServiceOngoing(this));
        nblder.setCategory("service");

        // Status 0 is shown red, 3 blue and 1 grey; any other code keeps the builder's default
        // color.
        if (eventStatus == 0) {
            nblder.setColor(ContextCompat.getColor(this, R.color.red));
        } else if (eventStatus == 3){
            nblder.setColor(ContextCompat.getColor(this, R.color.blue));
        } else if (eventStatus == 1) {
            nblder.setColor(ContextCompat.getColor(this, R.color.grey));
        }

        nblder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_notif));
        nblder.setSmallIcon(R.drawable.icon_notif);

        // From Jelly Bean on build() is used; between Ice Cream Sandwich and Jelly Bean the older
        // getNotification() produces it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            n = nblder.build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            n = nblder.getNotification();
        }

        return n;
    }

    /**
     * Every start re-checks login: a logged-in user goes through handleRegisterRequest, which only
     * refreshes the status if already registered, and otherwise the SDK is disconnected and the
     * login warning shown.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (AccountUtils.isLoggedIn(this)) {
            handleRegisterRequest(RegistrationEvent.RegisterAction.REGISTER);
        } else {
            disconnectSipServer();
            updateStatus(1, getText(R.string.warning_need_login_first).toString());
        }

        // When the start came from a wakeful broadcast marked with "wakefull" equal to 1,
        // completeWakefulIntent releases the wake lock that broadcast took.
        if (intent != null && intent.hasExtra("wakefull") &&
                intent.getIntExtra("wakefull", 0) == 1) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }

        // START_STICKY has the system restart the service after it is killed, passing a null
        // intent, which is why the intent is null-checked above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Whatever the base class does, clients always get this service's LocalBinder.
        super.onBind(intent);
        return binder;
    }

    /**
     * REGISTER and REREGISTER both go to handleRegisterRequest, which disconnects first for
     * REREGISTER; UNREGISTER disconnects but leaves existing notifications in place.
     */
    @Subscribe
    public void onEvent(RegistrationEvent registrationEvent)
    {
        if (registrationEvent.getAction() == RegistrationEvent.RegisterAction.REGISTER) {
            handleRegisterRequest(RegistrationEvent.RegisterAction.REGISTER);
        } else if (registrationEvent.getAction() == RegistrationEvent.RegisterAction.UNREGISTER) {
            disconnectSip(false);
        } else if (registrationEvent.getAction() == RegistrationEvent.RegisterAction.REREGISTER) {
            handleRegisterRequest(RegistrationEvent.RegisterAction.REREGISTER);
        }

    }

    /**
     * Coming online re-registers a registered account, to get a fresh connection, and registers
     * otherwise; going offline shows a status chosen by whether the account was registered, then
     * disconnects.
     */
    @Subscribe
    public void onEvent(NetworkEvent networkEvent)
    {
        if (networkEvent.getState() == NetworkEvent.NetworkState.ONLINE) {
            if(isRegistered()){
                handleRegisterRequest(RegistrationEvent.RegisterAction.REREGISTER);
            }else{
                handleRegisterRequest(RegistrationEvent.RegisterAction.REGISTER);
            }
        } else if (networkEvent.getState() == NetworkEvent.NetworkState.OFFLINE) {
            if(isRegistered()){
                updateStatus(1, getText(R.string.no_connectivity).toString());
            }else{
                updateStatus(1, getText(R.string.offline).toString() + ".");
            }
            disconnectSip(false);
        }
    }

    /**
     * Dispatches app-level requests posted by other components: message-notification refresh,
     * foreground start and stop, account registration, Bluetooth audio routing and FCM token
     * upload.
     */
    @Subscribe
    public void onEvent(PaymentEvent paymentEvent)
    {
        if (paymentEvent.getType() == PaymentEvent.PaymentEventType.UPDATE_MESSAGE_NOTIF) {
            // Rebuilds the message summary without sound or vibration, since shouldAlert is false.
            showMessageNotification(false, "");
        } else if (paymentEvent.getType() == PaymentEvent.PaymentEventType.START_FOREGROUND) {
            startForegroundNotification();
        } else if (paymentEvent.getType() == PaymentEvent.PaymentEventType.STOP_FOREGROUND) {
            stopForegroundNotification();
        } else if (paymentEvent.getType() == PaymentEvent.PaymentEventType.ADD_ACCOUNT) {
            handleRegisterRequest(RegistrationEvent.RegisterAction.REGISTER);
        } else if (paymentEvent.getType() == PaymentEvent.PaymentEventType.REMOVE_ACCOUNT) {
        } else if (paymentEvent.getType() == PaymentEvent.PaymentEventType.START_BLUETOOTH_AUDIO) {
            enableBluetoothAudio(true);
        }  else if (paymentEvent.getType() == PaymentEvent.PaymentEventType.STOP_BLUETOOTH_AUDIO) {
            stopBluetoothAudio();
        } else if(paymentEvent.getType() == PaymentEvent.PaymentEventType.UPDATE_FCM_TOKEN) {
            uploadPendingFcmToken();
        }
    }


    /**
     * Uploads the token only for a logged-in user. The FCMTokenSent preference is set to true only
     * on a response status of 1 or more, so any other outcome leaves the token pending for the
     * next uploadPendingFcmToken.
     */
    private void sendFcmToken(String token){
        if(AccountUtils.isLoggedIn(this)){
            if(fcmTokenCall != null){
                fcmTokenCall.cancel();
                fcmTokenCall = null;
            }

            // Any earlier upload was cancelled above, so the field now refers only to this
            // request.
            fcmTokenCall = ActivationApi.getService(this).setFcmToken(ActivationApi.getAuthToken(), token);
            fcmTokenCall.enqueue(new Callback<GenericResponseModel>() {
                @Override
                public void onResponse(Call<GenericResponseModel> call, Response<GenericResponseModel> response) {
                    if(response.isSuccessful() && response.body() != null){
                        if(response.body().getStatus() >= 1){
                            AppPreferences.getInstance(getBaseContext()).putBoolean("FCMTokenSent", true);
                            if(fcmTokenCall!= null)
                                fcmTokenCall = null;
                        }else if(response.body().getStatus() <= -1){
                            DebugNotifier.logAndShowDebugMessage(SmartXService.this, true, response.body().getMessage());
                        }else{
                            DebugNotifier.logAndShowDebugMessage(SmartXService.this, true, response.body().getMessage());
                        }
                    }else{
                        DebugNotifier.logAndShowDebugMessage(SmartXService.this, true, response.message());
                    }


                }

                @Override
                public void onFailure(Call<GenericResponseModel> call, Throwable t) {
                    DebugNotifier.logAndShowDebugMessage(SmartXService.this, true, t.getMessage());
                }
            });
        }
    }

    /**
     * The sent flag defaults to true, so a token is uploaded only when it exists and the flag was
     * explicitly stored as false. For example, token "abc" with the flag false is sent, while a
     * flag never written counts as sent and nothing happens.
     */
    private void uploadPendingFcmToken(){
        String fcmToken = AppPreferences.getInstance(this).getString("FCMToken", null);
        boolean isTokenSent = AppPreferences.getInstance(getBaseContext()).getBoolean("FCMTokenSent", true);
        if(fcmToken != null && !isTokenSent){
            sendFcmToken(fcmToken);
        }
    }

    /**
     * Only a message in state SENDING with send type 0 is sent from here; every other state or
     * type is ignored by this handler.
     */
    @Subscribe
    public void onEvent(MessageSendEvent messageSendEvent)
    {
        if (messageSendEvent.getState() == MessageSendEvent.MessageSendState.SENDING && messageSendEvent.getSendType() == 0){
            sendTextMessage(messageSendEvent.getText(), messageSendEvent.getToNumber(), messageSendEvent.getMessageId());
        }

    }

    /**
     * Reacts to the call codes this class posts: 3, posted when a call closes or fails, and 12
     * give audio focus back and drop the media button receiver; 10 for an incoming call and 0 for
     * a trying outgoing call request transient focus and register it.
     */
    @Subscribe
    public void onEvent(CallStatusEvent callStatusEvent)
    {
        if (callStatusEvent.getCode() == 12 || callStatusEvent.getCode() == 3) {
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(audioFocusListener);
            // The flag check stops a second unregister when the closing code arrives twice, since
            // an unregistered receiver would throw.
            if (mediaButtonRegistered) {
                unregisterReceiver(remoteAudioReceiver);
                mediaButtonRegistered = false;
            }
        } else if (callStatusEvent.getCode() == 10 || callStatusEvent.getCode() == 0) {
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            int ret = am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            }
            // Registration happens only once per call even though both 10 and 0 can arrive, and
            // the flag keeps the unregister branch in step.
            if(!mediaButtonRegistered){
                IntentFilter remoteFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
                remoteFilter.setPriority(999);
                registerReceiver(remoteAudioReceiver, remoteFilter);
                mediaButtonRegistered = true;
            }
        }
    }


    /**
     * Listeners come off first so no broadcast or EventBus event reaches a dying service; pending
     * Retrofit calls are cancelled so their callbacks cannot start a registration afterwards; then
     * the SIP session is torn down and all notifications cleared.
     */
    @Override
    public void onDestroy()
    {
        unregisterHeadsetReceiver();
        EventBus.getDefault().unregister(this);
        // unregister connection receivers
        unregisterConnectionReceivers();

        // stop connecting to API server
        if (sipConfigCall != null) {
            sipConfigCall.cancel();
            sipConfigCall = null;
        }

        if (statusCall != null) {
            statusCall.cancel();
            statusCall = null;
        }

        if (fcmTokenCall!=null) {
            fcmTokenCall.cancel();
            fcmTokenCall = null;
        }


        // The true argument cancels every notification of the app, not only the call ones.
        disconnectSip(true);
        stopForeground(true);

        super.onDestroy();
    }

    // Hook before registering; currently does nothing
    public void resetSipState()
    {
    }

    /**
     * Called from onStartCommand, EventBus events and a successful ADD_ACCOUNT; any pending FCM
     * token is pushed first on every call, whether or not registration proceeds.
     */
    private void handleRegisterRequest(RegistrationEvent.RegisterAction action)
    {
        // Upload pending FCM token
        uploadPendingFcmToken();

        // Disconnecting first clears the registered flag, so the branch below fetches a fresh
        // configuration and registers again.
        if (action == RegistrationEvent.RegisterAction.REREGISTER) {
            disconnectSip(false);
        }

        // Without a login any live SIP connection is dropped and the login warning shown; no
        // configuration request is made.
        if (!AccountUtils.isLoggedIn(this)) {

            if(isRegistered()){
                // disconnect if exist connection to sip server
                disconnectSipServer();
            }

            updateStatus(1, getText(R.string.warning_need_login_first).toString());
        } else if (!isRegistered()) {
            resetSipState();

            // Skips the request while a configuration call is pending or a registration is still
            // running, so repeated events during connecting do not stack requests.
            if(sipConfigCall == null && !registering) {
                // Getting SIP configuration from API server
                registering = true;
                sipConfigCall = ActivationApi.getService(this).getSipConfig(ActivationApi.getAuthToken());
                updateStatus(3, getText(R.string.please_waiting).toString());

                sipConfigCall.enqueue(new Callback<SipConfigResponseModel>() {
                    @Override
                    public void onResponse(Call<SipConfigResponseModel> call, Response<SipConfigResponseModel> response) {

                        // Only status 1 saves new settings before registering. Status 10 handles
                        // the device change and does not register. Every other answer, an HTTP
                        // error or a network failure still calls registerSipAccount, which then
                        // uses the settings already stored by SettingConfig.
                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().getStatus() == 1) {
                                // The ports arrive as strings; a value that is not a number makes
                                // Integer.parseInt throw NumberFormatException inside this
                                // callback.
                                saveUserInfo(ActivationPrefs.getUserId(), ActivationPrefs.getSecret(),
                                        ActivationPrefs.getName(), response.body().getSipHost(),
                                        Integer.parseInt(response.body().getSipPort()),
                                        response.body().getStunHost(),
                                        Integer.parseInt(response.body().getStunPort()));

                                ActivationPrefs.setListenSms(response.body().getListenSMS());

                                registerSipAccount();
                            } else if (response.body().getStatus() == 10) {
                                // Device changed, account override
                                updateStatus(1, getString(R.string.warning_device_changed_content));
                                AccountUtils.handleDeviceChanged(SmartXService.this);
                                ActivationPrefs.setExpired(1);
                                EventBus.getDefault().post(new AccountEvent(AccountEvent.AccountEventType.OVERRIDED));
                            } else if (response.body().getStatus() <= -1) {
                                registerSipAccount();
                            } else {
                                registerSipAccount();
                            }
                        } else {
                            registerSipAccount();
                        }
                        // Cleared after every response so the next handleRegisterRequest can issue
                        // a new configuration request.
                        sipConfigCall = null;
                    }

                    @Override
                    public void onFailure(Call<SipConfigResponseModel> call, Throwable t) {
                        registerSipAccount();
                        sipConfigCall = null;
                    }
                });
            }
        } else {
            updateStatus(0, getString(R.string.online));
        }
    }

    /**
     * Returns 0 when the SDK initialized and registerServer was accepted, otherwise a failure code
     * or -1; the registered flag itself only changes later in onRegisterSuccess or
     * onRegisterFailure.
     */
    private int registerSipAccount()
    {
        int result = -1;
        // Without a network nothing is tried now and a retry is scheduled one second later; since
        // the retry comes back here, it repeats every second until the network returns.
        if (AdsHelper.isNetworkAvailable(this)) {
            // An already registered account returns -1 without touching the SDK.
            if (!isRegistered()) {
                // Start to login
                updateStatus(3, getText(R.string.connecting).toString());
                StringBuilder strError = new StringBuilder();
                result = initializeSdk(this, strError);
                if (result == 0) {
                    // Register to sip server
                    result = sipSdk.registerServer(150, 3);
                    // A refused registerServer call clears registering so a later request can try
                    // again, and the status turns to the register-failed text.
                    if (result != 0) {
                        registering = false;
                        updateStatus(1, getText(R.string.register_server_failed).toString());
                        DebugNotifier.logAndShowDebugMessage(this,true, "register server failed");
                    }
                } else {
                    // Initialization failures append their reason to strError, which is shown
                    // after the offline text.
                    registering = false;
                    updateStatus(1, getText(R.string.offline) + ":" + strError.toString());

                }
            }
        } else {
            scheduleRegisterRetry();
        }

        return result;
    }

    /**
     * The Handler is bound to the looper of the thread that calls this; Retrofit callbacks on
     * Android run on the main thread, which has one.
     */
    private void scheduleRegisterRetry()
    {
        // Call the register again after 1 second
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                registerSipAccount();
            }
        }, 1000);
    }

    /**
     * Prepares the SDK in a fixed order: stored user check, call manager and initialize, SRTP
     * policy, license, user and server settings, then audio and video settings. Any failing step
     * appends a reason to errorHint and returns its non-zero result.
     */
    private int initializeSdk(Context context, StringBuilder errorHint)
    {
        Environment.getExternalStorageDirectory();
        storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

        Random random = new Random();
        // nextInt(4940) gives 0 to 4939, so the local SIP port falls between 5060 and 9999; for
        // example an offset of 100 gives port 5160.
        int portOffset = random.nextInt(4940);
        int localPort = 5060 + portOffset;

        UserInfo userInfo = SettingConfig.getUserInfo(this);

        // 1, if there is no user info, stop here
        if (userInfo.isAvailable() == false) {
            errorHint.append(getText(R.string.no_user_saved_in_device).toString());
            return -1;
        }

        // The call manager is created before initialize; disconnectSipServer deletes it again
        // after unregistering.
        sipSdk.CreateCallManager(getApplicationContext());
        // Line.MAX_LINES is passed so the SDK accepts as many sessions as the lines array holds;
        // the user agent string is the app name plus its version name.
        int result = sipSdk.initialize(
                userInfo.getTransType(),
                -1,
                storagePath,
                Line.MAX_LINES,
                context.getString(R.string.app_name) + " SIP for Android v"
                        + AppUtils.getVersionName(context),
                3,
                0);

        if (result != 0) {
            errorHint.append(getText(R.string.init_sdk_failed).toString());
            DebugNotifier.logAndShowDebugMessage(this, true, getText(R.string.init_sdk_failed).toString());
            return result;
        }

        // 2, set capabilities
        sipSdk.setSrtpPolicy(userInfo.getSrtpType());

        // Get the license for the SmartCall app
        String smartCallLicense = SmartXConstant.getInstance().getLicense();
        int rt = sipSdk.setLicenseKey(smartCallLicense);
        // Wrong license key: warn the user and stop
        if (rt == -60086) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle("Prompt").setMessage(R.string.wrong_lisence_tips);
            alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog mVersionAlert = alertBuilder.create();
            // A service has no activity window, so the dialog is raised as a system alert window,
            // which needs the overlay permission on Android.
            mVersionAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mVersionAlert.setCanceledOnTouchOutside(false);
            mVersionAlert.show();
            errorHint.append(getText(R.string.license_key_is_wrong).toString());
            return -1;
        }
        // 3, set user info
        result = sipSdk.setUser(userInfo.getUserName(),
                userInfo.getUserDisplayName(),
                userInfo.getAuthName(),
                userInfo.getUserPassword(),
                "0.0.0.0",
                localPort,
                userInfo.getUserdomain(),
                userInfo.getSipServer(),
                userInfo.getSipPort(),
                userInfo.getStunServer(),
                userInfo.getStunPort(),
                null,
                5060);

        if (result != 0) {
            errorHint.append(getText(R.string.set_user_resource_failed).toString());
            DebugNotifier.logAndShowDebugMessage(this, true, getText(R.string.set_user_resource_failed).toString());
            return result;
        }

        // 4, set audio and video code to send
        SettingConfig.setAVArguments(this, sipSdk);

        // Return
        return result;
    }

    // Save the SIP account data received from the API server
    private UserInfo saveUserInfo(String username,
                                  String userpass,
                                  String userdisplayname,
                                  String sipServer,
                                  int sipServerPort,
                                  String stunServer,
                                  int stunServerPort)
    {
        // The display name is stored as both the auth name and the display name;
        // SettingConfig.setUserInfo persists the result, so initializeSdk reads it back through
        // SettingConfig.getUserInfo.
        UserInfo userInfo = new UserInfo();
        userInfo.setUserName(username);
        userInfo.setUserPwd(userpass);
        userInfo.setSipServer(sipServer);
        userInfo.setSipPort(sipServerPort);
        userInfo.setStunServer(stunServer);
        userInfo.setStunPort(stunServerPort);
        userInfo.setAuthName(userdisplayname);
        userInfo.setUserDisplayName(userdisplayname);

        SettingConfig.setUserInfo(this, userInfo);
        return userInfo;
    }

    /**
     * Drops the SIP connection; only when disconnectAllNotification is true, as in onDestroy, are
     * all the app's notifications cancelled.
     */
    private void disconnectSip(boolean disconnectAllNotification)
    {
        // disconnect to sip server
        disconnectSipServer();

        if (disconnectAllNotification) {
            // Cancel all on going notifications
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }

    /**
     * The line teardown only runs while registered, but the offline status and log at the end are
     * produced every time, so callers can use this to force the offline display.
     */
    private void disconnectSipServer()
    {
        if (isRegistered()) {
            Line lines[] = getLines();
            for (int i = 0; i < Line.MAX_LINES; ++i) {
                String message = getString(R.string.message_network_disconnected);

                // A line still ringing with an incoming call is rejected and a line with a session
                // is hung up; each posts a CallStatusEvent 50 with the network-disconnected text
                // so open call screens can react.
                if (lines[i].getRecvCallState()) {
                    getSipSdk().rejectCall(lines[i].getSessionId(), 486);

                    EventBus.getDefault().post(new CallStatusEvent(50, message));

                } else if (lines[i].getSessionState()) {
                    getSipSdk().hangUp(lines[i].getSessionId());

                    EventBus.getDefault().post(new CallStatusEvent(50, message));
                }
                // Every line is reset, busy or not, so no session id survives the unregistration.
                lines[i].reset();
            }

            // UnRegister and delete the call manager
            getSipSdk().unRegisterServer();
            // Deleting the call manager pairs with CreateCallManager in initializeSdk, so the next
            // registration builds a new one.
            getSipSdk().DeleteCallManager();

            setRegistered(false);
        }
        DebugNotifier.logAndShowDebugMessage(this, true, getString(R.string.offline));
        updateStatus(1, getString(R.string.offline));

    }

    public SurfaceView getRemoteView()
    {
        return remoteView;
    }

    public SurfaceView getLocalView()
    {
        return localView;
    }

    public PortSipSdk getSipSdk()
    {
        return sipSdk;
    }

    /**
     * True only between onRegisterSuccess and the next onRegisterFailure or disconnectSipServer.
     */
    public boolean isRegistered()
    {
        return registered;
    }

    public void setConference(boolean flag)
    {
        conference = flag;
    }

    public boolean isConference()
    {
        return conference;
    }

    public void setRegistered(boolean registered)
    {
        this.registered = registered;
    }

    /**
     * Logs the text through DebugNotifier and posts it as an ActivityStatusEvent for the call
     * screens.
     */
    public void postStatusMessage(String string)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, string);
        EventBus.getDefault().post(new ActivityStatusEvent(string));
    }

    /**
     * Answers the line's session with or without video; returns the SDK result, or -1 without
     * calling the SDK when the line's session id is -1.
     */
    public int answerCall(Line line, boolean isVideoCall)
    {
        long sessionId = line.getSessionId();
        int result = -1;
        if (sessionId != -1L) {
            result = sipSdk.answerCall(sessionId, isVideoCall);
        }

        // On success the line is marked in session with the requested video state, views are
        // refreshed, the call joins the conference when conference mode is on, and the
        // notification switches to state 11.
        if (result == 0) {
            line.setSessionState(true);
            if (isVideoCall) {
                line.setVideoState(true);
            } else {
                line.setVideoState(false);
            }

            postCallStateChanged();

            if (conference) {
                sipSdk.joinToConference(sessionId);
                sipSdk.sendVideo(sessionId, line.getVideoState());
            }

            notifyCallState(11, line);

            postStatusMessage(line.getLineName() + ": Call established");
        } else {
            // On failure the notification is shown again with the incoming-call state 10, so the
            // user can still reach the incoming screen.
            notifyCallState(10, line);
            postStatusMessage(line.getLineName() + ": failed to answer call !");
        }
        return result;
    }

    /**
     * A VideoRefreshEvent tells the video screens to rebuild from the current line states.
     */
    public void postCallStateChanged()
    {
        EventBus.getDefault().post(new VideoRefreshEvent());
    }

    @Override
    public void onRegisterSuccess(String statusText, int statusCode)
    {

        // Both flags change together so handleRegisterRequest and registerSipAccount stop treating
        // registration as pending.
        registered = true;
        registering = false;
        AppUtils.logError("smartcall-x", "onRegisterSuccess");

        // notify the status bar
        updateStatus(0, getString(R.string.online));
    }

    @Override
    public void onRegisterFailure(String statusText, int statusCode)
    {

        // Clearing registering lets a later request start over; the SIP status text is shown after
        // the offline label.
        registered = false;
        registering = false;
        AppUtils.logError("smartcall-x", "onRegisterFailure");

        updateStatus(1, getString(R.string.offline) + " : "+ statusText);

        // check device's status once again, just in case device was revoked
        checkAccountStatus();
    }

    /**
     * Asks the API for the account status after a failed registration. Status 10 treats the device
     * as replaced, and status 1 stores the activation, expiry and virtual number and handles
     * expiry. Any other status, HTTP error other than 401 or network failure schedules another
     * registration one second later.
     */
    private void checkAccountStatus()
    {
        if (AccountUtils.isLoggedIn(this)) {
            if (statusCall != null) {
                statusCall.cancel();
                statusCall = null;
            }

            statusCall = ActivationApi.getService(this).getStatus(ActivationApi.getAuthToken());
            statusCall.enqueue(new Callback<StatusResponseModel>() {
                @Override
                public void onResponse(Call<StatusResponseModel> call, Response<StatusResponseModel> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus() == 10) {
                            // Device changed, account override
                            updateStatus(1, getString(R.string.warning_device_changed_content));
                            AccountUtils.handleDeviceChanged(SmartXService.this);
                            ActivationPrefs.setExpired(1);
                            EventBus.getDefault().post(new AccountEvent(AccountEvent.AccountEventType.OVERRIDED));
                        } else if (response.body().getStatus() == 1) {
                            ActivationPrefs.setActivated(response.body().getIsActivated());
                            ActivationPrefs.setExpired(response.body().getIsExpired());
                            ActivationPrefs.setVirtualNumber(response.body().getVirtualNumber());

                            // Only an expired account stops here; an active status 1 answer leaves
                            // registration to the next request and schedules no retry.
                            if (ActivationPrefs.getExpired() == 1) {
                                onVirtualNumberExpired();
                                return;
                            }

                        } else {
                            scheduleRegisterRetry();
                        }
                    } else if (response.code() == 401) {
                        // HttpURLConnection.HTTP_UNAUTHORIZED
                        onVirtualNumberExpired();
                        return;
                    } else {
                        scheduleRegisterRetry();
                    }
                }

                @Override
                public void onFailure(Call<StatusResponseModel> call, Throwable t) {
                    scheduleRegisterRetry();
                }
            });
        }
    }

    /**
     * Lets AccountUtils handle the expiry, shows the expiry warning as the status, and posts an
     * EXPIRED AccountEvent so screens can respond.
     */
    private void onVirtualNumberExpired()
    {
        AccountUtils.handleExpired(this);

        updateStatus(1, getString(R.string.warning_virtual_number_already_expired_in_notification));
        EventBus.getDefault().post(new AccountEvent(AccountEvent.AccountEventType.EXPIRED));

    }

    /**
     * Reads name, number, codecs and media state from the line, so line.history must already be
     * set or this throws a NullPointerException.
     */
    public  void notifyCallState(int callStatus, Line line)
    {
        showCallNotification(callStatus, line.history.hisName, line.getNumber(), line.getSessionId(), line.getAudioCodecs(),
                line.getVideoCodecs(), line.getAudioState(), line.getVideoState(), false);
    }

    /**
     * Removes a notification whose tag arrives in the intent's param_notification_tag_id extra, as
     * set by addCallActions. For number "2001" the missed-call tag is "2001100", which matches the
     * tag showCallNotification used for status 100. An empty tag does nothing.
     */
    public static void cancelNotification(Context context, Intent intent)
    {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String tag = AppUtils.getStringExtra(intent, "param_notification_tag_id", "");
        if (!TextUtils.isEmpty(tag)) {
            nm.cancel(tag, 1);
        }
    }

    /**
     * Vibration follows the call setting with a 1000 ms delay then 1000 ms on, and the
     * notification light blinks in the configured color, 200 ms on and 300 ms off.
     */
    private void applyCallVibration(NotificationCompat.Builder nblder) {
        if (SettingsReader.isVibrateOnCall(this)) {
            nblder.setVibrate(new long[]{1000L, 1000L});
        }

        nblder.setLights(SettingsReader.getCallLightColor(this), 200, 300);
    }

    /**
     * Finds the line for the session first; when no line holds that session the private overload
     * gets null and shows nothing.
     */
    public void showCallNotification(int callStatus, String name, String number, long sessionId, String audiocodecs,String videocodecs, boolean audioState, boolean videoState, boolean isHeadsUp)
    {
        showCallNotification(findLineBySession(sessionId), callStatus, name, number, sessionId, audiocodecs, videocodecs, audioState, videoState, isHeadsUp);
    }

    /**
     * Shows or replaces the call notification for a line. Status 100 is the missed-call form,
     * status 10 the incoming form, and every other status the continuing-call form, each with its
     * own text and target screen.
     */
    private void showCallNotification(Line line, int callStatus, String name, String number, long sessionId, String audiocodecs,String videocodecs, boolean audioState, boolean videoState, boolean isHeadsUp)
    {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Display name order: a contact name found for the number wins, then the SIP display name,
        // then the number itself.
        String display = TextUtils.isEmpty(name) ? number : name;
        String ctname = AppUtils.getContactName(this, number);
        if (!TextUtils.isEmpty(ctname)) {
            display = ctname;
        }
        // The line takes the given media state and codecs first, because the activity choice below
        // reads line.getVideoState.
        if (line != null) {
            line.setVideoState(videoState);
            line.setAudioState(audioState);
            line.setAudioCodecs(audiocodecs);
            line.setVideoCodecs(videocodecs);
            Intent intent;

            // A missed call opens HomeActivity on message page 0; an incoming call opens the video
            // screen in mode 1 or IncomingCallActivity; any other state opens the video screen in
            // mode 0 or InCallAndOutGoingActivity.
            if(callStatus == 100) {
                intent = new Intent(this, HomeActivity.class);
                intent.putExtra("page_number_for_messagefragment", 0);
            } else if (callStatus == 10) {
                if (line.getVideoState()) {
                    intent = new Intent(this, VideoCallActivity.class);
                    intent.putExtra(VideoCallActivity.EXTRA_REMOTE_PHONE_NUMBER, number);
                    intent.putExtra(VideoCallActivity.EXTRA_CALL_SESSION_ID, sessionId);
                    intent.putExtra(VideoCallActivity.EXTRA_REMOTE_NAME, name);
                    intent.putExtra(VideoCallActivity.EXTRA_OPEN_AS_WHAT, 1);
                }
                else {
                    intent = new Intent(this, IncomingCallActivity.class);
                    intent.putExtra(IncomingCallActivity.EXTRA_REMOTE_PHONE_NUMBER, number);
                    intent.putExtra(IncomingCallActivity.EXTRA_SESSION_ID, sessionId);
                }
            } else {
                if (line.getVideoState()) {
                    intent = new Intent(this, VideoCallActivity.class);
                    intent.putExtra(VideoCallActivity.EXTRA_REMOTE_PHONE_NUMBER, number);
                    intent.putExtra(VideoCallActivity.EXTRA_CALL_SESSION_ID, sessionId);
                    intent.putExtra(VideoCallActivity.EXTRA_REMOTE_NAME, name);
                    intent.putExtra(VideoCallActivity.EXTRA_OPEN_AS_WHAT, 0);
                }
                else {
                    intent = new Intent(this, InCallAndOutGoingActivity.class);
                    intent.putExtra(InCallAndOutGoingActivity.paramRemotePhoneNumber, number);
                    intent.putExtra(InCallAndOutGoingActivity.paramOpenAsWhat, InCallAndOutGoingActivity.openModeNone);
                    intent.putExtra(InCallAndOutGoingActivity.paramCallSessionId, sessionId);
                }
            }

            // The request code mixes number, status and session so different calls and states keep
            // separate PendingIntents under FLAG_UPDATE_CURRENT. For example a number hash h,
            // status 10 and session 7 give h + 17; the session id is cast to int.
            int randomNo = number.hashCode() + callStatus + (int) sessionId;
            PendingIntent contentIntent = PendingIntent.getActivity(this, randomNo, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            NotificationCompat.Builder nblder = new NotificationCompat.Builder(this);

            // Call notifications default to ongoing and not auto-cancelled; only the missed-call
            // form below switches both.
            nblder.setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .setColor(getResources().getColor(R.color.red))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_notif))
                    .setSmallIcon(R.drawable.icon_notif);

            nblder.setCategory("call");

            Notification n = null;

            // On Jelly Bean and later the title is the app name and the text carries the call
            // state; between Ice Cream Sandwich and Jelly Bean the title itself carries the state
            // text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                nblder.setContentTitle(getString(R.string.app_name));

                // A missed call can be swiped away, alerts with vibration and lights, and offers
                // call-back and message actions.
                if (callStatus == 100) {
                    nblder.setOngoing(false).setAutoCancel(true);
                    nblder.setContentText(getText(R.string.call_call_missed_notif).toString() + " " +
                            display).setTicker(getText(R.string.call_call_missed_notif).toString()
                            + " " + display).setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getText(R.string.call_call_missed_notif).toString()
                                    + " " + display));
                    applyCallVibration(nblder);
                    addCallActions(nblder, line, number, callStatus, sessionId, number + "100");
                }
                else if (callStatus == 10) {
                    nblder.setContentText(getText(R.string.call_call_incoming_notif).toString() + " " +
                            display).setTicker(getText(R.string.call_call_incoming_notif).toString()
                            + " " + display).setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getText(R.string.call_call_incoming_notif).toString()
                                    + " " + display));
                    applyCallVibration(nblder);
                    // Heads-up priority is used only when asked, which onInviteIncoming does when
                    // another call is already active and no incoming screen is opened.
                    if(isHeadsUp) {
                        nblder.setPriority(Notification.PRIORITY_MAX);
                    }
                } else {
                    nblder.setContentText(getText(R.string.call_call_continue_notif).toString() + " " +
                            display).setTicker(getText(R.string.call_call_continue_notif).toString()
                            + " " + display).setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getText(R.string.call_call_continue_notif).toString()
                                    + " " + display));
                }
                n = nblder.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){

                if (callStatus == 100) {
                    nblder.setOngoing(false).setAutoCancel(true);
                    nblder.setContentTitle(getText(R.string.call_call_missed_notif).toString() + " " + display)
                            .setContentText(getText(R.string.call_call_missed_notif).toString() + " " + display)
                            .setTicker(getText(R.string.call_call_missed_notif).toString() + " " + display)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(getText(R.string.call_call_missed_notif).toString()
                                            + " " + display));
                    applyCallVibration(nblder);
                    addCallActions(nblder, line, number, callStatus, sessionId, number + "100");
                }
                else if (callStatus == 10) {
                    nblder.setContentTitle(getText(R.string.call_call_incoming_notif).toString() + " " + display)
                            .setContentText(getText(R.string.call_call_incoming_notif).toString() + " " + display)
                            .setTicker(getText(R.string.call_call_incoming_notif).toString() + " " + display)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(getText(R.string.call_call_incoming_notif).toString()
                                            + " " + display));
                    applyCallVibration(nblder);
                    if(isHeadsUp) {
                        nblder.setPriority(Notification.PRIORITY_MAX);
                    }
                } else {
                    nblder.setContentTitle(getText(R.string.call_call_continue_notif).toString() + " " +
                            display).setContentText(getText(R.string.call_call_continue_notif).toString() + " " + display)
                            .setTicker(getText(R.string.call_call_continue_notif).toString() + " " + display)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(getText(R.string.call_call_continue_notif).toString()
                                            + " " + display));
                }
                n = nblder.getNotification();
            }

            // Missed calls are tagged number plus "100", so a newer missed call from the same
            // number replaces the older one; other states are tagged number plus session id, which
            // is what cancelCallNotification removes.
            if (callStatus == 100) {
                nm.notify(number + callStatus, 1, n);
            } else {
                nm.notify(number + String.valueOf(sessionId), 1, n);
            }
        }
    }

    /**
     * Adds a call-back action and a message-reply action; both carry the notification tag so the
     * opened screen can cancel the missed-call notification through cancelNotification.
     */
    private void addCallActions(NotificationCompat.Builder nblder, Line line, String number, int callStatus, long sessionId, String notificationTagId) {
        Intent intentCallAction = new Intent(this, InCallAndOutGoingActivity.class);
        intentCallAction.putExtra(InCallAndOutGoingActivity.paramRemotePhoneNumber, number);
        intentCallAction.putExtra("param_notification_tag_id", notificationTagId);
        intentCallAction.putExtra(InCallAndOutGoingActivity.paramOpenAsWhat, InCallAndOutGoingActivity.openModeOutgoing);

        // The offsets 1001 here and 1003 below keep the action PendingIntents apart from the
        // content intent built with the same number, status and session.
        int randomRequestCode = number.hashCode() + callStatus + (int) sessionId + 1001;
        PendingIntent actionCallbackIntent = PendingIntent.getActivity(
                this,
                randomRequestCode, intentCallAction,
                PendingIntent.FLAG_UPDATE_CURRENT);

        nblder.addAction(getCallIcon(), getText(R.string.call_action_string_in_notification), actionCallbackIntent);

        Intent intentMessageAction = new Intent(this, MessageChatActivity.class);
        intentMessageAction.putExtra("param_notification_tag_id", notificationTagId);

        // create or retrieve a thread for the contact number
        MessageThread replyThread = MessageThread.findOrCreate(line.history.hisNumber, line.history.hisName, line.history.myNumber, line.history.myName, Calendar.getInstance().getTime());
        intentMessageAction.putExtra("message_thread_id_from_database", replyThread.getId());
        PendingIntent replyIntent = PendingIntent.getActivity(
                this,
                number.hashCode() + callStatus + (int) sessionId + 1003, intentMessageAction,
                PendingIntent.FLAG_UPDATE_CURRENT);

        nblder.addAction(getMessageIcon(), getText(R.string.message_action_string_in_notification), replyIntent);

    }

    /**
     * White action icons are used from Lollipop on, grey ones before it.
     */
    private int getMessageIcon() {
        boolean isNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return isNewApi ? R.drawable.message_in_notif_white : R.drawable.message_in_notif_grey;
    }

    private int getCallIcon() {
        boolean isNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return isNewApi ? R.drawable.call_in_notif_white : R.drawable.call_in_notif_grey;
    }

    /**
     * Builds the same number plus session id tag used for non-missed call notifications; it cannot
     * remove a missed-call notification, which is tagged with "100".
     */
    public void cancelCallNotification(String number, long sessionId)
    {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(number + String.valueOf(sessionId), 1);
    }

    /**
     * Handles a new incoming call: records it in CallHistory at once, then either rejects it as
     * busy or claims an idle line and alerts the user.
     */
    @Override
    public void onInviteIncoming(long sessionId,
                                 String callerDisplayName,
                                 String caller,
                                 String calleeDisplayName,
                                 String callee,
                                 String audioCodecs,
                                 String videoCodecs,
                                 boolean existsAudio,
                                 boolean existsVideo)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onInviteIncoming");

        Line line = getIdleLine();

        // The history row gets status 3 and is saved before the line check, so even a call
        // rejected as busy is logged; onInviteConnected and onInviteClosed move the status on from
        // 3.
        CallHistory history = new CallHistory();
        history.callStatus = 3;
        history.hisName = callerDisplayName;
        history.hisNumber = getSenderNumber(caller, callerDisplayName);
        history.myName = calleeDisplayName;
        history.myNumber = extractUserPart(callee);
        history.initTimestamp = Calendar.getInstance().getTime();
        history.save();

        if (line == null) {
            // All lines are busy now, so the invite can't be taken

            // The missed call has no line of its own: a spare one carries its history
            Line missedLine = new Line(Line.MAX_LINES);
            missedLine.history = history;
            missedLine.setNumber(history.hisNumber);
            // The private overload takes the line directly, since session -1 would not lead
            // findLineBySession to this spare line.
            showCallNotification(missedLine, 100,
                    history.hisName,
                    history.hisNumber,
                    -1,
                    null,
                    null,
                    true,
                    false, false);

            // Reject the call on server side
            sipSdk.rejectCall(sessionId, 486);
            return;
        }

        // Marking recvCallState first keeps getIdleLine from handing this line to another call
        // while it rings.
        line.setRecvCallState(true);
        line.history = history;
        line.setNumber(history.hisNumber);
        line.setSessionId(sessionId);
        line.setAudioState(existsAudio);
        line.setVideoState(existsVideo);
        line.setAudioCodecs(audioCodecs);
        line.setVideoCodecs(videoCodecs);

        String strCalleeInfo = getText(R.string.call_call_incoming).toString();
        if (existsVideo) {
            strCalleeInfo = getText(R.string.call_video_incoming).toString();
        }

        enableBluetoothAudio(false);
        line.setDescriptionString(strCalleeInfo);
        DebugNotifier.logAndShowDebugMessage(this, true, "sessionID : " + line.getSessionId());

        // The full incoming screen and ringtone are used when there is no current call, the
        // current line has no session, or its call is on hold; otherwise only a heads-up
        // notification announces the second call.
        if (getCurrentLine() == null || !getCurrentLine().getSessionState() || (getCurrentLine().getSessionState() && getCurrentLine().getHoldState())){
            // No active call: show the incoming call screen and ring
            IncomingCallActivity.start(this, history.hisNumber, history.hisName, line.getSessionId(), line.getVideoState());

            // The ringing line becomes current, so a later incoming call sees a current line
            // without a session yet and still gets the full screen.
            setCurrentLine(line);

            playRingtone();

            showCallNotification(10,
                    history.hisName,
                    history.hisNumber,
                    line.getSessionId(),
                    audioCodecs,
                    videoCodecs,
                    existsAudio,
                    existsVideo,
                    false);
        } else {
            showCallNotification(10,
                    history.hisName,
                    history.hisNumber,
                    line.getSessionId(),
                    audioCodecs,
                    videoCodecs,
                    existsAudio,
                    existsVideo,
                    true);

        }
        // Code 10 also triggers the CallStatusEvent handler above, which takes audio focus and
        // registers the media button receiver.
        EventBus.getDefault().post(new CallStatusEvent(10, strCalleeInfo));
    }

    /**
     * Stops any earlier ring first so only one player exists. Looping uses a MediaPlayer on the
     * ring stream; otherwise a Ringtone plays once.
     */
    public void playRingtone() {

        try{
            stopRingtone();
            Uri uri = SettingsReader.getCallRingtone(this);
            if (SettingsReader.isCallLoopEnabled(this)) {

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(this, uri);

                // check ring volume
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                // With the ring volume at 0 the player is created and given the source but never
                // prepared or started; stopRingtone still releases it.
                if (volume != 0) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }

            } else {
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                ringtone.play();
            }
        }catch(Exception e){
        }
    }

    /**
     * Stops and frees whichever player the current loop setting points to; MediaPlayer is stopped
     * only when playing, then reset and released before being nulled.
     */
    public void stopRingtone() {
        if (SettingsReader.isCallLoopEnabled(this)) {
            if (mediaPlayer != null) {
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();

                mediaPlayer = null;
            }
        } else {
            if(ringtone != null && ringtone.isPlaying()){
                ringtone.stop();
            }
            ringtone = null;
        }
    }

    /**
     * Callbacks from here on find their line by session id and return without doing anything when
     * no line holds it.
     */
    @Override
    public void onInviteTrying(long sessionId)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onInviteTrying");
        Line line = findLineBySession(sessionId);

        if (line == null) {
            return;
        }

        line.setDescriptionString(getText(R.string.call_call_trying).toString());

        // Code 0 also makes the CallStatusEvent handler request audio focus and register the media
        // button receiver.
        EventBus.getDefault().post(new CallStatusEvent(0, getText(R.string.call_call_trying).toString()));
    }

    @Override
    public void onInviteSessionProgress(long sessionId,
                                        String audioCodecs,
                                        String videoCodecs,
                                        boolean existsEarlyMedia,
                                        boolean existsAudio,
                                        boolean existsVideo)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onInviteSessionProgress");
        Line line = findLineBySession(sessionId);

        if (line == null) {
            return;
        }

        // The local ringback stops once the session makes progress, since early media from the far
        // end may now be heard instead.
        stopRingbackTone();

        // The session is marked active already at progress, so getIdleLine will not reuse the
        // line.
        line.setSessionState(true);
        line.setDescriptionString(getText(R.string.call_call_session_progress).toString());
        line.setEarlyMeida(existsEarlyMedia);

        EventBus.getDefault().post(new CallStatusEvent(30, getText(R.string.call_call_session_progress).toString()));
    }

    @Override
    public void onInviteRinging(long sessionId, String statusText, int statusCode)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onInviteRinging");
        Line line = findLineBySession(sessionId);
        if (line == null) {
            return;
        }

        // Routes audio to a connected Bluetooth headset before the local ringback starts, so the
        // tone plays on it.
        enableBluetoothAudio(false);
        // startRingback plays a ringback tone locally on the voice call stream until a later
        // progress, answer, connect, failure or close stops it.
        startRingback();

        if (!line.hasEarlyMeida()) {
        }

        line.setDescriptionString(getText(R.string.call_call_ringing).toString());
        EventBus.getDefault().post(new CallStatusEvent(1, getText(R.string.call_call_ringing).toString()));
    }

    @Override
    public void onInviteAnswered(long sessionId,
                                 String callerDisplayName,
                                 String caller,
                                 String calleeDisplayName,
                                 String callee,
                                 String audioCodecs,
                                 String videoCodecs,
                                 boolean existsAudio,
                                 boolean existsVideo)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onInviteAnswered");
        Line line = findLineBySession(sessionId);

        if (line == null) {
            return;
        }

        // Stop the ringback once the call is answered
        stopRingbackTone();

        // When the answer includes video, the SDK starts sending video on the session before the
        // line records its video state.
        if (existsVideo) {
            sipSdk.sendVideo(line.getSessionId(), true);
        }

        line.setVideoState(existsVideo);
        line.setSessionState(true);
        line.setDescriptionString(getText(R.string.call_call_established).toString());

        // In conference mode the answered session joins the conference, sends video to match the
        // line and is no longer treated as held.
        if (isConference()) {
            sipSdk.joinToConference(line.getSessionId());
            sipSdk.sendVideo(line.getSessionId(), line.getVideoState());
            line.setHoldState(false);
        }

        // A call made from an accepted REFER is now established, so the link to the original held
        // call is cleared.
        if (line.isReferCall()) {
            // REFER call established
            line.setReferCall(false, 0);
        }

    }

    @Override
    public void onInviteFailure(long sessionId, String reason, int code)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onInviteFailure");
        Line line = findLineBySession(sessionId);

        if (line == null) {
            return;
        }

        // Stop the ringback for the remote site
        stopRingbackTone();

        // The busy tone stops on its own after 4000 ms through startBusyTone's timer.
        startBusyTone(4000);
        String errorMessage = getText(R.string.call_call_failure).toString() + " : " + reason;
        line.setDescriptionString(errorMessage);
        // Code 3 with empty text goes first so the CallStatusEvent handler gives up audio focus;
        // code 4 then carries the failure reason for the screens.
        EventBus.getDefault().post(new CallStatusEvent(3, ""));
        EventBus.getDefault().post(new CallStatusEvent(4, errorMessage));

        // When a call started by an accepted REFER fails, the original call that was put on hold
        // is resumed and made current again.
        if (line.isReferCall()) {
            // REFER call failed, change call to origin call
            Line originCall = findLineBySession(line.getOriginCallSessionId());
            if (originCall != null) {
                sipSdk.unHold(originCall.getSessionId());
                originCall.setHoldState(false);
                setCurrentLine(originCall);
                errorMessage = "refer failure:" + reason + "resume orignal call";
                line.setDescriptionString(errorMessage);
            }
        }

        // The line is reset last, after its notification was removed using its number and session
        // id, because reset clears those values.
        stopRingtone();

        cancelCallNotification(line.getNumber(), line.getSessionId());
        line.reset();
    }

    @Override
    public void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onInviteUpdated");
        Line line = findLineBySession(sessionId);
        if (line == null) {
            return;
        }
        line.setDescriptionString(getText(R.string.call_call_updated).toString());
        EventBus.getDefault().post(new CallStatusEvent(5, getText(R.string.call_call_updated).toString()));

    }

    /**
     * Runs when media is connected: sets the RTCP bandwidth for audio and video, advances the call
     * history and replaces the notification.
     */
    @Override
    public void onInviteConnected(long sessionId)
    {
        int notifyStatus = 11;
        DebugNotifier.logAndShowDebugMessage(this, true, "onInviteConnected");
        Line line = findLineBySession(sessionId);

        if (line == null) {
            return;
        }

        stopRingbackTone();

        // Set the RTCP bandwidth for video and audio
        sipSdk.setVideoRtcpBandwidth(sessionId,
                262144,
                819200,
                2457600);

        sipSdk.setAudioRtcpBandwidth(sessionId,
                65536,
                819200,
                2457600);

        // History status 3 moves to 4 and the notification stays state 11; status 0 moves to 1 and
        // the notification and event use state 2 instead. Any other status is left as is.
        if (line.history.callStatus == 3) {
            line.history.callStatus = 4;
        } else if (line.history.callStatus == 0) {
            line.history.callStatus = 1;
            notifyStatus = 2;
        }

        line.history.startTimestamp = Calendar.getInstance().getTime();
        // Code 60 is posted right after the start time is set and before the row is saved.
        EventBus.getDefault().post(new CallStatusEvent(60, null));
        line.history.save();

        // Replace the call notification
        notifyCallState(notifyStatus, line);

        line.setDescriptionString(getText(R.string.call_call_connected).toString());

        EventBus.getDefault().post(new CallStatusEvent(notifyStatus, getText(R.string.call_call_connected).toString()));


        postCallStateChanged();

    }

    @Override
    public void onInviteBeginingForward(String forwardTo)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onInviteBeginingForward");
    }

    /**
     * Closes the call on a line: stops tones and ringtones, finishes the history row, turns a
     * never-connected incoming call into a missed call, and frees the line.
     */
    @Override
    public void onInviteClosed(long sessionId)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onInviteClosed");
        Line line = findLineBySession(sessionId);

        if (line == null) {
            return;
        }
        line.setRecvCallState(false);

        // Stop the ringback tone
        stopRingbackTone();

        startBusyTone(4000);

        // An incoming call closed before being answered is posted as a missed call
        if (line.history.callStatus == 3) {
            notifyCallState(100, line);
        }

        // Just in case the device still got one notification in the Notification drawer
        cancelCallNotification(line.getNumber(), line.getSessionId());

        // Status 4 moves to 5 and status 1 to 2. For example an answered incoming call goes 3, 4,
        // 5, an outgoing one 0, 1, 2, and an unanswered incoming one stays at 3 and gets the
        // missed-call notification.
        if (line.history.callStatus == 4) {
            line.history.callStatus = 5;
        } else if (line.history.callStatus == 1) {
            line.history.callStatus = 2;
        }

        line.history.endTimestamp = Calendar.getInstance().getTime();
        // Code 61 is posted after the end time is set; the row is saved right after.
        EventBus.getDefault().post(new CallStatusEvent(61, null));
        line.history.save();

        stopRingtone();
        stopBluetoothAudio();

        line.setDescriptionString(getText(R.string.call_call_closed).toString());

        // Code 3 also makes the CallStatusEvent handler give up audio focus and unregister the
        // media button receiver.
        EventBus.getDefault().post(new CallStatusEvent(3, getText(R.string.call_call_closed).toString()));

        // Resetting before the refresh event means the video screens rebuild without this session.
        line.reset();
        postCallStateChanged();

    }

    @Override
    public void onRemoteHold(long sessionId)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onRemoteHold");
        Line line = findLineBySession(sessionId);

        if (line == null) {
            return;
        }
        line.setDescriptionString(getText(R.string.call_call_hold_by_remote).toString());
        // Codes 20 and 21 tell the call screens that the remote side put the call on hold or took
        // it off hold; the line's own hold state is not changed.
        EventBus.getDefault().post(new CallStatusEvent(20, getText(R.string.call_call_hold_by_remote).toString()));
    }

    @Override
    public void onRemoteUnHold(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onRemoteUnHold");
        Line line = findLineBySession(sessionId);

        if (line == null) {
            return;
        }

        line.setDescriptionString(getText(R.string.call_call_take_off_hold_by_remote).toString());
        EventBus.getDefault().post(new CallStatusEvent(21, getText(R.string.call_call_take_off_hold_by_remote).toString()));
    }

    /**
     * The received tone value is not passed on; only code 40 with a fixed text is posted.
     */
    @Override
    public void onRecvDtmfTone(long sessionId, int tone)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onRecvDtmfTone");
        // Show message on screen
        EventBus.getDefault().post(new CallStatusEvent(40, "onRecvDtmfTone"));

    }

    /**
     * Handles a transfer request from the remote side. It needs the line that holds the session
     * and a free line for the new call, and rejects the REFER when either is missing. Otherwise it
     * asks the user in a dialog.
     */
    @Override
    public void onReceivedRefer(long sessionId,
                                long referId,
                                String to,
                                String from,
                                String referSipMessage)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onReceivedRefer");
        final Line line = findLineBySession(sessionId);
        final Line newLine = getIdleLine();
        final String referMessage = referSipMessage;
        final long referID = referId;
        final Line heldLine = line;

        if (newLine == null || line == null) {
            sipSdk.rejectRefer(referID);
            return;
        }

        // The free line is marked in session before the dialog opens, so getIdleLine cannot hand
        // it to another call while the user decides.
        newLine.setSessionState(true);

        DialogInterface.OnClickListener referListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:// accept
                        // Hold current call.
                        sipSdk.hold(heldLine.getSessionId());
                        heldLine.setHoldState(true);
                        heldLine.setDescriptionString("Place currently call on hold");

                        // Accept the REFER, and then make a new call.
                        long referCallSessionId = sipSdk.acceptRefer(referID, referMessage);
                        // acceptRefer returns the new call's session id; a value of 0 or less
                        // frees the reserved line and takes the original call off hold again.
                        if (referCallSessionId <= 0) {
                            newLine.setDescriptionString("Failed to accept REFER on line");
                            newLine.reset();
                            sipSdk.unHold(heldLine.getSessionId());
                            heldLine.setHoldState(false);
                        } else {
                            newLine.setSessionId(referCallSessionId);
                            newLine.setSessionState(true);
                            newLine.setDescriptionString(
                                    "Accepted the refer, new call is trying on line ");
                            // Storing the held call's session id lets onInviteFailure resume that
                            // call if the referred call fails.
                            newLine.setReferCall(true, heldLine.getSessionId());
                            currentLine = newLine;
                            heldLine.setDescriptionString("Now current line is set to: " +
                                    currentLine.getLineName());
                            postCallStateChanged();

                        }

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:// reject
                        sipSdk.rejectRefer(referID);
                        newLine.reset();
                        break;

                    default:
                        break;
                }
            }

        };

        showChoiceDialog("Received REFER", "accept", referListener, "reject", referListener);

    }

    /**
     * The REFER and transfer result callbacks below only update the matching line's description
     * text.
     */
    @Override
    public void onReferAccepted(long sessionId)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onReferAccepted");
        Line line = findLineBySession(sessionId);

        if (line == null) {
            return;
        }

        line.setDescriptionString("the REFER was accepted.");
    }

    @Override
    public void onReferRejected(long sessionId, String reason, int code)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onReferRejected");
        Line line = findLineBySession(sessionId);

        if (line == null) {
            return;
        }

        line.setDescriptionString("the REFER was rejected.");

    }

    @Override
    public void onTransferTrying(long sessionId)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onTransferTrying");
        Line line = findLineBySession(sessionId);

        if (line == null) {
            return;
        }

        line.setDescriptionString("Transfer Trying.");

    }

    @Override
    public void onTransferRinging(long sessionId)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onTransferRinging");
        Line line = findLineBySession(sessionId);

        if (line == null) {
            return;
        }


        line.setDescriptionString("Transfer Ringing.");
    }

    @Override
    public void onACTVTransferSuccess(long sessionId)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onACTVTransferSuccess");
        Line line = findLineBySession(sessionId);

        if (line == null) {
            return;
        }

        line.setDescriptionString("Transfer succeeded.");
    }

    @Override
    public void onACTVTransferFailure(long sessionId, String reason, int code)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onACTVTransferFailure");
        Line line = findLineBySession(sessionId);

        if (line == null) {
            return;
        }

        line.setDescriptionString("Transfer failure");
    }

    // Get the session information by call id
    public Line findLineBySession(long sessionID)
    {
        for (int i = 0; i < Line.MAX_LINES; i++) {
            if (lines[i].getSessionId() == sessionID) {
                return lines[i];
            }
        }
        return null;
    }

    /**
     * Returns null for any id outside 0 to MAX_LINES - 1 instead of throwing.
     */
    public Line getLine(int nLineID)
    {
        if (nLineID < 0 || nLineID >= Line.MAX_LINES){
            return null;
        }

        return lines[nLineID];
    }

    // get a idle line, make call or accept call
    public static Line getIdleLine()
    {
        for (int i = 0; i < Line.MAX_LINES; i++) {
            if (lines[i].getSessionState() == false && lines[i].getRecvCallState() == false) {
                return lines[i];
            }
        }
        return null;
    }
    // set the current line, or the default line when null is given
    public void setCurrentLine(Line line)
    {
        // A null argument falls back to the first line, so currentLine is never left null once
        // onCreate has filled the array.
        if (line == null) {
            currentLine = lines[0];
        } else {
            currentLine = line;
        }
    }

    // hold all sessions except the given line's session.
    public boolean holdOtherLines(Line skipLines)
    {
        boolean ret = true;
        for (int i = 0; i < Line.MAX_LINES; i++) {
            if (lines[i].getSessionState() && !lines[i].getRecvCallState()
                    && !lines[i].getHoldState()) {
                if (lines[i].getSessionId() != skipLines.getSessionId()) {
                    if (sipSdk.hold(lines[i].getSessionId()) == 0) {
                        lines[i].setHoldState(true);

                    } else {
                        ret = false;
                    }
                }
            }
        }
        return ret;
    }

    public Session getCurrentLine()
    {
        return currentLine;
    }

    @Override
    public void onReceivedSignaling(long sessionId, String message)
    {
        // Only logs the X-MessageDate extension header taken from the received SIP message.
        AppUtils.logDebug("smartcall-x","messagedate X 2-> "+getSipSdk().getExtensionHeaderValue(message, "X-MessageDate"));


    }

    @Override
    public void onSendingSignaling(long sessionId, String message)
    {
    }

    /**
     * Only the account and a dialog are used; the message counts are ignored.
     */
    @Override
    public void onWaitingVoiceMessage(String messageAccount,
                                      int urgentNewMessageCount,
                                      int urgentOldMessageCount,
                                      int newMessageCount,
                                      int oldMessageCount)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onWaitingVoiceMessage");
        showMessageDialog(messageAccount + " has voice message.");
    }

    @Override
    public void onWaitingFaxMessage(String messageAccount,
                                    int urgentNewMessageCount,
                                    int urgentOldMessageCount,
                                    int newMessageCount,
                                    int oldMessageCount)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onWaitingFaxMessage");

        showMessageDialog(messageAccount + " has FAX message.");
    }

    /**
     * Decides on a presence subscription request: a contact accepted earlier is accepted again
     * right away, and anyone else is stored and asked about in a dialog.
     */
    @Override
    public void onPresenceRecvSubscribe(long subscribeId,
                                        String fromDisplayName,
                                        String from,
                                        String subject)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onPresenceRecvSubscribe");

        // Contacts are stored with a "sip:" prefix, so the incoming address gets one before the
        // exact comparison below.
        String fromSipUri = "sip:" + from;
        boolean has = false;
        SipContact contact = null;
        for (int i = 0; i < contacts.size(); ++i) {
            SipContact c = contacts.get(i);
            if (c.getSipAddr().equals(fromSipUri)) {
                if (c.isAccept()) {
                    // Already accepted: accept again and go online right away
                    long subId = c.getSubId();
                    sipSdk.presenceAcceptSubscribe(subscribeId);
                    sipSdk.presenceOnline(subscribeId, "Available");
                    // A contact marked as subscribed with a subscription id of 0 or more is
                    // subscribed back to.
                    if (c.isSubscribed()) {
                        if (subId >= 0) {
                            sipSdk.presenceSubscribeContact(fromSipUri, subject);
                        }
                    }
                    return;
                }
                contact = c;
                has = true;
                break;
            }
        }

        // A new address is stored before the dialog opens, so a second request from it finds the
        // entry even while the first dialog is still open.
        if (!has) {
            contact = new SipContact();
            contact.setSipAddr(fromSipUri);
            contacts.add(contact);
        }

        final SipContact contactTmp = contact;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:// accept
                        // Accepting stores the subscription id, marks the contact accepted and
                        // subscribed, and publishes this side as online; rejecting clears all
                        // three before refusing.
                        sipSdk.presenceAcceptSubscribe(subscribeId);
                        contactTmp.setSubId(subscribeId);
                        contactTmp.setAccept(true);
                        sipSdk.presenceOnline(subscribeId, "Available");
                        contactTmp.setSubstatus(true);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:// reject
                        contactTmp.setAccept(false);
                        contactTmp.setSubId(0);
                        contactTmp.setSubstatus(false);
                        sipSdk.presenceRejectSubscribe(subscribeId);
                        break;

                    default:
                        break;
                }
                dialog.dismiss();
            }
        };

        showChoiceDialog(from, "Accept", dialogListener, "Reject", dialogListener);

        return;
    }

    @Override
    public void onPresenceOnline(String fromDisplayName,
                                 String from,
                                 String stateText)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onPresenceOnline");

        // Unlike the subscribe handler this matches with endsWith and does not stop at the first
        // hit, so every stored address ending in "sip:" plus the sender is updated.
        String fromSipUri = "sip:" + from;
        for (int i = 0; i < contacts.size(); ++i) {
            SipContact c = contacts.get(i);
            if (c.getSipAddr().endsWith(fromSipUri)) {
                c.setSubDescription(stateText);
                c.setSubstatus(true);
            }
        }

    }

    @Override
    public void onPresenceOffline(String fromDisplayName, String from)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onPresenceOffline");

        String fromSipUri = "sip:" + from;
        for (int i = 0; i < contacts.size(); ++i) {
            SipContact c = contacts.get(i);
            if (c.getSipAddr().endsWith(fromSipUri)) {
                c.setSubstatus(false);
                // Going offline also clears the stored subscription id.
                c.setSubId(0);
            }
        }

    }

    @Override
    public void onRecvOptions(String optionsMessage)
    {
    }

    @Override
    public void onRecvInfo(String infoMessage)
    {
    }

    @Override
    public void onRecvMessage(long sessionId,
                              String mimeType,
                              String subMimeType,
                              byte[] messageData,
                              int messageDataLength)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onRecvMessage");


        // MESSAGE method use the OnRecvOutOfDialogMessage function.

    }

    /**
     * Dispatches an incoming out-of-dialog MESSAGE by subtype within the app's MIME type: text,
     * receipts, location, image, or two SMS subtypes shown in a dialog. Anything else is logged as
     * a package error.
     */
    @Override
    public void onRecvOutOfDialogMessage(String fromDisplayName,
                                         String from,
                                         String toDisplayName,
                                         String to,
                                         String mimeType,
                                         String subMimeType,
                                         byte[] messageData,
                                         int messageDataLength)
    {
        String str = "Received a " + mimeType + "message(out of dialog) from " + from;

        AppUtils.logDebug("smartcall-x","messagedate -> 1");

        if(mimeType.equals(SmartXConstant.getInstance().getMime()) && subMimeType.equals(SmartXConstant.getInstance().getSubMimeMessage())) {
            // The payload bytes are decoded with the platform default charset; text is stored as
            // message type 0 and location as type 1.
            receiveMessage(0, fromDisplayName, from, toDisplayName, to, new String(messageData), ACTION_MESSAGE_ARRIVED);
        }else if(mimeType.equals(SmartXConstant.getInstance().getMime()) && subMimeType.equals(SmartXConstant.getInstance().getSubMimeMessageStatus())) {
            updateMessageStatus(fromDisplayName, from, toDisplayName, to, new String(messageData));
        }else if(mimeType.equals(SmartXConstant.getInstance().getMime()) && subMimeType.equals(SmartXConstant.getInstance().getSubMimeLocation())) {
            receiveMessage(1, fromDisplayName, from, toDisplayName, to, new String(messageData), ACTION_MESSAGE_ARRIVED);
        }else if(mimeType.equals(SmartXConstant.getInstance().getMime()) && subMimeType.equals(SmartXConstant.getInstance().getSubMimeImage())) {
            // The image payload is saved to a file first and the file path is stored as message
            // type 2.
            String filePath = saveImageFile(messageData);
            receiveMessage(2, fromDisplayName, from, toDisplayName, to, filePath, ACTION_MESSAGE_ARRIVED);
        }else if(mimeType.equals(SmartXConstant.getInstance().getMime()) && subMimeType.equals("vnd.3gpp.sms")) {
            showMessageDialog(str);
        }else if(mimeType.equals(SmartXConstant.getInstance().getMime()) && subMimeType.equals("vnd.3gpp2.sms")) {
            showMessageDialog(str);
        }else{
            AppUtils.logPackageError(this, new String(messageData));
        }

        AppUtils.logDebug("smartcall-x","messagedate close-> 2");
    }

    @Override
    public void onPlayAudioFileFinished(long sessionId, String fileName)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onPlayAudioFileFinished");
    }

    @Override
    public void onPlayVideoFileFinished(long sessionId)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onPlayVideoFileFinished");
    }

    @Override
    public void onSendMessageSuccess(long sessionId, long messageId)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onSendMessageSuccess");
    }

    @Override
    public void onSendMessageFailure(long sessionId, long messageId, String reason, int code)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onSendMessageFailure");
    }

    /**
     * The SDK confirmed an outgoing MESSAGE, matched by the sending id and the recipient number
     * taken from the SIP address.
     */
    @Override
    public void onSendOutOfDialogMessageSuccess(long messageId,
                                                String fromDisplayName,
                                                String fromUserName,
                                                String toDisplayName,
                                                String toUserName)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onSendOutOfDialogMessageSuccess");

        String phoneNumber = extractUserPart(toUserName);
        MessageItem messageItem = MessageItem.findByIdAndNumber(messageId, phoneNumber);

        // Received messages keep the sender's id in the same column: only own messages match.
        if(messageItem != null && messageItem.isUserMessage) {
            messageItem.messageStatus = 1;
            messageItem.save();

            EventBus.getDefault().post(new MessageThreadEvent(messageItem.messageThread.getId()));
        } else {
            // Also, check if there is any pending status to post.
            PendingMessageStatus pendingMessageStatus = PendingMessageStatus.findBySendingId(messageId);
            if(pendingMessageStatus != null) {
                MessageItem pendingMessageItem = MessageItem.findById(pendingMessageStatus.messageDBID);
                if(pendingMessageItem != null) {
                    // A confirmed "delivered" receipt sets the local message to 3 and "read" sets
                    // it to 4; the pending row is then deleted so it is not sent again.
                    if(pendingMessageStatus.messageStatus.equals("delivered")) {
                        pendingMessageItem.messageStatus = 3;
                    }else if(pendingMessageStatus.messageStatus.equals("read")) {
                        pendingMessageItem.messageStatus = 4;
                    }
                    pendingMessageItem.save();
                }
                PendingMessageStatus.deleteMatching(phoneNumber, pendingMessageStatus.messageDBID, pendingMessageStatus.messageRemoteID, pendingMessageStatus.messageStatus);
            }
        }
    }

    /**
     * Applies a receipt from the other side to the sent message whose database id it carries.
     * "read" always sets 4, "delivered" sets 3 unless already 4, and "failed" sets 2 only from a
     * status below 3. For example a message at 4 that gets "delivered" stays at 4.
     */
    public void updateMessageStatus(String fromDisplayName, String from, String toDisplayName, String to, String message)
    {

        // Get message from statusmessage
        String phonenumber = getSenderNumber(from, fromDisplayName);

        String pendingMessageId = MessageUrlCodec.extractStatusMessageId(message);
        String status = MessageUrlCodec.extractStatusMessage(message);

        if(!TextUtils.isEmpty(pendingMessageId) && !TextUtils.isEmpty(status)) {
            // The id comes from the remote payload; a non-numeric value makes Long.parseLong throw
            // NumberFormatException.
            MessageItem messageItem = MessageItem.findById(Long.parseLong(pendingMessageId));

            if(messageItem != null) {
                if(status.equals("read")) {
                    messageItem.messageStatus = 4;
                }else if(status.equals("delivered")) {
                    if(messageItem.messageStatus != 4) {
                        messageItem.messageStatus = 3;
                    }
                }else if(status.equals("failed")) {
                    if(messageItem.messageStatus != 3 && messageItem.messageStatus != 4) {
                        messageItem.messageStatus = 2;
                    }
                }
                messageItem.save();
                EventBus.getDefault().post(new MessageThreadEvent(messageItem.messageThread.getId()));
            }
        }
    }

    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to WidgetProvider listing every placed
     * widget id, so each one redraws.
     */
    public void refreshWidget() {
        Intent myWidgetUpdate = new Intent(this, WidgetProvider.class);
        myWidgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager awm = AppWidgetManager.getInstance(getApplication());
        int[] ids = awm.getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
        myWidgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        //Refresh Widget Asynchronously
        sendBroadcast(myWidgetUpdate);
    }

    /**
     * Refresh the Widget from another component of this App
     *
     */
    public static void updateWidget(Context appContext){
        // Same broadcast as refreshWidget, but usable from any context without a running service.
        Intent myWidgetUpdate = new Intent(appContext, WidgetProvider.class);
        myWidgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager awm = AppWidgetManager.getInstance(appContext.getApplicationContext());
        int[] ids = awm.getAppWidgetIds(new ComponentName(appContext.getApplicationContext(), WidgetProvider.class));
        myWidgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        //Refresh Widget Asynchronously
        appContext.sendBroadcast(myWidgetUpdate);
    }

    /**
     * Rebuilds the single message summary notification, which is always posted and cancelled under
     * the same id so it replaces itself; shouldAlert decides whether this update makes sound,
     * vibration and lights.
     */
    public void showMessageNotification(boolean shouldAlert, String message){
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("page_number_for_messagefragment", 2);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1234, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = LastMessageThread.getUnreadSummary();

        HashMap<String, Object> map = MessageItem.buildNotificationSummary(this, 8);
        // A null summary from buildNotificationSummary removes the notification instead of showing
        // an empty one.
        if (map == null) {
            nm.cancel(171);
        }
        else {
            NotificationCompat.Builder nblder = new NotificationCompat.Builder(this);

            ArrayList<String> messageText = (ArrayList<String>) map.get("message_top_n_last_notification");
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for(String summaryLine : messageText) {
                inboxStyle.addLine(summaryLine);
            }

            // Only new messages alert; refreshes such as the PaymentEvent UPDATE_MESSAGE_NOTIF
            // pass false and update silently.
            if (shouldAlert) {
                nblder.setSound(ChatTextSettings.getNotificationSoundUri(this, message));

                if (SettingsReader.isVibrateOnMessage(this)) {
                    nblder.setVibrate(new long[]{1000L, 1000L});
                }
                nblder.setLights(SettingsReader.getMessageLightColor(this), 200, 300);

                nblder.setTicker((String) map.get("message_last_notification"));
            }

            // Heads-up priority is decided per message by ChatTextSettings, independently of
            // shouldAlert.
            if (ChatTextSettings.isHeadsUp(this, message)) {
                nblder.setPriority(Notification.PRIORITY_MAX);
            }

            nblder.setSmallIcon(R.drawable.icon_notif)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_notif))
                    .setColor(getResources().getColor(R.color.red))
                    .setContentIntent(contentIntent)
                    .setStyle(inboxStyle);

            nblder.setCategory("msg");
            // VISIBILITY_PRIVATE hides the message content on a secure lock screen.
            nblder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            Notification notification = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                nblder.setAutoCancel(true)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText((String)map.get("message_last_notification"))
                        .setSubText(title);
                notification = nblder.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                nblder.setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText((String)map.get("message_last_notification"));
                notification = nblder.getNotification();
            }

            nm.notify(171, notification);
        }
    }

    /**
     * Stores an incoming chat message and fans it out: notification, local broadcast, delivered
     * receipt back to the sender, online status and widget refresh.
     */
    public void receiveMessage(int type, String fromDisplayName, String fromNumber, String toDisplayName, String toNumber, String message, String actionNotificationCenter)
    {
        String phonenumber = getSenderNumber(fromNumber, fromDisplayName);
        String myNumber = extractUserPart(toNumber);

        // Define message or cover style
        MessageItem item = new MessageItem();
        item.message = MessageUrlCodec.extractActualMessage(message);
        // When ChatTextSettings handles the text as a remove message, nothing is saved, shown or
        // acknowledged.
        if (ChatTextSettings.handleRemoveMessage(this, item.message, phonenumber)) {
            return;
        }
        // The sender's message id is parsed from the payload; a non-numeric value throws
        // NumberFormatException before anything is saved.
        item.messageID = Long.parseLong(MessageUrlCodec.extractRemoteMessageId(message));
        item.messageStatus = 1;
        Date receiveDate = TimeFormatter.parse(MessageUrlCodec.extractMessageDate(message));

        // The thread is found or created from both numbers and names, and the receive date comes
        // from the payload rather than the local clock.
        item.messageThread = MessageThread.findOrCreate(phonenumber, fromDisplayName, myNumber, toDisplayName, receiveDate);
        item.timestamp = receiveDate;
        item.isUserMessage = false;
        item.messageType = type;
        // Only text messages carry style parameters in messageNotes.
        if(type == 0) {
            item.messageNotes = MessageUrlCodec.buildStyleParams(message);
        }
        item.setTime(receiveDate.toString());
        item.setDuration("14HR");
        item.setClientType(getResources().getString(R.string.web));
        item.setActionIcon(R.drawable.ic_action_reply);
        item.setCallIcon(R.drawable.ic_action_phone_start_blue);

        // The item is saved before the broadcast because the intent carries its database id.
        item.save();
        showMessageNotification(true, item.message);

        if (actionNotificationCenter == null) {
            actionNotificationCenter = SmartXService.ACTION_MESSAGE_ARRIVED;
        }

        Intent intent = new Intent(actionNotificationCenter);
        intent.putExtra("message_id_from_database", item.getId());
        intent.putExtra("message_thread_id_from_database", item.messageThread.getId());

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Acknowledges with the sender's message id, so the sender can match the receipt in its
        // updateMessageStatus.
        sendDeliveredStatus(phonenumber, item.getId(), item.messageID);

        updateStatus(0, getString(R.string.online));

        refreshWidget();

    }

    // The user part of the sender's SIP URI is used as the contact number
    private String getSenderNumber(String fromNumber, String fromDisplayName) {
        return extractUserPart(fromNumber);
    }

    // Helper function for extracting the phone number (user part) from a full SIP URI
    private String extractUserPart(String strURI){
        return strURI.startsWith("sip:") ? strURI.split("@")[0].split(":")[1] : strURI.split("@")[0];
    }

    /**
     * The SDK reports that an outgoing MESSAGE failed, matched the same way as in the success
     * callback.
     */
    @Override
    public void onSendOutOfDialogMessageFailure(long messageId,
                                                String fromDisplayName,
                                                String fromUserName,
                                                String toDisplayName,
                                                String toUserName,
                                                String reason,
                                                int code)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onSendOutOfDialogMessageFailure : " + reason);

        String phoneNumber = extractUserPart(toUserName);
        MessageItem messageItem = MessageItem.findByIdAndNumber(messageId, phoneNumber);

        // An own message is marked failed at once, with the SDK's reason kept in messageNotes for
        // display.
        if(messageItem != null && messageItem.isUserMessage) {
            // Posted the failure immediately
            messageItem.messageStatus = 2;
            messageItem.messageNotes = reason;
            messageItem.save();

            EventBus.getDefault().post(new MessageThreadEvent(messageItem.messageThread.getId()));
        } else {
            PendingMessageStatus pendingMessageStatus = PendingMessageStatus.findBySendingId(messageId);
            if(pendingMessageStatus != null) {
                MessageItem pendingMessageItem = MessageItem.findById(pendingMessageStatus.messageDBID);
                if(pendingMessageItem != null) {
                    // Posted the failure immediately
                    pendingMessageItem.messageStatus = 2;
                    pendingMessageItem.save();
                }

                // For a failed receipt the stored message is marked 2 and the pending row's values
                // are handed to MessageStatusTasks.StatusUpdateTask after one second.
                Handler deliverHandler = new Handler();
                deliverHandler.postDelayed(new MessageStatusTasks.StatusUpdateTask(this,
                        phoneNumber,
                        pendingMessageStatus.messageDBID,
                        pendingMessageStatus.messageRemoteID,
                        pendingMessageStatus.messageStatus
                ), 1000);
            }
        }
    }

    @Override
    public void onReceivedRTPPacket(long sessionId, boolean isAudio, byte[] RTPPacket, int packetSize)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onReceivedRTPPacket");
    }

    @Override
    public void onSendingRTPPacket(long sessionId, boolean isAudio, byte[] RTPPacket, int packetSize)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onSendingRTPPacket");
    }

    @Override
    public void onAudioRawCallback(long sessionId,
                                   int callbackType,
                                   byte[] data,
                                   int dataLength,
                                   int samplingFreqHz)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onAudioRawCallback");
    }

    @Override
    public void onVideoRawCallback(long sessionId,
                                   int callbackType,
                                   int width,
                                   int height,
                                   byte[] data,
                                   int dataLength)
    {
        DebugNotifier.logAndShowDebugMessage(this, true, "onVideoRawCallback");
    }

    /**
     * Only a "Cancel" button is added, because showChoiceDialog skips the positive button when its
     * listener is null.
     */
    void showMessageDialog(String message)
    {
        showChoiceDialog(message, null, null, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Buttons are added only when their listener is non-null; the dialog cannot be closed by
     * touching outside, so the user must pick a button.
     */
    void showChoiceDialog(String message,
                          String positiveText,
                          DialogInterface.OnClickListener positiveListener,
                          String negativeText,
                          DialogInterface.OnClickListener negativeListener)
    {
        AlertDialog.Builder retryDialog = new AlertDialog.Builder(this);
        retryDialog.setMessage(message);
        if (positiveListener != null) {
            retryDialog.setPositiveButton(positiveText, positiveListener);
        }

        if (negativeListener != null) {
            retryDialog.setNegativeButton(negativeText, negativeListener);
        }

        AlertDialog againOrQuit = retryDialog.create();
        // Raised as a system alert window because the service has no activity window to attach the
        // dialog to.
        againOrQuit.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        againOrQuit.setCanceledOnTouchOutside(false);
        againOrQuit.show();

    }


    // ---------------------- Send Message --------------------

    public String sendTextMessage(String fromText,String toNumber, long messageId)
    {
        MessageItem item = MessageItem.findById(messageId);
        String message = MessageUrlCodec.buildMessageQuery(this, fromText, item, messageId);

        long messageSendingId = sipSdk.sendOutOfDialogMessage(toNumber, SmartXConstant.getInstance().getMime(), SmartXConstant.getInstance().getSubMimeMessage(), message.getBytes(), message.length());

        // A non-negative id means the SDK queued the message: status 0 with a fresh timestamp
        // until a callback sets 1 or 2. A negative id is stored as is and the status becomes 2 at
        // once.
        if(messageSendingId >= 0) {
            item.timestamp = Calendar.getInstance().getTime();
            item.messageID = messageSendingId;
            item.messageStatus = 0;
        } else {
            item.messageID = messageSendingId;
            item.messageStatus = 2;
        }
        item.save();
        EventBus.getDefault().post(new MessageThreadEvent(item.messageThread.getId()));

        return null;
    }

    // ---------------------- Send Location Message --------------------

    public String sendLocationMessage(String fromText,String toNumber, long messageId)
    {
        MessageItem item = MessageItem.findById(messageId);
        String message = MessageUrlCodec.buildMessageQuery(this, fromText, item, messageId);

        long messageSendingId = sipSdk.sendOutOfDialogMessage(toNumber, SmartXConstant.getInstance().getMime(), SmartXConstant.getInstance().getSubMimeLocation(), message.getBytes(), message.length());

        if(messageSendingId >= 0) {
            item.messageID = messageSendingId;
        } else {
            item.messageID = messageSendingId;
            item.messageStatus = 2;
        }
        item.save();

        EventBus.getDefault().post(new MessageThreadEvent(item.messageThread.getId()));
        return null;
    }


    // ---------------------- Send Status Message --------------------
    public boolean sendReadStatus(String toNumber, long messageDatabaseID, long messageRemoteID)
    {
        MessageItem messageItem = MessageItem.findById(messageDatabaseID);

        if(messageItem == null) {
            return true;
        }

        // A message already at 4 has had its read state handled, so no second receipt is sent.
        if(messageItem.messageStatus == 4) {
            return true;
        }

        // A negative messageID means the message never went through the SDK, so it is only marked
        // read locally.
        if(messageItem.messageID < 0) {
            // local message
            messageItem.messageStatus = 4;
            messageItem.save();
            return true;
        }

        String thisMessage = MessageUrlCodec.buildReadStatusQuery(messageRemoteID);

        // The pending row keyed by number, database id, remote id and "read" lets the send
        // callbacks map the SDK's sending id back to this receipt.
        PendingMessageStatus pendingMessageStatus = PendingMessageStatus.findOrCreate(toNumber, messageDatabaseID, messageRemoteID, "read", Calendar.getInstance().getTime());
        long messageSendingId = sipSdk.sendOutOfDialogMessage(toNumber, SmartXConstant.getInstance().getMime(), SmartXConstant.getInstance().getSubMimeMessageStatus(), thisMessage.getBytes(), thisMessage.length());

        // Saving the sending id is what findBySendingId matches on later; if the SDK refuses, the
        // row gets no sending id.
        if(messageSendingId >= 0) {
            pendingMessageStatus.messageSendingID = messageSendingId;
            pendingMessageStatus.save();
            return true;
        }

        return false;
    }

    /**
     * Same flow as sendReadStatus for the delivered receipt; it skips messages already at 3 or 4,
     * so a read message is never reported as only delivered.
     */
    public boolean sendDeliveredStatus(String toNumber, long messageDatabaseID, long messageRemoteID)
    {
        MessageItem messageItem = MessageItem.findById(messageDatabaseID);
        if(messageItem == null) {
            return true;
        }

        if(messageItem.messageStatus == 3 || messageItem.messageStatus == 4) {
            return true;
        }

        if(messageItem.messageID < 0) {
            // local message
            messageItem.messageStatus = 3;
            messageItem.save();
            return true;
        }

        String thisMessage = MessageUrlCodec.buildDeliveredStatusQuery(messageRemoteID);
        PendingMessageStatus pendingMessageStatus = PendingMessageStatus.findOrCreate(toNumber, messageDatabaseID, messageRemoteID, "delivered", Calendar.getInstance().getTime());
        long messageSendingId = sipSdk.sendOutOfDialogMessage(toNumber, SmartXConstant.getInstance().getMime(), SmartXConstant.getInstance().getSubMimeMessageStatus(), thisMessage.getBytes(), thisMessage.length());

        if(messageSendingId >= 0) {
            pendingMessageStatus.messageSendingID = messageSendingId;
            pendingMessageStatus.save();
            return true;
        }
        return false;
    }

    // ---------------------- Send Unsent Message --------------------
    public boolean sendSimpleMessage(String fromText, String toNumber)
    {
        // build your message text
        String message = MessageUrlCodec.buildUnsentMessageQuery(this, fromText);

        // Send your message plainly without any further database entry
        long messageSendingId = sipSdk.sendOutOfDialogMessage(toNumber, SmartXConstant.getInstance().getMime(), SmartXConstant.getInstance().getSubMimeMessage(), message.getBytes(), message.length());
        if(messageSendingId >= 0) {
            return true;
        } else {
            return false;
        }
    }


    // ----------------------------------------- Helper Method For Save Message ---------------------------------------------

    private byte[] readUriBytes(Uri uri) {
        byte[] content = null;
        ContentResolver cr = this.getContentResolver();
        try (InputStream inputStream = cr.openInputStream(uri)) {
            // available() counts only what can be read without waiting, so the stream is read to
            // its end.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = inputStream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            content = out.toByteArray();
        } catch (Exception e){

        }

        // An image that cannot be opened or read gives null.
        return content == null ? null : Base64.encode(content, Base64.DEFAULT);
    }

    /**
     * Decodes the Base64 payload and writes it to a new randomly named .jpg file in the external
     * storage root, returning its path or null if writing fails; Base64.decode throws
     * IllegalArgumentException on a bad payload.
     */
    private String saveImageFile(byte[] inputData) {
        byte[] writeData = Base64.decode(inputData, Base64.DEFAULT);

        String fileName = UUID.randomUUID().toString()+".jpg";
        String fileNamePath= Environment.getExternalStorageDirectory()+"/"+fileName;
        // Create working file
        File cacheFile = new File(Environment.getExternalStorageDirectory(), fileName);

        // Has exist file then delete it
        if (cacheFile.exists()) {
            cacheFile.delete();
        }

        try {
            cacheFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(cacheFile.getPath());
            fos.write(writeData);
            fos.close();
        } catch (IOException e) {
            fileNamePath = null;
        }

        return fileNamePath;
    }

    /**
     * Sends the Base64 image bytes as an image MESSAGE and records the result like
     * sendTextMessage: status 0 with a fresh timestamp when queued, otherwise status 2.
     */
    public String sendImageMessage(Uri fileUri, String toNumber, long messageId)
    {
        MessageItem item = MessageItem.findById(messageId);
        byte[] message = readUriBytes(fileUri);

        // An unreadable image is not sent, and the message is marked failed.
        long messageSendingId = message == null ? -1 : sipSdk.sendOutOfDialogMessage(toNumber, SmartXConstant.getInstance().getMime(), SmartXConstant.getInstance().getSubMimeImage(), message, message.length);
        if(messageSendingId >= 0) {
            item.timestamp = Calendar.getInstance().getTime();
            item.messageID = messageSendingId;
            item.messageStatus = 0;
        } else {
            item.messageID = messageSendingId;
            item.messageStatus = 2;
        }
        item.save();

        EventBus.getDefault().post(new MessageThreadEvent(item.messageThread.getId()));
        return null;
    }


    /**
     * Each tone has at most one live ToneGenerator, because both start methods stop and release
     * the previous one first.
     */
    private ToneGenerator ringbackTone = null;
    private ToneGenerator busyTone = null;

    /**
     * The tone plays on the voice call stream at full volume, so it follows the call audio route,
     * including Bluetooth SCO when enabled.
     */
    public void startRingback()
    {
        stopRingbackTone();
        ringbackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        ringbackTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public void stopRingbackTone()
    {
        if (ringbackTone != null) {
            ringbackTone.stopTone();
            ringbackTone.release();
            ringbackTone = null;
        }
    }

    /**
     * Plays the busy tone on the voice call stream and posts a stop after durationMs on the
     * calling thread's looper; the call handlers pass 4000 ms.
     */
    public void startBusyTone(int durationMs)
    {
        stopBusyTone();
        busyTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        busyTone.startTone(ToneGenerator.TONE_SUP_BUSY);

        // Stop the tone after the given duration
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopBusyTone();
            }
        }, durationMs);
    }

    /**
     * Stopping and releasing frees the native tone resources; the null check lets the delayed stop
     * and a direct stop both run without error.
     */
    public void stopBusyTone()
    {
        if (busyTone != null) {
            busyTone.stopTone();
            busyTone.release();
            busyTone = null;
        }
    }
}
