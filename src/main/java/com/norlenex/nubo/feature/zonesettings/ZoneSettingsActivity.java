/*
 * Loads the account's zones asynchronously, lists every zone except the camera's current one, and
 * on a tap asks the camera manager to move the camera there. On success it tells the zone manager
 * that zones changed, sets result code 2 and closes. A failed load or move shows the same toast
 * and leaves the screen open.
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
import com.norlenex.nubo.data.model.zone.Zone;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActionBarActivity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Moves a camera to another of the account's zones; the result 2 tells that it moved.
 */
public class ZoneSettingsActivity extends BaseTrackedActionBarActivity {

    private static final int RESULT_ZONE_CHANGED = 2;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private final List<Zone> zones = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private long cameraId;

    public static Intent createIntent(Context context, long zoneId, long cameraId) {
        return new Intent(context, ZoneSettingsActivity.class)
                .putExtra("ZONE_ID", zoneId)
                .putExtra("CAMERA_ID", cameraId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_settings);
        cameraId = getIntent().getLongExtra("CAMERA_ID", -1);
        long zoneId = getIntent().getLongExtra("ZONE_ID", -1);
        ((TextView) findViewById(R.id.zone_settings_title)).setText(R.string.ChooseZone);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.zone_settings_list);
        list.setAdapter(adapter);
        // Until the load finishes the list has no rows, so no tap can index into zones before it
        // is filled.
        list.setOnItemClickListener((parent, view, position, id) -> moveTo(zones.get(position)));
        disposables.add(M2Application.getZoneManager().loadZones()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(all -> {
                    for (Zone zone : all) {
                        if (zone.getId() != zoneId) {
                            zones.add(zone);
                            adapter.add(zone.getName());
                        }
                    }
                }, this::showError));
    }

    private void moveTo(Zone zone) {
        disposables.add(M2Application.getCameraManager().moveCameraToZone(cameraId, zone.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(name -> {
                    M2Application.getZoneManager().notifyZonesChanged();
                    // The caller sees RESULT_ZONE_CHANGED only after a successful move; leaving
                    // with Back, or after a failure, keeps the default cancelled result.
                    setResult(RESULT_ZONE_CHANGED);
                    finish();
                }, this::showError));
    }

    private void showError(Throwable throwable) {
        Toast.makeText(this, R.string.SomethingWentWrong, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Clearing drops any pending load or move callback once the activity is destroyed.
        disposables.clear();
        super.onDestroy();
    }
}
