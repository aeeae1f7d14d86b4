/*
 * Collects registration details, checks them in a fixed order, sends them through ActivationApi
 * and returns RESULT_OK with the SKU when the server accepts them. Choice fields (ID type, gender,
 * expiry, birthday) open pickers instead of a keyboard; ID type and gender keep a display label as
 * text and a numeric code as the view tag, and the codes are parsed into the request. Name,
 * address, birthday and alternate contact are kept as a draft in AppPreferences, with gender saved
 * on selection and the rest on a valid submit; the draft is restored in onCreate and cleared on
 * success. While a request runs the fields and button are locked, resetForm or finishWithResult
 * unlock them after a delay, and onDestroy cancels the pending call.
 */
package com.syberen.smartcall.activities;

import android.app.Activity;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;

import com.syberen.smartcall.R;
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
import unnamed.ActivityNavigator;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BillingHelper;
import unnamed.DebugNotifier;
import unnamed.UiHelper;

public class Activation2Activity extends BaseActivity
{
    /**
     * While true, the ID type, ID number, expiry, birthplace and mother name rows are hidden and
     * their emptiness checks are skipped; they are still sent, as empty text and an ID type of -1.
     */
    boolean hideOptionalFields = true;

    /**
     * Field numbers do not follow screen order: 1 name, 2 ID type, 3 ID number, 4 expiry, 5
     * address, 6 gender, 7 birthday, 8 birthplace, 9 mother name, 10 alternate contact.
     */
    UiHelper.EditTextHolder form;
    ActionProcessButton submitButton;
    /**
     * Kept so onDestroy can cancel it; the retry in onResponse overwrites it with the new call.
     */
    Call<GenericResponseModel> activationCall;
    /**
     * Disposed in onDestroy when set.
     */
    BillingHelper pendingTask;
    boolean isSubmitting = false;

