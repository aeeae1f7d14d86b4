/*
 * Carries a user profile reply: a status and message plus identity-document, personal and contact
 * fields, each a plain field with a getter and a setter and no checks. Every field has both
 * Moshi's @Json and Gson's @Expose, so either library can map it. Gson does not read @Json,
 * though, so for Gson the JSON key comes from the Java field name, which matches the key only
 * while the two are spelled the same.
 */
package com.syberen.smartcall.model;

import com.google.gson.annotations.Expose;
import com.squareup.moshi.Json;

/**
 * Profile response. Every field repeats its JSON key in Moshi's @Json, so a Java field can be renamed
 * without changing the key on the wire, as long as the annotation stays.
 */
public class ProfileResponseModel {

    @Json(name = "status")
    @Expose
    private int status;
    @Json(name = "message")
    @Expose
    private String message;
    @Json(name = "name")
    @Expose
    private String name;
    /**
     * Document type, gender and needactivation are int codes stored as received; this class gives
     * them no meaning or range check.
     */
    @Json(name = "doctype")
    @Expose
    private int doctype;
    @Json(name = "docnumber")
    @Expose
    private String docnumber;
    /**
     * Dates are kept as the raw JSON strings; any parsing or format check happens outside this
     * class.
     */
    @Json(name = "docexpirydate")
    @Expose
    private String docexpirydate;
    @Json(name = "docaddress")
    @Expose
    private String docaddress;
    @Json(name = "gender")
    @Expose
    private int gender;
    @Json(name = "birthday")
    @Expose
    private String birthday;
    @Json(name = "birthplace")
    @Expose
    private String birthplace;
    @Json(name = "mothername")
    @Expose
    private String mothername;
    @Json(name = "alternatecontact")
    @Expose
    private String alternatecontact;
    @Json(name = "needactivation")
    @Expose
    private int needactivation;
    @Json(name = "smartcallnumber")
    @Expose
    private String smartcallnumber;

    /**
     * Reflective adapters can build the object through this constructor and then fill fields by
     * name; any key missing from the JSON leaves its field at 0 or null.
     */
    public ProfileResponseModel() {
    }

    /**
     * Assigns every argument as given, with no null or range checks, so it can build a profile
     * without going through JSON.
     */
    public ProfileResponseModel(int status, String message, String name, int doctype, String docnumber, String docexpirydate, String docaddress, int gender, String birthday, String birthplace, String mothername, String alternatecontact, int needactivation, String smartcallnumber) {
        this.status = status;
        this.message = message;
        this.name = name;
        this.doctype = doctype;
        this.docnumber = docnumber;
        this.docexpirydate = docexpirydate;
        this.docaddress = docaddress;
        this.gender = gender;
        this.birthday = birthday;
        this.birthplace = birthplace;
        this.mothername = mothername;
        this.alternatecontact = alternatecontact;
        this.needactivation = needactivation;
        this.smartcallnumber = smartcallnumber;
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDoctype() {
        return doctype;
    }

    public void setDoctype(int doctype) {
        this.doctype = doctype;
    }

    public String getDocnumber() {
        return docnumber;
    }

    public void setDocnumber(String docnumber) {
        this.docnumber = docnumber;
    }

    public String getDocexpirydate() {
        return docexpirydate;
    }

    public void setDocexpirydate(String docexpirydate) {
        this.docexpirydate = docexpirydate;
    }

    public String getDocaddress() {
        return docaddress;
    }

    public void setDocaddress(String docaddress) {
        this.docaddress = docaddress;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getBirthplace() {
        return birthplace;
    }

    public void setBirthplace(String birthplace) {
        this.birthplace = birthplace;
    }

    public String getMothername() {
        return mothername;
    }

    public void setMothername(String mothername) {
        this.mothername = mothername;
    }

    public String getAlternatecontact() {
        return alternatecontact;
    }

    public void setAlternatecontact(String alternatecontact) {
        this.alternatecontact = alternatecontact;
    }

    public int getNeedactivation() {
        return needactivation;
    }

    public void setNeedactivation(int needactivation) {
        this.needactivation = needactivation;
    }

    public String getSmartcallnumber() {
        return smartcallnumber;
    }

    public void setSmartcallnumber(String smartcallnumber) {
        this.smartcallnumber = smartcallnumber;
    }
}
