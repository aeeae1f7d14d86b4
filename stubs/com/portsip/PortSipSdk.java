/*
 * Stand-in for the PortSIP VoIP SDK engine (com.portsip.PortSipSdk, a native library with a Java
 * front), which can't be had here. Own code, not the maker's: it has the members the app calls, keeps
 * the engine's state (call manager, initialisation, account, registration request, sessions with
 * their answer/hold/video/DTMF state, microphone mute, loudspeaker, codecs, VAD, local video,
 * presence subscriptions, out-of-dialog messages) and answers with ids and result codes: 0 = ok, a
 * negative value = error (see the ERR_ constants).
 *
 * It has no network side and raises no event on its own: OnPortSIPEvent is never called from here.
 * Tests play the SIP server's part by calling the service's own OnPortSIPEvent callbacks. The
 * methods after "Read-back" are for tests only (the app calls only the SDK's own names); with
 * newIncomingSession a test takes a session id for an incoming call before it calls
 * onInviteIncoming, and with closeSession it plays the far end hanging up.
 *
 * setLicenseKey refuses every key with ERR_WRONG_LICENSE (-60086, the code SmartXService treats
 * as a wrong licence), so the service's licence check stays in force. Until setUser has set an
 * account, calls, answers, out-of-dialog messages, presence and REFER are refused with
 * ERR_NOT_INITIALIZED, as the engine refuses them without an account.
 *
 * A fresh engine offers audio codecs PCMU (0) and PCMA (8) and video codec H.264 (125) until
 * clearAudioCodec/clearVideoCodec; the app's settings replace them.
 */
package com.portsip;

