/*
 * Moshi maps "web_url" onto webUrl through @Json. The URL is null when the key is absent.
 */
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

    public String getMessage() {
        return message;
    }

    public String getWebUrl() {
        return webUrl;
    }
}
