/*
 * The event's type is fixed at construction, but its public fields stay mutable. Each poster fills
 * only the fields its type uses, and the rest keep Java's defaults: 0, false or null. A handler
 * should therefore read only the fields that the poster of that type sets.
 */
package unnamed;

/**
 * App-wide event on the EventBus. Besides payments it carries the service, message and account
 * notices of PaymentEventType; the fields are set by the posters that need them.
 */
public class PaymentEvent {

    public enum PaymentEventType {
        UPDATE_MESSAGE_NOTIF, UPDATE_MESSAGELIST_AND_CHATBOARD, START_FOREGROUND, STOP_FOREGROUND,
        ADD_ACCOUNT, REMOVE_ACCOUNT, START_BLUETOOTH_AUDIO, STOP_BLUETOOTH_AUDIO, UPDATE_FCM_TOKEN,
        UPDATE_VIDEO_WIDTH_HEIGHT, START_GOOGLE_PAYMENT
    }

    private final PaymentEventType type;

    public long threadId;
    public long messageId;
    public boolean isOneTimePurchase;
    public String productId;
    public String payload;

    public PaymentEvent(PaymentEventType type) {
        this.type = type;
    }

    public PaymentEventType getType() {
        return type;
    }
}
