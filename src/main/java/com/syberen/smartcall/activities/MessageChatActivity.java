/*
 * Shows one message thread as a chat screen and sends text, location, image and scheduled messages
 * to the thread's number. onCreate binds SmartXService, builds the views, reads the thread id from
 * the launching intent, settles chat or SMS mode (from the stored number type or a server check)
 * and starts MessagesLoader, whose result refreshList puts into a ChatAdapter. Each outgoing
 * message is saved as a MessageItem first, appended to the adapter and then handed to the service
 * with its database id, while incoming ones arrive as local broadcasts carrying an id. EventBus
 * events reload the list or drop items, and the first load sends any text passed by
 * openChatWithMessage once both the adapter and the bound service exist.
 */
package com.syberen.smartcall.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognizerIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.portsip.PortSipSdk;
import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.custom.CustomAutoCompleteTextView;
import com.syberen.smartcall.custom.ProgressBarCircular;
import com.syberen.smartcall.model.CheckVirtualNumberResponseModel;
import com.syberen.smartcall.receivers.ScheduledMessageReceiver;
import com.syberen.smartcall.services.SmartXService;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ChatAdapter;
import unnamed.BuildUtil;
import unnamed.PaymentEvent;
import unnamed.MessageThreadEvent;
import unnamed.DebugNotifier;
import unnamed.ChatTextSettings;
import unnamed.ActivationApi;
import unnamed.UiHelper;
import unnamed.MessageUrlCodec;
import unnamed.PlayServicesConnector;
import unnamed.ScheduledMessageIdGenerator;
import unnamed.AppUtils;

/**
 * Acts as its own gesture listener so a double tap on the message list sends the knock token; the
 * other gesture callbacks return false and leave the touch to the list.
 */
public class MessageChatActivity extends BaseActivity implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener {

    /**
     * onServiceConnected fills smartXService and portSipSdk from this connection, so both stay
     * null until the bind completes; refreshList and the pending-send flag check for that.
     */
    ServiceConnection serviceConnection;
    SmartXService smartXService;
    GestureDetectorCompat gestureHelper;

    private PortSipSdk portSipSdk;
    private ImageView callImageView, addContactView;
    private ProgressBarCircular progressBar;
    /**
     * Replaced whole by each finished load in finishLoading; item clicks, the long-press menu,
     * removeItem and the PaymentEvent handler all index into it by list position.
     */
    private ArrayList<MessageItem> messages;
    private CustomAutoCompleteTextView messageEditText;
    private ListView messageListView;
    private ChatAdapter chatAdapter = null;
    /**
     * The running load; loadMessages cancels it before starting another, and onDestroy cancels it
     * too.
     */
    private MessagesLoader loadTask;
    private TextView timeAgoView, userNameView, sendTextView;
    private Context appContext;
    private String friendName = null;
    /**
     * Stays null when the intent has no thread id or the id is not found; the number check, header
     * and load then never run.
     */
    MessageThread messageThread = null;
    /**
     * Position last long-pressed, set before the menu opens and used by the menu's delete choice.
     */
    private int selectedPosition = -1;
    private PlayServicesConnector playServicesConnector = null;
    /**
     * Request code for the place picker; onActivityResult also handles 1002 for speech and 1003
     * for the doodle screen.
     */
    private int locationRequestCode = 1001;
    private RelativeLayout locationParentView;
    private MessageItem templateItem;
    private LinearLayout messageButtonView;
    ArrayAdapter<String> suggestionAdapter;
    /**
     * Set once in onCreate by checkSpeechSupport; when false the recording button shows a
     * coming-soon toast instead of starting recognition.
     */
    private boolean speechAvailable = false;
    /**
     * True when the first load finished before the service was bound; onServiceConnected then
     * clears it and sends the passed-in message.
     */
    private boolean immediateMessagePending = false;

    /**
     * The pending number-type request; it is cancelled when a new check starts and in onDestroy.
     */
    Call<CheckVirtualNumberResponseModel> checkNumberCall;

    /**
     * Opens the chat for a stored thread. The id goes in the extra onCreate reads; a missing extra
     * reads as -1, which onCreate treats as no thread.
     */
    public static void openChat(Activity activity, long threadId) {

        Intent intent = new Intent(activity, MessageChatActivity.class);
        intent.putExtra("message_thread_id_from_database", threadId);
        activity.startActivity(intent);
    }

    /**
     * Like openChat but also passes text that is sent once when the first load finishes. Empty or
     * null text adds no extra, so the first load sends nothing.
     */
    public static void openChatWithMessage(Activity activity, long threadId, String message_content) {

        Intent intent = new Intent(activity, MessageChatActivity.class);
        intent.putExtra("message_thread_id_from_database", threadId);

        if (!TextUtils.isEmpty(message_content)) {
            intent.putExtra("param_extra_message_to_be_sent_immediately", message_content);
        }

        activity.startActivity(intent);
    }

