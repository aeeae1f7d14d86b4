/*
 * Compares text the user enters against fixed dial-style codes and runs the hidden action that
 * matches. The actions show account ids, log out with or without history after confirmation,
 * change the line limit and restart the service, toggle the debug flag, or pick a build type and
 * relaunch the home screen. Codes are compared exactly or with anchored patterns, and the first
 * matching branch wins. Returns true when the text was one of the codes, so the caller can stop
 * treating it as normal input.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.portsip.sipsample.util.Line;
import com.syberen.smartcall.activities.HomeActivity;
import com.syberen.smartcall.activities.LoginSMSActivity;
import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.services.SmartXService;

public class SecretCodeHandler {

    public static boolean handleSecretCode(final Context context, String message) {
        boolean succeed = false;
        if (message.equals("*#2580#*")) {
            AppUtils.showDialog(context, "info", "your smartcall id is " + ActivationPrefs.getUserId());
            succeed = true;
        } else if (message.equals("*#14789#*")) {
            // Logout and the login screen run only from the confirm button; the cancel runnable
            // does nothing. The code counts as handled before the user answers.
            AppUtils.showDialogWithTwoButtons(context, "Logout Confirmation", "are you sure want to logout and preserved your history?", "Logout", new Runnable() {
                @Override
                public void run() {
                    AccountUtils.logoutKeepHistory(context);
                    LoginSMSActivity.launch(context);
                }
            }, "Cancel", new Runnable() {
                @Override
                public void run() {

                }
            });

            succeed = true;
        } else if (message.equals("*#3214789456#*")) {
            AppUtils.showDialog(context, "info", "your sim number is " + ActivationPrefs.getSimNumber());
            succeed = true;
        } else if (message.equals("*#147893#*")) {
            AppUtils.showDialogWithTwoButtons(context, "Logout Confirmation", "are you sure want to logout and clear all history?", "Logout", new Runnable() {
                @Override
                public void run() {
                    AccountUtils.logoutAndClearHistory(context);
                    LoginSMSActivity.launch(context);
                }
            }, "Cancel", new Runnable() {
                @Override
                public void run() {

                }
            });

            succeed = true;
        } else if (message.matches("^\\*#7415369#[0-9]{1,2}#\\*$")) {

            // Splitting "*#7415369#12#*" on # gives "*", "7415369", "12" and "*", so index 2 holds
            // the one- or two-digit count. A count of 0 leaves the limit unchanged.
            String[] parts = message.split("#");
            int max = Integer.parseInt(parts[2]);
            if (max > 0) {
                // Changes a static value shared by the whole process; the service is then stopped
                // and started again.
                Line.MAX_LINES = max;
            }
            // The context must be a BaseActivity, or this cast throws.
            Intent intent = new Intent(((BaseActivity) context).getBaseContext(), SmartXService.class);
            context.stopService(intent);
            context.startService(intent);
            AppUtils.showDialog(context, "info", "currently your max line  is " + Line.MAX_LINES);
            succeed = true;
        } else if (message.equals("*#14863279#*")) {
            // Each use flips the flag, so entering the code twice restores it.
            DebugFlags.enabled = !DebugFlags.enabled;

            if (DebugFlags.isLocked()) {
                AppUtils.showDialog(context, "Sip", "your app is already locked again now");
            } else {
                AppUtils.showDialog(context, "Hooray", "your app is already unlocked now");
            }
            succeed = true;
        } else if (message.matches("^\\*#3214789#[1-3]{1,1}#\\*$")) {

            // The pattern allows exactly one digit from 1 to 3, so the range check below always
            // passes and each value picks one build type string.
            String[] parts = message.split("#");
            int number = Integer.parseInt(parts[2]);
            if(number >0 && number <4){
                if(number ==1){
                    DebugFlags.buildType="debug";
                }else if(number ==2){
                    DebugFlags.buildType="release-test";
                }else if(number ==3){
                    DebugFlags.buildType="release";
                }
            }

            // The home screen is relaunched 100 ms after the dialog callback runs, through a
            // Handler on the current thread's looper.
            AppUtils.showDialogWithCallback(context, "info", "enabled config : " + DebugFlags.buildType, new Runnable() {
                @Override
                public void run() {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HomeActivity.launchDefault(context, false, 0);
                        }
                    },100l);

                }
            });

            succeed = true;
        }

        return succeed;
    }
}
