/*
 * Collects the user's registration details on a form, checks them, and sends them to the
 * activation service. When the service accepts them, any pending in-app purchase is consumed
 * before the account is marked activated and the home screen opens. onCreate wires the pickers and
 * the submit button, and a valid submit locks the form and calls activate, whose callback routes
 * on the HTTP code and then on the body status. Billing setup starts in onCreate and sets
 * billingReady asynchronously, so activation can only complete if that setup has succeeded before
 * the server replies. Every non-success path ends in resetFormAfterError, and onDestroy cancels
 * the request and disposes billing.
 */
package com.syberen.smartcall.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.syberen.smartcall.R;
import com.syberen.smartcall.config.SmartXConstant;
import com.syberen.smartcall.core.BaseActivity;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dd.processbutton.iml.ActionProcessButton;
import com.syberen.smartcall.model.GenericResponseModel;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ActivationApi;
import unnamed.ActivationPrefs;
import unnamed.AppPreferences;
import unnamed.ActivityNavigator;
import unnamed.AppUtils;
import unnamed.BillingHelper;
import unnamed.BillingInventory;
import unnamed.BillingPurchase;
import unnamed.BillingResult;
import unnamed.DebugFlags;
import unnamed.DebugNotifier;
import unnamed.UiHelper;

public class ActivationActivity extends BaseActivity {

    /**
     * Kept so onDestroy can cancel the request in flight; it is replaced each time activate runs,
     * including the second call that carries a token.
     */
    Call<GenericResponseModel> activationCall;
    /**
     * Created in setupBilling and set to null in onDestroy, which is why the completion path
     * checks it for null before use.
     */
    BillingHelper billingHelper;
    /**
     * Holds the ten form fields. editText2 and editText6 carry a numeric code in their tag
     * alongside the text the user sees, and activate reads those tags.
     */
    UiHelper.EditTextHolder form;
    /**
     * When true, onCreate hides the ID number, ID type, expiry, birthplace, alternate contact and
     * mother-name rows, and validation skips them. Nothing in this class assigns it, so it stays
     * true.
     */
    boolean basicMode = true;

    /**
     * Written only by the billing setup callback. If the server answers status 1 while this is
     * still false, the form unlocks with a retry toast instead of completing.
     */
    boolean billingReady = false;

