/*
 * Verifies the e-mail login code, either from a link opened into this activity or through timed
 * automatic requests, and lets the user ask for a new code. onCreate sets autoNext to true. That
 * hides the manual code entry and the footer and starts a 30-second countdown whose end calls
 * requestVerify. A verify-link intent fills the code field and verifies at once. A failed verify
 * shows the footer and restarts the countdown after a pause, so verification is retried
 * repeatedly. countdownTimer, the shared handler and the two pending calls are the state that
 * onPause, onResume and onDestroy stop and rebuild. A verify with status 1 stores the account,
 * marks it logged in and opens HomeActivity.
 */
package com.syberen.smartcall.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.custom.FloatLabeledEditText;
import com.syberen.smartcall.model.RegisterResponseModel;
import com.syberen.smartcall.model.VerifyResponseModel;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.AccountUtils;
import unnamed.ActivationApi;
import unnamed.ActivationPrefs;
import unnamed.AppUtils;
import unnamed.DebugNotifier;
import unnamed.PaymentEvent;

public class LoginVerifyActivity extends BaseActivity {

    /**
     * Kept so onDestroy can cancel them; requestResend also cancels an older resendCall before
     * starting a new one.
     */
    Call<VerifyResponseModel> verifyCall;
    Call<RegisterResponseModel> resendCall;

    EditText codeField;
    TextView countdownText;
    /**
     * At most one countdown runs, because each method that starts one cancels the previous timer
     * first.
     */
    CountDownTimer countdownTimer;
    /**
     * One handler for all delayed UI resets, so onDestroy can drop every pending runnable in a
     * single call.
     */
    private Handler handler = new Handler();
    ActionProcessButton submitButton, resendButton;

    TextView emailText;
    TextView messageText;

    LinearLayout footerLayout;

    private final boolean initialized = true;

    /**
     * Chooses between the 30-second auto-verify flow and the 10-minute expiry countdown; onCreate
     * sets it to true.
     */
    private boolean autoNext = false;

    /**
     * Maps the sending result to an extra that startExpiryTimer reads: 3 becomes 1, 2 stays 2 and
     * 1 becomes 3. Any other value adds no extra, which reads back as -1. Both message strings
     * travel as extras, and the first is also shown at once as a toast with the saved e-mail
     * filled in.
     */
    public static void startVerify(Context context, int param_email_sending_result, String userLoginFormat, String formatWithPlaceHolder) {
        Intent i = new Intent(context, LoginVerifyActivity.class);

        if (param_email_sending_result == 3){
            i.putExtra("intent_param_email_sending_type", 1);
        } else if (param_email_sending_result == 2){
            i.putExtra("intent_param_email_sending_type", 2);
        } else if (param_email_sending_result == 1){
            i.putExtra("intent_param_email_sending_type", 3);
        }

        AppUtils.showToast(context, String.format(userLoginFormat, ActivationPrefs.getEmail()));

        i.putExtra("param_message_from_login_activity", userLoginFormat);
        i.putExtra("param_override_message_from_login_activity", formatWithPlaceHolder);
        // NEW_TASK allows starting from a non-activity context, and with CLEAR_TASK the verify
        // screen replaces whatever was in the task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(i);
    }

    /**
     * Turns on this package's VerifyFromWebActivity component at runtime; DONT_KILL_APP keeps the
     * running process alive through the change. The setting persists until setWebVerifyDisabled
     * runs after a successful verify.
     */
    private void setWebVerifyEnabled(Context context) {

        PackageManager p = context.getPackageManager();
        ComponentName cn = new ComponentName(context.getPackageName(), context.getPackageName() + ".activities.VerifyFromWebActivity");
        p.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    }

    /**
     * Counterpart of setWebVerifyEnabled, called once the account is verified.
     */
    private void setWebVerifyDisabled(Context context){

        PackageManager p = context.getPackageManager();
        ComponentName cn = new ComponentName(context.getPackageName(), context.getPackageName() + ".activities.VerifyFromWebActivity");
        p.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_code);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(getText(R.string.smartx_verification_toolbar_title));

