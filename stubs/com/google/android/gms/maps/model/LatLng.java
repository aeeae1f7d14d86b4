/*
 * Stand-in for Google Play Services Maps' LatLng (com.google.android.gms.maps.model.LatLng;
 * play-services-maps is served only AndroidX-based, which cannot sit beside the support library):
 * a point given by latitude and longitude in degrees, as the place picker stand-in returns it.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Both values are stored as given, whereas the real LatLng clamps latitude to -90..90 and
     * wraps longitude into -180..180.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
