/*
 * Stand-in for Google Play Services Places' place picker
 * (com.google.android.gms.location.places.ui.PlacePicker; play-services-places is not served, and
 * the picker itself was withdrawn). There is no map to pick from on this host: the place the
 * picker hands back is the one given beforehand with setPickedPlace (a test's own call, the part
 * of the user who picks). The intent it builds names the picker's action; whoever finishes that
 * screen returns RESULT_OK, and getPlace then gives the picked place (null when none was given).
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

public class PlacePicker {

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    private static Place pickedPlace;

    public static void setPickedPlace(Place place) {
        pickedPlace = place;
    }

    /**
     * Both arguments are ignored and the place last given to setPickedPlace comes back, whereas
     * the real getPlace reads the place from the result intent.
     */
    public static Place getPlace(Context context, Intent intent) {
        return pickedPlace;
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // This never throws, though the real build throws when Play Services is missing or
            // needs repair.
            return new Intent(ACTION_PICK_PLACE);
        }
    }
}
