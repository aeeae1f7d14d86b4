/*
 * A lazily created singleton: getInstance is synchronized, so concurrent first calls share one
 * instance. release frees the ActivationApi client and clears the instance, so the next
 * getInstance creates a new one.
 */
package unnamed;

/**
 * Process-wide holder of the resources that live as long as the application: the API client is
 * the one it holds. BaseApplication releases it when the process terminates.
 */
public class ResourceManager {

    private static ResourceManager instance = null;

    public static synchronized ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    public void release() {
        ActivationApi.release();
        instance = null;
    }
}
