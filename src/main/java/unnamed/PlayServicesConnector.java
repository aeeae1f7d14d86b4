package unnamed;

import android.content.Context;
import android.os.Bundle;

/**
 * Registers itself as both callback listeners of its own client.
 */
public class PlayServicesConnector implements vc.b, vc.c {

    private vc apiClient = null;
    private Context context = null;

    public PlayServicesConnector(final Context context) {
        this.setContext(context);
    }

    public void setContext(final Context context) {
        this.context = context;
        // Without Play Services no client is built, and connect and disconnectIfConnected then do
        // nothing.
        if (PlayServicesConnector.isPlayServicesAvailable(context)) {
            this.buildClient();
        }
    }

    public void connect() {
        if (this.apiClient != null) {
            this.apiClient.b();
        }
    }

    public void disconnectIfConnected() {
        if (apiClient != null) {
            if (apiClient.d()) {
                apiClient.c();
            }
        }
    }

    /**
     * Each call replaces apiClient with a new client and does not touch the previous one.
     */
    protected synchronized void buildClient() {
        this.apiClient = new vc.a(this.context)
                .a((vc.b)this)
                .a((vc.c)this)
                .a(ays.c)
                .a(ays.d)
                .a(aye.a)
                .b();
    }

    /**
     * Only status 0 counts as available. Any other status returns false.
     */
    public static boolean isPlayServicesAvailable(final Context context) {
        int status = uu.a().a(context);
        if (status != 0) {
            if (uu.a().a(status)) {
            }
            return false;
        } else {
            return true;
        }
    }

    // CONNECTION CALLBACKS
    @Override
    public void a(Bundle bundle) {

    }

    @Override
    public void a(us connectionResult) {

    }

    /**
     * Repeats the call that connect() makes on the current client.
     */
    @Override
    public void a(int i) {
        if (this.apiClient != null) {
            this.apiClient.b();
        }
    }
}
