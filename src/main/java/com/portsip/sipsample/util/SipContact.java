package com.portsip.sipsample.util;

/**
 * A presence contact of SmartXService (the app's copy of the PortSIP sample's contact): its SIP
 * address, whether we accepted its subscription, the subscription id, and its online state.
 */
public class SipContact {

    private String sipAddr = "";
    private boolean accept = false;
    private long subId = 0;
    private boolean subscribed = false;
    private String subDescription = "";

    public String getSipAddr() {
        return sipAddr;
    }

    public void setSipAddr(String sipAddr) {
        this.sipAddr = sipAddr;
    }

    // true once its presence subscription was accepted
    public boolean isAccept() {
        return accept;
    }

    public void setAccept(boolean accept) {
        this.accept = accept;
    }

    public long getSubId() {
        return subId;
    }

    public void setSubId(long subId) {
        this.subId = subId;
    }

    // true while the contact is reported online
    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubstatus(boolean status) {
        subscribed = status;
    }

    public void setSubDescription(String description) {
        subDescription = description;
    }
}
