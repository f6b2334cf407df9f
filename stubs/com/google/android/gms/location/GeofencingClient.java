// Stand-in for Play services' geofencing (com.google.android.gms.location.GeofencingClient), which
// needs the Play services app: it keeps the registered geofences and, when a test says the device
// crossed one or location went off, sends the PendingIntent what Play services would send.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofencingClient {

    final Context context;
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    GeofencingClient(Context context) {
        this.context = context;
    }

    /**
     * A geofence with a request id already registered replaces it.
     */
    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
            intents.put(geofence.getRequestId(), pendingIntent);
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(List<String> requestIds) {
        geofences.keySet().removeAll(requestIds);
        intents.keySet().removeAll(requestIds);
        return Tasks.forResult(null);
    }

    /**
     * The geofences registered now, by request id.
     */
    public synchronized Map<String, Geofence> getRegistered() {
        return new LinkedHashMap<>(geofences);
    }

    /**
     * The device entered (Geofence.GEOFENCE_TRANSITION_ENTER) or left (EXIT) the geofence.
     */
    public void deliverTransition(int transition, String requestId) {
        PendingIntent pendingIntent;
        synchronized (this) {
            pendingIntent = intents.get(requestId);
        }
        send(pendingIntent, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{requestId}));
    }

    /**
     * Location went off: Play services drops every geofence and tells each PendingIntent
     * GEOFENCE_NOT_AVAILABLE.
     */
    public void locationOff() {
        Set<PendingIntent> targets;
        synchronized (this) {
            targets = new LinkedHashSet<>(intents.values());
            geofences.clear();
            intents.clear();
        }
        for (PendingIntent pendingIntent : targets) {
            send(pendingIntent, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        }
    }

    private void send(PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device crossed several geofences at once: one event names them all, sent to the first's
     * PendingIntent.
     */
    public void deliverTransitions(int transition, String... requestIds) {
        PendingIntent pendingIntent;
        synchronized (this) {
            pendingIntent = intents.get(requestIds[0]);
        }
        send(pendingIntent, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds));
    }
}
