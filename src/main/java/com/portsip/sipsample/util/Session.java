package com.portsip.sipsample.util;

import com.syberen.smartcall.tables.CallHistory;

/**
 * State of one SIP call session (the app's copy of the PortSIP sample's session holder). A session
 * id of -1 means no call: SmartXService looks lines up by session id and treats -1 as idle.
 */
public class Session {

    // The call log row of the call on this session; screens read it through a Session reference.
    public CallHistory history;

    private long sessionId = -1;
    private boolean sessionState = false;
    private boolean recvCallState = false;
    private boolean holdState = false;
    private boolean videoState = false;
    private boolean audioState = false;
    private boolean isMuted = false;
    private int videoWidth = 0;
    private int videoHeight = 0;

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    // true while a call is set up or connected on this session
    public boolean getSessionState() {
        return sessionState;
    }

    public void setSessionState(boolean state) {
        sessionState = state;
    }

    // true while an incoming call rings on this session
    public boolean getRecvCallState() {
        return recvCallState;
    }

    public void setRecvCallState(boolean state) {
        recvCallState = state;
    }

    public boolean getHoldState() {
        return holdState;
    }

    public void setHoldState(boolean state) {
        holdState = state;
    }

    public boolean getVideoState() {
        return videoState;
    }

    public void setVideoState(boolean state) {
        videoState = state;
    }

    public boolean getAudioState() {
        return audioState;
    }

    public void setAudioState(boolean state) {
        audioState = state;
    }

    public boolean getIsMuted() {
        return isMuted;
    }

    public void setIsMuted(boolean muted) {
        isMuted = muted;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int width) {
        videoWidth = width;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int height) {
        videoHeight = height;
    }

    /**
     * Back to idle: session id -1 and every call state cleared. The history row is kept until the
     * next call on this session sets its own.
     */
    public void reset() {
        sessionId = -1;
        sessionState = false;
        recvCallState = false;
        holdState = false;
        videoState = false;
        audioState = false;
        isMuted = false;
        videoWidth = 0;
        videoHeight = 0;
    }
}