    /**
     * Sends list touches through the compat detector to this activity's gesture and double-tap
     * callbacks; the list's touch listener in initViews feeds it events.
     */
    private void initTouchHelper() {

        gestureHelper = new GestureDetectorCompat(this, this);
        gestureHelper.setOnDoubleTapListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Two layouts share the same view ids; the mode switch later toggles locationParentView in
        // the simple layout and messageButtonView in the other one.
        if (BuildUtil.isSimpleUi()) {
            setContentView(R.layout.message_chat_simple_layout);
        } else {
            setContentView(R.layout.message_chat_layout);
        }

        // Kept in a field so onDestroy can null it; finishLoading checks it to ignore a load that
        // ends after destruction.
        appContext = this;

        playServicesConnector = new PlayServicesConnector(this);

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // The binder is cast to SmartXService.LocalBinder to reach the service object
                // itself rather than talking to it through messages.
                SmartXService.LocalBinder binder = (SmartXService.LocalBinder) service;
                smartXService = binder.getService();
                portSipSdk = smartXService.getSipSdk();

                // If the first load already created the adapter it gets the service here;
                // otherwise refreshList passes the service when it creates the adapter.
                if (chatAdapter != null) {
                    chatAdapter.setService(smartXService);
                }

                // A send-on-open message whose first load finished before the binding is sent now.
                if (immediateMessagePending) {
                    immediateMessagePending = false;
                    sendImmediateMessage(getIntent());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
            }
        };

        // BIND_AUTO_CREATE starts the service if it is not running; the connection callback is
        // delivered on the main thread, so it always comes after onCreate returns.
        Intent intent = new Intent(getApplicationContext(), SmartXService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        initTouchHelper();

        // Must run before the thread setup below, because applyNumberType and updateHeader write
        // to the views it looks up.
        initViews();
        checkSpeechSupport();

        if (getIntent() != null) {

            // -1 is the default for an absent extra, so only ids of zero or more lead to a lookup.
            long threadId = getIntent().getLongExtra("message_thread_id_from_database", -1);

            if (threadId > -1) {
                messageThread = MessageThread.findById(threadId);

                if (messageThread != null) {

                    // A placeholder item for this thread with empty text and fixed display values.
                    templateItem = new MessageItem();
                    templateItem.messageThread = messageThread;
                    templateItem.message = "";

                    templateItem.setTime("times");
                    templateItem.setCallIcon(R.drawable.ic_action_phone_start);
                    templateItem.setDuration(getResources().getString(R.string.now));
                    templateItem.setClientType(getResources().getString(R.string.mobile));
                    templateItem.setActionIcon(R.drawable.ic_action_send);
                    templateItem.isUserMessage = false;

                    // A stored type above zero (checkVirtualNumber only saves 1 for chat or 2 for
                    // SMS) is applied at once; zero asks the server, and the layout keeps its
                    // defaults until the reply arrives.
                    if (messageThread.hisNumberType > 0) {
                        applyNumberType(messageThread.hisNumberType);
                    } else {
                        checkVirtualNumber(messageThread.hisNumber);
                    }

                    // Both need messageThread, which is why they run only inside this branch.
                    updateHeader();
                    loadMessages();
                }
            }
        }

        // Subscribes the two onEvent methods; onDestroy unregisters them.
        EventBus.getDefault().register(this);

        // SmartXService announces arrived messages with this local broadcast; messageReceiver
        // keeps only those for the open thread.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmartXService.ACTION_MESSAGE_ARRIVED);
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, intentFilter);