        countdownText = (TextView) findViewById(R.id.verify_code_countdown_timer);

        codeField = (EditText) findViewById(R.id.verify_code_edittext);

        FloatLabeledEditText floatLabeledEditText = (FloatLabeledEditText) findViewById(R.id.verify_code_layout);

        // Forced on here, so the checks below hide the code entry and its sub-header, and the
        // later branches choose the auto-verify timer.
        autoNext = true;

        if (autoNext) {

            floatLabeledEditText.setVisibility(View.GONE);

            TextView subHeaderTextView = (TextView) findViewById(R.id.smartx_verification_sub_sub_header);
            subHeaderTextView.setVisibility(View.GONE);

        }


        submitButton = (ActionProcessButton) findViewById(R.id.verify_code_submit_button);
        submitButton.setText(R.string.smartx_verification_submit_button_2);
        // Every click ends in verifyCode, whatever the field content or the age of the code.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (TextUtils.isEmpty(codeField.getText().toString())) {
                    if (autoNext) {

                    }
                }

                if (isCodeExpired()) {
                    if (autoNext) {

                    }
                }
                
                verifyCode();
            }
        });

        TextView subHeaderTextView = (TextView) findViewById(R.id.smartx_verification_sub_header);
        subHeaderTextView.setText(R.string.smartx_verification_sub_header_2);

        resendButton = (ActionProcessButton) findViewById(R.id.verify_code_resend_button);
        // canResendCode gates the resend. The count goes up before the request, so failed attempts
        // are counted too.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isCodeExpired()) {
                    if (autoNext) {

                    }
                }

                if (ActivationPrefs.canResendCode()) {

                    ActivationPrefs.incrementResendCodeCount();
                    showResendProgress();
                    requestResend("");

                } else {

                    AppUtils.showToast(LoginVerifyActivity.this,
                            LoginVerifyActivity.this.getText(R.string.smartx_verification_only_able_to_resend_before_expired_has_reached_limit).toString());

                }
            }
        });

        // The timer row is hidden by default and shown only in autoNext mode; the footer is
        // handled the opposite way.
        LinearLayout countDownTimerLinearLayout = (LinearLayout) findViewById(R.id.smartx_verification_timer_layout);
        countDownTimerLinearLayout.setVisibility(View.GONE);

        if (autoNext) {
            countDownTimerLinearLayout.setVisibility(View.VISIBLE);
        }

        footerLayout = (LinearLayout) findViewById(R.id.smartx_verification_footer_layout);

        if (autoNext) {
            footerLayout.setVisibility(View.GONE);
        }

        messageText = (TextView) findViewById(R.id.smartx_verification_message_text_view);
        // The passed-in text is a format string filled with the saved e-mail; without the extra, a
        // resource string is used instead.
        String messageFromLoginActivity = AppUtils.getStringExtra(getIntent(), "param_message_from_login_activity",
        getText(R.string.smartx_verification_resend_code_success_content).toString());
        messageText.setText(String.format(
                    messageFromLoginActivity,
                    ActivationPrefs.getEmail())
                );

        emailText = (TextView) findViewById(R.id.smartx_verification_user_email_text_view);

        emailText.setText(ActivationPrefs.getEmail());
        // The e-mail view keeps its space in the layout but stays invisible.
        emailText.setVisibility(View.INVISIBLE);

        verifyCall = null;

        if (autoNext) {
            startAutoNextTimer();
        } else {
            startExpiryTimer(false);
        }

        // A launch intent that is itself a verify link is handled right away, which also cancels
        // the auto timer just started.
        if (autoNext) {
            handleVerifyIntent(getIntent());

        }

        // Enabled on every create and turned off again only after a successful verify.
        setWebVerifyEnabled(this);

    }

    /**
     * A link that arrives while this instance exists takes the same path as one that launched it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleVerifyIntent(intent);
    }

    /**
     * Only ACTION_VIEW intents with at least two path segments trigger a verify. A path /a/b
     * yields segments a and b, and b becomes the code; shorter paths and other actions are
     * ignored.
     */
    private void handleVerifyIntent(Intent intent) {

        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {

            List<String> params = intent.getData().getPathSegments();
            if (params.size() > 1) {

                // the second path segment carries the verification code
                String code = params.get(1);
                codeField.setText(code);
                verifyCode();

            }

        }
    }

    /**
     * Cancelling the timer first stops the auto countdown from sending a second verify while this
     * one is in flight. Meanwhile the countdown view shows the verifying text.
     */
    private void verifyCode() {

        cancelTimer();
        showFailedTimer(getText(R.string.smartx_verification_auto_next_verifying).toString());

        footerLayout.setVisibility(View.GONE);

        showVerifyProgress();
        requestVerify("");
    }

    /**
     * The code also counts as expired when the saved time is now or in the future. A request 9
     * minutes ago gives 540000 ms, under the 600000 ms limit, so the code is still valid.
     */
    private boolean isCodeExpired(){

        long lastRequestTime = ActivationPrefs.getVerificationCodeLastTimestamp();

        //verification code is valid for 10 minutes

        long timeInterval = (Calendar.getInstance().getTimeInMillis() - lastRequestTime);
        if (timeInterval <= 0 || timeInterval >= DateUtils.MINUTE_IN_MILLIS * 10) {
            return true;
        }

        return false;
    }

    private void cancelTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * A fixed 30-second countdown that ticks each second and, when it finishes, verifies with
     * whatever is in the code field. It also restores the normal font size that showFailedTimer
     * replaced, and hides the footer.
     */
    private void startAutoNextTimer() {

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        countdownTimer = new CountDownTimer(1000 * 30, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownText.setText(formatTime(millisUntilFinished));
            }

            @Override
            public void onFinish() {

                showFailedTimer(getText(R.string.smartx_verification_auto_next_verifying).toString());
                showVerifyProgress();
                requestVerify("");

            }
        };

        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.countdown_timer_font_size));

        footerLayout.setVisibility(View.GONE);

        countdownTimer.start();
    }

    /**
     * Reuses the countdown view for status text in a different font size; startAutoNextTimer
     * switches the size back.
     */
    private void showFailedTimer(String failedMessage) {
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.countdown_timer_failed_font_size));
        countdownText.setText(failedMessage);
    }

    /**
     * Counts down what is left of the 10-minute code life. A resend, or a sending type of 2 or 3,
     * stamps the current time and runs the full 10 minutes; otherwise the saved stamp decides.
     */
    private void startExpiryTimer(boolean isResend) {

        long timeInterval;

        if (isResend) {

            ActivationPrefs.setVerificationCodeLastTimestamp(Calendar.getInstance().getTimeInMillis());
            timeInterval = DateUtils.MINUTE_IN_MILLIS * 10;

        } else {

            int emailSendingType = AppUtils.getIntExtra(getIntent(),
                    "intent_param_email_sending_type", -1);

            if (emailSendingType == 2 ||
                    emailSendingType == 3) {

                ActivationPrefs.setVerificationCodeLastTimestamp(Calendar.getInstance().getTimeInMillis());
                timeInterval = DateUtils.MINUTE_IN_MILLIS * 10;

            } else {

                long lastRequestTime = ActivationPrefs.getVerificationCodeLastTimestamp();
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // A stored value of -1 or below means no stamp was saved, so one is written now
                // and the full time runs.
                if (lastRequestTime <= -1L) {

                    ActivationPrefs.setVerificationCodeLastTimestamp(Calendar.getInstance().getTimeInMillis());
                    timeInterval = DateUtils.MINUTE_IN_MILLIS * 10;

                } else {

                    // A stamp 4 minutes old gives 600000 - 240000 = 360000 ms, shown as 06:00. Ten
                    // minutes or more gives 0, and the timer then ends at once with the expired
                    // text.
                    long temp = currentTime - lastRequestTime;
                    if (temp >= DateUtils.MINUTE_IN_MILLIS * 10) {
                        timeInterval = 0;
                    } else {
                        timeInterval = DateUtils.MINUTE_IN_MILLIS * 10 - temp;
                    }
                }
            }


        }

        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }

        this.countdownTimer = new CountDownTimer(timeInterval, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownText.setText(formatTime(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                countdownText.setText(getText(R.string.smartx_verification_time_is_expired));
            }
        };

        this.countdownTimer.start();
    }

    /**
     * Locks all input and shows the submit button's in-progress state until a reset helper
     * re-enables it; onResume reads codeField's enabled state as the in-flight flag.
     */
    private void showVerifyProgress() {

        submitButton.setEnabled(false);
        codeField.setEnabled(false);
        resendButton.setEnabled(false);

        submitButton.setProgress(50);
    }

    /**
     * A null or empty message falls back to the generic retry warning.
     */
    private void showMessage(String message) {

        if (TextUtils.isEmpty(message)) {
            AppUtils.showToast(LoginVerifyActivity.this,
                    this.getText(R.string.warning_failed_try_again).toString());
        } else {
            AppUtils.showToast(LoginVerifyActivity.this, message);
        }
    }

    /**
     * After the error display time, re-enables input. In autoNext mode it also shows the footer
     * and the failure text, and 10 s later it restarts the 30-second countdown. A failed verify is
     * therefore retried after the display delay plus about 40 s.
     */
    private void showErrorAndReset(final String message) {

        submitButton.setProgress(-10);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                LoginVerifyActivity.this.submitButton.setProgress(0);     // go back at the beginning
                LoginVerifyActivity.this.submitButton.setEnabled(true);
                LoginVerifyActivity.this.resendButton.setEnabled(true);
                LoginVerifyActivity.this.codeField.setEnabled(true);

                if (autoNext) {
                    footerLayout.setVisibility(View.VISIBLE);
                    showFailedTimer(getText(R.string.smartx_verification_auto_next_verify_failed).toString());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startAutoNextTimer();
                        }
                    }, 10000L);
                }

                showMessage(message);

            }
        }, getResources().getInteger(R.integer.error_or_complete_show_time));
    }

    /**
     * Re-enables input after the display delay, then runs the follow-up; the progress is left at
     * 100.
     */
    private void showSuccessThen(final Runnable runnable) {

        submitButton.setProgress(100);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                LoginVerifyActivity.this.submitButton.setEnabled(true);
                LoginVerifyActivity.this.resendButton.setEnabled(true);
                LoginVerifyActivity.this.codeField.setEnabled(true);

                runnable.run();
            }
        }, getResources().getInteger(R.integer.error_or_complete_show_time));
    }

    /**
     * Sends the saved login with the code from the field. A 401 reply to the token-less first call
     * repeats it once with the token from the "token" header. Here only status exactly 1 counts as
     * success, whereas the resend reply accepts any value >= 1.
     */
    private void requestVerify(String token) {

        verifyCall = ActivationApi.getService(this).verifyEmail(
                token,
                ActivationPrefs.getEmail(),
                codeField.getText().toString());

        verifyCall.enqueue(new Callback<VerifyResponseModel>() {
            @Override
            public void onResponse(Call<VerifyResponseModel> call, final Response<VerifyResponseModel> response) {

                if (response.code() == 401 && "".equals(token)) {

                    requestVerify(response.headers().get("token"));

                } else if (response.isSuccessful() && response.body() != null) {

                    if (response.body().getStatus() == 1) {

                        showSuccessThen(new Runnable() {
                            @Override
                            public void run() {
                                // Order of steps: account id and secret, the logged-in flag, the
                                // ADD_ACCOUNT event, then HomeActivity with the server's
                                // needactivation value. After that the web-verify component is
                                // turned off and the screen closes.
                                ActivationPrefs.setUserId(response.body().getId());
                                ActivationPrefs.setSecret(response.body().getSecret());

                                AccountUtils.setLoggedIn(LoginVerifyActivity.this, true);

                                // account registered.
                                EventBus.getDefault().post(new PaymentEvent(PaymentEvent.PaymentEventType.ADD_ACCOUNT));

                                HomeActivity.launch(LoginVerifyActivity.this,
                                        false,
                                        response.body().getNeedactivation(),
                                        true);

                                setWebVerifyDisabled(LoginVerifyActivity.this);

                                finish();
                            }
                        });

                    } else if (response.body().getStatus() <= -1) {

                        DebugNotifier.showDeveloperMessage(LoginVerifyActivity.this,
                                true, response.body().getMessage());

                        // Error statuses toast the server message now and again when the reset
                        // runs.
                        AppUtils.showToast(LoginVerifyActivity.this, response.body().getMessage().toString());
                        showErrorAndReset(response.body().getMessage());

                    } else {

                        DebugNotifier.showDeveloperMessage(LoginVerifyActivity.this,
                                true, response.body().getMessage());

                        AppUtils.showToast(LoginVerifyActivity.this, response.body().getMessage().toString());
                        showErrorAndReset(response.body().getMessage());
                    }
                } else {

                    // Non-2xx replies, including a 401 to the retry, toast the HTTP reason and
                    // later the generic warning.
                    DebugNotifier.showDeveloperMessage(LoginVerifyActivity.this,
                            true, response.message());

                    DebugNotifier.showDeveloperMessage(LoginVerifyActivity.this,
                            true, String.valueOf(response.errorBody()));

                    AppUtils.showToast(LoginVerifyActivity.this, response.message());
                    showErrorAndReset(null);
                }

            }

            @Override
            public void onFailure(Call<VerifyResponseModel> call, Throwable t) {

                // Cancelled by onDestroy: the screen is gone.
                if (call.isCanceled()) {
                    return;
                }

                DebugNotifier.showDeveloperMessage(LoginVerifyActivity.this,
                        true, "onFailure : " + t.getMessage());

                // Shows the raw exception message first; the reset later adds the connection
                // warning or the generic one.
                AppUtils.showToast(LoginVerifyActivity.this, t.getMessage());

                if (t instanceof UnknownHostException || t instanceof ConnectException || t instanceof SocketTimeoutException) {
                    showErrorAndReset(
                            LoginVerifyActivity.this.getText(R.string.warning_connection_error).toString());

                } else {
                    showErrorAndReset(null);
                }
            }
        });
    }

    /**
     * The timer stops while paused and is rebuilt on resume. In autoNext mode every return to the
     * screen restarts the full 30 seconds, unless a verify is in flight.
     */
    @Override
    protected void onPause() {

        cancelTimer();

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (autoNext) {
            // Not while a verify is in flight: a failed one restarts the countdown itself.
            if (codeField.isEnabled()) {
                startAutoNextTimer();
            }
        } else {
            // Outside autoNext, the expiry countdown is rebuilt from the saved stamp, so time
            // spent away from the screen is counted.
            startExpiryTimer(false);
        }
    }

    @Override
    protected void onDestroy() {

        if (verifyCall != null) {
            verifyCall.cancel();
            verifyCall = null;
        }

        if (resendCall != null) {
            resendCall.cancel();
            resendCall = null;
        }

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        // A pending reset would restart the countdown, and with it the verify polling.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Renders a duration as minutes and seconds: 95000 ms gives 01:35. The mm field wraps at an
     * hour, which neither the 10-minute nor the 30-second timer reaches.
     */
    private String formatTime(long millis) {

        String pattern = "mm:ss";

        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // the value is a duration, so it must not be shifted by the local time zone
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(millis);

        return format.format(date);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No items are inflated; returning true only lets the menu be shown.
        return true;
    }

    /**
     * The toolbar's up arrow acts like the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Disables both buttons while a resend runs so a verify cannot start meanwhile; the code field
     * keeps its state.
     */
    private void showResendProgress() {
        resendButton.setEnabled(false);
        submitButton.setEnabled(false);

        resendButton.setProgress(50);
    }

    /**
     * Shows the error state for the display delay, then restores both buttons.
     */
    private void resetResendButton() {
        resendButton.setProgress(-10);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LoginVerifyActivity.this.resendButton.setProgress(0);     // go back at the beginning
                LoginVerifyActivity.this.resendButton.setEnabled(true);
                LoginVerifyActivity.this.submitButton.setEnabled(true);
            }
        }, getResources().getInteger(R.integer.error_or_complete_show_time));
    }

    /**
     * Same delay and re-enabling as resetResendButton, but starting from the complete state, then
     * runs the follow-up.
     */
    private void finishResendThen(final Runnable runnable) {

        resendButton.setProgress(100);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LoginVerifyActivity.this.resendButton.setProgress(0);     // go back at the beginning
                LoginVerifyActivity.this.resendButton.setEnabled(true);
                LoginVerifyActivity.this.submitButton.setEnabled(true);

                runnable.run();
            }
        }, getResources().getInteger(R.integer.error_or_complete_show_time));
    }

    /**
     * Asks the server to send a new code to the saved e-mail, with the same one-time 401 token
     * retry as requestVerify. Any earlier resend is cancelled first, so its callback returns early
     * through the isCanceled check.
     */
    private void requestResend(String token) {

        if (resendCall != null) {
            resendCall.cancel();
            resendCall = null;
        }

        resendCall = ActivationApi.getService(this).register(token, ActivationPrefs.getEmail(), 1);
        resendCall.enqueue(new Callback<RegisterResponseModel>() {
            @Override
            public void onResponse(Call<RegisterResponseModel> call, final Response<RegisterResponseModel> response) {

                if (response.code() == 401 && "".equals(token)) {

                    LoginVerifyActivity.this.requestResend(response.headers().get("token"));

                } else if (response.isSuccessful() && response.body() != null) {

                    if (response.body().getStatus() >= 1) {

                        ActivationPrefs.getEmail();

                        // After the display delay, restarts the countdown: the full 30 s in
                        // autoNext mode, or else a fresh 10-minute expiry. The server message is a
                        // format string filled with the e-mail; it goes into messageText and is
                        // repeated in a dialog.
                        finishResendThen(new Runnable() {
                            @Override
                            public void run() {

                                if (autoNext) {
                                    startAutoNextTimer();
                                } else  {
                                    startExpiryTimer(true);
                                }

                                messageText.setText(String.format(
                                        response.body().getMessage(),
                                        ActivationPrefs.getEmail())
                                        );

                                AppUtils.showDialog(LoginVerifyActivity.this,
                                        getText(R.string.smartx_verification_resend_code_success_title).toString(),
                                        String.format(response.body().getMessage(), ActivationPrefs.getEmail()));
                            }
                        });

                    } else if (response.body().getStatus() <= -1) {

                        // Error statuses and HTTP failures only toast and reset the resend button;
                        // the running countdown is left as it is.
                        DebugNotifier.showDeveloperMessage(LoginVerifyActivity.this,
                                true, response.body().getMessage());

                        AppUtils.showToast(LoginVerifyActivity.this, response.body().getMessage().toString());
                        resetResendButton();

                    } else {

                        DebugNotifier.showDeveloperMessage(LoginVerifyActivity.this,
                                true, response.body().getMessage());

                        AppUtils.showToast(LoginVerifyActivity.this, response.body().getMessage().toString());
                        resetResendButton();
                    }
                } else {

                    DebugNotifier.showDeveloperMessage(LoginVerifyActivity.this,
                            true, response.message());

                    DebugNotifier.showDeveloperMessage(LoginVerifyActivity.this,
                            true, String.valueOf(response.errorBody()));

                    AppUtils.showToast(LoginVerifyActivity.this, response.message());
                    resetResendButton();
                }

            }

            @Override
            public void onFailure(Call<RegisterResponseModel> call, Throwable t) {

                // Cancelled by onDestroy or by a newer resend, which handles the result.
                if (call.isCanceled()) {
                    return;
                }

                DebugNotifier.showDeveloperMessage(LoginVerifyActivity.this,
                        true, "onFailure : " + t.getMessage());

                // The exception text is the only message shown to the user for a failed resend.
                AppUtils.showToast(LoginVerifyActivity.this, t.getMessage());

                resetResendButton();

            }
        });

    }

}
