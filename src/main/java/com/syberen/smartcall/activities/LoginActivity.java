/*
 * Takes an email address, checks it, and registers it with ActivationApi over Retrofit. The first
 * request carries an empty token; a 401 answer is retried once with the token from its header. A
 * status of 1 or more saves activation prefs and opens the verify screen after a short completion
 * delay, and every failure shows a toast after an equally long error delay. Email suggestions come
 * from the profile's contact data through a loader plus device account names, and onDestroy
 * cancels the request and any pending delayed steps.
 */
package com.syberen.smartcall.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Profile;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;

import com.dd.processbutton.iml.ActionProcessButton;
import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.model.RegisterResponseModel;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ActivationApi;
import unnamed.ActivationPrefs;
import unnamed.AccountUtils;
import unnamed.AppUtils;
import unnamed.DebugNotifier;

public class LoginActivity extends BaseActivity {
    private AppCompatAutoCompleteTextView emailField;
    private ActionProcessButton loginButton;
    private Context context;
    /**
     * The request in flight, kept so onDestroy can cancel it; login replaces it when it retries
     * with the token.
     */
    Call<RegisterResponseModel> loginCall;
    /**
     * Main-thread handler for the delayed error and completion steps; onDestroy removes everything
     * it still holds.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_layout);
        // With an account already present the screen closes before initViews, so the button, field
        // and email loader are never set up.
        if (AccountUtils.hasAccount(this)) {
            AppUtils.showToast(this, getText(R.string.only_one_account_able_to_login).toString());
            finish();
        } else {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            getSupportActionBar().setTitle(getText(R.string.smartx_login_toolbar_title));
            context = this;
            initViews();

            loginCall = null;
        }
    }

    private void initViews() {
        loginButton = (ActionProcessButton) findViewById(R.id.btnSignIn);
        emailField = (AppCompatAutoCompleteTextView) findViewById(R.id.email_edittext);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the previous error first means only the current validation result is
                // shown.
                emailField.setError(null);
                String emailString = emailField.getText().toString();
                if (TextUtils.isEmpty(emailString)) {
                    emailField.setError(getText(R.string.email_should_not_be_empty));
                } else if (!Patterns.EMAIL_ADDRESS.matcher(emailString).matches()) {
                    emailField.setError(getText(R.string.email_not_valid));
                } else {
                    //lock input area & login button when logging in
                    setLoading();
                    // The first request goes out with an empty token, and the 401 handling in
                    // login supplies the real one.
                    login("");
                }
            }
        });
        startEmailLoader();
    }

    private void startEmailLoader() {
        // Loader id 0 lets initLoader reuse this activity's existing loader instead of querying
        // again.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    /**
     * Locks input while the request runs; both delayed paths unlock it again.
     */
    private void setLoading() {
        loginButton.setEnabled(false);
        emailField.setEnabled(false);
        // The button's progress goes to 50 while waiting, 100 on completion, -10 on error, and
        // back to 0 when the error clears.
        loginButton.setProgress(50);
    }

    private void showError(String message) {
        if (TextUtils.isEmpty(message)) {
            AppUtils.showToast(this, getText(R.string.warning_failed_try_again).toString());
        } else {
            AppUtils.showToast(this, message);
        }
    }

