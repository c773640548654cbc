package com.misalia.messe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.ui.DashboardActivity;
import com.misalia.messe.ui.tablet.DashboardFragment;
import com.misalia.messe.ui.tablet.TabletActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The start, from SplashActivity to the dashboard, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Stopping after each test keeps a server from one test from reaching the next.
     */
    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    @Test
    public void phoneStartDownloadsTheFairAndOpensTheDashboard() throws Exception {
        AppDriver.startServer();
        // Picks this fair in the splash list, answers the update question with yes, and waits for
        // the dashboard.
        Activity dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
        assertTrue(dashboard instanceof DashboardActivity);
        assertEquals("Machines Fair 2027", MesseLeipzigApp.getInstance().getFairConfiguration().getTitle());
        // At least two exhibitors must now be in the database, so the fair's data was downloaded
        // and stored.
        assertTrue(MesseLeipzigApp.getInstance().getDatabaseManager().selectExhibitors(new SearchCriteria()).size() >= 2);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletStartOpensTheTabletDashboard() throws Exception {
        AppDriver.startServer();
        // The tablet qualifiers above make the splash start TabletActivity instead of
        // DashboardActivity.
        assertTrue(AppDriver.start(null, null, true, null) instanceof TabletActivity);
        // turned, the activity is made anew and keeps one dashboard
        TabletActivity turned = Robolectric.buildActivity(TabletActivity.class).setup().recreate().get();
        int dashboards = 0;
        for (Fragment fragment : turned.getSupportFragmentManager().getFragments()) {
            dashboards += fragment instanceof DashboardFragment ? 1 : 0;
        }
        // The recreated activity must hold exactly one DashboardFragment, with no duplicate
        // restored next to a new one.
        assertEquals(1, dashboards);
    }

    @Test
    public void changingTheFairStartsTheChosenFair() throws Exception {
        AppDriver.startServer();
        Activity dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
        AppDriver.openDrawerItem(dashboard, dashboard.getString(R.string.Info_ChangeCurrentFair));
        StickyListHeadersListView fairs = (StickyListHeadersListView) dashboard.findViewById(R.id.list);
        // The change-fair list shows one entry; the title check below shows it is the Services
        // fair.
        assertEquals(1, fairs.getCount());
        fairs.getWrappedList().performItemClick(null, 0, 0);

        // Clicking the fair starts a new activity, and its intent is passed to the driver to run
        // the restart.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Were the choice lost, the splash would offer the list again, and the driver picks the old fair.
        AppDriver.start(restart, "Machines Fair 2027", true, null);
        assertEquals("Services Fair 2027", MesseLeipzigApp.getInstance().getFairConfiguration().getTitle());
    }

    @Test
    public void withoutAServerTheStartShowsTheConnectionError() {
        // With no server, the splash stops at a dialog, so start returns null.
        assertNull(AppDriver.start(null, null, true, null));
        AlertDialog error = (AlertDialog) AppDriver.dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Error_TransferDataMessage),
                shadowOf(error).getMessage().toString());
        // The neutral button closes the error dialog so that it does not stay open.
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    }

    @Test
    public void aSecondStartWithUnchangedVersionsDownloadsNothing() throws Exception {
        AppDriver.startServer();
        // Clearing the log first means only this test's requests are counted.
        AppDriver.REQUESTS.clear();
        AppDriver.start(null, "Machines Fair 2027", true, null).finish();
        int catalogueLoads = count("/catalogue.json");
        // The first start loads the catalogue exactly once.
        assertEquals(1, catalogueLoads);
        assertTrue(AppDriver.start(null, "Machines Fair 2027", true, null) instanceof DashboardActivity);
        // The second start with unchanged versions adds no catalogue load.
        assertEquals(catalogueLoads, count("/catalogue.json"));
    }

    @Test
    public void aCatalogueUpdateKeepsTheCongressAndTheNextStartFindsNothingToUpdate() throws Exception {
        AppDriver.startServer();
        AppDriver.start(null, "Machines Fair 2027", true, null).finish();
        DatabaseManager db = MesseLeipzigApp.getInstance().getDatabaseManager();
        long sessions = db.selectCongressCount();
        assertTrue(sessions > 0);
        // With the stored catalogue version set to 1, the next start runs a catalogue update, and
        // the congress sessions must survive it.
        db.updateCatalogueVersion(1);
        AppDriver.start(null, "Machines Fair 2027", true, null).finish();
        assertEquals(sessions, MesseLeipzigApp.getInstance().getDatabaseManager().selectCongressCount());
        AppDriver.REQUESTS.clear();
        AppDriver.start(null, "Machines Fair 2027", true, null);
        // After that update, a further start finds nothing to load for the catalogue.
        assertEquals(0, count("/catalogue.json"));
    }

    private static int count(String path) {
        int count = 0;
        for (String request : AppDriver.REQUESTS) {
            // Matches the path between spaces, so a log line "GET /catalogue.json 200" counts once
            // and a longer path does not match.
            count += request.contains(" " + path + " ") ? 1 : 0;
        }
        return count;
    }
}
