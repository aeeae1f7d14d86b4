package com.syberen.smartcall.model;

import com.squareup.moshi.Json;

/**
 * Reply of getsipconfig: the SIP and STUN servers to register with. The ports come as text.
 */
public class SipConfigResponseModel {

    private int status;
    private String message;
    @Json(name = "sip_host")
    private String sipHost;
    @Json(name = "sip_port")
    private String sipPort;
    @Json(name = "stun_host")
    private String stunHost;
    @Json(name = "stun_port")
    private String stunPort;
    @Json(name = "listen_sms")
    private String listenSMS;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSipHost() {
        return sipHost;
    }

    public void setSipHost(String sipHost) {
        this.sipHost = sipHost;
    }

    public String getSipPort() {
        return sipPort;
    }

    public void setSipPort(String sipPort) {
        this.sipPort = sipPort;
    }

    public String getStunHost() {
        return stunHost;
    }

    public void setStunHost(String stunHost) {
        this.stunHost = stunHost;
    }

    public String getStunPort() {
        return stunPort;
    }

    public void setStunPort(String stunPort) {
        this.stunPort = stunPort;
    }

    public String getListenSMS() {
        return listenSMS;
    }

    public void setListenSMS(String listenSMS) {
        this.listenSMS = listenSMS;
    }
}
