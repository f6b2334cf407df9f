/*
 * Lists the account's cameras that sit outside the target zone, read once from the camera manager
 * when the screen is created, and moves the tapped one into that zone through the zone manager.
 * The screen closes when the move succeeds and stays open with a toast when it fails.
 */
package com.norlenex.nubo.feature.zonesettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActionBarActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.events.Camera;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Adds one of the account's cameras from another zone to this zone.
 */
public class ZoneSettingNewCameraActivity extends BaseTrackedActionBarActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private final List<Camera> cameras = new ArrayList<>();
    private long zoneId;

    public static Intent createIntent(Context context, long zoneId, String zoneName) {
        return new Intent(context, ZoneSettingNewCameraActivity.class)
                .putExtra("ZONE_ID", zoneId)
                .putExtra("ZONE_NAME", zoneName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_settings);
        // A missing extra leaves zoneId at -1, and the filter below then keeps every camera whose
        // zone id is not -1.
        zoneId = getIntent().getLongExtra("ZONE_ID", -1);
        ((TextView) findViewById(R.id.zone_settings_title))
                .setText(getString(R.string.AddCameraToZone, getIntent().getStringExtra("ZONE_NAME")));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // cameras and the adapter are filled in the same order, so a row's position indexes the
        // matching Camera; a camera already in this zone gets no row.
        for (Camera camera : M2Application.getCameraManager().getCameras()) {
            if (camera.getZoneId() != zoneId) {
                cameras.add(camera);
                adapter.add(camera.getName());
            }
        }
        ListView list = findViewById(R.id.zone_settings_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> addCamera(cameras.get(position)));
    }

    private void addCamera(Camera camera) {
        // The move takes a list of ids, and one tap sends a one-element list. The result is
        // handled on the main thread because finish and the toast touch the UI.
        disposables.add(M2Application.getZoneManager()
                .moveCamerasToZone(zoneId, Collections.singletonList(camera.getId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(moved -> finish(),
                        throwable -> Toast.makeText(this, R.string.SomethingWentWrong, Toast.LENGTH_LONG).show()));
    }

    @Override
    protected void onDestroy() {
        // Clearing drops a pending move's callbacks so they do not run against a destroyed
        // activity.
        disposables.clear();
        super.onDestroy();
    }
}
