/*
 * Runs a multi-step zone setup flow inside one activity by swapping presenter fragments and
 * reacting to their Rx event streams. The integer mode from the launch intent picks the first step
 * in onCreate: name entry, which creates a zone through ZoneManager; a camera list for the zone;
 * or a camera picker. Camera IDs picked in the picker are kept in cameraIds and shown on a summary
 * screen. Confirming the summary moves those cameras into zoneId and then starts screen 6 with the
 * zone's ID and name. Every subscription goes to addLifetimeDisposable, and mode is rewritten to 2
 * after a zone is created in modes 3 or 4, which changes what Back does.
 */
package com.norlenex.nubo.feature.setup.zone;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.setup.WizardActivity;
import com.norlenex.nubo.feature.setup.cloud_camera.WizardCameraActivity;

import app.mobile.core.data.manager.contract.ZoneManager;
import app.log.Logger;
import shared.mobile.app.navigation.Navigator;
import shared.mobile.app.ui.zone.wizard.CameraSelectionPresenter;
import shared.mobile.app.ui.zone.wizard.ZoneCamerasPresenter;
import shared.mobile.app.ui.zone.wizard.ZoneNamePresenter;
import shared.mobile.app.ui.zone.wizard.ZoneSummaryPresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ZoneWizardActivity extends WizardActivity
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String EXTRA_MODE = "MODE";

    private static final String TAG = "ZoneWizardActivity";
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private ZoneManager zoneRepository;

    /**
     * Pixel width of the default display, passed to the picker and summary presenters.
     */
    private int screenWidth;
    /**
     * Launch mode read from the intent; onBackPressed and finishWithZone branch on it, and
     * finishWithZone sets it to 2 after a zone is created in mode 3 or 4.
     */
    private int mode;

    /**
     * Stays -1 when the intent carries no zone; replaced by the new zone's ID once createZone
     * succeeds.
     */
    private long zoneId;
    private String zoneName;

    /**
     * Set by onCameraIdsSelected just before the summary is built, and null until then, so
     * showZoneSummary and updateZone depend on a selection having happened first.
     */
    private ArrayList<Long> cameraIds;

    /**
     * Held in a field so onNewIntent can forward search queries; until showCameraPicker runs it is
     * null and search intents are ignored.
     */
    private CameraSelectionPresenter cameraSelectionPresenter;
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static Intent createModeIntent(Context context, int mode)
    {
        // A zone ID of -1 and a null name mean no existing zone; onCreate uses -1 as its default
        // as well.
        return createZoneIntent(context, mode, -1L, null);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static Intent createZoneIntent(Context context, int mode, long zoneId, String zoneName)
    {
        Intent intent = new Intent(context, ZoneWizardActivity.class);

        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra("ZONE_ID", zoneId);
        intent.putExtra("ZONE_NAME", zoneName);

        return intent;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A missing mode reads as 0, which opens name entry with back enabled.
        mode = getIntent().getIntExtra(EXTRA_MODE, 0);
        zoneId = getIntent().getLongExtra("ZONE_ID", -1L);
        zoneName = getIntent().getStringExtra("ZONE_NAME");
        zoneRepository = M2Application.getZoneManager();

        // Measured before the switch because mode 5 builds the camera picker at once, and the
        // picker needs the width.
        measureScreenWidth();

        // Mode table: 0 and 3 open name entry with back, 4 without; 1 opens the camera list with
        // back, 2 without; 6 opens it without back and with justRemoved set; 5 opens the picker
        // excluding zoneId. Any other value only logs, leaving no step on screen.
        switch (mode)
        {
            case 0:
            case 3:
                showZoneSetup(true /*- backEnabled -*/);
                break;
            case 1:
                showZoneCameras(true /*- backEnabled -*/, false);
                break;
            case 2:
                showZoneCameras(false /*- backEnabled -*/, false);
                break;
            case 4:
                showZoneSetup(false /*- backEnabled -*/);
                break;
            case 5:
                showCameraPicker(true);
                break;
            case 6:
                showZoneCameras(false, true);
                break;
            default:
                Logger.warn(TAG, "Unsupported mode: " + mode);
                break;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getScreenId()
    {
        return 6;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isBackNavigationLocked()
    {
        return false;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed()
    {
        // In mode 2, Back does not pop; it runs the success path of onZoneUpdated and opens screen
        // 6 for the current zone. The summary's back button also ends up here.
        if (mode == 2)
        {
            onZoneUpdated(true);
        }
        else
        {
            super.onBackPressed();
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Only search intents are handled; String.valueOf turns a null query into the text "null".
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);

            if (cameraSelectionPresenter != null)
            {
                cameraSelectionPresenter.setSearchQuery(String.valueOf(query));
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void measureScreenWidth()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void showZoneSetup(final boolean backEnabled)
    {
        ZoneNamePresenter presenter = ZoneNamePresenter.newInstance(backEnabled);

        // A submitted name starts createZone.
        addLifetimeDisposable(presenter.zoneNameEntered().subscribe(zoneName -> ZoneWizardActivity.this.createZone(zoneName)));

        replaceFragment(presenter);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void showZoneCameras(boolean backEnabled, boolean justRemoved)
    {
        ZoneCamerasPresenter presenter = ZoneCamerasPresenter.newInstance(zoneName, backEnabled, justRemoved);

        // Chosen camera models open the camera wizard for zoneId. A loaded camera count, whatever
        // its value, switches to the picker without zone exclusion.
        addLifetimeDisposable(presenter.cameraModelsSelected().subscribe(cameraModels -> ZoneWizardActivity.this.openCameraWizard(cameraModels)));
        addLifetimeDisposable(presenter.cameraCountLoaded().subscribe(cameraCount -> ZoneWizardActivity.this.onCameraCountLoaded(cameraCount)));

        replaceFragment(presenter);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void showCameraPicker(boolean excludeSpecificZone)
    {
        // Mode 5 passes true, so the picker leaves out cameras already in zoneId; the camera-count
        // path passes false.
        cameraSelectionPresenter = excludeSpecificZone
                ?   CameraSelectionPresenter.newInstanceExcludingZone(screenWidth, zoneId)
                :   CameraSelectionPresenter.newInstance(screenWidth);

        addLifetimeDisposable(cameraSelectionPresenter.cameraIdsSelected().subscribe(cameraIds -> ZoneWizardActivity.this.onCameraIdsSelected(cameraIds)));

        replaceFragment(cameraSelectionPresenter);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void showZoneSummary()
    {
        ZoneSummaryPresenter presenter = ZoneSummaryPresenter.newInstance(screenWidth, zoneName, cameraIds);

        // Confirm and back act only when their streams complete (doOnComplete), not on emitted
        // items; confirm moves the cameras, back goes through onBackPressed.
        addLifetimeDisposable(presenter.confirmClicked().doOnComplete(() -> ZoneWizardActivity.this.updateZone()).subscribe());
        addLifetimeDisposable(presenter.backClicked().doOnComplete(this::onBackPressed).subscribe());

        replaceFragment(presenter);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void updateZone()
    {
        // The move runs on the IO scheduler and its result is handled on the main thread. true
        // opens screen 6; false and errors are only logged, which leaves the user on the summary.
        addLifetimeDisposable(zoneRepository.moveCamerasToZone(zoneId, cameraIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> ZoneWizardActivity.this.onZoneUpdated(result), throwable -> Logger.error(TAG, "Failed to update zone", throwable)));
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void createZone(String newZoneName)
    {
        // Only the result is moved to the main thread. Success passes the name and new ID to
        // onZoneCreated; an error navigates back.
        addLifetimeDisposable(zoneRepository.createZoneByName(newZoneName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(addedZoneId -> ZoneWizardActivity.this.onZoneCreated(newZoneName, addedZoneId), throwable -> ZoneWizardActivity.this.onCreateZoneFailed(throwable)));
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void finishWithZone(long newZoneId)
    {
        Logger.info(TAG, "Created new zone " + newZoneId);

        zoneId = newZoneId;

        // Modes 3 and 4 stay in the activity: the camera list opens without back and mode becomes
        // 2, so Back then opens the zone screen. Other modes return the ID, narrowed to int, as
        // the result code and finish.
        if (mode == 3 || mode == 4)
        {
            showZoneCameras(false, false);

            mode = 2;
        }
        else
        {
            setResult((int) newZoneId);

            finish();
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void openCameraWizard(List cameraModels) throws Exception
    {
        // An empty selection starts nothing.
        if (!cameraModels.isEmpty())
        {
            startActivity(WizardCameraActivity.createIntent(this, cameraModels, zoneId));
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void onZoneCreated(String newZoneName, Long newZoneId) throws Exception
    {
        // Set before finishWithZone because showZoneCameras reads zoneName for the new zone's
        // camera list.
        zoneName = newZoneName;

        finishWithZone(newZoneId);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void onCreateZoneFailed(Throwable e) throws Exception
    {
        Logger.warn(TAG, "addZone()::Failed: " + e.getMessage());

        navigateBack();
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void onCameraCountLoaded(Integer count) throws Exception
    {
        // The count itself is not used; its arrival is only the signal to show the picker.
        showCameraPicker(false);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void onZoneUpdated(boolean result)
    {
        if (result)
        {
            // Screen 6 receives the zone's ID and name, with tab 0 selected.
            Bundle bundle = new Bundle();

            bundle.putLong("ZONE_ID", zoneId);
            bundle.putString("ZONE_NAME", zoneName);
            bundle.putInt("ACTIVE_TAB", 0);
            Navigator.INSTANCE.startScreen(6, bundle);
        }
        else
            {
                Logger.warn(TAG, "Failed to update zone [Unknown error]");
            }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void onCameraIdsSelected(Set<Long> cameraIds) throws Exception
    {
        // Copied into a list for the summary presenter and moveCamerasToZone; the order follows
        // the set's iteration order.
        this.cameraIds = new ArrayList<>(cameraIds);

        showZoneSummary();
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
}
