/*
 * Shows a camera's geofencing settings and an editor for the zone's circular area. onCreate reads
 * the zone and camera ids, wires the radius bar and save button, and asks for location access;
 * with access granted the settings fragment is shown, and without it the screen closes. An edit
 * request from that fragment opens the editor with a map, which starts on the stored area if there
 * is one. Saving registers the map centre and the bar's radius with the geofence manager, then
 * hides the editor and loads a fresh settings fragment. Every subscription goes into one
 * CompositeDisposable, which is disposed in onDestroy.
 */
package com.norlenex.nubo.feature.geofencing.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActivity;

import app.device.MapUtils;
import app.log.Logger;
import camera.geofencing.ui.GeofencingSettingsFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * A camera's geofencing settings, and the map on which its zone's area is set: the map's centre
 * is the area's centre.
 */
public class GeofencingActivity extends BaseTrackedActivity {

    private static final String TAG = "GeofencingActivity";
    private static final String ZONE_ID = "ZONE_ID";
    private static final String CAMERA_ID = "CAMERA_ID";
    private static final int REQUEST_LOCATION = 1;
    // metres; Play services does not advise smaller geofences
    private static final int MIN_RADIUS = 100;
    /**
     * The bar holds the radius minus MIN_RADIUS, so 300 m is progress 200, and the largest radius
     * is MIN_RADIUS plus the bar's maximum.
     */
    private static final int DEFAULT_RADIUS = 300;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private long zoneId;
    private long cameraId;
    private View areaEditor;
    private SeekBar radiusBar;
    private GoogleMap areaMap;

    public static Intent createIntent(Context context, long zoneId, long cameraId) {
        return new Intent(context, GeofencingActivity.class)
                .putExtra(ZONE_ID, zoneId)
                .putExtra(CAMERA_ID, cameraId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofencing);
        // A missing extra reads as 0.
        zoneId = getIntent().getLongExtra(ZONE_ID, 0);
        cameraId = getIntent().getLongExtra(CAMERA_ID, 0);
        areaEditor = findViewById(R.id.area_editor);
        radiusBar = findViewById(R.id.radius_bar);
        TextView radiusText = findViewById(R.id.radius_text);
        radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the real radius: progress 200 reads as 300 m.
                radiusText.setText(getString(R.string.AreaRadius, MIN_RADIUS + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.save_area_button).setOnClickListener(v -> saveArea());

        // The maps show where the phone is, and geofences need the location in the background.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showSettings();
        } else {
            // Background location is asked for in the same request, but only the first result, the
            // fine-location answer, decides the outcome below.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] is checked. An empty result, as when the request is interrupted,
        // counts as a denial and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showSettings();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open area editor first and leaves the screen only on a later press.
        if (areaEditor.getVisibility() == View.VISIBLE) {
            areaEditor.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposed before super so no pending result reaches the views of a destroyed screen.
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * A new settings fragment each time, so it loads the area afresh; the old one goes at once.
     */
    private void showSettings() {
        GeofencingSettingsFragment settings = GeofencingSettingsFragment.newInstance(zoneId, cameraId);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, settings).commitNow();
        // The emitted value is ignored: editArea always resets the bar to the default radius and
        // reloads the stored area on the map.
        disposables.add(settings.observeEditRequests().subscribe(newArea -> editArea()));
    }

    private void editArea() {
        // Resets the bar to 300 m (progress 200) each time the editor opens; onAreaMapReady may
        // then replace this with the stored radius.
        radiusBar.setProgress(DEFAULT_RADIUS - MIN_RADIUS);
        areaEditor.setVisibility(View.VISIBLE);
        // The map fragment is created once and reused; later openings find it in the container and
        // only ask for the map again.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.container_area);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.container_area, mapFragment).commit();
        }
        // getMapAsync calls back on the main thread once the map is ready, including when it is
        // ready already.
        mapFragment.getMapAsync(this::onAreaMapReady);
    }

    /**
     * The map starts on the zone's area when it has one.
     */
    private void onAreaMapReady(GoogleMap map) {
        areaMap = map;
        // Needs the fine-location permission, which is granted by the time the editor can open,
        // since showSettings runs only after a grant.
        map.setMyLocationEnabled(true);
        int padding = getResources().getDimensionPixelSize(R.dimen.standard_12dp);
        // An error from getGeofenceArea is taken to mean there is no stored area yet, so the map
        // keeps its default view and the bar its default radius.
        disposables.add(M2Application.getGeofenceManager().getGeofenceArea(zoneId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(area -> {
                    map.moveCamera(MapUtils.cameraUpdateFor(area, padding));
                    // Reverses the save step: a stored 450.7 m area becomes 450 after the int cast
                    // and sets progress 350.
                    radiusBar.setProgress((int) area.getRadius() - MIN_RADIUS);
                }, error -> Logger.debug(TAG, "onAreaMapReady()::No area yet")));
    }

    private void saveArea() {
        // Saving before the map is ready does nothing.
        if (areaMap == null) {
            return;
        }
        // The area's centre is the map camera's current target, the point in the middle of the
        // map, and its radius is MIN_RADIUS plus the progress, for example 100 + 200 = 300 m.
        disposables.add(M2Application.getGeofenceManager()
                .registerArea(zoneId, areaMap.getCameraPosition().target, MIN_RADIUS + radiusBar.getProgress())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(requestId -> {
                    // On success the editor closes and a new settings fragment replaces the old
                    // one to show the saved area; a failure leaves the editor open and shows the
                    // error text.
                    areaEditor.setVisibility(View.GONE);
                    showSettings();
                }, error -> Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show()));
    }
}
