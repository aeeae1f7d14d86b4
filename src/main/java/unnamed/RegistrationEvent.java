/*
 * Immutable event carrying one action, REGISTER, UNREGISTER or REREGISTER, fixed when the event is
 * made.
 */
package unnamed;

/**
 * Asks SmartXService to register, unregister or register again with the SIP server.
 */
public class RegistrationEvent {

    public enum RegisterAction {
        REGISTER, UNREGISTER, REREGISTER
    }

    private final RegisterAction action;

    public RegistrationEvent(RegisterAction action) {
        this.action = action;
    }

    public RegisterAction getAction() {
        return action;
    }
}
