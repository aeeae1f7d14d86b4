/*
 * Lets the user confirm the SIM number with a verification code, either typed and submitted or
 * taken from an incoming SMS whose sender matches the stored listen number. Both paths disable the
 * inputs and call verifyCode(""), which posts the code and SIM number and, on a 401, retries once
 * with a token from the response headers. A status of 1 or more stores the user id and secret,
 * marks the account logged in, posts an ADD_ACCOUNT event, opens HomeActivity and closes this
 * screen. Any other outcome shows an error on the button and re-enables the inputs after a delay.
 * The handler, verifyCall and the view fields are shared with onDestroy, which unregisters the SMS
 * listener, cancels the request and drops pending delayed steps.
 */
package com.syberen.smartcall.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.model.VerifyResponseModel;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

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
import unnamed.SmsListener;
import unnamed.SmsMessage;
import unnamed.SmsReceiver;

/**
 * Verify SMS acyivity class.
 */
public class LoginVerifySMSActivity extends BaseActivity {

    private Context context;
    private ActionProcessButton submitButton;
    private AppCompatAutoCompleteTextView codeEditText;
    private TextView contactUsButton;

    /**
     * Holds the latest enqueued request so onDestroy can cancel it; the 401 retry overwrites it
     * with the retry call.
     */
    Call<VerifyResponseModel> verifyCall;
    /**
     * Runs the delayed reset and completion steps on the thread that created the activity;
     * onDestroy clears its queue.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_verify_sms_layout);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getText(R.string.smartx_activ_verify_toolbar_title));

        context = this;

        initViews();

        // Fetch args
        verifyCall = null;
        // The extra is a format string whose specifier receives the SIM number, e.g. "Code sent to
        // %s" shows the stored number; null or empty shows no toast.
        String messageFormat = AppUtils.getStringExtra(getIntent(), "param_message", null);
        if (!TextUtils.isEmpty(messageFormat)) {
            AppUtils.showToast(this, String.format(messageFormat, ActivationPrefs.getSimNumber()));
        }

        // The listener lives until onDestroy unregisters it, so an SMS can arrive at any time
        // while this screen exists.
        SmsReceiver.register(this, new SmsListener() {
            @Override
            public void onSmsSent(SmsMessage sms) {
                // do nothing
            }

            @Override
            public void onSmsReceived(SmsMessage sms) {
                // The sender must be the server's SMS sender (listen_sms of the registration
                // reply) with "+62" removed, optionally prefixed by +62, 62 or 0. Any other sender
                // is ignored, and so is any SMS while a submitted code is being checked.
                if (codeEditText.isEnabled() && sms.getSender().matches("^(\\+62|62|0)" + ActivationPrefs.getListenSms().replace("+62", "") + "$")) {
                    // Only digits from the trimmed body are kept, e.g. "Code: 12 34." becomes
                    // "1234", so digits anywhere in the message end up in the code.
                    codeEditText.setText(sms.getBody().trim().replaceAll("[^\\d]", ""));
                    AppUtils.logError("", codeEditText.getText().toString());
                    // Disabling the field also makes the isEnabled check above skip further SMS
                    // until the result comes back.
                    disableInputs();
                    verifyCode("");
                }
            }
        });
    }

    /**
     * Hides the soft keyboard of whichever view has focus; with no focused view nothing happens.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True tells the system the up item was handled here; other items fall to the base class.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                // Done before going back so the keyboard does not stay open over the previous
                // screen.
                hideKeyboard();
                onBackPressed();
                break;
            }

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Iniitlize views.
     */
    private void initViews() {
        submitButton = (ActionProcessButton) findViewById(R.id.btnSubmit);
        codeEditText = (AppCompatAutoCompleteTextView) findViewById(R.id.code_edittext);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears an earlier error so a valid retry does not keep showing it.
                codeEditText.setError(null);
                // Only emptiness is checked here; the format and value of the code are left to the
                // server.
                if (TextUtils.isEmpty(codeEditText.getText().toString())) {
                    codeEditText.setError(getText(R.string.code_should_not_be_empty));
                } else {
                    // Same path as an SMS-filled code: lock the inputs, then send without a token.
                    disableInputs();
                    verifyCode("");
                }
            }
        });

        contactUsButton = (TextView) findViewById(R.id.contact_us_button);

        SpannableString contactUs = new SpannableString(getString(R.string.smartx_registration_click_to_contact_us));
        // The whole text is one tappable span that opens ContactUsActivity with this screen's
        // simple class name and the SIM number.
        contactUs.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ContactUsActivity.start(LoginVerifySMSActivity.this, LoginVerifySMSActivity.class.getSimpleName(), ActivationPrefs.getSimNumber());
            }
        }, 0, contactUs.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contactUsButton.setText(contactUs);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        contactUsButton.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * disable inputs
     */
    private void disableInputs() {
        // Both are locked so the code cannot be resubmitted or edited while the request is
        // pending.
        submitButton.setEnabled(false);
        codeEditText.setEnabled(false);

        // Progress 50 puts the button into its in-progress look; 100 is used for success, -10 for
        // error and 0 for the idle state.
        submitButton.setProgress(50);
    }

    /**
     * Show error to UI and reset it after a little time
     *
     * @param message
     */
    private void showErrorAndReset(final String message) {
        // The view is null after onDestroy, so a late error skips all UI work.
        if (submitButton != null) {
            submitButton.setProgress(-10);

            // The delay comes from the error_or_complete_show_time resource so the error look
            // stays visible before the button returns to idle and the toast appears.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    submitButton.setProgress(0);
                    submitButton.setEnabled(true);
                    if (codeEditText != null) {
                        codeEditText.setEnabled(true);
                    }

                    showMessage(message);
                }
            }, getResources().getInteger(R.integer.error_or_complete_show_time));
        }
    }

    /**
     * Show complete status and run the runnable when completed.
     *
     * @param action
     */
    private void runWhenComplete(final Runnable action) {
        // Unlike showErrorAndReset, there is no null check, so this relies on the view still
        // existing when the response arrives.
        submitButton.setProgress(100);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Inputs are re-enabled before the action runs; on success the action finishes the
                // activity anyway.
                submitButton.setEnabled(true);
                codeEditText.setEnabled(true);

                action.run();
            }
        }, getResources().getInteger(R.integer.error_or_complete_show_time));
    }

    /**
     * Verify code and handle the result.
     *
     * @param token
     */
    private void verifyCode(String token) {
        // The token is "" on the first call and the header value on the retry; the code is read
        // from the field at call time.
        verifyCall = ActivationApi.getService(this)
                .verifySms(token, ActivationPrefs.getSimNumber(), codeEditText.getText().toString());
        verifyCall.enqueue(new Callback<VerifyResponseModel>() {
            @Override
            public void onResponse(Call<VerifyResponseModel> call, final Response<VerifyResponseModel> response) {
                // A 401 to the token-less first request issues one more using the "token" value
                // taken from the response headers; a 401 to that retry is shown as an error.
                if (response.code() == 401 && "".equals(token)) {
                    // A missing header gives null, and since "".equals(null) is false, a 401 to
                    // that retry ends in the error branch instead of another retry.
                    verifyCode(response.headers().get("token"));
                } else if (response.isSuccessful() && response.body() != null) {
                    // Status 1 or more counts as success; status 0 and negative statuses both end
                    // in the same developer message and error toast.
                    if (response.body().getStatus() >= 1) {
                        runWhenComplete(new Runnable() {
                            @Override
                            public void run() {
                                // save user info in persistence
                                ActivationPrefs.setUserId(response.body().getId());
                                // Credentials and the logged-in flag are saved before the event
                                // and the home launch, so listeners and the next screen see the
                                // new account.
                                ActivationPrefs.setSecret(response.body().getSecret());
                                AccountUtils.setLoggedIn(LoginVerifySMSActivity.this, true);
                                EventBus.getDefault().post(new PaymentEvent(PaymentEvent.PaymentEventType.ADD_ACCOUNT));

                                HomeActivity.launch(LoginVerifySMSActivity.this, false, response.body().getNeedactivation(), true);
                                // Finishing removes this screen so back from home does not return
                                // to the code entry.
                                finish();
                            }
                        });
                    } else if (response.body().getStatus() <= -1) {
                        DebugNotifier.showDeveloperMessage(LoginVerifySMSActivity.this, true, response.body().getMessage());
                        showErrorAndReset(response.body().getMessage());
                    } else {
                        DebugNotifier.showDeveloperMessage(LoginVerifySMSActivity.this, true, response.body().getMessage());
                        showErrorAndReset(response.body().getMessage());
                    }
                } else {
                    // Covers non-2xx replies and empty bodies; the HTTP reason phrase goes only to
                    // the developer message, and the user gets the generic text.
                    DebugNotifier.showDeveloperMessage(LoginVerifySMSActivity.this, true, response.message());
                    showErrorAndReset(null);
                }
            }

            @Override
            public void onFailure(Call<VerifyResponseModel> call, Throwable e) {
                // onDestroy cancelled the call and the screen is gone.
                if (call.isCanceled()) {
                    return;
                }
                DebugNotifier.showDeveloperMessage(LoginVerifySMSActivity.this, true, "onFailure : " + e.getMessage());

                // Lookup, connect and timeout failures get the connection warning; every other
                // failure gets the generic text.
                if (e instanceof UnknownHostException || e instanceof ConnectException || e instanceof SocketTimeoutException) {
                    showErrorAndReset(getText(R.string.warning_connection_error).toString());
                } else {
                    showErrorAndReset(null);
                }
            }
        });
    }

    /**
     * Show message
     *
     * @param message
     */
    private void showMessage(String message) {
        // Null or empty falls back to the generic try-again text, e.g. a server reply with no
        // message.
        if (TextUtils.isEmpty(message)) {
            AppUtils.showToast(this, getText(R.string.warning_failed_try_again).toString());
        } else {
            AppUtils.showToast(this, message);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so no SMS can start a new request during teardown.
        SmsReceiver.unregister(this);
        if (verifyCall != null) {
            verifyCall.cancel();
        }
        // The delayed reset or completion step would touch the views cleared below.
        handler.removeCallbacksAndMessages(null);

        // Cleared views make the null checks in showErrorAndReset stop any late work.
        submitButton = null;
        codeEditText = null;

        super.onDestroy();
    }

    /**
     * Start activity.
     *
     * @param activity
     */
    public static void start(Activity activity, String message) {
        // The message is the format string read in onCreate; null shows no toast there.
        Intent intent = new Intent(activity, LoginVerifySMSActivity.class);
        intent.putExtra("param_message", message);
        activity.startActivity(intent);
    }
}
