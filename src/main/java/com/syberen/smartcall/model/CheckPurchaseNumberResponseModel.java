/*
 * Holds the reply to a purchase-number check as Moshi decodes it. The status and message fields
 * bind to keys of the same name, while isAvailable and webUrl are read from is_available and
 * web_url. Only status and message have with* variants, which change this object and return it so
 * the calls can be chained.
 */
package com.syberen.smartcall.model;

import com.squareup.moshi.Json;

public class CheckPurchaseNumberResponseModel {
    private int status;
    private String message;

    /**
     * Kept as an int rather than a boolean, so the number from the JSON is stored unchanged and
     * callers compare it themselves.
     */
    @Json(name = "is_available")
    private int isAvailable;
    @Json(name = "web_url")
    private String webUrl;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public CheckPurchaseNumberResponseModel withStatus(int status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public CheckPurchaseNumberResponseModel withMessage(String message) {
        this.message = message;
        return this;
    }

    public int getIsAvailable() {
        return isAvailable;
    }

    public void setIsAvailable(int isAvailable) {
        this.isAvailable = isAvailable;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
