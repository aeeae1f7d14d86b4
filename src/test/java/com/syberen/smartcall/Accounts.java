/*
 * Test setup helpers that drive the app's own client against SmartXServer and Robolectric shadows
 * instead of a device. signIn builds on register, storing the returned id and secret in
 * ActivationPrefs and marking the account logged in. requestActivationCode depends on signIn
 * having run, since it reads the stored number and user id, and activateOnServer then verifies the
 * code it returns. fillActivationForm drives the form's dialogs and idles the main looper between
 * steps. sms builds a broadcast that SmsReceiver can parse.
 */
package com.syberen.smartcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.portsip.PortSipSdk;
import com.portsip.sipsample.util.SettingConfig;
import com.portsip.sipsample.util.UserInfo;

import com.syberen.smartcall.model.VerifyResponseModel;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import standin.SmartXServer;
import standin.StandInBillingService;
import unnamed.AccountUtils;
import unnamed.ActivationApi;
import unnamed.ActivationPrefs;
import unnamed.AppPreferences;
import unnamed.SmartXApi;

/** What tests begin with: a signed-in account, a stored purchase, a filled form, an incoming SMS. */
public final class Accounts {

    /**
     * The same product id is used for the billing purchase and for the preference keys that hold
     * it.
     */
    public static final String SKU = SmartXServer.ACTIVATION_SKU;

    private Accounts() {
    }

    /**
     * Signs the number in with the server through the app's own client and stores the account the
     * way the SMS login screens do (the account still needs activation).
     */
    public static VerifyResponseModel signIn(Context context, String number) throws Exception {
        VerifyResponseModel verified = register(context, number);
        ActivationPrefs.setSimNumber(number);
        // The number stored as the sender to listen to is the one SmartXServer reports for its
        // texts.
        ActivationPrefs.setListenSms(SmartXServer.smsSender());
        ActivationPrefs.setUserId(verified.getId());
        ActivationPrefs.setSecret(verified.getSecret());
        // Only a value of exactly 1 sets the flag; 0 or any other value clears it.
        ActivationPrefs.setNeedFillDetail(verified.getNeedactivation() == 1);
        AccountUtils.setLoggedIn(context, true);
        return verified;
    }

    /**
     * Begins behind the SIP engine's licence check, which refuses every key: sets the stored SIP
     * account on the engine, as SmartXService does once the licence is accepted.
     */
    public static void setSipUser(Context context, PortSipSdk sdk) {
        UserInfo user = SettingConfig.getUserInfo(context);
        sdk.setUser(user.getUserName(), user.getUserDisplayName(), user.getAuthName(), user.getUserPassword(), "0.0.0.0", 5060,
                user.getUserdomain(), user.getSipServer(), user.getSipPort(), user.getStunServer(), user.getStunPort(), null, 5060);
    }

    /** Makes the number a SmartCall account on the server, as the SMS login does: a code sent, then verified. */
    public static VerifyResponseModel register(Context context, String number) throws Exception {
        SmartXApi api = ActivationApi.getService(context);
        // The first call, with an empty token, is made only to read a token from the response's
        // token header. The second repeats the request with that token.
        String token = api.registerSms("", number, 0).execute().headers().get("token");
        api.registerSms(token, number, 0).execute();
        // The code comes from the server's record of the last code sent to this number, not from
        // an SMS. body() is null when the server answers with an error status.
        return api.verifySms(token, number, SmartXServer.lastCode(number)).execute().body();
    }

