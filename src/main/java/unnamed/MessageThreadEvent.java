/*
 * Immutable event that holds only the id of the thread whose message changed.
 */
package unnamed;

/**
 * A message of the thread changed.
 */
public class MessageThreadEvent {

    private final long threadId;

    public MessageThreadEvent(long threadId) {
        this.threadId = threadId;
    }

    public long getThreadId() {
        return threadId;
    }
}
