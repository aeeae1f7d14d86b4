/*
 * Stand-in for Google Play Services Places (play-services-places is not served by any registry):
 * the two API constants the app adds to its GoogleApiClient. The app builds that client only when
 * Play Services is available, which it is not on this host; a client these constants would need is
 * not rebuilt here.
 */
package com.google.android.gms.location.places;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class Places {

    private static final Api.ClientKey<Api.Client> CLIENT_KEY = new Api.ClientKey<>();

    private static final Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions> BUILDER =
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                                              Api.ApiOptions.NoOptions options,
                                              GoogleApiClient.ConnectionCallbacks callbacks,
                                              GoogleApiClient.OnConnectionFailedListener listener) {
                    // This always throws, whereas the real Places API builds a working client
                    // here.
                    throw new UnsupportedOperationException("Play Services Places is not available here");
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = new Api<>("Places.GEO_DATA_API", BUILDER, CLIENT_KEY);

    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API = new Api<>("Places.PLACE_DETECTION_API", BUILDER, CLIENT_KEY);

    private Places() {
    }
}
