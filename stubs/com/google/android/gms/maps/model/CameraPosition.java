// Stand-in for the Maps SDK's camera position (com.google.android.gms.maps.model.CameraPosition),
// whose package needs the Play services app: where the camera looks.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
