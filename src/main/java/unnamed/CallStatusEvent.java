/*
 * Carries one call state code and its message. Both are fixed at construction and only read back
 * afterwards.
 */
package unnamed;

/**
 * State of a call, posted by SmartXService and the call screens: 0 trying, 1 ringing, 2 outgoing
 * connected, 3 closed, 4 failure, 5 updated, 10 incoming, 11 incoming connected, 12 rejected,
 * 20/21 remote hold/unhold, 30 progress, 40 DTMF, 50 network lost, 60/61 timer start/stop.
 */
public class CallStatusEvent {

    private final int code;
    private final String message;

    /**
     * The code is stored as given and is not checked against the listed values. The message may be
     * whatever the poster passes.
     */
    public CallStatusEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
