/*
 * Holds the reply to an SMS-based registration. It has the same status, message, override_message
 * and web_url fields as the registration reply, plus listen_sms. Only status and message have
 * chainable with* setters. The listen_sms value stays a String and is not read as a flag here.
 */
package com.syberen.smartcall.model;

import com.google.gson.annotations.Expose;
import com.squareup.moshi.Json;

public class RegisterSMSResponseModel {

    private int status;
    private String message;

    @Json(name = "override_message")
    private String overrideMessage;

    @Json(name = "web_url")
    private String webUrl;

    @Json(name = "listen_sms")
    @Expose
    private String listenSMS;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public RegisterSMSResponseModel withStatus(int status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public RegisterSMSResponseModel withMessage(String message) {
        this.message = message;
        return this;
    }

    public String getOverrideMessage() {
        return overrideMessage;
    }

    public void setOverrideMessage(String overrideMessage) {
        this.overrideMessage = overrideMessage;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getListenSMS() {
        return listenSMS;
    }

    public void setListenSMS(String listenSMS) {
        this.listenSMS = listenSMS;
    }
}
