package com.portsip.sipsample.util;

import android.text.TextUtils;

/**
 * The SIP account SmartXService registers with (the app's copy of the PortSIP sample's user info).
 * SettingConfig stores it; the service fills it from the server's getsipconfig reply.
 */
public class UserInfo {

    // Transport: 0 UDP, 1 TLS, 2 TCP. SRTP policy: 0 none, 1 forced, 2 preferred.
    private final int transType = 0;
    private final int srtpType = 0;
    private String userName = "";
    private String userPwd = "";
    private String authName = "";
    private String userDisplayName = "";
    private final String userDomain = "";
    private String sipServer = "";
    private int sipPort = 5060;
    private String stunServer = "";
    private int stunPort = 3478;

    /** An account can register only with a user name, a password and a SIP server. */
    public boolean isAvailable() {
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userPwd)
                && !TextUtils.isEmpty(sipServer) && sipPort > 0;
    }

    public int getTransType() {
        return transType;
    }

    public int getSrtpType() {
        return srtpType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public String getAuthName() {
        return authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public void setUserDisplayName(String userDisplayName) {
        this.userDisplayName = userDisplayName;
    }

    public String getUserdomain() {
        return userDomain;
    }

    public String getSipServer() {
        return sipServer;
    }

    public void setSipServer(String sipServer) {
        this.sipServer = sipServer;
    }

    public int getSipPort() {
        return sipPort;
    }

    public void setSipPort(int sipPort) {
        this.sipPort = sipPort;
    }

    public String getStunServer() {
        return stunServer;
    }

    public void setStunServer(String stunServer) {
        this.stunServer = stunServer;
    }

    public int getStunPort() {
        return stunPort;
    }

    public void setStunPort(int stunPort) {
        this.stunPort = stunPort;
    }
}
