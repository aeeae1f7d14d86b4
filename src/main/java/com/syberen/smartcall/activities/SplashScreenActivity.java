/*
 * Runs once per launch and closes itself straight away. It first handles a device-change push,
 * then answers any pending account-authenticator request, and then starts exactly one next screen.
 * Device-change handling comes before routing, so the route is chosen from the state left after
 * it. Nothing is shown by this activity itself.
 */
package com.syberen.smartcall.activities;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;

import unnamed.AccountUtils;
import unnamed.ActivationPrefs;
import unnamed.AppUtils;

/**
 * Launcher: routes a new user through onboarding to phone login, a signed-in user who still needs
 * activation to activation, and any other signed-in user to the home screen. Push notifications
 * open it too (a CHANGE_DEVICE push with its extra "code"), and so does the account authenticator,
 * whose response it completes.
 */
public class SplashScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The server moved the account to another device: this one is signed out.
        if (!TextUtils.isEmpty(AppUtils.getStringExtra(getIntent(), "code", null))) {
            AccountUtils.handleDeviceChanged(this);
            AppUtils.showToast(this, getString(R.string.warning_device_changed_content));
        }

        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            if (AccountUtils.hasAccount(this)) {
                Bundle result = new Bundle();
                // hasAccount was checked just above, and the first account of this type supplies
                // the name returned to the requester.
                result.putString(AccountManager.KEY_ACCOUNT_NAME, AccountManager.get(this).getAccountsByType(AccountUtils.ACCOUNT_TYPE)[0].name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, AccountUtils.ACCOUNT_TYPE);
                response.onResult(result);
            } else {
                // The account is added when the user signs in, through the login screens.
                response.onError(AccountManager.ERROR_CODE_CANCELED, getString(R.string.warning_need_login_first));
            }
        }

        // The next screen is started before finish(), so the splash never stays on the back stack.
        route(this);
        finish();
    }

    private static void route(Context context) {
        if (!AccountUtils.isLoggedIn(context)) {
            // The flag defaults to false, so a fresh install goes through onboarding, which is
            // handed LoginSMSActivity as its next screen.
            if (!context.getSharedPreferences("chat_pref", MODE_PRIVATE).getBoolean("onboarding_complete", false)) {
                OnBoardingActivity.start(context, LoginSMSActivity.class);
            } else {
                LoginSMSActivity.launch(context);
            }
        } else if (ActivationPrefs.needFillDetail() || ActivationPrefs.getExpired() == 1) {
            // Reached when details are missing or the expired value is exactly 1. Any other
            // expired value falls through to home.
            ActivationActivity.start(context);
        } else {
            HomeActivity.launchDefault(context, false, 0);
        }
    }
}
