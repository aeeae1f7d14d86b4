/*
 * Immutable pair of sender and body. SmsReceiver never passes a null sender, but the body is empty
 * when none of the message's parts carried text.
 */
package unnamed;

/**
 * One text message as SmsReceiver hands it to an SmsListener: who sent it and its text (the parts
 * of a long message joined).
 */
public class SmsMessage {

    private final String sender;
    private final String body;

    public SmsMessage(String sender, String body) {
        this.sender = sender;
        this.body = body;
    }

    public String getSender() {
        return sender;
    }

    public String getBody() {
        return body;
    }
}
