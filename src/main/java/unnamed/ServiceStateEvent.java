/*
 * Immutable event carrying a service state; ON_RUNNING is the only value it can hold.
 */
package unnamed;

/**
 * State of the SIP service as seen by a screen bound to it.
 */
public class ServiceStateEvent {

    public enum State {
        ON_RUNNING
    }

    private final State state;

    public ServiceStateEvent(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }
}
