/*
 * Hosts the zones fragment under a fixed tag and, while resumed, wires two streams: search text
 * drives the fragment's filter, and a zone picked in the fragment opens the home screen for that
 * zone. Both subscriptions go into one CompositeDisposable that onPause clears, so they live only
 * between onResume and onPause. The options menu opens the zone wizard or account settings.
 */
package com.norlenex.nubo.feature.zones.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.klinker.android.peekview.PeekViewActivity;
import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.accountsettings.AccountSettingsActivity;
import com.norlenex.nubo.feature.setup.zone.ZoneWizardActivity;
import com.norlenex.nubo.feature.home.view.HomeActivity;
import com.norlenex.nubo.feature.search.SearchViewWithSuggestions;

import app.zones.dashboard.ZonesDashboardFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The main screen: the account's zones, with a search field that filters them.
 */
public class ZonesDashboardActivity extends PeekViewActivity {

    private static final String ZONES_TAG = "zones";

    private final CompositeDisposable disposables = new CompositeDisposable();
    private ZonesDashboardFragment zonesFragment;
    private SearchViewWithSuggestions searchView;

    public static Intent createIntent(Context context) {
        return new Intent(context, ZonesDashboardActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zones_dashboard);
        // After a recreation the fragment manager already holds the fragment, so it is looked up
        // by tag first and added only when absent, which avoids a second copy.
        zonesFragment = (ZonesDashboardFragment) getSupportFragmentManager().findFragmentByTag(ZONES_TAG);
        if (zonesFragment == null) {
            zonesFragment = new ZonesDashboardFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.zones_dashboard_container, zonesFragment, ZONES_TAG)
                    .commitNow();
        }
        searchView = findViewById(R.id.zones_search);
        searchView.setHintText(getString(R.string.SearchZones));
        searchView.setSuggestionsEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribed anew on every resume, since onPause cleared the subscriptions from the
        // previous one.
        disposables.add(searchView.getOnQueryChangedObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::filterZones));
        // Started from this screen, which Back returns to.
        disposables.add(zonesFragment.getZoneSelections()
                .subscribe(zone -> startActivity(HomeActivity.createIntent(this, 0, zone.getId(), zone.getName()))));
    }

    @Override
    protected void onPause() {
        // clear, unlike dispose, disposes the current subscriptions but leaves the container
        // usable, so the next onResume can add to it again.
        disposables.clear();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zones_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_zone) {
            startActivity(ZoneWizardActivity.createModeIntent(this, 3));
            return true;
        }
        if (item.getItemId() == R.id.menu_account_settings) {
            startActivity(AccountSettingsActivity.newIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void filterZones(String query) {
        // An empty query turns filtering off: typing "ab" gives setFiltering(true) and
        // filter("ab"), and clearing the field gives setFiltering(false) and filter("").
        zonesFragment.setFiltering(!query.isEmpty());
        zonesFragment.filter(query);
    }
}
