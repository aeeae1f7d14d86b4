/*
 * Callback interface with one method per direction of a text message; each method receives a
 * SmsMessage.
 */
package unnamed;

/**
 * Told by SmsReceiver of text messages. Only received messages are broadcast by the system, so
 * onSmsSent is never called by SmsReceiver.
 */
public interface SmsListener {
    void onSmsSent(SmsMessage message);

    void onSmsReceived(SmsMessage message);
}
