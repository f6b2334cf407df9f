// Stand-in for the Maps SDK's map-ready callback (com.google.android.gms.maps), whose package needs
// the Play services app.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