    // Extras...
    private String sku;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_suggestion_complete_profile_dialog_content);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getText(R.string.smartx_registration_toolbar_title));

        // Empty when the extra is absent; it is passed back untouched in the result intent.
        sku = AppUtils.getStringExtra(getIntent(), "param_sku", "");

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

        if(hideOptionalFields)
        {
            ((View) form.editText3.getParent()).setVisibility(View.GONE);
            ((View) form.editText2.getParent()).setVisibility(View.GONE);
            ((View) form.editText4.getParent()).setVisibility(View.GONE);
            ((View) form.editText8.getParent()).setVisibility(View.GONE);
            ((View) form.editText9.getParent()).setVisibility(View.GONE);
        }

        // These -1 placeholders give Integer.parseInt in submitActivation a number before any
        // choice is made; ID type keeps -1 while its row is hidden.
        form.editText2.setTag("-1");
        form.editText6.setTag("-1");

        // TYPE_NULL plus no focus means a tap brings up no keyboard and only reaches the click
        // listener; expiry, gender and birthday use the same setup.
        form.editText2.setInputType(InputType.TYPE_NULL);
        form.editText2.setFocusable(false);
        form.editText2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new MaterialDialog.Builder(Activation2Activity.this)
                        .title(R.string.smartx_registration_id_type_chooser_title)
                        .items(R.array.smartx_id_type_string_array_in_registration)
                        .itemsCallback(new MaterialDialog.ListCallback()
                        {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                            {
                                // The number and string arrays are parallel: position which picks
                                // the label shown and the code kept in the tag, so both arrays
                                // need the same length and order.
                                String[] numbers = getResources().getStringArray(R.array.smartx_id_type_number_array_in_registration);
                                String[] strings = getResources().getStringArray(R.array.smartx_id_type_string_array_in_registration);

                                form.editText2.setText(strings[which]);
                                form.editText2.setTag(numbers[which]);
                            }
                        }).positiveText(android.R.string.ok)
                        .show();
            }
        });

        form.editText4.setInputType(InputType.TYPE_NULL);
        form.editText4.setFocusable(false);
        form.editText4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Calendar cal = Calendar.getInstance();
                DatePickerDialog dp = new DatePickerDialog(Activation2Activity.this, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day)
                    {
                        // Calendar months are zero-based, hence the +1: a month value of 2 is
                        // written as 3, and single-digit months and days are not zero-padded.
                        form.editText4.setText(year + "-" + (month + 1) + "-" + day);
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dp.show();
            }
        });

        form.editText6.setInputType(InputType.TYPE_NULL);
        form.editText6.setFocusable(false);
        form.editText6.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new MaterialDialog.Builder(Activation2Activity.this)
                        .title(R.string.smartx_registration_gender_chooser_title)
                        .items(R.array.smartx_gender_string_array_in_registration)
                        .itemsCallback(new MaterialDialog.ListCallback()
                        {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                            {
                                // Same parallel-array rule as the ID type chooser.
                                String[] numbers = getResources().getStringArray(R.array.smartx_gender_number_array_in_registration);
                                String[] strings = getResources().getStringArray(R.array.smartx_gender_string_array_in_registration);

                                form.editText6.setText(strings[which]);
                                form.editText6.setTag(numbers[which]);

                                // The list index is stored rather than the code, so restoreDraft
                                // can rebuild both text and tag from it.
                                saveGender(which);
                            }
                        }).positiveText(android.R.string.ok)
                        .show();
            }
        });

        form.editText7.setInputType(InputType.TYPE_NULL);
        form.editText7.setFocusable(false);
        form.editText7.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Calendar cal = Calendar.getInstance();
                DatePickerDialog dp = new DatePickerDialog(Activation2Activity.this, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day)
                    {
                        form.editText7.setText(year + "-" + (month + 1) + "-" + day);
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                // cal was already read for the dialog's initial values, so moving it back ten
                // years only sets the cap: the latest selectable birthday is exactly ten years
                // before today.
                cal.add(Calendar.YEAR, -10);
                dp.getDatePicker().setMaxDate(cal.getTime().getTime());
                dp.show();
            }
        });

        submitButton = (ActionProcessButton) findViewById(R.id.btnActivate);
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Errors left from an earlier attempt are cleared first, so after this click at
                // most one field shows an error.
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

                // One else-if chain, so only the first failing field is flagged: with name and
                // address both empty, only name gets an error. Checks for hidden rows are skipped
                // while hideOptionalFields is true.
                if (form.editText1.getText().toString().isEmpty())
                {
                    form.editText1.setError(getText(R.string.smartx_registration_warning_name_needed));
                }
                else if(form.editText2.getText().toString().isEmpty() && !hideOptionalFields)
                {
                    form.editText2.setError(getText(R.string.smartx_registration_warning_id_type_needed));
                }
                else if(form.editText3.getText().toString().isEmpty() && !hideOptionalFields)
                {
                    form.editText3.setError(getText(R.string.smartx_registration_warning_id_needed));
                }
                else if(form.editText4.getText().toString().isEmpty() && !hideOptionalFields)
                {
                    form.editText4.setError(getText(R.string.smartx_registration_warning_id_exp_needed));
                }
                else if(form.editText5.getText().toString().isEmpty())
                {
                    form.editText5.setError(getText(R.string.smartx_registration_warning_address_needed));
                }
                else if(form.editText6.getText().toString().isEmpty())
                {
                    form.editText6.setError(getText(R.string.smartx_registration_warning_gender_needed));
                }
                else if(form.editText7.getText().toString().isEmpty())
                {
                    form.editText7.setError(getText(R.string.smartx_registration_warning_birth_day_needed));
                }
                else if(form.editText8.getText().toString().isEmpty() && !hideOptionalFields)
                {
                    form.editText8.setError(getText(R.string.smartx_registration_warning_birth_place_needed));
                }
                else if(form.editText9.getText().toString().isEmpty() && !hideOptionalFields)
                {
                    form.editText9.setError(getText(R.string.smartx_registration_warning_mother_name_needed));
                }
                else if(form.editText10.getText().toString().isEmpty())
                {
                    form.editText10.setError(getText(R.string.smartx_registration_warning_alt_contact_needed));
                }
                else if(!Patterns.EMAIL_ADDRESS.matcher(form.editText10.getText().toString()).matches())
                {
                    form.editText10.setError(getText(R.string.smartx_registration_warning_alt_contact_not_valid_email));
                }
                else
                {
                    // Saved before sending, so the entries survive a failed request or leaving the
                    // screen.
                    saveDraft();

                    // Disables every field and the button and sets progress 50 until resetForm or
                    // finishWithResult re-enables them.
                    lockFields(submitButton, form.editText1, form.editText2, form.editText3, form.editText4, form.editText5,
                            form.editText6, form.editText7, form.editText8, form.editText9, form.editText10);

                    // The first attempt always carries an empty token; onResponse uses that empty
                    // value to decide whether a 401 may be retried.
                    submitActivation("");
                }
            }
        });

        restoreDraft();
    }

    private void saveGender(int index)
    {
        // Written at once on selection, so gender is kept even if the user never submits.
        AppPreferences.getInstance(this).putInt("param_activation_gender", index);
    }

    private void saveDraft()
    {
        AppPreferences.getInstance(this).putString("param_activation_name", form.editText1.getText().toString());
        AppPreferences.getInstance(this).putString("param_activation_address", form.editText5.getText().toString());
        AppPreferences.getInstance(this).putString("param_activation_birth", form.editText7.getText().toString());
        AppPreferences.getInstance(this).putString("param_activation_altcontact", form.editText10.getText().toString());
    }

    /**
     * Runs at the end of onCreate, after the listeners are attached; a missing key gives empty
     * text.
     */
    private void restoreDraft()
    {
        form.editText1.setText(AppPreferences.getInstance(this).getString("param_activation_name", ""));
        form.editText5.setText(AppPreferences.getInstance(this).getString("param_activation_address", ""));
        form.editText7.setText(AppPreferences.getInstance(this).getString("param_activation_birth", ""));
        form.editText10.setText(AppPreferences.getInstance(this).getString("param_activation_altcontact", ""));

        String[] numbers = getResources().getStringArray(R.array.smartx_gender_number_array_in_registration);
        String[] strings = getResources().getStringArray(R.array.smartx_gender_string_array_in_registration);

        int genderIndex = AppPreferences.getInstance(this).getInt("param_activation_gender", -1);
        // The -1 default, or an index outside the current array, leaves gender empty with its -1
        // tag.
        if(genderIndex >= 0 && genderIndex < numbers.length)
        {
            form.editText6.setText(strings[genderIndex]);
            form.editText6.setTag(numbers[genderIndex]);
        }
    }

    /**
     * Static, so it can be called without an instance; it removes all five keys written by
     * saveDraft and saveGender.
     */
    public static void clearDraft(Context context)
    {
        AppPreferences.getInstance(context).remove("param_activation_name");
        AppPreferences.getInstance(context).remove("param_activation_address");
        AppPreferences.getInstance(context).remove("param_activation_birth");
        AppPreferences.getInstance(context).remove("param_activation_gender");
        AppPreferences.getInstance(context).remove("param_activation_altcontact");
    }

    /**
     * Sends the text fields as entered and the ID type and gender tags parsed to ints, plus the
     * user id and two values stored under the activatenumbertest keys. The call is assigned before
     * enqueue so onDestroy can cancel it.
     */
    private void submitActivation(String authToken)
    {
        activationCall = ActivationApi
                .getService(this)
                .activate(
                    authToken,
                    ActivationPrefs.getUserId(),
                    form.editText1.getText().toString(),
                    Integer.parseInt(form.editText2.getTag().toString()),
                    form.editText3.getText().toString(),
                    form.editText4.getText().toString(),
                    form.editText5.getText().toString(),
                    Integer.parseInt(form.editText6.getTag().toString()),
                    form.editText7.getText().toString(),
                    form.editText8.getText().toString(),
                    form.editText9.getText().toString(),
                    form.editText10.getText().toString(),
                    AppPreferences.getInstance(this).getString("data_com.syberen.smartcall.activatenumbertest", ""),
                    AppPreferences.getInstance(this).getString("signature_com.syberen.smartcall.activatenumbertest", "")
                );

        activationCall.enqueue(new Callback<GenericResponseModel>()
        {
            @Override
            public void onResponse(Call<GenericResponseModel> call, Response<GenericResponseModel> response)
            {
                // Unauthorized detected, do re-attempt automatically, once: a 401 to the retry ends
                // in the error branch below.
                if (response.code() == 401 && "".equals(authToken))
                {
                    // The new call replaces activationCall, so a cancel in onDestroy also reaches
                    // the retry.
                    submitActivation(response.headers().get("token"));
                }
                else if(response.isSuccessful() && response.body() != null)
                {
                    // Status 1 finishes with RESULT_OK. Statuses 10 and -5 open other screens
                    // without unlocking the form. -6 unlocks the form and toasts the server
                    // message. Every other status also shows the message as a developer message.
                    if (response.body().getStatus() == 1)
                    {
                        finishWithResult();
                    }
                    else if (response.body().getStatus() == 10)
                    {
                        ActivityNavigator.getInstance().open(Activation2Activity.this, LoginSMSActivity.class);
                    }
                    else if (response.body().getStatus() == -5)
                    {
                        HomeActivity.launchDefault(Activation2Activity.this, false, 0);
                    }
                    else if(response.body().getStatus() == -6)
                    {
                        resetForm();
                        AppUtils.showToast(Activation2Activity.this, response.body().getMessage());
                    }
                    else if(response.body().getStatus() <= -1)
                    {
                        DebugNotifier.showDeveloperMessage(Activation2Activity.this, true, response.body().getMessage());
                        AppUtils.showToast(Activation2Activity.this, response.body().getMessage());
                        resetForm();
                    }
                    else
                    {
                        DebugNotifier.showDeveloperMessage(Activation2Activity.this, true, response.body().getMessage());
                        AppUtils.showToast(Activation2Activity.this, response.body().getMessage());
                        resetForm();
                    }
                }
                else
                {
                    // Reached for HTTP errors (a 401 only on the retry) and for successful replies
                    // with no body.
                    DebugNotifier.showDeveloperMessage(Activation2Activity.this, true, response.message());
                    // The error body goes through String.valueOf, so a missing body is shown as
                    // "null".
                    DebugNotifier.showDeveloperMessage(Activation2Activity.this, true, String.valueOf(response.errorBody()));
                    AppUtils.showToast(Activation2Activity.this, response.message());
                    resetForm();
                }
            }

            @Override
            public void onFailure(Call<GenericResponseModel> call, Throwable t)
            {
                // onDestroy cancelled the call and cleared the form.
                if (call.isCanceled())
                {
                    return;
                }

                AppUtils.showToast(Activation2Activity.this, t.getMessage());
                resetForm();
            }
        });
    }

    private void hideKeyboard()
    {
        // The window token comes from the focused view, so nothing happens when no view has focus.
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Used on every failure path: it shows the error state, then re-enables input after the
     * configured delay.
     */
    private void resetForm()
    {
        unlockFieldsDelayed(this, submitButton, form.editText1, form.editText2, form.editText3, form.editText4, form.editText5,
                form.editText6, form.editText7, form.editText8, form.editText9, form.editText10);
    }

    /**
     * Shows completion and waits the same delay. It then clears the draft, the only place a
     * successful submit does so, and returns RESULT_OK carrying the SKU.
     */
    private void finishWithResult()
    {
        unlockThen(this, submitButton, form.editText1, form.editText2, form.editText3, form.editText4, form.editText5,
                form.editText6, form.editText7, form.editText8, form.editText9, form.editText10, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        clearDraft(Activation2Activity.this);

                        Intent intent = new Intent();
                        intent.putExtra("param_sku", sku);

                        Activation2Activity.this.setResult(Activity.RESULT_OK, intent);
                        Activation2Activity.this.finish();
                    }
                });
    }

    /**
     * Parameters are positional and both callers pass the form fields in this order. The progress
     * value 50 shows the button's in-progress state.
     */
    private void lockFields(ActionProcessButton submit, EditText name, EditText idType, EditText idNumber,
                            EditText idExpired, EditText address, EditText gender, EditText birthDay,
                            EditText birthPlace, EditText motherName, EditText alternateContact)
    {
        submit.setEnabled(false);
        idType.setEnabled(false);
        idNumber.setEnabled(false);
        idExpired.setEnabled(false);
        address.setEnabled(false);
        gender.setEnabled(false);
        name.setEnabled(false);
        birthDay.setEnabled(false);
        birthPlace.setEnabled(false);
        motherName.setEnabled(false);
        alternateContact.setEnabled(false);
        submit.setProgress(50);
    }

    private void unlockFieldsDelayed(final Context context, final ActionProcessButton submit, final EditText name, final EditText idType, final EditText idNumber,
                                     final EditText idExpired, final EditText address, final EditText gender, final EditText birthDay,
                                     final EditText birthPlace, final EditText motherName, final EditText alternateContact)
    {
        // With no button, nothing is re-enabled.
        if (submit != null)
        {
            // A value below zero puts the button in its error state, and the 0 set later returns
            // it to normal.
            submit.setProgress(-10);

            // The Handler is bound to the calling thread's looper; callers run in Retrofit
            // callbacks, which Retrofit delivers on the Android main thread, so re-enabling
            // happens on the UI thread.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    submit.setProgress(0);
                    submit.setEnabled(true);
                    idType.setEnabled(true);
                    idNumber.setEnabled(true);
                    idExpired.setEnabled(true);
                    address.setEnabled(true);
                    gender.setEnabled(true);
                    birthDay.setEnabled(true);
                    name.setEnabled(true);
                    birthPlace.setEnabled(true);
                    motherName.setEnabled(true);
                    alternateContact.setEnabled(true);
                }
            }, context.getResources().getInteger(R.integer.error_or_complete_show_time));
        }
    }

    private void unlockThen(final Context context, final ActionProcessButton submit, final EditText name, final EditText idType, final EditText idNumber,
                                    final EditText idExpired, final EditText address, final EditText gender, final EditText birthDay,
                                    final EditText birthPlace, final EditText motherName, final EditText alternateContact, final Runnable then)
    {
        // 100 shows completion. then runs inside the delayed runnable, only after every field has
        // been re-enabled.
        submit.setProgress(100);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                submit.setEnabled(true);
                idType.setEnabled(true);
                idNumber.setEnabled(true);
                idExpired.setEnabled(true);
                address.setEnabled(true);
                gender.setEnabled(true);
                birthDay.setEnabled(true);
                name.setEnabled(true);
                birthPlace.setEnabled(true);
                motherName.setEnabled(true);
                alternateContact.setEnabled(true);

                then.run();
            }
        }, context.getResources().getInteger(R.integer.error_or_complete_show_time));
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling here, before form is nulled below, routes the call into the onFailure early
        // return rather than any handler that reaches the form.
        if(activationCall != null)
        {
            activationCall.cancel();
            activationCall = null;
        }

        if(pendingTask != null)
        {
            // IabInProgressException is caught and printed, so the rest of the teardown still
            // runs.
            try
            {
                pendingTask.dispose();
            }
            catch (BillingHelper.IabInProgressException e)
            {
                e.printStackTrace();
            }
        }

        pendingTask = null;
        form = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Called before onBackPressed while the focused view, and so its window token,
                // still exists.
                hideKeyboard();
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The int goes to startActivityForResult as the request code; on success the caller receives
     * RESULT_OK with param_sku from finishWithResult.
     */
    public static void start(Activity activity, int resultCode, String sku)
    {
        Intent i = new Intent(activity, Activation2Activity.class);
        i.putExtra("param_sku", sku);
        activity.startActivityForResult(i, resultCode);
    }
}
