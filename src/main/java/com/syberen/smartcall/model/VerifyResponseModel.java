/*
 * Moshi fills the fields by their exact names, since none has @Json. A missing needactivation
 * stays 0, which reads as "no activation needed".
 */
package com.syberen.smartcall.model;

/**
 * Reply of verify: on success the account id and secret, and whether the account still needs
 * activation (1) or not (0).
 */
public class VerifyResponseModel {

    private int status;
    private String message;
    private String id;
    private String secret;
    private int needactivation;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }

    public int getNeedactivation() {
        return needactivation;
    }
}
