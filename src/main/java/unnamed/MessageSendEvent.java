/*
 * Immutable event carrying what is needed to send one stored message: its text, the number to send
 * to, a send type and the message id. Its state can only be SENDING.
 */
package unnamed;

/**
 * A stored message is due to be sent (a scheduled message whose alarm fired).
 */
public class MessageSendEvent {

    public enum MessageSendState {
        SENDING
    }

    private final MessageSendState state;
    /**
     * Passed through unchanged; this class gives the number no meaning of its own.
     */
    private final int sendType;
    private final String text;
    private final String toNumber;
    private final long messageId;

    public MessageSendEvent(MessageSendState state, int sendType, String text, String toNumber, long messageId) {
        this.state = state;
        this.sendType = sendType;
        this.text = text;
        this.toNumber = toNumber;
        this.messageId = messageId;
    }

    public MessageSendState getState() {
        return state;
    }

    public int getSendType() {
        return sendType;
    }

    public String getText() {
        return text;
    }

    public String getToNumber() {
        return toNumber;
    }

    public long getMessageId() {
        return messageId;
    }
}
