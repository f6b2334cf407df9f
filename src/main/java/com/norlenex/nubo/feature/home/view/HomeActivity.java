/*
 * Hosts one zone's tabs in a ViewPager tied to a TabLayout, taking the zone id and name from the
 * intent and choosing the first tab by its id. A presenter built for the zone is attached to this
 * view after each resume, once the pager has laid out, and detached on pause. The presenter's
 * callbacks for the zone name and SIM alerts are posted to the main thread before they touch the
 * UI. The static current zone id is set on resume so other code can see which zone's screen is on
 * top.
 */
package com.norlenex.nubo.feature.home.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActionBarActivity;

import app.events.Camera;
import app.feed.ActivityFeedFragment;
import app.home.presenter.HomePresenter;
import app.home.presenter.HomePresenterImpl;
import app.main.core.ui.home.view.HomeView;
import app.settings.view.SettingsFragment;
import dashboard.DashboardFragment;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * A zone's screen: its camera dashboard, its activity feed and its settings, each a tab. ACTIVE_TAB
 * picks the tab shown first: 0 dashboard, 1 activity feed, 2 settings.
 */
public class HomeActivity extends BaseTrackedActionBarActivity implements HomeView {

    public static final String ZONE_ID = "ZONE_ID";
    public static final String ZONE_NAME = "ZONE_NAME";
    public static final String ACTIVE_TAB = "ACTIVE_TAB";

    /**
     * Tab ids in page order. Page positions map through this array, so reordering it reorders the
     * pages without changing the ids used by ACTIVE_TAB and createTab.
     */
    private static final int[] TABS = {0, 1, 2};

    /**
     * volatile so a read from another thread sees the latest value written in onResume.
     */
    private static volatile long currentZoneId = -1;

    /**
     * SIM alerts keyed by "cameraId:messageRes"; the map is only touched inside runOnUiThread.
     */
    private final Map<String, Dialog> simAlerts = new HashMap<>();
    /**
     * Kept in a field so onPause can remove this same Runnable if it hasn't run yet.
     */
    private final Runnable attachPresenter = () -> this.presenter.attachView(this);
    private HomePresenter presenter;
    private ViewPager pager;
    private long zoneId;

    public static Intent createIntent(Context context, int activeTab, long zoneId, String zoneName) {
        return new Intent(context, HomeActivity.class)
                .putExtra(ACTIVE_TAB, activeTab)
                .putExtra(ZONE_ID, zoneId)
                .putExtra(ZONE_NAME, zoneName);
    }

    /**
     * The zone whose screen is on top, or -1.
     */
    public static long getCurrentZoneId() {
        return currentZoneId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // -1 when the extra is absent.
        zoneId = getIntent().getLongExtra(ZONE_ID, -1);
        setTitle(getIntent().getStringExtra(ZONE_NAME));
        pager = findViewById(R.id.home_pager);
        // FragmentPagerAdapter keeps the fragments it has created in the fragment manager, so
        // getItem runs only when a page's fragment doesn't exist yet.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return createTab(TABS[position]);
            }

            @Override
            public int getCount() {
                return TABS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles go by tab id: 0 is cameras, 1 is activity, and any other id is settings.
                return getString(TABS[position] == 0 ? R.string.Cameras
                        : TABS[position] == 1 ? R.string.Activity : R.string.Settings);
            }
        });
        ((TabLayout) findViewById(R.id.home_tabs)).setupWithViewPager(pager);
        int activeTab = getIntent().getIntExtra(ACTIVE_TAB, 0);
        // Finds the page whose tab id equals ACTIVE_TAB; an unknown id leaves the pager on page 0.
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] == activeTab) {
                pager.setCurrentItem(i);
            }
        }
        // Built after the pager is set up and attached only from onResume.
        presenter = new HomePresenterImpl(M2Application.getEventTypeRepository(), M2Application.getStatusManager(),
                M2Application.getZoneManager(), zoneId);
    }

    /**
     * Tab 1 gets the zone id through the feed's factory, while tabs 0 and 2 get it as the ZONE_ID
     * argument; any id other than 0 or 1 gives the settings fragment.
     */
    private Fragment createTab(int tab) {
        if (tab == 1) {
            return ActivityFeedFragment.newInstance(zoneId);
        }
        Bundle args = new Bundle();
        args.putLong(ZONE_ID, zoneId);
        Fragment fragment = tab == 0 ? new DashboardFragment() : new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentZoneId = zoneId;
        // After the tabs are laid out, so the camera rows observe the statuses the presenter
        // refreshes.
        pager.post(attachPresenter);
    }

    @Override
    protected void onPause() {
        // Removes an attach that is still pending, so a pause right after a resume can't attach
        // the presenter after it has been detached.
        pager.removeCallbacks(attachPresenter);
        presenter.detachView();
        super.onPause();
    }

    @Override
    public void showZoneName(String name) {
        // The presenter may call from another thread, so the title change is posted to the main
        // thread.
        runOnUiThread(() -> setTitle(name));
    }

    @Override
    public void showSimUnconfirmed(Long cameraId) {
        showSimAlert(R.string.SimCardUnconfirmed, cameraId);
    }

    @Override
    public void showSimPinRequired(Long cameraId) {
        showSimAlert(R.string.SimCardPinRequired, cameraId);
    }

    /**
     * One alert per camera and state while it shows.
     */
    private void showSimAlert(int message, long cameraId) {
        runOnUiThread(() -> {
            // For example, camera 7 with the PIN message and camera 7 with the unconfirmed message
            // get two different keys, so both alerts can show at once.
            String key = cameraId + ":" + message;
            // A dismissed alert stays in the map and is replaced by the next alert for the same
            // key.
            if (simAlerts.containsKey(key) && simAlerts.get(key).isShowing()) {
                return;
            }
            // A camera the camera manager doesn't know gives an empty name in the message.
            Camera camera = M2Application.getCameraManager().getCamera(cameraId);
            Dialog alert = new AlertDialogBuilder(this)
                    .setTitle(getString(R.string.SimCard))
                    .setMessage(getString(message, camera != null ? camera.getName() : ""))
                    .setPositiveButton(getString(R.string.Ok))
                    .build();
            simAlerts.put(key, alert);
            alert.show();
        });
    }
}
