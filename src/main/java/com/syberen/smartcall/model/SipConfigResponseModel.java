/*
 * Moshi maps the snake_case keys onto these fields through @Json. The ports stay strings, so
 * callers must parse them, and any absent key leaves its field null.
 */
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

    public String getMessage() {
        return message;
    }

    public String getSipHost() {
        return sipHost;
    }

    public String getSipPort() {
        return sipPort;
    }

    public String getStunHost() {
        return stunHost;
    }

    public String getStunPort() {
        return stunPort;
    }

    public String getListenSMS() {
        return listenSMS;
    }
}
