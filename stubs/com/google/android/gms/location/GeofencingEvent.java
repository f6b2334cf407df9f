// Stand-in for Play services' geofencing event (com.google.android.gms.location), whose package
// needs the Play services app: reads what the geofencing stand-in puts in the intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_REQUEST_IDS = "com.google.android.location.intent.extra.geofence_list";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> geofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> geofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.geofences = geofences;
    }

    /**
     * Null for an intent that Play services did not send.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_ERROR_CODE) || intent.hasExtra(EXTRA_TRANSITION))) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        String[] requestIds = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            for (String requestId : requestIds) {
                // Each triggering geofence keeps only its request id here, its circle reading
                // zero, whereas Play services passes the full geofence.
                geofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }
}
