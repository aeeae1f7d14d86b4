package unnamed;

/**
 * The video windows of the current call must be attached again.
 */
public class VideoRefreshEvent {
}
