/*
 * An immutable event that pairs a status text with its kind. The one-argument constructor marks it
 * as a plain MESSAGE, while screens tell registration updates apart by ONGOING_STATUS.
 */
package unnamed;

/**
 * A status line of the SIP service for the screens; ONGOING_STATUS is its registration status.
 */
public class ActivityStatusEvent {

    public enum StatusType {
        MESSAGE, ONGOING_STATUS
    }

    private final StatusType type;
    private final String status;

    public ActivityStatusEvent(StatusType type, String status) {
        this.type = type;
        this.status = status;
    }

    public ActivityStatusEvent(String status) {
        this(StatusType.MESSAGE, status);
    }

    public StatusType getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }
}
