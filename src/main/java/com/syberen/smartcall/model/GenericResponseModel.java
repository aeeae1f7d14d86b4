/*
 * Read-only holder filled from JSON. Keys must be exactly "status" and "message".
 */
package com.syberen.smartcall.model;

/**
 * Reply of the calls that only report a status and a message (activation, verifypayment, setfcmtoken,
 * checkversion).
 */
public class GenericResponseModel {

    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
