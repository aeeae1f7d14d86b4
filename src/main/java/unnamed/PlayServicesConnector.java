/*
 * Owns a Google Play services API client for Places and location, registered as its own connection
 * listener. setContext stores a context and disconnects any connected client. It builds a new
 * client only if Play services are available. connect must then be called separately, since
 * building does not connect. After a suspension the client is reconnected.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;

public class PlayServicesConnector implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient apiClient = null;
    private Context context = null;

    public PlayServicesConnector(final Context context) {
        this.setContext(context);
    }

    public void setContext(final Context context) {
        this.context = context;
        // A client built for an earlier context is disconnected before it is replaced.
        disconnectIfConnected();
        if (PlayServicesConnector.isPlayServicesAvailable(context)) {
            this.buildClient();
        }
    }

    public void connect() {
        // No client exists when Play services were unavailable at construction, and then this does
        // nothing.
        if (this.apiClient != null) {
            this.apiClient.connect();
        }
    }

    public void disconnectIfConnected() {
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
        }
    }

    protected synchronized void buildClient() {
        // Every client built here reports to this object through onConnected,
        // onConnectionSuspended and onConnectionFailed.
        this.apiClient = new GoogleApiClient.Builder(this.context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addApi(LocationServices.API)
                .build();
    }

    public static boolean isPlayServicesAvailable(final Context context) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Only SUCCESS counts; errors the user could resolve also return false.
        if (status != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
            }
            return false;
        } else {
            return true;
        }
    }

    // CONNECTION CALLBACKS
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects the same client instance rather than building a new one.
        if (this.apiClient != null) {
            this.apiClient.connect();
        }
    }
}
