/*
 * Lets the user confirm an activation code, either typed in or taken from a matching incoming SMS,
 * by sending it with the stored user id to the activation service. On a success status it returns
 * the response's web URL to the caller as the activity result and finishes. A submit tap or a
 * matching SMS calls showLoading, which locks the inputs, and then verifyCode. verifyCode's
 * callback passes the outcome to showSuccess or showError, and each of these unlocks the inputs
 * after a delay set by a resource integer. The call field and the handler are shared with
 * onDestroy, which cancels the newest request, drops pending delayed steps and clears the views.
 */
package com.syberen.smartcall.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;
import com.dd.processbutton.iml.ActionProcessButton;
import com.syberen.smartcall.model.VerifyNumberResponseModel;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ActivationApi;
import unnamed.ActivationPrefs;
import unnamed.AppUtils;
import unnamed.DebugNotifier;
import unnamed.SmsListener;
import unnamed.SmsMessage;
import unnamed.SmsReceiver;

public class ActivationVerifyActivity extends BaseActivity {
    private ActionProcessButton submitButton;
    private AppCompatAutoCompleteTextView codeEditText;
    private Context context;
    /**
     * Holds the newest verify request so that onDestroy can cancel it; every verifyCode call, the
     * token retry included, replaces it.
     */
    Call<VerifyNumberResponseModel> call;
    /**
     * Posts the delayed success and error steps on the thread that created the activity; onDestroy
     * empties its queue.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation_verify_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getText(R.string.smartx_activ_verify_toolbar_title));
        context = this;
        bindViews();
        call = null;

        // Registered here and unregistered first thing in onDestroy; only received messages are
        // acted on, sent ones are ignored.
        SmsReceiver.register(this, new SmsListener() {
            @Override
            public void onSmsSent(SmsMessage message) {
            }

            @Override
            public void onSmsReceived(SmsMessage message) {
                // take the code only from an SMS whose sender matches the server's SMS sender, and
                // not while a submitted code is being checked (the inputs are disabled then)
                if (codeEditText.isEnabled() && message.getSender().matches("^(\\+62|62|0)" + ActivationPrefs.getListenSms().replace("+62", "") + "$")) {
                    // Keeps only the digits of the body, so "Code: 4821." fills the field with
                    // "4821".
                    codeEditText.setText(message.getBody().trim().replaceAll("[^\\d]", ""));
                    showLoading();
                    // An empty token marks the first attempt, which allows one retry with a
                    // server-issued token.
                    verifyCode("");
                }
            }
        });
    }

    /**
     * Closes the soft keyboard of whichever view has focus; does nothing when no view is focused.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retVal;

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(menuItem);
                break;
        }
        return retVal;
    }

    private void bindViews() {
        submitButton = (ActionProcessButton) findViewById(R.id.btnSubmit);
        codeEditText = (AppCompatAutoCompleteTextView) findViewById(R.id.code_edittext);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears an earlier error before checking again.
                codeEditText.setError(null);
                // Only empty text is rejected; any other text, non-digits included, is sent as
                // typed.
                if (TextUtils.isEmpty(codeEditText.getText().toString())) {
                    codeEditText.setError(getText(R.string.code_should_not_be_empty));
                } else {
                    showLoading();
                    verifyCode("");
                }
            }
        });
    }

    /**
     * Disabling the field also blocks the SMS listener, which acts only while the field is
     * enabled, so a second request cannot start while one is running.
     */
    private void showLoading() {
        this.submitButton.setEnabled(false);
        this.codeEditText.setEnabled(false);
        // 50 puts the button in its in-progress state; showError later sets a negative value and
        // showSuccess sets 100.
        this.submitButton.setProgress(50);
    }

