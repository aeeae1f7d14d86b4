/*
 * Immutable carrier: the type is set once in the constructor and can only be read afterwards.
 */
package unnamed;

/**
 * The server overrode (moved to another device) or expired the signed-in account.
 */
public class AccountEvent {

    public enum AccountEventType {
        OVERRIDED, EXPIRED
    }

    private final AccountEventType type;

    public AccountEvent(AccountEventType type) {
        this.type = type;
    }

    public AccountEventType getType() {
        return type;
    }
}