    /**
     * Its progress value shows the state of the request: locked, error or success. The lock and
     * unlock helpers also enable and disable it.
     */
    ActionProcessButton activateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_suggestion_complete_profile_dialog_content);

        // The home arrow enabled here is handled in onOptionsItemSelected, which turns it into a
        // back press.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getText(R.string.smartx_registration_toolbar_title));

        // Billing setup is asynchronous, so it starts before the form is wired to give it time to
        // finish before any server reply.
        setupBilling();


        // The numbered EditText slots of the holder map to fields in a fixed way, and every method
        // below passes them in the order 1 to 10. Keep that mapping in step everywhere.
        form = new UiHelper.EditTextHolder();
        form.editText1 = (EditText) findViewById(R.id.activation_name_edittext);
        form.editText5 = (EditText) findViewById(R.id.activation_address_edittext);
        form.editText6 = (EditText) findViewById(R.id.activation_gender_edittext);
        form.editText7 = (EditText) findViewById(R.id.activation_birthday_edittext);
        form.editText2 = (EditText) findViewById(R.id.activation_id_type_edittext);
        form.editText3 = (EditText) findViewById(R.id.activation_id_edittext);
        form.editText4 = (EditText) findViewById(R.id.activation_expired_edittext);
        form.editText8 = (EditText) findViewById(R.id.activation_birthplace_edittext);
        form.editText10 = (EditText) findViewById(R.id.activation_altcontact_edittext);
        form.editText9 = (EditText) findViewById(R.id.activation_mothername_edittext);

        // The parent view of each optional field is hidden, so the whole row disappears, not just
        // the input box.
        if (basicMode) {
            ((View) form.editText3.getParent()).setVisibility(View.GONE);
            ((View) form.editText2.getParent()).setVisibility(View.GONE);
            ((View) form.editText4.getParent()).setVisibility(View.GONE);
            ((View) form.editText8.getParent()).setVisibility(View.GONE);
            ((View) form.editText10.getParent()).setVisibility(View.GONE);
            ((View) form.editText9.getParent()).setVisibility(View.GONE);
        }


        // Both tags start as "-1" because activate runs Integer.parseInt on them. In basic mode
        // the ID type is never chosen, so "-1" is the value sent for it.
        form.editText2.setTag("-1");
        form.editText6.setTag("-1");

        // With TYPE_NULL and no focus, no keyboard opens; tapping the field only opens the chooser
        // dialog below.
        form.editText2.setInputType(InputType.TYPE_NULL);
        form.editText2.setFocusable(false);
        form.editText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(ActivationActivity.this)
                        .title(R.string.smartx_registration_id_type_chooser_title)
                        .items(R.array.smartx_id_type_string_array_in_registration)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // The number array and the string array are read as parallel lists
                                // indexed by which. Picking item 2, for example, shows strings[2]
                                // and stores numbers[2] as the tag. Both arrays must have the same
                                // length and order.
                                String[] numbers = getResources().getStringArray(R.array.smartx_id_type_number_array_in_registration);
                                String[] strings = getResources().getStringArray(R.array.smartx_id_type_string_array_in_registration);
                                form.editText2.setText(strings[which]);
                                form.editText2.setTag(numbers[which]);
                            }
                        })
                        .positiveText(android.R.string.ok)
                        .show();
            }
        });

        // The expiry field is read-only and filled only from a date picker.
        form.editText4.setInputType(InputType.TYPE_NULL);
        form.editText4.setFocusable(false);
        form.editText4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current date and has no limits.
                final Calendar c = Calendar.getInstance();

                new DatePickerDialog(ActivationActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months count from zero, hence the +1. Month and day are not
                        // zero-padded, so month index 0 and day 7 give "-1-7" at the end of the
                        // string.
                        form.editText4.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
            }
        });


        // The gender field works like the ID type field: a list dialog fills the text and a
        // parallel number array fills the tag.
        form.editText6.setInputType(InputType.TYPE_NULL);
        form.editText6.setFocusable(false);
        form.editText6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(ActivationActivity.this)
                        .title(R.string.smartx_registration_gender_chooser_title)
                        .items(R.array.smartx_gender_string_array_in_registration)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Same index pairing as the ID type arrays: the code at position
                                // which in the number array becomes the tag sent to the server.
                                String[] numbers = getResources().getStringArray(R.array.smartx_gender_number_array_in_registration);
                                String[] strings = getResources().getStringArray(R.array.smartx_gender_string_array_in_registration);
                                form.editText6.setText(strings[which]);
                                form.editText6.setTag(numbers[which]);
                            }
                        })
                        .positiveText(android.R.string.ok)
                        .show();
            }
        });


        // The birthday field is read-only and filled from a date picker with an upper limit.
        form.editText7.setInputType(InputType.TYPE_NULL);
        form.editText7.setFocusable(false);
        form.editText7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's starting year, month and day are read from c before c is shifted,
                // so the dialog opens on today.
                final Calendar c = Calendar.getInstance();

                DatePickerDialog dp = new DatePickerDialog(ActivationActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        form.editText7.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));

                // After the dialog is built, c moves back ten years and becomes the picker's
                // maximum date, so no birthday later than ten years before now can be chosen.
                c.add(Calendar.YEAR, -10);
                dp.getDatePicker().setMaxDate(c.getTime().getTime());
                dp.show();

            }
        });


        // Submit runs the checks below; only when all pass does it lock the form and start the
        // request.
        activateButton = (ActionProcessButton) findViewById(R.id.btnActivate);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Earlier errors are cleared first, so after this tap only the first failing field
                // shows an error.
                form.editText1.setError(null);
                form.editText2.setError(null);
                form.editText3.setError(null);
                form.editText4.setError(null);
                form.editText5.setError(null);
                form.editText6.setError(null);
                form.editText7.setError(null);
                form.editText8.setError(null);
                form.editText9.setError(null);
                form.editText10.setError(null);


                // Checks run in a fixed order and stop at the first failure, so one tap flags at
                // most one field. Each check with && !basicMode is skipped in basic mode, which
                // leaves only name, address, gender and birthday required there.
                if (form.editText1.getText().toString().isEmpty()) {
                    form.editText1.setError(getText(R.string.smartx_registration_warning_name_needed));
                } else if (form.editText2.getText().toString().isEmpty() && !basicMode) {
                    form.editText2.setError(getText(R.string.smartx_registration_warning_id_type_needed));
                } else if (form.editText3.getText().toString().isEmpty() && !basicMode) {
                    form.editText3.setError(getText(R.string.smartx_registration_warning_id_needed));
                } else if (form.editText4.getText().toString().isEmpty() && !basicMode) {
                    form.editText4.setError(getText(R.string.smartx_registration_warning_id_exp_needed));
                } else if (form.editText5.getText().toString().isEmpty()) {
                    form.editText5.setError(getText(R.string.smartx_registration_warning_address_needed));
                } else if (form.editText6.getText().toString().isEmpty()) {
                    form.editText6.setError(getText(R.string.smartx_registration_warning_gender_needed));
                } else if (form.editText7.getText().toString().isEmpty()) {
                    form.editText7.setError(getText(R.string.smartx_registration_warning_birth_day_needed));
                } else if (form.editText8.getText().toString().isEmpty() && !basicMode) {
                    form.editText8.setError(getText(R.string.smartx_registration_warning_birth_place_needed));
                } else if (form.editText9.getText().toString().isEmpty() && !basicMode) {
                    form.editText9.setError(getText(R.string.smartx_registration_warning_mother_name_needed));
                } else if (form.editText10.getText().toString().isEmpty() && !basicMode) {
                    form.editText10.setError(getText(R.string.smartx_registration_warning_alt_contact_needed));
                } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(form.editText10.getText().toString()).matches() && !basicMode) {
                    form.editText10.setError(getText(R.string.smartx_registration_warning_alt_contact_not_valid_email));
                } else {
                    // Locking first blocks double submits while the request runs. The empty token
                    // marks the first attempt, which the 401 branch in activate relies on.
                    lockForm(activateButton, form.editText1, form.editText2, form.editText3, form.editText4, form.editText5, form.editText6, form.editText7, form.editText8, form.editText9, form.editText10);
                    activate("");
                }

            }
        });

    }

    /**
     * Builds the billing helper with the public key from SmartXConstant and starts its
     * asynchronous setup; the outcome is recorded only in billingReady.
     */
    private void setupBilling() {


        billingHelper = new BillingHelper(ActivationActivity.this, SmartXConstant.getInstance().getPublicKey());
        if (billingHelper != null) {
            billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    // On failure billingReady stays false, so a later status 1 reply unlocks the
                    // form for retry instead of completing.
                    if (!result.isSuccess()) {
                        billingReady = false;
                        AppUtils.logError("smartcall-x", "In-app Billing setup failed: " + result);

                    } else {
                        billingReady = true;
                        AppUtils.logError("smartcall-x", "In-app Billing is set up OK");
                        // Extra billing logging is switched on only when DebugFlags reports a
                        // debug build.
                        if (DebugFlags.isDebug()) {
                            billingHelper.enableDebugLogging(true, "IAB");
                        }

                    }

                }
            });
        }

    }

    /**
     * Sends the user id, all ten form values and two strings stored under preference keys, which
     * default to "" when missing. The tags of editText2 and editText6 are parsed as integers, so
     * they must always hold numeric strings. token is captured by the callback to tell the first
     * attempt from the retry.
     */
    private void activate(String token) {
        activationCall = ActivationApi.getService(ActivationActivity.this).
                activate(token, ActivationPrefs.getUserId(), form.editText1.getText().toString(), Integer.parseInt(form.editText2.getTag().toString()), form.editText3.getText().toString(), form.editText4.getText().toString(), form.editText5.getText().toString(), Integer.parseInt(form.editText6.getTag().toString()), form.editText7.getText().toString(), form.editText8.getText().toString(), form.editText9.getText().toString(), form.editText10.getText().toString(),
                        AppPreferences.getInstance(ActivationActivity.this).getString("data_com.syberen.smartcall.activatenumbertest", ""),
                        AppPreferences.getInstance(ActivationActivity.this).getString("signature_com.syberen.smartcall.activatenumbertest", ""));

        // Retrofit runs the request in the background and delivers these callbacks on the main
        // thread, which is why they can touch views directly.
        activationCall.enqueue(new Callback<GenericResponseModel>() {
            @Override
            public void onResponse(Call<GenericResponseModel> call, Response<GenericResponseModel> response) {


                // A 401 to the token-less first request is retried once with the "token" header.
                if (response.code() == 401 && "".equals(token)) {

                    // The retry sends a non-empty token, so a second 401 falls through to the
                    // error branch below. If the header is missing, get returns null,
                    // "".equals(null) is false, and again the retry happens only once.
                    activate(response.headers().get("token"));

                } else {
                    if (response.isSuccessful() && response.body() != null) {

                        // Status values are tested in order: 1 completes, 10 opens SMS login, -5
                        // opens home with false, and any other value shows the server message and
                        // unlocks. Because -5 is tested before the <= -1 branch, it never reaches
                        // that branch.
                        if (response.body().getStatus() == 1) {

                            /*complete activation*/

                            if (billingHelper != null && billingReady) {
                                try {
                                    // The inventory query finds the purchase that must be consumed
                                    // before activation is recorded locally.
                                    billingHelper.queryInventoryAsync(new BillingHelper.OnInventoryFinishedListener() {
                                        @Override
                                        public void onQueryInventoryFinished(BillingResult result, BillingInventory inv) {


                                            if (result.isSuccess()) {
                                                // When the purchase for that product id is present
                                                // it is consumed first, and completion waits for the
                                                // consume callback.
                                                if (inv.hasPurchase("com.syberen.smartcall.activatenumbertest")) {

                                                    try {
                                                        billingHelper.consumeAsync(inv.getPurchase("com.syberen.smartcall.activatenumbertest"), new BillingHelper.OnConsumeFinishedListener() {
                                                            @Override
                                                            public void onConsumeFinished(BillingPurchase purchase, BillingResult result) {
                                                                if (result.isSuccess()) {
                                                                    AppUtils.logError("smartcall-x", "OnConsumeFinishedListener success");
                                                                    // Only a successful consume leads to
                                                                    // completeActivation; any failure leaves the
                                                                    // purchase in place and the form unlocked.
                                                                    completeActivation();

                                                                } else {
                                                                    AppUtils.logError("smartcall-x", "OnConsumeFinishedListener failure");
                                                                    AppUtils.logError("smartcall-x", result.getMessage());

                                                                    /*not consumed, unlock the form, for retry*/
                                                                    resetFormAfterError();

                                                                    AppUtils.showToast(ActivationActivity.this, getText(R.string.warning_activation_failed_try_again).toString());
                                                                }
                                                            }
                                                        });
                                                    } catch (BillingHelper.IabInProgressException e1) {
                                                        // The consume could not start because another
                                                        // billing operation was running; the user can retry
                                                        // after the form unlocks.
                                                        AppUtils.logError("smartcall-x", "IabAsyncInProgressException failure");
                                                        AppUtils.logError("smartcall-x", e1.getMessage());
                                                        /*consume could not be started, unlock the screen for retry*/
                                                        resetFormAfterError();
                                                        AppUtils.showToast(ActivationActivity.this, getText(R.string.warning_activation_failed_try_again).toString());
                                                    }
                                                } else {
                                                    /*tidak ada activation yang perlu di consume,
                                                     * maka buka akses
                                                     */
                                                    AppUtils.logError("smartcall-x", "ternyata purchase item sudah di consume, kok bisa??, let the user have access");
                                                    // When no such purchase is found, activation still
                                                    // completes because the server has already accepted
                                                    // it.
                                                    completeActivation();
                                                }
                                            } else {

                                                // The inventory query itself failed, so nothing was
                                                // consumed and the user is sent back to the form.
                                                AppUtils.logError("smartcall-x", result.getMessage());
                                                /*error result, unlock the screen for retry*/
                                                resetFormAfterError();
                                                AppUtils.showToast(ActivationActivity.this, getText(R.string.warning_activation_failed_try_again).toString());

                                            }
                                        }
                                    });
                                } catch (BillingHelper.IabInProgressException e) {
                                    // Thrown when another billing operation is already running, so
                                    // the inventory query never started.
                                    AppUtils.logError("smartcall-x", e.getMessage());
                                    /*inventory query could not be started, unlock the screen for retry*/
                                    resetFormAfterError();
                                    AppUtils.showToast(ActivationActivity.this, getText(R.string.warning_activation_failed_try_again).toString());
                                }
                            } else {
                                // Reached when setup failed or has not finished, or when the
                                // helper was already released.
                                AppUtils.logError("smartcall-x", "IAB not ready bro");
                                /*in app billing unavailable, unlock the screen for retry*/
                                resetFormAfterError();
                                AppUtils.showToast(ActivationActivity.this, getText(R.string.warning_activation_failed_try_again).toString());
                            }

                        } else if (response.body().getStatus() == 10) {
                            // The SMS login screen opens without unlocking the form or finishing
                            // this screen.
                            ActivityNavigator.getInstance().open(ActivationActivity.this,LoginSMSActivity.class);
                        } else if (response.body().getStatus() == -5) {
                            /*goto dashboard*/
                            HomeActivity.launchDefault(ActivationActivity.this, false, 0);
                        } else if (response.body().getStatus() <= -1) {

                            // Negative statuses other than -5 show the server message, both
                            // through the debug notifier and as a toast, and then unlock the form.
                            DebugNotifier.logAndShowDebugMessage(ActivationActivity.this, true, response.body().getMessage());
                            AppUtils.showToast(ActivationActivity.this, response.body().getMessage().toString());

                            resetFormAfterError();

                        } else {

                            // Any other status, such as 0 or 2, gets the same handling as the
                            // negative ones.
                            DebugNotifier.logAndShowDebugMessage(ActivationActivity.this, true, response.body().getMessage());
                            AppUtils.showToast(ActivationActivity.this, response.body().getMessage().toString());
                            resetFormAfterError();

                        }

                    } else {

                        // Non-2xx replies and empty bodies land here. That includes a 401 on the
                        // retried request, because token is no longer empty.
                        DebugNotifier.logAndShowDebugMessage(ActivationActivity.this, true, response.message());
                        DebugNotifier.logAndShowDebugMessage(ActivationActivity.this, true, String.valueOf(response.errorBody()));

                        // The toast shows the HTTP reason phrase, not the error body.
                        AppUtils.showToast(ActivationActivity.this, response.message());

                        resetFormAfterError();

                    }
                }


            }

            @Override
            public void onFailure(Call<GenericResponseModel> call, Throwable t) {

                // onDestroy cancelled the call and cleared the form.
                if (call.isCanceled()) {
                    // After onDestroy, form is null, so touching the fields here would fail.
                    return;
                }

                // Network or conversion failures show the throwable's message and unlock the form.
                AppUtils.showToast(ActivationActivity.this, t.getMessage());
                resetFormAfterError();

            }
        });
    }

    /**
     * Every failure path calls this, so it always returns the form to an editable state after the
     * error display time.
     */
    private void resetFormAfterError() {
        /*anything but success, unlock the form so that user can retry the activation process*/
        showErrorThenUnlock(ActivationActivity.this, activateButton, form.editText1, form.editText2, form.editText3, form.editText4, form.editText5, form.editText6, form.editText7, form.editText8, form.editText9, form.editText10);
    }

    /**
     * Shows the success state. After the display delay it records the activation, removes the two
     * stored strings that activate sends, opens home with true and finishes this screen.
     */
    private void completeActivation() {
        showSuccessThenRun(ActivationActivity.this, activateButton, form.editText1, form.editText2, form.editText3, form.editText4, form.editText5, form.editText6, form.editText7, form.editText8, form.editText9, form.editText10, new Runnable() {
            @Override
            public void run() {
                /*reset activation state, drop the stored purchase data and go to dashboard*/
                ActivationPrefs.setNeedFillDetail(false);
                // Together these three preference writes mark the account as activated and not
                // expired.
                ActivationPrefs.setActivated(1);
                ActivationPrefs.setExpired(0);

                // These are the same two keys that activate reads, so a later activation would
                // send "" for both.
                AppPreferences.getInstance(ActivationActivity.this).remove("data_com.syberen.smartcall.activatenumbertest");
                AppPreferences.getInstance(ActivationActivity.this).remove("signature_com.syberen.smartcall.activatenumbertest");


                HomeActivity.launchDefault(ActivationActivity.this,true,0);
                // Finishing here removes this screen from the back stack, so pressing back from
                // home does not return to the form.
                ActivationActivity.this.finish();
            }
        });
    }


    /**
     * Disables the button and every field, then sets a progress value between 0 and 100, which
     * ActionProcessButton shows as its in-progress state.
     */
    private void lockForm(final ActionProcessButton button
            , final EditText editText1
            , final EditText editText2
            , final EditText editText3
            , final EditText editText4
            , final EditText editText5
            , final EditText editText6
            , final EditText editText7
            , final EditText editText8
            , final EditText editText9
            , final EditText editText10) {
        button.setEnabled(false);
        editText2.setEnabled(false);
        editText3.setEnabled(false);
        editText4.setEnabled(false);
        editText5.setEnabled(false);
        editText6.setEnabled(false);
        editText7.setEnabled(false);
        editText8.setEnabled(false);
        editText1.setEnabled(false);
        editText9.setEnabled(false);
        editText10.setEnabled(false);
        button.setProgress(50);
    }


    /**
     * A negative progress value shows ActionProcessButton's error state. After
     * error_or_complete_show_time milliseconds the progress returns to 0 and the button and every
     * field are enabled again.
     */
    private void showErrorThenUnlock(final Context context
            , final ActionProcessButton button
            , final EditText editText1
            , final EditText editText2
            , final EditText editText3
            , final EditText editText4
            , final EditText editText5
            , final EditText editText6
            , final EditText editText7
            , final EditText editText8
            , final EditText editText9
            , final EditText editText10) {
        button.setProgress(-10);
        // new Handler() binds to the calling thread's looper, which is the main thread here, so
        // the delayed runnable can touch views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                button.setProgress(0);
                button.setEnabled(true);
                editText2.setEnabled(true);
                editText3.setEnabled(true);
                editText4.setEnabled(true);
                editText5.setEnabled(true);
                editText6.setEnabled(true);
                editText7.setEnabled(true);
                editText8.setEnabled(true);
                editText1.setEnabled(true);
                editText9.setEnabled(true);
                editText10.setEnabled(true);
            }
        }, context.getResources().getInteger(R.integer.error_or_complete_show_time));
    }


    /**
     * Sets progress to 100, the complete state. After the same display delay it re-enables the
     * button and fields, then runs onComplete on the main thread.
     */
    private void showSuccessThenRun(final Context context
            , final ActionProcessButton button
            , final EditText editText1
            , final EditText editText2
            , final EditText editText3
            , final EditText editText4
            , final EditText editText5
            , final EditText editText6
            , final EditText editText7
            , final EditText editText8
            , final EditText editText9
            , final EditText editText10
            , final Runnable onComplete) {


        button.setProgress(100);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                button.setEnabled(true);
                editText2.setEnabled(true);
                editText3.setEnabled(true);
                editText4.setEnabled(true);
                editText5.setEnabled(true);
                editText6.setEnabled(true);
                editText7.setEnabled(true);
                editText8.setEnabled(true);
                editText1.setEnabled(true);
                editText9.setEnabled(true);
                editText10.setEnabled(true);

                // onComplete runs last, after the fields are enabled, so it may finish the
                // activity without any later view work.
                onComplete.run();
            }
        }, context.getResources().getInteger(R.integer.error_or_complete_show_time));
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes onFailure see isCanceled and return early, since form is cleared just
        // below.
        if (activationCall != null) {
            activationCall.cancel();
            activationCall = null;
        }
        if (billingHelper != null) {
            try {
                // If a billing operation is still running, dispose throws IabInProgressException
                // and disposeWhenFinished is used instead; any other exception is printed and
                // ignored.
                billingHelper.dispose();
            } catch (BillingHelper.IabInProgressException e) {
                billingHelper.disposeWhenFinished();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        billingHelper = null;

        // Clearing the form is why the cancelled-call path in onFailure must return before using
        // it.
        form = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's home arrow behaves like the system back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Starts this screen with a plain intent and no extras; nothing is passed in.
     */
    public static void start(Context context) {
        final Intent intent = new Intent(context, ActivationActivity.class);
        context.startActivity(intent);
    }
}