import android.content.Context;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PortSipSdk {

    public static final int OK = 0;
    public static final int ERR_INVALID_ARGUMENT = -1;
    public static final int ERR_NOT_INITIALIZED = -2;
    public static final int ERR_NO_SESSION = -3;
    public static final int ERR_WRONG_STATE = -4;
    public static final int ERR_NO_FREE_LINE = -5;
    public static final int ERR_WRONG_LICENSE = -60086;

    /** One SIP dialog (INVITE session) the engine knows. */
    public static class CallSession {
        final long id;
        final String remote;
        final boolean incoming;
        boolean answered;
        boolean video;
        boolean held;
        boolean sendingVideo;
        SurfaceView remoteVideoWindow;
        final List<Integer> dtmfTones = new ArrayList<Integer>();

        CallSession(long id, String remote, boolean incoming, boolean video) {
            this.id = id;
            this.remote = remote;
            this.incoming = incoming;
            this.video = video;
        }

        public long getId() { return id; }
        public String getRemote() { return remote; }
        public boolean isAnswered() { return answered; }
        public boolean isVideo() { return video; }
        public boolean isSendingVideo() { return sendingVideo; }
        public SurfaceView getRemoteVideoWindow() { return remoteVideoWindow; }
        public List<Integer> getDtmfTones() { return Collections.unmodifiableList(dtmfTones); }
    }

    /** A SIP MESSAGE sent outside a dialog. */
    public static class OutOfDialogMessage {
        final long id;
        final String to;
        final String subMimeType;
        final byte[] data;

        OutOfDialogMessage(long id, String to, String subMimeType, byte[] data) {
            this.id = id;
            this.to = to;
            this.subMimeType = subMimeType;
            this.data = data;
        }

        public long getId() { return id; }
        public String getTo() { return to; }
        public String getSubMimeType() { return subMimeType; }
        public String getText() { return new String(data); }
    }

    // engine
    private boolean callManagerCreated = false;
    private boolean initialized = false;
    private int maxLines = 8;
    private String lastLicenseKey;

    // account and registration
    private boolean userSet = false;
    private boolean registerRequested = false;

    // sessions and messages
    private long nextSessionId = 1;
    private long nextMessageId = 1;
    private long nextSubscribeId = 1;
    private final Map<Long, CallSession> sessions = new LinkedHashMap<Long, CallSession>();
    private final List<OutOfDialogMessage> outOfDialogMessages = new ArrayList<OutOfDialogMessage>();
    private int lastRejectCode;

    // audio
    private boolean microphoneMuted = false;
    private boolean loudspeakerOn = false;
    private final List<Integer> audioCodecs = new ArrayList<Integer>();
    private final List<Integer> videoCodecs = new ArrayList<Integer>();
    private boolean vad;

    // video
    private boolean localVideoDisplayed;

    // presence: subscription id -> state text of our answer ("" until presenceOnline)
    private final Map<Long, String> acceptedSubscriptions = new HashMap<Long, String>();
    private final Map<String, Long> subscribedContacts = new LinkedHashMap<String, Long>();

    public PortSipSdk() {
        audioCodecs.add(0);
        audioCodecs.add(8);
        videoCodecs.add(125);
    }

    /** Kept by the real engine for its events; this stand-in raises none. */
    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
    }

    public int addSupportedMimeType(String methodName, String mimeType, String subMimeType) {
        if (isEmpty(methodName) || isEmpty(mimeType) || isEmpty(subMimeType)) {
            return ERR_INVALID_ARGUMENT;
        }
        return OK;
    }

    // ------------------------------------------------------------------ engine

    /** A new call manager: the engine must be initialised again. */
    public void CreateCallManager(Context context) {
        callManagerCreated = true;
        initialized = false;
        userSet = false;
        registerRequested = false;
        sessions.clear();
    }

    public void DeleteCallManager() {
        callManagerCreated = false;
        initialized = false;
        userSet = false;
        registerRequested = false;
        sessions.clear();
    }

    public int initialize(int transport, int logLevel, String logFilePath, int maxLines, String agent,
                          int audioDeviceLayer, int videoDeviceLayer) {
        if (!callManagerCreated) {
            return ERR_NOT_INITIALIZED;
        }
        if (initialized) {
            return ERR_WRONG_STATE;
        }
        if (maxLines <= 0 || transport < 0) {
            return ERR_INVALID_ARGUMENT;
        }
        this.maxLines = maxLines;
        initialized = true;
        return OK;
    }

    public int setSrtpPolicy(int policy) {
        if (!initialized) {
            return ERR_NOT_INITIALIZED;
        }
        return OK;
    }

    /** No licence key is known to this stand-in: every key is refused. */
    public int setLicenseKey(String key) {
        lastLicenseKey = key;
        return ERR_WRONG_LICENSE;
    }

    public int setUser(String userName, String displayName, String authName, String password, String localIP,
                       int localSipPort, String userDomain, String sipServer, int sipServerPort,
                       String stunServer, int stunServerPort, String outboundServer, int outboundServerPort) {
        if (!initialized) {
            return ERR_NOT_INITIALIZED;
        }
        if (isEmpty(userName) || isEmpty(sipServer) || sipServerPort <= 0 || localSipPort <= 0) {
            return ERR_INVALID_ARGUMENT;
        }
        userSet = true;
        return OK;
    }

    /** Asks for registration; the result would come as onRegisterSuccess/Failure (never from here). */
    public int registerServer(int expires, int retryTimes) {
        if (!initialized || !userSet) {
            return ERR_NOT_INITIALIZED;
        }
        if (expires <= 0) {
            return ERR_INVALID_ARGUMENT;
        }
        registerRequested = true;
        return OK;
    }

    public int unRegisterServer() {
        registerRequested = false;
        return OK;
    }

    // ------------------------------------------------------------------ calls

    /** Places a call; returns the new session id, or a negative error. */
    public long call(String callee, boolean sendSdp, boolean videoCall) {
        // No INVITE goes out: only a session is recorded, and sendSdp is ignored, whereas the
        // PortSIP engine starts SIP signalling for the call.
        if (!userSet) {
            return ERR_NOT_INITIALIZED;
        }
        if (isEmpty(callee)) {
            return ERR_INVALID_ARGUMENT;
        }
        if (sessions.size() >= maxLines) {
            return ERR_NO_FREE_LINE;
        }
        CallSession session = new CallSession(nextSessionId++, callee, false, videoCall);
        sessions.put(session.id, session);
        return session.id;
    }

    public int answerCall(long sessionId, boolean videoCall) {
        if (!userSet) {
            return ERR_NOT_INITIALIZED;
        }
        CallSession session = sessions.get(sessionId);
        if (session == null) {
            return ERR_NO_SESSION;
        }
        if (!session.incoming || session.answered) {
            return ERR_WRONG_STATE;
        }
        session.answered = true;
        session.video = videoCall;
        return OK;
    }

    public int rejectCall(long sessionId, int code) {
        CallSession session = sessions.get(sessionId);
        if (session == null) {
            return ERR_NO_SESSION;
        }
        if (!session.incoming || session.answered) {
            return ERR_WRONG_STATE;
        }
        sessions.remove(sessionId);
        lastRejectCode = code;
        return OK;
    }

    public int hangUp(long sessionId) {
        // Only the session is dropped here; no BYE is sent, as the engine would send one for the
        // call.
        if (sessions.remove(sessionId) == null) {
            return ERR_NO_SESSION;
        }
        return OK;
    }

    public int hold(long sessionId) {
        CallSession session = sessions.get(sessionId);
        if (session == null) {
            return ERR_NO_SESSION;
        }
        if (session.held) {
            return ERR_WRONG_STATE;
        }
        session.held = true;
        return OK;
    }

    public int unHold(long sessionId) {
        CallSession session = sessions.get(sessionId);
        if (session == null) {
            return ERR_NO_SESSION;
        }
        if (!session.held) {
            return ERR_WRONG_STATE;
        }
        session.held = false;
        return OK;
    }

    public int sendDtmf(long sessionId, int dtmfMethod, int code, int dtmfDuration, boolean playDtmfTone) {
        CallSession session = sessions.get(sessionId);
        if (session == null) {
            return ERR_NO_SESSION;
        }
        if (code < 0 || code > 15 || dtmfDuration <= 0) {
            return ERR_INVALID_ARGUMENT;
        }
        // The tone is only recorded for tests, and dtmfMethod and playDtmfTone are ignored; the
        // engine sends it in the call by the chosen method.
        session.dtmfTones.add(code);
        return OK;
    }

    public int muteMicrophone(boolean mute) {
        microphoneMuted = mute;
        return OK;
    }

    public int setLoudspeakerStatus(boolean enable) {
        loudspeakerOn = enable;
        return OK;
    }

    public int joinToConference(long sessionId) {
        CallSession session = sessions.get(sessionId);
        if (session == null) {
            return ERR_NO_SESSION;
        }
        return OK;
    }

    public int setAudioRtcpBandwidth(long sessionId, int bitsRR, int bitsRS, int kbitsAS) {
        CallSession session = sessions.get(sessionId);
        if (session == null) {
            return ERR_NO_SESSION;
        }
        return OK;
    }

    public int setVideoRtcpBandwidth(long sessionId, int bitsRR, int bitsRS, int kbitsAS) {
        CallSession session = sessions.get(sessionId);
        if (session == null) {
            return ERR_NO_SESSION;
        }
        return OK;
    }

    // ------------------------------------------------------------------ transfer

    /** Accepts a REFER: a new outgoing call to its Refer-To target; returns the new session id. */
    public long acceptRefer(long referId, String referSignaling) {
        if (!userSet) {
            return ERR_NOT_INITIALIZED;
        }
        String target = getExtensionHeaderValue(referSignaling, "Refer-To");
        if (isEmpty(target)) {
            return ERR_INVALID_ARGUMENT;
        }
        if (sessions.size() >= maxLines) {
            return ERR_NO_FREE_LINE;
        }
        CallSession session = new CallSession(nextSessionId++, target, false, false);
        sessions.put(session.id, session);
        return session.id;
    }

    public int rejectRefer(long referId) {
        return userSet ? OK : ERR_NOT_INITIALIZED;
    }

    // ------------------------------------------------------------------ video

    public int setVideoOrientation(int rotation) {
        return OK;
    }

    public int setVideoDeviceId(int deviceId) {
        return OK;
    }

    public int displayLocalVideo(boolean state) {
        localVideoDisplayed = state;
        return OK;
    }

    public int setConferenceVideoWindow(SurfaceView view) {
        return OK;
    }

    public int setRemoteVideoWindow(long sessionId, SurfaceView view) {
        CallSession session = sessions.get(sessionId);
        if (session == null) {
            return ERR_NO_SESSION;
        }
        session.remoteVideoWindow = view;
        return OK;
    }

    public int sendVideo(long sessionId, boolean send) {
        CallSession session = sessions.get(sessionId);
        if (session == null) {
            return ERR_NO_SESSION;
        }
        session.sendingVideo = send;
        return OK;
    }

    public int setVideoBitrate(int bitrateKbps) {
        if (bitrateKbps <= 0) {
            return ERR_INVALID_ARGUMENT;
        }
        return OK;
    }

    public int setVideoFrameRate(int frameRate) {
        if (frameRate <= 0) {
            return ERR_INVALID_ARGUMENT;
        }
        return OK;
    }

    public int setVideoResolution(int width, int height) {
        if (width <= 0 || height <= 0) {
            return ERR_INVALID_ARGUMENT;
        }
        return OK;
    }

    // ------------------------------------------------------------------ codecs and media

    public int addAudioCodec(int codecType) {
        if (!audioCodecs.contains(codecType)) {
            audioCodecs.add(codecType);
        }
        return OK;
    }

    public void clearAudioCodec() {
        audioCodecs.clear();
    }

    public boolean isAudioCodecEmpty() {
        return audioCodecs.isEmpty();
    }

    public int addVideoCodec(int codecType) {
        if (!videoCodecs.contains(codecType)) {
            videoCodecs.add(codecType);
        }
        return OK;
    }

    public void clearVideoCodec() {
        videoCodecs.clear();
    }

    public void enableVAD(boolean state) {
        vad = state;
    }

    /**
     * This body is empty, so the mode is ignored; the PortSIP engine uses it to set its echo
     * cancellation.
     */
    public void enableAEC(int mode) {
    }

    /**
     * This body is empty, so the mode is ignored; the engine uses it for noise suppression.
     */
    public void enableANS(int mode) {
    }

    /**
     * This body is empty, so the mode is ignored; the engine uses it for automatic gain control.
     */
    public void enableAGC(int mode) {
    }

    /**
     * This body is empty, so the flag is ignored; the engine uses it to turn comfort noise on or
     * off.
     */
    public void enableCNG(boolean state) {
    }

    public int setRtpPortRange(int minAudioPort, int maxAudioPort, int minVideoPort, int maxVideoPort) {
        if (minAudioPort <= 0 || minAudioPort >= maxAudioPort || minVideoPort <= 0 || minVideoPort >= maxVideoPort) {
            return ERR_INVALID_ARGUMENT;
        }
        return OK;
    }

    public void enableReliableProvisional(boolean enable) {
    }

    public int enableCallForward(boolean forBusyOnly, String forwardTo) {
        if (isEmpty(forwardTo)) {
            return ERR_INVALID_ARGUMENT;
        }
        return OK;
    }

    public int disableCallForward() {
        return OK;
    }

    // ------------------------------------------------------------------ presence

    public int presenceAcceptSubscribe(long subscribeId) {
        if (!userSet) {
            return ERR_NOT_INITIALIZED;
        }
        acceptedSubscriptions.put(subscribeId, "");
        return OK;
    }

    public int presenceRejectSubscribe(long subscribeId) {
        if (!userSet) {
            return ERR_NOT_INITIALIZED;
        }
        acceptedSubscriptions.remove(subscribeId);
        return OK;
    }

    public int presenceOnline(long subscribeId, String stateText) {
        if (!userSet) {
            return ERR_NOT_INITIALIZED;
        }
        if (!acceptedSubscriptions.containsKey(subscribeId)) {
            return ERR_WRONG_STATE;
        }
        acceptedSubscriptions.put(subscribeId, stateText == null ? "" : stateText);
        return OK;
    }

    /** Subscribes to a contact's presence; returns the subscription id. */
    public long presenceSubscribeContact(String contact, String subject) {
        if (!userSet) {
            return ERR_NOT_INITIALIZED;
        }
        if (isEmpty(contact)) {
            return ERR_INVALID_ARGUMENT;
        }
        Long id = subscribedContacts.get(contact);
        if (id == null) {
            id = nextSubscribeId++;
            subscribedContacts.put(contact, id);
        }
        return id;
    }

    // ------------------------------------------------------------------ messages and signaling

    /** Sends a SIP MESSAGE outside a dialog; returns the message id, or a negative error. */
    public long sendOutOfDialogMessage(String to, String mimeType, String subMimeType, byte[] message, int messageLength) {
        if (!userSet) {
            return ERR_NOT_INITIALIZED;
        }
        if (isEmpty(to) || isEmpty(mimeType) || isEmpty(subMimeType) || message == null
                || messageLength < 0 || messageLength > message.length) {
            return ERR_INVALID_ARGUMENT;
        }
        byte[] data = new byte[messageLength];
        System.arraycopy(message, 0, data, 0, messageLength);
        OutOfDialogMessage sent = new OutOfDialogMessage(nextMessageId++, to, subMimeType, data);
        outOfDialogMessages.add(sent);
        return sent.id;
    }

    /** The value of the first header of that name in a SIP message, or "" when it has none. */
    public String getExtensionHeaderValue(String sipMessage, String headerName) {
        if (sipMessage == null || isEmpty(headerName)) {
            return "";
        }
        String[] lines = sipMessage.split("\r?\n");
        for (String line : lines) {
            if (line.length() == 0) {
                break; // end of headers
            }
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(headerName)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // ------------------------------------------------------------------ Read-back (tests only)

    /** Plays the SIP server offering a call: a new incoming session, to be passed to onInviteIncoming. */
    public long newIncomingSession(String caller, boolean existsVideo) {
        CallSession session = new CallSession(nextSessionId++, caller, true, existsVideo);
        sessions.put(session.id, session);
        return session.id;
    }

    /** Plays the far end ending a session (what precedes onInviteClosed). */
    public boolean closeSession(long sessionId) {
        return sessions.remove(sessionId) != null;
    }

    public String getLastLicenseKey() { return lastLicenseKey; }
    public boolean isRegisterRequested() { return registerRequested; }

    public CallSession getSession(long sessionId) { return sessions.get(sessionId); }
    public List<CallSession> getSessions() { return new ArrayList<CallSession>(sessions.values()); }
    public boolean hasSession(long sessionId) { return sessions.containsKey(sessionId); }
    public boolean isSessionHeld(long sessionId) {
        CallSession session = sessions.get(sessionId);
        return session != null && session.held;
    }
    public List<Integer> getDtmfTones(long sessionId) {
        CallSession session = sessions.get(sessionId);
        return session == null ? Collections.<Integer>emptyList() : session.getDtmfTones();
    }
    public int getLastRejectCode() { return lastRejectCode; }

    public List<OutOfDialogMessage> getOutOfDialogMessages() { return Collections.unmodifiableList(outOfDialogMessages); }
    public OutOfDialogMessage getLastOutOfDialogMessage() {
        return outOfDialogMessages.isEmpty() ? null : outOfDialogMessages.get(outOfDialogMessages.size() - 1);
    }

    public boolean isMicrophoneMuted() { return microphoneMuted; }
    public boolean isLoudspeakerOn() { return loudspeakerOn; }
    public List<Integer> getAudioCodecs() { return Collections.unmodifiableList(audioCodecs); }
    public List<Integer> getVideoCodecs() { return Collections.unmodifiableList(videoCodecs); }
    public boolean isVadEnabled() { return vad; }
    public boolean isLocalVideoDisplayed() { return localVideoDisplayed; }

    public Map<Long, String> getAcceptedSubscriptions() { return Collections.unmodifiableMap(acceptedSubscriptions); }
}
