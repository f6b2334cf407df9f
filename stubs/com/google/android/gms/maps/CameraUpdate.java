// Stand-in for the Maps SDK's camera move (com.google.android.gms.maps.CameraUpdate), whose package
// needs the Play services app: where the camera is to look.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
