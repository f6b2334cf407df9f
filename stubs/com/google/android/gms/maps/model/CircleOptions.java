// Stand-in for the Maps SDK's circle options (com.google.android.gms.maps.model.CircleOptions),
// whose package needs the Play services app: the stand-in map draws nothing, so nothing is kept.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
