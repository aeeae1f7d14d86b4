/*
 * Static accessors over PreferenceFacade keys that hold a user's activation state: identity values
 * such as user id, email, SIM number and secret, flags such as needVerify, needFillDetail and
 * canAccessApp, a resend counter and a verification-code timestamp. Each getter passes a default,
 * either fixed or from the caller, which is returned when the key is absent. The class keeps no
 * state of its own, so a read reflects the last put made by any caller. clearAll removes most of
 * these keys in one pass.
 */
package unnamed;

import com.syberen.smartcall.core.BaseApplication;

public class ActivationPrefs {

    public static String getName() {
        return PreferenceFacade.getString("name", "");
    }

    /**
     * Reads the store only when BaseApplication.isInitialized() returns exactly 1. Any other
     * value, including 0, yields "" without touching PreferenceFacade.
     */
    public static String getUserId() {
        if (BaseApplication.isInitialized() == 1) {
            return PreferenceFacade.getString("userid", "");
        } else {
            return "";
        }
    }

    /**
     * Unlike the no-argument overload, this skips the initialization check and returns the
     * caller's default when the key is absent.
     */
    public static String getUserId(String defaultValue) {
        return PreferenceFacade.getString("userid", defaultValue);
    }

    public static String getEmail() {
        return PreferenceFacade.getString("email", "");
    }

    public static String getSimNumber() {
        return PreferenceFacade.getString("simNumber", "");
    }


    public static String getSimNumber(String defaultValue) {
        return PreferenceFacade.getString("simNumber", defaultValue);
    }

    public static String getSecret() {
        return PreferenceFacade.getString("secret", "");
    }

    public static String getSecret(String defaultValue) {
        return PreferenceFacade.getString("secret", defaultValue);
    }

    /**
     * Reads false until setCanAccessApp runs. clearAll does not remove this key, so a stored true
     * outlasts clearAll.
     */
    public static boolean canAccessApp() {
        return PreferenceFacade.getBoolean("canAccessApp", false);
    }

    public static String getWelcomePageUrl() {
        return PreferenceFacade.getString("welcomePageUrl", "");
    }

    public static boolean needVerify() {
        return PreferenceFacade.getBoolean("needVerify", false);
    }

    public static boolean needFillDetail() {
        return PreferenceFacade.getBoolean("needFillDetail", false);
    }

    public static int getResendCodeCount() {
        return PreferenceFacade.getInt("resendCodeCount", 0);
    }

    public static String getListenSms() {
        return PreferenceFacade.getString("listenSms", "");
    }

    public static void setUserId(String userId) {
        PreferenceFacade.putString("userid", userId);
    }

    public static void setEmail(String email) {
        PreferenceFacade.putString("email", email);
    }

    public static void setSimNumber(String simNumber){
        PreferenceFacade.putString("simNumber",simNumber);
    }

    public static void setSecret(String secret) {
        PreferenceFacade.putString("secret", secret);
    }

    public static void setNeedVerify(boolean needVerify) {
        PreferenceFacade.putBoolean("needVerify", needVerify);
    }

    /**
     * Always writes true; no method here writes false.
     */
    public static void setCanAccessApp() {
        PreferenceFacade.putBoolean("canAccessApp", true);
    }

    public static void setWelcomePageUrl(String welcomePageUrl) {
        PreferenceFacade.putString("welcomePageUrl", welcomePageUrl);
    }

    public static void setNeedFillDetail(boolean needFillDetail) {
        PreferenceFacade.putBoolean("needFillDetail", needFillDetail);
    }

    public static void setResendCodeCount(int count) {
        PreferenceFacade.putInt("resendCodeCount", count);
    }

    public static void setListenSms(String listenSms) {
        PreferenceFacade.putString("listenSms", listenSms);
    }

    /**
     * Reads and then writes through two separate facade calls. Example: a stored 2 becomes 3,
     * after which canResendCode returns false.
     */
    public static void incrementResendCodeCount() {
        setResendCodeCount(getResendCodeCount() + 1);
    }

    /**
     * True for counts 0, 1 and 2. Since an absent count reads as 0, three increments are allowed
     * before this turns false. It stays false until setResendCodeCount or clearAll resets the
     * counter.
     */
    public static boolean canResendCode() {
        return getResendCodeCount() < 3;
    }

    public static void setVerificationCodeLastTimestamp(long time) {
        PreferenceFacade.putLong("verification_code_last_timestamp", time);
    }

    /**
     * -1 marks that no timestamp has been stored, either never or since clearAll.
     */
    public static long getVerificationCodeLastTimestamp() {
        return PreferenceFacade.getLong("verification_code_last_timestamp", -1L);
    }

    /**
     * Stores the int argument under the isActivated key, which clearAll removes.
     */
    public static void setActivated(int expDate) {
        PreferenceFacade.putInt("isActivated", expDate);
    }

    /**
     * Reads 0 when unset. isExpired is not among the keys clearAll removes.
     */
    public static int getExpired() {
        return PreferenceFacade.getInt("isExpired", 0);
    }

    public static void setExpired(int expired) {
        PreferenceFacade.putInt("isExpired", expired);
    }

    public static String getVirtualNumber() {
        return PreferenceFacade.getString("virtualNumber", "");
    }

    public static void setVirtualNumber(String virtualNumber) {
        PreferenceFacade.putString("virtualNumber", virtualNumber);
    }

    public static boolean isOverrided() {
        return PreferenceFacade.getBoolean("isOverrided", false);
    }

    public static void setOverrided(boolean overrided) {
        PreferenceFacade.putBoolean("isOverrided", overrided);
    }

    /**
     * Keys are removed one by one. canAccessApp, isExpired and isOverrided are not in this list
     * and keep their values.
     */
    public static void clearAll() {
        PreferenceFacade.remove("name");
        PreferenceFacade.remove("userid");
        PreferenceFacade.remove("email");
        PreferenceFacade.remove("simNumber");
        PreferenceFacade.remove("photo");
        PreferenceFacade.remove("needVerify");
        PreferenceFacade.remove("needFillDetail");
        PreferenceFacade.remove("resendCodeCount");
        PreferenceFacade.remove("secret");
        PreferenceFacade.remove("verification_code_last_timestamp");
        PreferenceFacade.remove("isActivated");
        PreferenceFacade.remove("virtualNumber");
        PreferenceFacade.remove("welcomePageUrl");
        PreferenceFacade.remove("listenSms");
    }
}
