/*
 * Holds an account status reply: the status code and message, a virtual number read from
 * virtual_number, and two int flags read from is_activated and is_expired. Moshi maps the
 * snake_case keys through @Json, and the with* methods chain status and message on the same
 * instance.
 */
package com.syberen.smartcall.model;

import com.squareup.moshi.Json;

public class StatusResponseModel {


    private int status;
    private String message;

    @Json(name = "virtual_number")
    private String virtualNumber;

    /**
     * The activated and expired flags are independent ints, and nothing here ties one to the
     * other, so callers check each one.
     */
    @Json(name = "is_activated")
    private int isActivated;

    @Json(name = "is_expired")
    private int isExpired;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public StatusResponseModel withStatus(int status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public StatusResponseModel withMessage(String message) {
        this.message = message;
        return this;
    }

    public String getVirtualNumber() {
        return virtualNumber;
    }

    public void setVirtualNumber(String virtualNumber) {
        this.virtualNumber = virtualNumber;
    }

    public int getIsActivated() {
        return isActivated;
    }

    public void setIsActivated(int isActivated) {
        this.isActivated = isActivated;
    }

    public int getIsExpired() {
        return isExpired;
    }

    public void setIsExpired(int isExpired) {
        this.isExpired = isExpired;
    }
}
