/*
 * Stand-in for the PortSIP VoIP SDK's callback interface (com.portsip.OnPortSIPEvent), which can't
 * be had here. Own code: the callbacks SmartXService implements, with the signatures it implements.
 * The PortSipSdk stand-in never calls them; tests play the SIP server's part by calling them on the
 * service.
 */
package com.portsip;

public interface OnPortSIPEvent {

    // Registration
    void onRegisterSuccess(String statusText, int statusCode);

    void onRegisterFailure(String statusText, int statusCode);

    // Calls
    void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName,
                          String callee, String audioCodecs, String videoCodecs, boolean existsAudio,
                          boolean existsVideo);

    void onInviteTrying(long sessionId);

    void onInviteSessionProgress(long sessionId, String audioCodecs, String videoCodecs, boolean existsEarlyMedia,
                                 boolean existsAudio, boolean existsVideo);

    void onInviteRinging(long sessionId, String statusText, int statusCode);

    void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName,
                          String callee, String audioCodecs, String videoCodecs, boolean existsAudio,
                          boolean existsVideo);

    void onInviteFailure(long sessionId, String reason, int code);

    void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio,
                         boolean existsVideo);

    void onInviteConnected(long sessionId);

    void onInviteBeginingForward(String forwardTo);

    void onInviteClosed(long sessionId);

    void onRemoteHold(long sessionId);

    void onRemoteUnHold(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio,
                        boolean existsVideo);

    void onRecvDtmfTone(long sessionId, int tone);

    // Transfer
    void onReceivedRefer(long sessionId, long referId, String to, String from, String referSipMessage);

    void onReferAccepted(long sessionId);

    void onReferRejected(long sessionId, String reason, int code);

    void onTransferTrying(long sessionId);

    void onTransferRinging(long sessionId);

    void onACTVTransferSuccess(long sessionId);

    void onACTVTransferFailure(long sessionId, String reason, int code);

    // Signaling
    void onReceivedSignaling(long sessionId, String message);

    void onSendingSignaling(long sessionId, String message);

    // Voicemail / FAX
    void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount,
                               int newMessageCount, int oldMessageCount);

    void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount,
                             int newMessageCount, int oldMessageCount);

    // Presence
    void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject);

    void onPresenceOnline(String fromDisplayName, String from, String stateText);

    void onPresenceOffline(String fromDisplayName, String from);

    // OPTIONS / INFO / MESSAGE
    void onRecvOptions(String optionsMessage);

    void onRecvInfo(String infoMessage);

    void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData,
                       int messageDataLength);

    void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to,
                                  String mimeType, String subMimeType, byte[] messageData, int messageDataLength);

    void onSendMessageSuccess(long sessionId, long messageId);

    void onSendMessageFailure(long sessionId, long messageId, String reason, int code);

    void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String fromUserName,
                                         String toDisplayName, String toUserName);

    void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String fromUserName,
                                         String toDisplayName, String toUserName, String reason, int code);

    // Media
    void onPlayAudioFileFinished(long sessionId, String fileName);

    void onPlayVideoFileFinished(long sessionId);

    void onReceivedRTPPacket(long sessionId, boolean isAudio, byte[] RTPPacket, int packetSize);

    void onSendingRTPPacket(long sessionId, boolean isAudio, byte[] RTPPacket, int packetSize);

    void onAudioRawCallback(long sessionId, int callbackType, byte[] data, int dataLength, int samplingFreqHz);

    void onVideoRawCallback(long sessionId, int callbackType, int width, int height, byte[] data, int dataLength);

    void onVideoDecodedInfoCallback(long sessionId, int width, int height, int frameRate, int bitRate);
}
