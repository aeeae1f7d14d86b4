/*
 * Holds the reply to a registration request: a status code and message, plus an override message
 * and a web URL. The with* methods change this same object and return it, so status and message
 * can be set in one chained expression. Each field is a plain value with no checks, and a key
 * missing from the JSON leaves its field at 0 or null.
 */
package com.syberen.smartcall.model;

import com.squareup.moshi.Json;

/**
 * Registration response. Only override_message and web_url are renamed through Moshi's @Json; renaming
 * the status or message fields changes the JSON keys they expect.
 */
public class RegisterResponseModel {

    private int status;
    private String message;

    /**
     * Kept separate from message; choosing which text to show is left to the caller.
     */
    @Json(name = "override_message")
    private String overrideMessage;

    @Json(name = "web_url")
    private String webUrl;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public RegisterResponseModel withStatus(int status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public RegisterResponseModel withMessage(String message) {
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
}