    /** Makes the billing stand-in reachable the way the app binds Play billing; nothing is owned. */
    public static void registerBilling(Application app) {
        // The shadow answers bindService for this intent with the given component and service, so
        // the app's billing connection binds inside the test process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(StandInBillingService.bindIntent(),
                StandInBillingService.COMPONENT, new StandInBillingService(app));
    }

    /**
     * A paid activation set through the billing stand-in's own call, stored where the purchase
     * handler stores it (past the signature check, which no purchase of the stand-in passes).
     */
    public static String storePaidActivation(Context context) {
        // The purchase is made for the stored user id, so signIn must already have run.
        String data = StandInBillingService.setPurchase(context.getPackageName(), "inapp", SKU, ActivationPrefs.getUserId());
        AppPreferences.getInstance(context).putString("data_" + SKU, data);
        // The signature key gets an empty string; both keys are the prefix followed by the SKU.
        AppPreferences.getInstance(context).putString("signature_" + SKU, "");
        return data;
    }

    /**
     * Asks the server to activate the signed-in account with a stored paid activation (as the
     * activation form does); returns the activation code the server issued.
     */
    public static String requestActivationCode(Context context) throws Exception {
        String data = storePaidActivation(context);
        SmartXApi api = ActivationApi.getService(context);
        // As in register, a fresh token is fetched with an empty-token registerSms before each
        // server call.
        String token = api.registerSms("", ActivationPrefs.getSimNumber(), 0).execute().headers().get("token");
        // The purchase data stored just above is passed along, so the server sees a paid
        // activation; the other arguments are fixed form values.
        api.activate(token, ActivationPrefs.getUserId(), "Ann", -1, "", "", "Jl. Merdeka 1", 2, "1990-1-15", "", "", "",
                data, "").execute();
        // The activation code is read from the server's record for this user id, since no SMS is
        // delivered in tests.
        return SmartXServer.lastActivationCode(ActivationPrefs.getUserId());
    }

    /** The account's number is active on the server. */
    public static void activateOnServer(Context context) throws Exception {
        String code = requestActivationCode(context);
        SmartXApi api = ActivationApi.getService(context);
        String token = api.registerSms("", ActivationPrefs.getSimNumber(), 0).execute().headers().get("token");
        // Verifying the issued code for this user id with a new token is the step that leaves the
        // number active.
        api.verifyNumber(token, ActivationPrefs.getUserId(), code).execute();
    }

    /**
     * Fills the activation form as a user does: typed name and address, gender and birthday from
     * their pickers (and the e-mail contact where the form shows it).
     */
    public static void fillActivationForm(Activity form, String name) {
        ((TextView) form.findViewById(R.id.activation_name_edittext)).setText(name);
        ((TextView) form.findViewById(R.id.activation_address_edittext)).setText("Jl. Merdeka 1");
        // Tapping the field opens the gender dialog; idling the main looper lets it show before
        // ShadowDialog looks it up.
        form.findViewById(R.id.activation_gender_edittext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog genders = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Depends on list order: index 1 is the second entry, so reordering the options changes
        // the gender chosen.
        genders.getRecyclerView().getChildAt(1).performClick();     // Female
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.activation_birthday_edittext).performClick();
        // No idle comes between the click and this lookup, so the date picker must already be
        // shown by the click itself.
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so 0 is January.
        birthday.updateDate(1990, 0, 15);
        // Pressing the positive button runs the form's date listener; the idle after it lets
        // anything the listener posted run before the next step.
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View contact = form.findViewById(R.id.activation_altcontact_edittext);
        // The e-mail field is filled only when its parent is visible, so a form that hides it is
        // left unchanged.
        if (((View) contact.getParent()).getVisibility() == View.VISIBLE) {
            ((TextView) contact).setText("ann@mail.example");
        }
    }

    /** The SMS_RECEIVED broadcast of a text from sender, as one SMS-DELIVER PDU (UCS-2 text). */
    public static Intent sms(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                            // no service centre address
        pdu.write(0x04);                            // SMS-DELIVER, no more messages
        // A leading + is removed from the digits and shown instead by the type byte below. The
        // sender must otherwise hold only the digits 0 to 9.
        String digits = sender.replace("+", "");
        // The address length counts digits, not bytes. For example, "+6281" gives 4.
        pdu.write(digits.length());
        // Standard type-of-address values: 0x91 marks an international number, and 0x81 a number
        // of unknown type.
        pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
        // Digits are packed two per byte with the first digit in the low nibble. An odd count pads
        // the last high nibble with 0xF, so "123" gives 0x21 then 0xF3.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0f;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00);                            // protocol identifier
        pdu.write(0x08);                            // UCS-2
        // A fixed seven-byte service centre timestamp, so every message built here carries the
        // same one.
        pdu.write(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The user data length counts bytes, two per UTF-16 unit, so "Hi" gives 4. A single SMS
        // holds at most 140 such bytes, which is 70 units.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // A single PDU in the pdus array, as SmsReceiver.onReceive expects. The 3gpp format
        // selects the parse path used from API 23 on.
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
