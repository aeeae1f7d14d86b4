/*
 * Stand-in for Google Play Services Places' Place (com.google.android.gms.location.places.Place;
 * play-services-places is not served by any registry): a named point, the result of the place
 * picker stand-in. Only the members the chat reads: the name and the coordinates.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    private final CharSequence name;
    private final LatLng latLng;

    public Place(CharSequence name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public CharSequence getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
