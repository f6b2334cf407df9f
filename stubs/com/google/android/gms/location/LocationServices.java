// Stand-in for Play services' location entry point (com.google.android.gms.location), which needs
// the Play services app: hands out the geofencing stand-in, one for each application.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private static GeofencingClient client;

    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        Context application = context.getApplicationContext();
        if (client == null || client.context != application) {
            client = new GeofencingClient(application);
        }
        return client;
    }
}
