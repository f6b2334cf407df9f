/*
 * Robolectric tests of the zones dashboard's search, recent-search chips and swipe-to-delete, run
 * against the test server in AppRun. Before each test the server is reset, the user signs in, and
 * the test waits until the zone list shows Lobby, so the rows are bound. swipe calls the
 * fragment's swipe callback directly on a named row, and showing checks the message of the latest
 * dialog. The tests check that empty zones can be deleted or restored, that zones with cameras are
 * kept, that a failed delete puts the row back, and that a swipe in a filtered list checks the
 * right zone.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import app.zones.dashboard.ZonesDashboardFragment;
import app.zones.dashboard.list.SwipeCallback;

@RunWith(RobolectricTestRunner.class)
public class ZonesDashboardTest {

    /**
     * Both fields are set again before each test from a fresh sign-in.
     */
    private Activity dashboard;
    private RecyclerView zones;

    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    @Before
    public void openDashboard() {
        AppRun.server.reset();
        dashboard = SignInTest.loginToDashboard();
        zones = dashboard.findViewById(R.id.recycler_view_zones_home);
        AppRun.waitFor(() -> SignInTest.zoneRows(dashboard).contains("Lobby"));
    }

    /**
     * Reads the fragment's private swipeCallback by reflection and calls onSwiped with RIGHT on
     * the matching row's view holder, which skips the touch gesture; only laid-out rows can be
     * matched.
     */
    private void swipe(String zoneName) throws Exception {
        ZonesDashboardFragment fragment = (ZonesDashboardFragment) ((androidx.fragment.app.FragmentActivity) dashboard)
                .getSupportFragmentManager().findFragmentByTag("zones");
        Field field = ZonesDashboardFragment.class.getDeclaredField("swipeCallback");
        field.setAccessible(true);
        for (int i = 0; i < zones.getChildCount(); i++) {
            View row = zones.getChildAt(i);
            if (((TextView) row.findViewById(R.id.zone_name)).getText().toString().equals(zoneName)) {
                ((SwipeCallback) field.get(fragment)).onSwiped(zones.getChildViewHolder(row), ItemTouchHelper.RIGHT);
            }
        }
        // Idling lets the fragment's reaction, a removed row, a snackbar or a dialog, appear
        // before the caller checks it.
        AppRun.idle();
    }

    @Test
    public void searchFiltersZonesAndKeepsRecentSearches() {
        SearchView search = dashboard.findViewById(R.id.search_view);
        // Submitting "lob" leaves only the zone that holds Lobby, with only that camera listed.
        search.setQuery("lob", true);
        AppRun.waitFor(() -> SignInTest.zoneRows(dashboard).equals("Office: Lobby; "));
        search.setQuery("attic", true);
        AppRun.waitFor(() -> dashboard.findViewById(R.id.text_no_results).getVisibility() == View.VISIBLE);
        // Clearing the query without submitting and focusing the field shows the recent searches:
        // two chips, with the last search, "attic", first.
        search.setQuery("", false);
        search.requestFocus();
        RecyclerView chips = dashboard.findViewById(R.id.suggestion_list);
        AppRun.waitFor(() -> chips.getAdapter() != null && chips.getAdapter().getItemCount() == 2);
        AppRun.waitFor(() -> chips.getChildCount() == 2);
        assertEquals("attic", ((TextView) chips.getChildAt(0)).getText().toString());
    }

    @Test
    public void swipedEmptyZoneIsDeletedUnlessUndone() throws Exception {
        // The row disappears at once; the snackbar's undo puts it back, and a second swipe without
        // undo deletes it on the server, leaving 2 of the 3 zones.
        swipe("Garage");
        assertFalse(SignInTest.zoneRows(dashboard).contains("Garage"));
        dashboard.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        AppRun.waitFor(() -> SignInTest.zoneRows(dashboard).contains("Garage"));
        swipe("Garage");
        AppRun.waitFor(() -> AppRun.server.zones(100).size() == 2);
    }

    @Test
    public void zoneWithCamerasIsNotDeleted() throws Exception {
        // Home has cameras, so the swipe shows a dialog, the row stays and the server still has
        // all 3 zones.
        swipe("Home");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(SignInTest.zoneRows(dashboard).contains("Home: Front Door, Garden"));
        assertEquals(3, AppRun.server.zones(100).size());
    }

    /**
     * False when no dialog has been shown, when it has no standard message view, or when it is
     * closed; otherwise compares the message with the string resource.
     */
    private static boolean showing(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text != null && dialog.isShowing() && text.getText().toString().equals(text.getContext().getString(message));
    }

    /**
     * The filtered list holds only Office, so this shows the swipe is judged by the zone in the
     * swiped row: Office still has Lobby and is not deleted.
     */
    @Test
    public void swipeInAFilteredListChecksTheSwipedZone() throws Exception {
        SearchView search = dashboard.findViewById(R.id.search_view);
        search.setQuery("lob", true);
        AppRun.waitFor(() -> SignInTest.zoneRows(dashboard).equals("Office: Lobby; "));
        swipe("Office");
        assertTrue(showing(R.string.ThezoneYouWantToDeleteIsNotEmpty));
        assertEquals("Office: Lobby; ", SignInTest.zoneRows(dashboard));
    }

    @Test
    public void failedDeleteShowsAnErrorAndPutsTheZoneBack() throws Exception {
        swipe("Garage");
        // Taking the server down right after the swipe makes the delete fail, so the error shows
        // and Garage is listed again.
        AppRun.server.setAvailable(false);
        try {
            AppRun.waitFor(() -> showing(R.string.SomethingWentWrong));
            AppRun.waitFor(() -> SignInTest.zoneRows(dashboard).startsWith("Garage: No cameras; "));
        } finally {
            AppRun.server.setAvailable(true);
        }
        assertEquals(3, AppRun.server.zones(100).size());
    }
}
