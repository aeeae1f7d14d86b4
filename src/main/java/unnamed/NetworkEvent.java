/*
 * Immutable event holding one of two connectivity states, ONLINE or OFFLINE, set when the event is
 * made.
 */
package unnamed;

/**
 * The device went online or offline.
 */
public class NetworkEvent {

    public enum NetworkState {
        ONLINE, OFFLINE
    }

    private final NetworkState state;

    public NetworkEvent(NetworkState state) {
        this.state = state;
    }

    public NetworkState getState() {
        return state;
    }
}
