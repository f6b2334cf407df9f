// Stand-in for the Maps SDK's map controls (com.google.android.gms.maps.UiSettings), whose package
// needs the Play services app: the stand-in map shows no controls.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
