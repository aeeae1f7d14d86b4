package com.portsip.sipsample.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.portsip.PortSipSdk;
import com.syberen.smartcall.R;

/**
 * Settings of the SIP engine (the app's copy of the PortSIP sample's config helper): the SIP
 * account in its own preferences file, and the audio/video arguments the user picks on the media
 * and call settings screens (default SharedPreferences, keys from the same string resources).
 */
public class SettingConfig {

    private static final String PREFS_NAME = "sip_user_info";

    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_PASSWORD = "user_password";
    private static final String KEY_AUTH_NAME = "auth_name";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_SIP_SERVER = "sip_server";
    private static final String KEY_SIP_PORT = "sip_port";
    private static final String KEY_STUN_SERVER = "stun_server";
    private static final String KEY_STUN_PORT = "stun_port";

    // audio codec preference -> PortSIP audio codec type
    private static final int[][] AUDIO_CODECS = {
            {R.string.MEDIA_G722, 9},
            {R.string.MEDIA_G729, 18},
            {R.string.MEDIA_AMR, 98},
            {R.string.MEDIA_AMRWB, 99},
            {R.string.MEDIA_GSM, 3},
            {R.string.MEDIA_PCMA, 8},
            {R.string.MEDIA_PCMU, 0},
            {R.string.MEDIA_SPEEX, 100},
            {R.string.MEDIA_SPEEXWB, 102},
            {R.string.MEDIA_ILBC, 97},
            {R.string.MEDIA_ISACWB, 103},
            {R.string.MEDIA_ISACSWB, 104},
            {R.string.MEDIA_OPUS, 105},
            {R.string.MEDIA_DTMF, 101},
    };

    // video codec preference -> PortSIP video codec type
    private static final int[][] VIDEO_CODECS = {
            {R.string.MEDIA_H263, 34},
            {R.string.MEDIA_H26398, 115},
            {R.string.MEDIA_H264, 125},
            {R.string.MEDIA_VP8, 120},
    };

    public static UserInfo getUserInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        UserInfo userInfo = new UserInfo();
        userInfo.setUserName(prefs.getString(KEY_USER_NAME, ""));
        userInfo.setUserPwd(prefs.getString(KEY_USER_PASSWORD, ""));
        userInfo.setAuthName(prefs.getString(KEY_AUTH_NAME, ""));
        userInfo.setUserDisplayName(prefs.getString(KEY_DISPLAY_NAME, ""));
        userInfo.setSipServer(prefs.getString(KEY_SIP_SERVER, ""));
        userInfo.setSipPort(prefs.getInt(KEY_SIP_PORT, userInfo.getSipPort()));
        userInfo.setStunServer(prefs.getString(KEY_STUN_SERVER, ""));
        userInfo.setStunPort(prefs.getInt(KEY_STUN_PORT, userInfo.getStunPort()));
        return userInfo;
    }

    public static void setUserInfo(Context context, UserInfo userInfo) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_USER_NAME, userInfo.getUserName())
                .putString(KEY_USER_PASSWORD, userInfo.getUserPassword())
                .putString(KEY_AUTH_NAME, userInfo.getAuthName())
                .putString(KEY_DISPLAY_NAME, userInfo.getUserDisplayName())
                .putString(KEY_SIP_SERVER, userInfo.getSipServer())
                .putInt(KEY_SIP_PORT, userInfo.getSipPort())
                .putString(KEY_STUN_SERVER, userInfo.getStunServer())
                .putInt(KEY_STUN_PORT, userInfo.getStunPort())
                .apply();
    }

    /**
     * Applies the stored audio and video settings to the SDK: codecs, voice processing, and video
     * bitrate, frame rate and resolution. Settings never stored take the settings screens' defaults.
     */
    public static void setAVArguments(Context context, PortSipSdk sdk) {
        PreferenceManager.setDefaultValues(context, R.xml.media_set, true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        sdk.clearAudioCodec();
        for (int[] codec : AUDIO_CODECS) {
            if (prefs.getBoolean(context.getString(codec[0]), false)) {
                sdk.addAudioCodec(codec[1]);
            }
        }

        sdk.enableVAD(prefs.getBoolean(context.getString(R.string.MEDIA_VAD), true));
        sdk.enableAEC(prefs.getBoolean(context.getString(R.string.MEDIA_AEC), true) ? 1 : 0);
        sdk.enableANS(prefs.getBoolean(context.getString(R.string.MEDIA_ANS), false) ? 1 : 0);
        sdk.enableAGC(prefs.getBoolean(context.getString(R.string.MEDIA_AGC), true) ? 1 : 0);
        sdk.enableCNG(prefs.getBoolean(context.getString(R.string.MEDIA_CNG), true));

        sdk.clearVideoCodec();
        for (int[] codec : VIDEO_CODECS) {
            if (prefs.getBoolean(context.getString(codec[0]), false)) {
                sdk.addVideoCodec(codec[1]);
            }
        }

        sdk.setVideoBitrate(prefs.getInt(context.getString(R.string.str_bitrate),
                Integer.parseInt(context.getString(R.string.default_bitrate))));
        sdk.setVideoFrameRate(prefs.getInt(context.getString(R.string.str_framerate),
                Integer.parseInt(context.getString(R.string.default_framerate))));

        int[] size = parseResolution(prefs.getString(context.getString(R.string.str_resolution),
                context.getString(R.string.str_resolution_default)));
        if (size != null) {
            sdk.setVideoResolution(size[0], size[1]);
        }
    }

    /** A format name (QCIF, CIF, VGA, SVGA, XGA, 720P, 1080P); null if none. */
    static int[] parseResolution(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim().toUpperCase();
        if (v.equals("QCIF")) return new int[]{176, 144};
        if (v.equals("CIF")) return new int[]{352, 288};
        if (v.equals("VGA")) return new int[]{640, 480};
        if (v.equals("SVGA")) return new int[]{800, 600};
        if (v.equals("XGA") || v.equals("XVGA")) return new int[]{1024, 768};
        if (v.equals("720P")) return new int[]{1280, 720};
        if (v.equals("1080P")) return new int[]{1920, 1080};
        return null;
    }
}