    /**
     * The error look stays for the error_or_complete_show_time integer resource, in milliseconds,
     * before input is unlocked and the toast appears. A null or empty message falls back to the
     * generic warning in showError.
     */
    private void showErrorAfterDelay(final String message) {
        loginButton.setProgress(-10);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loginButton.setProgress(0);
                loginButton.setEnabled(true);
                emailField.setEnabled(true);
                //show toast
                showError(message);
            }
        }, getResources().getInteger(R.integer.error_or_complete_show_time));
    }

    /**
     * After the same delay as the error path, input is unlocked and then the action runs, which
     * may finish the screen.
     */
    private void completeAfterDelay(final Runnable action) {
        loginButton.setProgress(100);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loginButton.setEnabled(true);
                emailField.setEnabled(true);
                action.run();
            }
        }, getResources().getInteger(R.integer.error_or_complete_show_time));
    }

    //Login Section
    private void login(String token) {
        // register gets the token, the typed email and 0. Reading the field again still yields the
        // validated text because setLoading disabled it.
        loginCall = ActivationApi.getService(this).register(token, emailField.getText().toString(), 0);
        loginCall.enqueue(new Callback<RegisterResponseModel>() {
            @Override
            public void onResponse(Call<RegisterResponseModel> call, final Response<RegisterResponseModel> response) {
                // Sends the token-less first request again with the token from the "token" header.
                // A 401 to that retry is shown as an error below.
                if (response.code() == 401 && "".equals(token)) {
                    //if token is wrong or missed, auth error return
                    login(response.headers().get("token"));
                } else {
                    //auth ok, process results
                    if (response.isSuccessful() && response.body() != null) {
                        // Status 1 or above counts as success. The email is captured now, and
                        // after the completion delay it is saved with the verify flag and the
                        // welcome URL while the verify screen opens with the status and both
                        // messages.
                        if (response.body().getStatus() >= 1) {
                            final String email = emailField.getText().toString();
                            completeAfterDelay(new Runnable() {
                                @Override
                                public void run() {
                                    ActivationPrefs.setEmail(email);
                                    ActivationPrefs.setNeedVerify(true);
                                    LoginVerifyActivity.startVerify(LoginActivity.this, response.body().getStatus(),
                                            response.body().getMessage(), response.body().getOverrideMessage());
                                    ActivationPrefs.setWelcomePageUrl(response.body().getWebUrl());
                                    finish();
                                }
                            });

                        } else if (response.body().getStatus() <= -1) {
                            DebugNotifier.logAndShowDebugMessage(LoginActivity.this, true, response.body().getMessage());
                            showErrorAfterDelay(response.body().getMessage());
                        } else {
                            //other status numbers are unknown
                            DebugNotifier.logAndShowDebugMessage(LoginActivity.this, true, response.body().getMessage());
                            showErrorAfterDelay(response.body().getMessage());
                        }
                    } else {//response failed by server error
                        // Non-2xx responses other than the first 401, and empty bodies, log the
                        // message and error body and then show the generic warning.
                        DebugNotifier.logAndShowDebugMessage(LoginActivity.this, true, response.message());
                        DebugNotifier.logAndShowDebugMessage(LoginActivity.this, true, String.valueOf(response.errorBody()));
                        showErrorAfterDelay(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<RegisterResponseModel> call, Throwable t) {
                // onDestroy cancelled the call and the screen is gone.
                if (call.isCanceled()) {
                    return;
                }
                //request failed
                DebugNotifier.logAndShowDebugMessage(LoginActivity.this, true, "onFailure : " + t.getMessage());
                // An unknown host, refused connection or timeout gets the connection warning; any
                // other failure gets the generic one.
                if (t instanceof UnknownHostException || t instanceof ConnectException || t instanceof SocketTimeoutException) {
                    showErrorAfterDelay(getText(R.string.warning_connection_error).toString());
                } else {
                    showErrorAfterDelay(null);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (loginCall != null) {
            // Cancelling makes Retrofit deliver onFailure with isCanceled() true, which returns
            // before touching the views.
            loginCall.cancel();
        }
        // The delayed error or completion step would touch the views cleared below.
        handler.removeCallbacksAndMessages(null);
        loginButton = null;
        emailField = null;
        super.onDestroy();
    }

    /**
     * Loads the email rows of the device owner's profile, primary address first, to fill the
     * suggestion dropdown.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            return new CursorLoader(LoginActivity.this,
                    Uri.withAppendedPath(Profile.CONTENT_URI, Contacts.Data.CONTENT_DIRECTORY),
                    EmailQuery.PROJECTION,
                    // Select only email addresses.
                    Email.MIMETYPE +
                            " = ?", new String[]{Email.CONTENT_ITEM_TYPE},
                    // Show primary email addresses first. Note that there won't be
                    // a primary email address if the user hasn't specified one.
                    ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            List<String> emails = new ArrayList<>();
            // On an empty cursor moveToFirst leaves it after the last row, so the loop adds
            // nothing. Column 0 is Email.ADDRESS, taken from EmailQuery.PROJECTION.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                emails.add(cursor.getString(0));
                cursor.moveToNext();
            }
            //add account email
            try {
                // Device account names that are email addresses are appended unless the profile
                // rows already gave the same string. Any exception is caught so the profile emails
                // are still offered.
                Account[] accounts = AccountManager.get(LoginActivity.this).getAccounts();
                for (Account account : accounts) {
                    if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {//only take care of email address
                        if (!emails.contains(account.name)) {
                            emails.add(account.name);
                        }
                    }
                }
            } catch (Exception e) {
                // account emails are optional suggestions
            }
            populateEmailSuggestions(emails);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {

        }
    };

    private void populateEmailSuggestions(List<String> emails) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, emails);
        emailField.setAdapter(adapter);
    }

    interface EmailQuery {
        /**
         * The order matters because onLoadFinished reads the address by index 0.
         */
        String[] PROJECTION = {
                Email.ADDRESS,
                Contacts.Data.IS_PRIMARY
        };
    }
}
