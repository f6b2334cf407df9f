// Stand-in for the Maps SDK's map (com.google.android.gms.maps.GoogleMap), which the Play services
// app draws: it keeps where the camera looks and draws nothing.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);

    GoogleMap(Context context) {
        this.context = context;
    }

    /**
     * Throws SecurityException without a location permission, as the real map does.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * There are no tiles to wait for: the callback comes on the main thread's next turn.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target);
    }

    public void addCircle(CircleOptions options) {
    }

    public interface OnMapLoadedCallback {

        void onMapLoaded();
    }
}
