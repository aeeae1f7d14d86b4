package com.portsip.sipsample.util;

import org.greenrobot.eventbus.EventBus;

import unnamed.PaymentEvent;

/**
 * One call line of SmartXService (the app's copy of the PortSIP sample's line): a Session plus the
 * line's name, the remote number, the status description shown by the call screens, the codecs of
 * the call, early media and REFER (transfer) state.
 */
public class Line extends Session {

    // Number of lines SmartXService creates (the secret code *#7415369#N#* changes it, then restarts
    // the service).
    public static int MAX_LINES = 8;

    private final String lineName;
    private String number = "";
    private String descriptionString = "";
    private String audioCodecs;
    private String videoCodecs;
    private boolean earlyMedia = false;
    private boolean referCall = false;
    private long originCallSessionId = -1;

    public Line(int lineId) {
        this.lineName = "Line " + (lineId + 1);
    }

    public String getLineName() {
        return lineName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public void setDescriptionString(String description) {
        descriptionString = description;
    }

    public String getAudioCodecs() {
        return audioCodecs;
    }

    public void setAudioCodecs(String audioCodecs) {
        this.audioCodecs = audioCodecs;
    }

    public String getVideoCodecs() {
        return videoCodecs;
    }

    public void setVideoCodecs(String videoCodecs) {
        this.videoCodecs = videoCodecs;
    }

    public void setEarlyMeida(boolean earlyMedia) {
        this.earlyMedia = earlyMedia;
    }

    public boolean hasEarlyMeida() {
        return earlyMedia;
    }

    /**
     * Marks the line as the new call of an accepted REFER; originCallSessionId is the held call it
     * came from (resumed if the new call fails).
     */
    public void setReferCall(boolean referCall, long originCallSessionId) {
        this.referCall = referCall;
        this.originCallSessionId = originCallSessionId;
    }

    public boolean isReferCall() {
        return referCall;
    }

    public long getOriginCallSessionId() {
        return originCallSessionId;
    }

    /** Tells the video screens that the remote video size of this line changed. */
    public void notifyVideosizeChanged() {
        EventBus.getDefault().post(new PaymentEvent(PaymentEvent.PaymentEventType.UPDATE_VIDEO_WIDTH_HEIGHT));
    }

    /**
     * Back to idle (session id -1). The number, the last description and the history stay until the
     * next call sets them.
     */
    @Override
    public void reset() {
        super.reset();
        audioCodecs = null;
        videoCodecs = null;
        earlyMedia = false;
        referCall = false;
        originCallSessionId = -1;
    }
}
