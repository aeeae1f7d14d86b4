package com.syberen.smartcall.model;

import com.squareup.moshi.Json;

/**
 * Reply of verifynumber: on success the page that confirms the activated number.
 */
public class VerifyNumberResponseModel {

    private int status;
    private String message;
    @Json(name = "web_url")
    private String webUrl;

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

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
