/*
 * Moshi fills these fields from the JSON reply. The snake_case key is mapped through @Json, and a
 * missing int stays 0, which reads as "not a user".
 */
package com.syberen.smartcall.model;

import com.squareup.moshi.Json;

/**
 * Reply of checkvirtualnumber: isSmartcall is 1 when the number belongs to a SmartCall user.
 */
public class CheckVirtualNumberResponseModel {

    private int status;
    private String message;
    @Json(name = "is_smartcall")
    private int isSmartcall;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getIsSmartcall() {
        return isSmartcall;
    }
}