        SmartXService.cancelNotification(this, getIntent());
    }

    /**
     * Asks the package manager for any activity that handles the speech recognition intent; an
     * empty list means no recognizer is installed.
     */
    private void checkSpeechSupport() {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

        if (activities.size() == 0) {
            speechAvailable = false;
        } else {
            speechAvailable = true;
        }
    }

    /**
     * Type 1 selects chat mode; every other value, including 0, selects SMS mode.
     */
    private void applyNumberType(int numberType) {

        if (numberType == 1) {
            showChatMode();
        } else {
            showSmsMode();
        }
    }

    /**
     * Asks the activation server whether the number is a chat user, cancelling any earlier request
     * first so only one callback is pending. The reply is written into the thread and saved, then
     * applied to the screen.
     */
    private void checkVirtualNumber(String number) {

        if (checkNumberCall != null) {
            checkNumberCall.cancel();
            checkNumberCall = null;
        }

        checkNumberCall = ActivationApi.getService(this).checkVirtualNumber(ActivationApi.getAuthToken(), number);
        checkNumberCall.enqueue(new Callback<CheckVirtualNumberResponseModel>() {

            @Override
            public void onResponse(Call<CheckVirtualNumberResponseModel> call, Response<CheckVirtualNumberResponseModel> response) {

                // Only a body with status 1 or more carries a type; zero or negative statuses,
                // unsuccessful replies and network failures just show a debug message and save
                // nothing, so the next opening asks again.
                if (response.isSuccessful() && response.body() != null) {

                    if (response.body().getStatus() >= 1) {

                        int numberType = response.body().getIsSmartcall();

                        // Any value other than 1 is stored as 2, so the saved type is above zero
                        // and onCreate skips this request on later openings.
                        if (numberType == 1) {
                            messageThread.hisNumberType = 1;
                        } else {
                            messageThread.hisNumberType = 2;
                        }

                        messageThread.save();

                        // The raw server value is applied, which gives the same mode as the stored
                        // one because applyNumberType also maps every value except 1 to SMS.
                        applyNumberType(numberType);

                    } else if (response.body().getStatus() <= -1) {
                        DebugNotifier.logAndShowDebugMessage(MessageChatActivity.this, true, response.body().getMessage());
                    } else {
                        DebugNotifier.logAndShowDebugMessage(MessageChatActivity.this, true, response.body().getMessage());
                    }
                } else {
                    DebugNotifier.logAndShowDebugMessage(MessageChatActivity.this, true, response.message());
                }
            }

            @Override
            public void onFailure(Call<CheckVirtualNumberResponseModel> call, Throwable t) {

                DebugNotifier.logAndShowDebugMessage(MessageChatActivity.this, true, t.getMessage());
            }
        });
    }

    /**
     * Chat mode sets the chat hint and label, tells the adapter type 1, and shows the extra send
     * options: the location button in the simple layout, the button row otherwise. If the adapter
     * does not exist yet, refreshList sets its type from messageThread.hisNumberType when creating
     * it.
     */
    private void showChatMode() {

        messageEditText.setHint(R.string.write_chat);
        sendTextView.setText(R.string.chat_type_chat);
        sendTextView.setVisibility(View.VISIBLE);

        if (chatAdapter != null) {
            chatAdapter.setNumberType(1);
        }

        if (BuildUtil.isSimpleUi()) {
            locationParentView.setVisibility(View.VISIBLE);
        } else {
            messageButtonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of showChatMode with type 2 and the extra send options hidden, so SMS threads offer
     * no location or button row.
     */
    private void showSmsMode() {

        messageEditText.setHint(R.string.write_sms);
        sendTextView.setText(R.string.chat_type_sms);
        sendTextView.setVisibility(View.VISIBLE);

        if (chatAdapter != null) {
            chatAdapter.setNumberType(2);
        }

        if (BuildUtil.isSimpleUi()) {
            locationParentView.setVisibility(View.GONE);
        } else {
            messageButtonView.setVisibility(View.GONE);
        }
    }

    private void sendImmediateMessage(Intent intent) {

        // The default is empty text, which sendTextMessage ignores, so an intent without the extra
        // sends nothing.
        String message = AppUtils.getStringExtra(intent, "param_extra_message_to_be_sent_immediately", "");
        // Taken from the intent, so a recreated screen (e.g. after a rotation) does not send it again.
        intent.removeExtra("param_extra_message_to_be_sent_immediately");

        sendTextMessage(message);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigation hides the soft keyboard before finishing; every other item goes to the
        // base class.
        boolean returnValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:

                hideKeyboard();
                finish();
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    private void updateHeader() {

        // Shows the stored name, or the number when no name is stored; the second line shows the
        // number only when a name differs from it.
        userNameView.setText(TextUtils.isEmpty(messageThread.hisName) ? messageThread.hisNumber : messageThread.hisName);

        if (TextUtils.isEmpty(messageThread.hisName) || messageThread.hisName.equals(messageThread.hisNumber)) {
            timeAgoView.setVisibility(View.GONE);
        } else {
            timeAgoView.setVisibility(View.VISIBLE);
            timeAgoView.setText(messageThread.hisNumber);
        }

        // The contacts lookup runs off the UI thread and its result is posted back with
        // runOnUiThread. The view null checks matter because onDestroy nulls these fields and the
        // thread may finish after that.
        new Thread(new Runnable() {

            public void run() {

                final String name = AppUtils.getContactName(appContext, messageThread.hisNumber);

                runOnUiThread(new Runnable() {

                    public void run() {

                        // A found contact name replaces the header text and is kept for the map
                        // titles; with no contact the add-contact view gets the number as its tag
                        // and is widened to wrap its content.
                        if (name != null) {

                            if (userNameView != null) {
                                userNameView.setText(name);
                            }

                            friendName = name;

                        } else {

                            if (addContactView != null) {
                                addContactView.setTag(messageThread.hisNumber);
                                addContactView.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private void scrollToBottom() {

        // Selects the last row; on an empty list the index is -1.
        messageListView.setSelection(messageListView.getCount() - 1);
    }

    private void initViews() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        messageEditText = (CustomAutoCompleteTextView) findViewById(R.id.new_message_edittext);
        callImageView = (ImageView) findViewById(R.id.call_imageview);
        timeAgoView = (TextView) findViewById(R.id.time_ago_textview);
        userNameView = (TextView) findViewById(R.id.user_name_textview);
        progressBar = (ProgressBarCircular) findViewById(R.id.msg_progress);
        messageListView = (ListView) findViewById(R.id.msg_list_view);

        // Each touch goes to the gesture detector, and false is returned so the list still scrolls
        // and receives item clicks.
        messageListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureHelper.onTouchEvent(event);
                return false;
            }
        });

        sendTextView = (TextView) findViewById(R.id.send_text);
        messageButtonView = (LinearLayout) findViewById(R.id.message_button_view);
        locationParentView = (RelativeLayout) findViewById(R.id.location_parent);

        // Tokens offered in the drop-down; the double tap sends the knock token directly without
        // typing.
        List<String> list = new ArrayList<>();
        list.add("@headsup@");
        list.add("@horn@");
        list.add("@sirine@");
        list.add("@bell@");
        list.add("@knock@");

        // A threshold of 1 lets a single typed character bring up suggestions.
        messageEditText.setThreshold(1);
        suggestionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, list);
        messageEditText.setAdapter(suggestionAdapter);
        messageEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                // i is where the change starts, so the drop-down opens when the character inserted
                // there is '@'. Typing '@' after "hi" gives i = 2 and length 3; deleting the last
                // character of "hi@" gives i = 2 and length 2, which the bounds check skips.
                if (i < charSequence.length()) {
                    if (charSequence.charAt(i) == '@') {
                        messageEditText.showDropDown();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        addContactView = (ImageView) findViewById(R.id.addcontact_imageview);
        addContactView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The tag is the number set by updateHeader when no contact name was found; until
                // then it is null.
                AppUtils.openContactCard(MessageChatActivity.this, (String) v.getTag());
            }
        });

        messageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Stored before the menu opens because the delete choice removes by this field,
                // not by the callback's argument.
                selectedPosition = position;
                showItemMenu(position);
                return true;
            }
        });

        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only location items (type 1) react to a tap; other types do nothing.
                MessageItem selected = messages.get(position);
                String title;

                // type 1 holds "lat,lng:#:place name"
                if (selected.messageType == 1) {

                    // For "12.5,77.25:#:Park" the first part is "12.5,77.25", which becomes the
                    // start of the map title.
                    String[] latSplit = selected.message.split(":#:");

                    String text_latlong = latSplit[0];

                    // The label in brackets names who sent the location: the user, the friend's
                    // contact name when updateHeader found one, or a generic friend label.
                    if (selected.isUserMessage) {
                        title = text_latlong + "(" + getText(R.string.chat_message_map_of_you) + ")";
                    } else if (friendName != null) {
                        title = text_latlong + "(" + friendName + getText(R.string.chat_message_map_of_friend_location) + ")";
                    } else {
                        title = text_latlong + "(" + getText(R.string.chat_message_map_of_your_friend) + ")";
                    }
                    // Create a Uri from an intent string. Use the result to create an Intent.
                    Uri gmmIntentUri = Uri.parse("geo:" + title + "?q=" + Uri.encode(title) + "&z=16");

                    // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                    // Attempt to start an activity that can handle the Intent
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                }
            }
        });

        callImageView.setImageResource(R.drawable.call_in_notif_white);
        messageListView.requestFocus();
    }

    /**
     * Dispatches every clickable control of the chat screen by view id; calls and media go to
     * InCallAndOutGoingActivity, the style controls to ChatTextSettings, and sends go through the
     * same paths as the other entry points.
     */
    public void viewClikedHandler(View view) {

        if (view.getId() == R.id.call_imageview) {
            InCallAndOutGoingActivity.startCall(this, messageThread.hisNumber);
        } else if (view.getId() == R.id.call_video_imageview) {
            InCallAndOutGoingActivity.startCallWithMedia(this, messageThread.hisNumber, true, true);
        } else if (view.getId() == R.id.text_parent) {
            ChatTextSettings.cycleTextSize(this);
        } else if (view.getId() == R.id.camera_parent) {
            ChatTextSettings.showColorPicker(this);
        } else if (view.getId() == R.id.picture_parent) {
            ChatTextSettings.showColorChooser(this);
        } else if (view.getId() == R.id.smiley_parent) {
            // Request code 1003 makes onActivityResult send the returned image Uri as an image
            // message.
            ChatTextSettings.openDoodle(this, 1003);
        } else if (view.getId() == R.id.recording_parent) {

            // checkSpeechSupport found no recognizer when this is false, so no intent is started.
            if (speechAvailable) {

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                // Specify free form input
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                // Recognition uses the device's default locale and the free-form model meant for
                // dictation.
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));

                try {
                    // Request code 1002 routes the result to the branch of onActivityResult that
                    // appends the recognized text.
                    startActivityForResult(intent, 1002);
                } catch (ActivityNotFoundException a) {
                    Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
                }
            } else {
                AppUtils.showToast(this, getText(R.string.coming_soon).toString());
            }
        } else if (view.getId() == R.id.send_parent) {

            // Empty input does nothing, so a send tap with an empty box neither warns nor saves.
            if (!TextUtils.isEmpty(messageEditText.getText().toString())) {

                // A number shorter than 10 characters, for example a 9-digit one, only shows a
                // warning; nothing is saved or sent.
                if (messageThread.hisNumber.length() < 10) {
                    AppUtils.showToast(this, getText(R.string.chat_message_warning_below_receiver_number_length_minimum).toString());
                } else {
                    sendTextMessage(messageEditText.getText().toString());
                }
            }
        } else if (view.getId() == R.id.location_parent) {

            // The picker result comes back with locationRequestCode; when Play services are
            // missing or need repair the exceptions are caught and nothing else happens.
            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

            try {
                startActivityForResult(builder.build(this), locationRequestCode);

            } catch (GooglePlayServicesRepairableException e) {

            } catch (GooglePlayServicesNotAvailableException e) {

            }
        }
    }

    /**
     * Saves a message with status 5 for a future time, shows it in the list and arms an alarm that
     * hands content, number, row id and type 0 to ScheduledMessageReceiver at that time.
     */
    private void scheduleMessage(Date time, String message, String hisNumber) {

        ArrayList<MessageItem> list = new ArrayList<MessageItem>();

        MessageItem msg = new MessageItem();

        msg.messageThread = messageThread;
        msg.message = message;
        msg.timestamp = time;
        msg.isUserMessage = true;
        msg.messageStatus = 5;
        msg.messageType = 0;

        msg.setTime(time.toString());
        msg.setDuration("14HR");
        msg.setClientType(appContext.getResources().getString(R.string.web));
        msg.setActionIcon(R.drawable.ic_action_reply);
        msg.setCallIcon(R.drawable.ic_action_phone_start_blue);
        msg.messageNotes = MessageUrlCodec.buildStyleQuery(this);

        // Saved before the alarm is built because the alarm carries the new row id.
        msg.save();

        list.add(msg);

        showMessages(list);
        clearInput();

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, ScheduledMessageReceiver.class);

        alarmIntent.putExtra("param_message_content", message);
        alarmIntent.putExtra("param_message_number", hisNumber);
        alarmIntent.putExtra("param_message_id", msg.getId());
        alarmIntent.putExtra("param_message_type", 0);

        // A fresh request code per message keeps each alarm's PendingIntent separate; intents that
        // differ only in extras would otherwise resolve to one PendingIntent and the later alarm
        // would replace the earlier.
        int reqCode = ScheduledMessageIdGenerator.nextScheduledMessageId(this);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, reqCode, alarmIntent, 0);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time arrives.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, time.getTime(), pendingIntent);
    }

    // Text of the form "/ddMMyyyy/HHmm message" is scheduled instead of sent now.
    private boolean scheduleFromText(String text) {

        boolean returnVal = false;

        // The text must start with a slash and contain a slash, a two-digit day 01 to 31, a
        // two-digit month 01 to 12, a four-digit year starting with 1 or 2, another slash, an hour
        // and a two-digit minute, then a space. The lookaheads reject day 31 before months 02, 04,
        // 06, 09 and 11, and day 30 before month 02.
        if (text.startsWith("/") && Pattern.matches(".*\\/(0[1-9]|[1-2][0-9]|31(?!(?:0[2469]|11))|30(?!02))(0[1-9]|1[0-2])([12]\\d{3})\\/([0-9]|0[0-9]|1[0-9]|2[0-3])([0-5][0-9]) .*", text)) {
            returnVal = true;
            String regex = ".*\\/(0[1-9]|[1-2][0-9]|31(?!(?:0[2469]|11))|30(?!02))(0[1-9]|1[0-2])([12]\\d{3})\\/([0-9]|0[0-9]|1[0-9]|2[0-3])([0-5][0-9]) .*";
            Pattern pattern = Pattern.compile(regex);

            Matcher m = pattern.matcher(text);
            // The pattern begins and ends with .*, so one match covers the whole text and the loop
            // body runs once.
            while (m.find()) {

                String day = m.group(1);
                String month = m.group(2);
                String year = m.group(3);
                // For "/ddMMyyyy/0930 hi" the hour group takes "09" and the minute group "30",
                // because a lone "0" as the hour would leave "93" for the minutes, which fails.
                String hour = m.group(4);
                String minute = m.group(5);

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DATE, Integer.parseInt(day));
                // Calendar months are zero-based, so month "02" becomes 1. Seconds and
                // milliseconds keep the current values from getInstance.
                calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
                calendar.set(Calendar.YEAR, Integer.parseInt(year));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
                calendar.set(Calendar.MINUTE, Integer.parseInt(minute));

                // The header is rebuilt from the captured groups, so in the example it ends "/0930
                // " and the content left is "hi"; replace removes every copy of the header in the
                // text.
                String scheduleTimeHeader = "/" + day + month + year + "/" + hour + minute + " ";
                String messageContent = text.replace(scheduleTimeHeader, "");

                scheduleMessage(calendar.getTime(), messageContent, messageThread.hisNumber);
            }
        }

        return returnVal;
    }

    /**
     * Plain text entry point for the send button, the double tap and the passed-in message.
     * Scheduled text is handled by scheduleFromText; otherwise the message is saved with status 0
     * and type 0, shown, and sent through the bound service.
     */
    private void sendTextMessage(final String text) {

        if (text.length() > 0) {

            boolean scheduled = scheduleFromText(text);

            if (!scheduled) {

                ArrayList<MessageItem> list = new ArrayList<MessageItem>();
                MessageItem msg = new MessageItem();

                msg.messageThread = messageThread;
                msg.message = text;

                Calendar cal = Calendar.getInstance();

                Date time = cal.getTime();
                msg.timestamp = time;

                msg.setTime(time.toString());
                msg.setDuration("14HR");
                msg.setClientType(appContext.getResources().getString(R.string.web));
                msg.setActionIcon(R.drawable.ic_action_reply);
                msg.setCallIcon(R.drawable.ic_action_phone_start_blue);

                msg.isUserMessage = true;
                msg.messageStatus = 0;
                msg.messageType = 0;
                msg.messageNotes = MessageUrlCodec.buildStyleQuery(this);

                // Saving first gives the row its id, which the service receives together with the
                // text.
                msg.save();

                list.add(msg);

                // The item is added to the adapter directly rather than through a reload, then the
                // input is cleared and the list scrolled to the end.
                showMessages(list);
                clearInput();
                smartXService.sendTextMessage(text, messageThread.hisNumber, msg.getId());
            }
        }
    }

    /**
     * Same steps as a text message, but with type 1 and no style notes; the text is the
     * "lat,lng:#:name" string built in onActivityResult.
     */
    private void sendLocationMessage(final String text) {

        ArrayList<MessageItem> list = new ArrayList<MessageItem>();
        MessageItem msg = new MessageItem();

        msg.messageThread = messageThread;
        msg.message = text;

        Calendar cal = Calendar.getInstance();

        Date time = cal.getTime();
        msg.timestamp = time;

        msg.setTime(time.toString());
        msg.setDuration("14HR");
        msg.setClientType(appContext.getResources().getString(R.string.web));
        msg.setActionIcon(R.drawable.ic_action_reply);
        msg.setCallIcon(R.drawable.ic_action_phone_start_blue);

        msg.isUserMessage = true;
        msg.messageStatus = 0;
        msg.messageType = 1;

        msg.save();

        list.add(msg);

        showMessages(list);
        clearInput();
        smartXService.sendLocationMessage(text, messageThread.hisNumber, msg.getId());
    }

    /**
     * Same steps again with type 2; the item's text is the image Uri as a string, while the
     * service receives the Uri itself.
     */
    private void sendImageMessage(final Uri imgPath) {

        ArrayList<MessageItem> list = new ArrayList<MessageItem>();
        MessageItem msg = new MessageItem();

        msg.messageThread = messageThread;
        msg.message = imgPath.toString();

        Calendar cal = Calendar.getInstance();

        Date time = cal.getTime();
        msg.timestamp = time;

        msg.setTime(time.toString());
        msg.setDuration("14HR");
        msg.setClientType(appContext.getResources().getString(R.string.web));
        msg.setActionIcon(R.drawable.ic_action_reply);
        msg.setCallIcon(R.drawable.ic_action_phone_start_blue);

        msg.isUserMessage = true;
        msg.messageStatus = 0;
        msg.messageType = 2;

        msg.save();

        list.add(msg);

        showMessages(list);
        clearInput();
        smartXService.sendImageMessage(imgPath, messageThread.hisNumber, msg.getId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == locationRequestCode) {

            if (resultCode == Activity.RESULT_OK) {

                Place place = PlacePicker.getPlace(this, data);
                if (place != null) {
                    LatLng latLng = place.getLatLng();
                    if (latLng != null) {
                        // A place at latitude 12.5 and longitude 77.25 named "Park" is sent as
                        // "12.5,77.25:#:Park", the form the item click listener splits.
                        String text_latlong = "" + latLng.latitude + "," + latLng.longitude;
                        String text_placeName = "" + place.getName();

                        sendLocationMessage(text_latlong + ":#:" + text_placeName);
                    }
                }
            }
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {

            // Append the best recognition result to the input
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the best result is appended to whatever is already typed; nothing is sent until
            // the user taps send.
            messageEditText.append(matches.get(0));

        } else if (requestCode == 1003) {

            if (resultCode == Activity.RESULT_OK) {
                sendImageMessage(data.getData());
            }
        } else {
            // Any other request code goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Play services stay connected only while the screen is visible; the same connector is
        // given to the ChatAdapter when it is created.
        playServicesConnector.connect();
    }

    @Override
    protected void onStop() {

        playServicesConnector.disconnectIfConnected();

        // Refreshes the app widget each time the chat leaves the screen.
        SmartXService.updateWidget(this);

        super.onStop();
    }

    private void hideKeyboard() {

        // Uses the focused view's window token; with nothing focused the keyboard is left alone.
        View view = MessageChatActivity.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showMessages(ArrayList<MessageItem> messages) {

        // Before refreshList has created the adapter, messages passed here are not added to the
        // screen.
        if (messages == null || chatAdapter == null) {
            return;
        }

        chatAdapter.addMessages(messages);
        chatAdapter.notifyDataSetChanged();
    }

    private void clearInput() {

        // Scrolls before clearing, so the list shows the item just added.
        scrollToBottom();
        messageEditText.setText("");
        messageEditText.requestFocus();
    }

    private void loadMessages() {

        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a superseded
        // load never replaces the list.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new MessagesLoader();
        loadTask.execute();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        // A double tap on the message list sends the knock token at once through the same path as
        // typed text.
        sendTextMessage("@knock@");
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Builds the long-press menu for one item; the dialog's choice indexes map directly to
     * actions.
     */
    private void showItemMenu(final int position) {

        final MessageItem selected = messages.get(position);
        int itemsList;

        // Status 2 picks a menu that includes a retry entry; each layout has its own pair of
        // arrays.
        if (selected.messageStatus == 2) {
            itemsList = BuildUtil.isSimpleUi() ? R.array.message_item_string_with_retry : R.array.message_item_string_with_retry_extralabs;
        } else {
            itemsList = BuildUtil.isSimpleUi() ? R.array.message_item_string : R.array.message_item_string_extralabs;
        }

        UiHelper.buildDialog(this, getText(R.string.conversation).toString(), itemsList, new MaterialDialog.ListCallback() {

            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                // Choices go by index: 0 sets status 3 and saves, 1 deletes the row and its list
                // entry, 2 copies the text, 3 resends the text with the same row id, 4 sends a
                // remove command naming the item id. Other indexes show the choice in a toast.
                switch (which) {
                    case 3:
                        smartXService.sendTextMessage(selected.message, selected.messageThread.hisNumber, selected.getId());
                        break;
                    case 0:
                        selected.messageStatus = 3;
                        selected.save();
                        break;
                    case 2:
                        AppUtils.copyToClipboard(appContext, "message", selected.message);
                        Toast.makeText(MessageChatActivity.this, getString(R.string.message_succesfully_copied), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        MessageItem.deleteById(selected.getId());
                        Toast.makeText(MessageChatActivity.this, getString(R.string.message_succesfully_deleted), Toast.LENGTH_SHORT).show();
                        removeItem(selectedPosition);
                        break;
                    case 4:
                        // For item id 42 the sent text is "/remove/42/ ".
                        smartXService.sendSimpleMessage("/remove/" + selected.getId() + "/ ", selected.messageThread.hisNumber);
                        break;

                    default:
                        Toast.makeText(MessageChatActivity.this, which + ": " + text, Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        }).show();
    }

    private void refreshList() {

        if (messages == null || messages.size() < 0) {
            messageListView.setVisibility(View.GONE);
            return;
        }

        boolean adapterCreated = false;

        // The adapter is created once per screen, with the thread's stored type; later loads only
        // hand it a new list.
        if (chatAdapter == null) {

            chatAdapter = new ChatAdapter(appContext, messageThread, playServicesConnector);
            messageListView.setAdapter(chatAdapter);
            adapterCreated = true;

            chatAdapter.setNumberType(messageThread.hisNumberType);
        }

        // Passes the service whenever it is bound; if not, onServiceConnected passes it later.
        if (smartXService != null) {
            chatAdapter.setService(smartXService);
        }

        messageListView.setVisibility(View.VISIBLE);
        chatAdapter.setMessages(messages);

        if (adapterCreated) {
            // Runs only on the first load, once the adapter exists and holds the thread history. A
            // message passed in by openChatWithMessage therefore shows after the loaded messages
            // and is sent once. With no such extra the text is empty and sendTextMessage ignores
            // it. Before the service is bound it waits for onServiceConnected.
            if (smartXService != null) {
                sendImmediateMessage(getIntent());
            } else {
                immediateMessagePending = true;
            }
        }

        scrollToBottom();
    }

    private void removeItem(int position) {

        // Removes by position from the activity's list, then asks the adapter to redraw.
        messages.remove(position);
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Receives arrived-message broadcasts, loads the item by its database id and gives it the same
     * display values as outgoing items before appending it.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // -1 when the extra is missing.
            long messageId = intent.getLongExtra("message_id_from_database", -1);

            MessageItem msg = MessageItem.findById(messageId);

            // Only messages for the open thread's number are added, with numbers compared ignoring
            // case. A chat opened without a thread adds none.
            if (messageThread != null && messageThread.hisNumber.equalsIgnoreCase(msg.messageThread.hisNumber)) {

                ArrayList<MessageItem> list = new ArrayList<MessageItem>();

                msg.setTime(msg.timestamp.toString());
                msg.setDuration("14HR");
                msg.setClientType(MessageChatActivity.this.getResources().getString(R.string.web));
                msg.setActionIcon(R.drawable.ic_action_reply);
                msg.setCallIcon(R.drawable.ic_action_phone_start_blue);

                list.add(msg);

                showMessages(list);
            }
        }
    };

    @Override
    protected void onDestroy() {

        // The receiver and the EventBus subscription are removed first, so no broadcast or event
        // reaches the screen while it is torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        messageReceiver = null;

        EventBus.getDefault().unregister(this);

        if (checkNumberCall != null) {
            checkNumberCall.cancel();
            checkNumberCall = null;
        }

        if (appContext != null) {

            // The service, load task and view fields are released only when appContext is set,
            // which onCreate always does.
            unbindService(serviceConnection);

            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }

            callImageView = null;
            userNameView = null;
            addContactView = null;
            timeAgoView = null;
            chatAdapter = null;
            messages = null;
            progressBar = null;
            messageListView = null;
            appContext = null;

            super.onDestroy();
        }
    }

    /**
     * Reloads the whole list from the database when the event names this thread.
     */
    @Subscribe
    public void onEvent(MessageThreadEvent threadEvent) {

        if (threadEvent.getThreadId() == messageThread.getId()) {
            loadMessages();
        }
    }

    /**
     * For the update type in the open thread, removes every loaded item whose messageID equals the
     * event's message id.
     */
    @Subscribe
    public void onEvent(final PaymentEvent event) {

        if (event.getType() == PaymentEvent.PaymentEventType.UPDATE_MESSAGELIST_AND_CHATBOARD) {
            long threadId = event.threadId;
            long messageId = event.messageId;
            if (messageThread.getId() == threadId) {
                for (int i = 0; i < messages.size(); i++) {
                    MessageItem messageItem = messages.get(i);
                    long id = messageItem.messageID;
                    if (id == messageId) {
                        // Steps back so the element that moved into this place is checked too.
                        removeItem(i--);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();

        EventBus.getDefault().post(new PaymentEvent(PaymentEvent.PaymentEventType.UPDATE_MESSAGE_NOTIF));
    }

    /**
     * Loads the thread's stored messages off the UI thread while the progress bar shows;
     * onPostExecute runs on the UI thread and hands the result to the screen.
     */
    public class MessagesLoader extends AsyncTask<Void, Void, Boolean> {

        /**
         * Each task owns a new list, and finishLoading hands this list itself to messages, so
         * every load starts from empty.
         */
        private final ArrayList<MessageItem> loaded = new ArrayList<MessageItem>();

        @Override
        protected Boolean doInBackground(Void... params) {

            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            finishLoading(result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        protected Boolean loadInBackground(Void... params) {

            try {
                // Runs on a background thread and fills a new list, which finishLoading hands to
                // the screen on the UI thread. Any exception makes the result false.
                loaded.addAll(MessageItem.getByThreadId(messageThread.getId()));
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        protected void finishLoading(Boolean result) {

            // appContext is null after onDestroy, so a load that ends after the screen is gone
            // changes nothing.
            if (appContext != null) {

                super.onPostExecute(result);

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // The loaded list replaces messages even when loading failed, in which case it
                // holds whatever was added before the exception.
                messages = loaded;
                refreshList();
            }
        }
    }
}