    /**
     * Shows the error state at once, then after the delay resets the button to 0, unlocks the
     * inputs and shows the message, or a generic warning when the message is null or empty.
     */
    private void showError(final String message) {

        this.submitButton.setProgress(-10);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                submitButton.setProgress(0);
                submitButton.setEnabled(true);
                codeEditText.setEnabled(true);
                showToast(message);
            }
        }, getResources().getInteger(R.integer.error_or_complete_show_time));
    }


    /**
     * Shows the complete state, then after the same delay unlocks the inputs and runs the given
     * step on the handler's thread.
     */
    private void showSuccess(final Runnable success) {
        this.submitButton.setProgress(100);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                submitButton.setEnabled(true);
                codeEditText.setEnabled(true);
                success.run();
            }
        }, getResources().getInteger(R.integer.error_or_complete_show_time));
    }

    /**
     * The first attempt passes an empty token. A 401 to it issues one more request with the
     * "token" header from that response (a missing header gives null); a 401 to that retry is
     * shown as a failed response.
     */
    private void verifyCode(String token) {
        call = ActivationApi.getService(this).verifyNumber(
                token,
                ActivationPrefs.getUserId(),
                codeEditText.getText().toString()
        );

        call.enqueue(new Callback<VerifyNumberResponseModel>() {
            @Override
            public void onResponse(Call<VerifyNumberResponseModel> call, final Response<VerifyNumberResponseModel> response) {
                if (response.code() == 401 && "".equals(token)) {
                    // retry with the token returned in the response header
                    String newToken = response.headers().get("token");
                    verifyCode(newToken);
                } else {
                    if (response.isSuccessful() && response.body() != null) {
                        // A status of 1 or more counts as success and -1 or less as a server
                        // error; 0 falls to the last branch, which is handled the same way as a
                        // server error.
                        if (response.body().getStatus() >= 1) {
                            // success verify
                            showSuccess(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    // The caller reads the page URL from this extra when it
                                    // receives RESULT_OK.
                                    intent.putExtra("param_success_page_url", response.body().getWebUrl());
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                        } else if (response.body().getStatus() <= -1) {
                            //응답 성공이나 서버로 부터 오류 반환 시 
                            DebugNotifier.logAndShowDebugMessage(ActivationVerifyActivity.this, true, response.body().getMessage());
                            showError(response.body().getMessage());
                        } else {
                            DebugNotifier.logAndShowDebugMessage(ActivationVerifyActivity.this, true, response.body().getMessage());
                            showError(response.body().getMessage());
                        }
                    } else {
                        // failed response
                        DebugNotifier.logAndShowDebugMessage(ActivationVerifyActivity.this, true, response.message());
                        DebugNotifier.logAndShowDebugMessage(ActivationVerifyActivity.this, true, String.valueOf(response.errorBody()));
                        // Passing null makes showToast fall back to the generic try-again warning.
                        showError(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<VerifyNumberResponseModel> call, Throwable e) {
                // onDestroy cancelled the call and cleared the views.
                if (call.isCanceled()) {
                    return;
                }
                //응답 실패 시
                DebugNotifier.logAndShowDebugMessage(ActivationVerifyActivity.this, true, "onFailure : " + e.getMessage());
                // These three exceptions cover an unresolved host, a refused connection and a
                // timeout, which are all shown as a connection problem.
                if (e instanceof UnknownHostException || e instanceof ConnectException || e instanceof SocketTimeoutException) {
                    // 서버연결 오류, 인터넷 연결 상태 좋지 않음
                    showError(getText(R.string.warning_connection_error).toString());
                } else {
                    showError(null);
                }
            }
        });
    }

    /**
     * Empty or null messages are replaced by the generic try-again string, so a toast is always
     * shown.
     */
    private void showToast(String message) {
        if (TextUtils.isEmpty(message)) {
            AppUtils.showToast(this, getText(R.string.warning_failed_try_again).toString());
        } else {
            AppUtils.showToast(this, message);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps an SMS from reaching the field after it is set to null below.
        SmsReceiver.unregister(this);
        if (call != null) {
            // The cancelled call ends in onFailure, which returns early without touching the
            // views.
            call.cancel();
        }
        // The delayed error or success step would touch the views cleared below.
        handler.removeCallbacksAndMessages(null);
        submitButton = null;
        codeEditText = null;
        super.onDestroy();
    }
}
