/*
 * Collects a phone number with a country dial-code prefix, confirms it in a dialog and asks the
 * activation service to send an SMS code to it. A sign-in click builds the full number. startLogin
 * locks the inputs and calls requestSmsCode, whose Retrofit callback does one of three things: it
 * retries once with a token, hands off to LoginVerifySMSActivity on success, or routes errors
 * through showErrorAndReset. signInButton and numberField are shared by the progress helpers and
 * are assigned only when no account is logged in. The pending call is kept in smsRequest so
 * onDestroy can cancel it.
 */
package com.syberen.smartcall.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dd.processbutton.iml.ActionProcessButton;
import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.model.RegisterSMSResponseModel;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.AccountUtils;
import unnamed.ActivationApi;
import unnamed.ActivationPrefs;
import unnamed.AppUtils;
import unnamed.Country;
import unnamed.CountryPicker;
import unnamed.CountryPickerListener;
import unnamed.DebugNotifier;

public class LoginSMSActivity extends BaseActivity {

    private Context activityContext;
    /**
     * Holds the most recent SMS request. A token retry reassigns it, so onDestroy cancels only the
     * latest call.
     */
    Call<RegisterSMSResponseModel> smsRequest;

    /**
     * Assigned only in onCreate's not-logged-in branch; both stay null when the activity finishes
     * at once because an account is already logged in.
     */
    EditText numberField = null;
    ActionProcessButton signInButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_sms_layout);

        // Only one account may be logged in, so an existing login shows a toast and closes this
        // screen before any view is wired.
        if (AccountUtils.isLoggedIn(this)) {
            AppUtils.showToast(this, getText(R.string.only_one_account_able_to_login).toString());
            finish();
        } else {

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            getSupportActionBar().setTitle(getText(R.string.smartx_login_toolbar_title));

            // Kept for the e-mail button's listener, where `this` would refer to the anonymous
            // class.
            activityContext = this;

            smsRequest = null;

            final EditText countryNameField = (EditText) findViewById(R.id.countryName);
            final EditText prefixCodeField = (EditText) findViewById(R.id.prefixCode);

            numberField = (EditText) findViewById(R.id.numberField);

            signInButton = (ActionProcessButton) findViewById(R.id.btnSignIn);

            final CountryPicker countryPicker = CountryPicker.newInstance("Select country");
            countryPicker.setStyle(CountryPicker.STYLE_NORMAL, R.style.AppSmartCallPreferenceTheme);

            // The default country fills both fields before the user picks anything.
            Country country = countryPicker.getDefaultCountry(this);
            countryNameField.setText(country.getName());
            prefixCodeField.setText(country.getDialCode());

            // A pick overwrites the country name and dial code and closes the picker dialog; the
            // number field keeps its text.
            countryPicker.setListener(new CountryPickerListener() {
                @Override
                public void onCountrySelected(String name, String code, String dialCode, int flagDrawableResId) {
                    countryNameField.setText(name);
                    prefixCodeField.setText(dialCode);
                    countryPicker.dismiss();
                }
            });

            // Tapping the country name opens the picker as a dialog fragment under the tag
            // COUNTRY_PICKER.
            countryNameField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                }
            });

            // The e-mail sign-in is the other way in.
            findViewById(R.id.email_login_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(activityContext, LoginActivity.class));
                }
            });

            numberField.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Enables sign-in once the prefix and number together reach 10 characters. A
                    // 3-character prefix such as "+62" needs 7 digits, while 6 digits give 9 and
                    // leave the button off. The check runs only on number edits, so a new
                    // country's prefix length counts from the next keystroke.
                    if ((charSequence.length() + prefixCodeField.length()) >= 10) {
                        signInButton.setEnabled(true);
                    } else {
                        signInButton.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The number sent is the plain concatenation of the prefix and number texts
                    // with no separator: "+44" and "7700" give "+447700".
                    final String phoneNumber = prefixCodeField.getText().toString() + numberField.getText().toString();

                    // The confirmation text is a resource format string filled with the full
                    // number. OK starts the login, and the edit button does nothing, which leaves
                    // the fields as they are for correction.
                    String userInputText = String.format(getText(R.string.smartx_login_sms_ok_confirmation).toString(),phoneNumber);
                    AppUtils.showDialogWithTwoButtons(LoginSMSActivity.this,
                            null,
                            userInputText,
                            getText(R.string.ok).toString(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    startLogin(phoneNumber);
                                }
                            },
                            getText(R.string.edit_text).toString(),
                            new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                }
            });
        }
    }

    /**
     * Locks the inputs before the network call so the number cannot change or be sent again while
     * the request runs.
     */
    private void startLogin(final String phoneNumber) {

        showProgress();

        // The first request always goes without a token. A 401 reply supplies one, and
        // requestSmsCode repeats the call with it once.
        requestSmsCode("", phoneNumber); // 1st call NO token
    }

    /**
     * Disables input and sets the button to progress 50, its in-progress state; showErrorAndReset
     * or showSuccessThen undo this.
     */
    private void showProgress(){
        signInButton.setEnabled(false);
        numberField.setEnabled(false);
        signInButton.setProgress(50);
    }

    /**
     * Falls back to the generic retry warning for a null or empty message, which is how callers
     * ask for the default text.
     */
    private void showMessage(String message){
        if (TextUtils.isEmpty(message)){
            AppUtils.showToast(LoginSMSActivity.this,
                    LoginSMSActivity.this.getText(R.string.warning_failed_try_again).toString());
        } else {
            AppUtils.showToast(LoginSMSActivity.this, message);
        }
    }

    /**
     * Shows the button's error state (negative progress) for error_or_complete_show_time
     * milliseconds. It then returns the button to 0, re-enables input and toasts the message.
     */
    private void showErrorAndReset(final String message){

        // signInButton is null when onCreate finished early for a logged-in account, so there is
        // nothing to reset.
        if (signInButton != null) {

            signInButton.setProgress(-10);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoginSMSActivity.this.signInButton.setProgress(0);     // go back at the beginning
                    LoginSMSActivity.this.signInButton.setEnabled(true);
                    if (numberField != null) {
                        LoginSMSActivity.this.numberField.setEnabled(true);
                    }

                    showMessage(message);

                }
            }, getResources().getInteger(R.integer.error_or_complete_show_time));
        }
    }

    /**
     * Shows the complete state (100) for the same delay, re-enables the inputs, then runs the
     * follow-up.
     */
    private void showSuccessThen(final Runnable runnable) {

        signInButton.setProgress(100);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                LoginSMSActivity.this.signInButton.setEnabled(true);
                LoginSMSActivity.this.numberField.setEnabled(true);

                runnable.run();
            }
        }, getResources().getInteger(R.integer.error_or_complete_show_time));
    }

    /**
     * A 401 reply to the token-less first call re-issues it once with the token from the
     * response's "token" header; a 401 to that retry shows the generic message. Body
     * status >= 1 is success, while 0 and negative values are errors. A non-2xx reply or an empty
     * body shows the generic message.
     */
    private void requestSmsCode(String token, final String phone) {

        smsRequest = ActivationApi.getService(this).registerSms(token, phone, 0);
        smsRequest.enqueue(new Callback<RegisterSMSResponseModel>() {

            @Override
            public void onResponse(Call<RegisterSMSResponseModel> call, final Response<RegisterSMSResponseModel> response) {

                // Comparing the token with "" is what limits the retry to one, because the retry
                // always passes the header token.
                if (response.code() == 401 && "".equals(token)) {

                    LoginSMSActivity.this.requestSmsCode(response.headers().get("token"), phone);

                } else if (response.isSuccessful() && response.body() != null) {

                    if (response.body().getStatus() >= 1) {


                        showSuccessThen(new Runnable() {
                            @Override
                            public void run() {

                                // Stores the number and flags for later steps, opens the SMS
                                // verify screen with the server's message, saves the welcome URL,
                                // then closes this screen.
                                ActivationPrefs.setSimNumber(phone);
                                ActivationPrefs.setNeedVerify(true);
                                ActivationPrefs.setListenSms(response.body().getListenSMS());
                                LoginVerifySMSActivity.start(LoginSMSActivity.this, response.body().getMessage());
                                ActivationPrefs.setWelcomePageUrl(response.body().getWebUrl());
                                LoginSMSActivity.this.finish();
                            }
                        });

                    } else if (response.body().getStatus() <= -1) {

                        DebugNotifier.showDeveloperMessage(LoginSMSActivity.this,
                                true, response.body().getMessage());

                        // A status of -1 or below toasts the server message now and again when the
                        // reset runs, while status 0 gets only the delayed message.
                        AppUtils.showToast(LoginSMSActivity.this,
                                response.body().getMessage());

                        showErrorAndReset(response.body().getMessage());

                    } else {

                        DebugNotifier.showDeveloperMessage(LoginSMSActivity.this,
                                true, response.body().getMessage());

                        showErrorAndReset(response.body().getMessage());
                    }
                } else {

                    // HTTP errors, including a second 401, send the status text only to the
                    // developer notifier; the user gets the generic warning.
                    DebugNotifier.showDeveloperMessage(LoginSMSActivity.this,
                            true, response.message());

                    showErrorAndReset(null);
                }

            }

            @Override
            public void onFailure(Call<RegisterSMSResponseModel> call, Throwable t) {

                DebugNotifier.showDeveloperMessage(LoginSMSActivity.this,
                        true, "onFailure : " + t.getMessage());

                // DNS, refused-connection and timeout failures get the connection warning; any
                // other failure gets the generic one.
                if (t instanceof UnknownHostException || t instanceof ConnectException || t instanceof SocketTimeoutException) {

                    showErrorAndReset(
                            LoginSMSActivity.this.getText(R.string.warning_connection_error).toString());

                } else {
                    showErrorAndReset(null);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {

        // Cancels the pending HTTP request when the screen is destroyed.
        if (smsRequest != null) {
            smsRequest.cancel();
        }

        super.onDestroy();
    }

    /**
     * Starts this screen as the root of a fresh task. NEW_TASK with CLEAR_TASK removes the
     * activities already in the task, so back does not return to them.
     */
    public static void launch(Context context) {
        Intent i = new Intent(context, LoginSMSActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(i);
    }
}
