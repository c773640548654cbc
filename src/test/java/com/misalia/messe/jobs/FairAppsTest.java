/*
 * Drives the screen listing the other fairs' apps for the sample fair, on a phone and on a tablet
 * layout, and checks the parsing rules behind it. Both layout tests use assertAppsAndStore, which
 * starts the local server and the app, opens the drawer entry, checks the grid's two apps in order
 * and then the store intent a tap starts. One test stops the server after start and clears the
 * cache so the first load fails, then brings the server back for the retry. The last test calls
 * FairApplication.parse directly on inline JSON, with no server or activity.
 */
package com.misalia.messe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.AppDriver;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.FairApplication;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Other fair apps: the apps listed in the configuration's app_fairs, each opening its store link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FairAppsTest {

    /**
     * Each UI test starts the server itself, so stopping it after every test leaves the next test
     * to start its own.
     */
    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    @Test
    public void phoneListsTheFairAppsAndATapOpensTheStore() throws Exception {
        assertAppsAndStore("fair-apps-phone");
    }

    /**
     * The qualifiers describe a large landscape screen of 1280 x 800 dp, so the tablet resources
     * are used.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletListsTheFairAppsAndATapOpensTheStore() throws Exception {
        assertAppsAndStore("fair-apps-tablet");
    }

    /**
     * shots is the first argument of every AppDriver.shot call, which keeps phone and tablet
     * screenshots under separate names.
     */
    private static void assertAppsAndStore(String shots) throws Exception {
        AppDriver.startServer();
        Activity dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
        AppDriver.openDrawerItem(dashboard, dashboard.getString(R.string.Appstore_Menu_Item_Name));
        AppDriver.shot(dashboard, shots, "fair-apps");
        GridView grid = (GridView) dashboard.findViewById(R.id.fairAppsGrid);
        assertEquals("Machines Fair", ((FairApplication) grid.getItemAtPosition(0)).getDisplayName());
        assertEquals("Services Fair", ((FairApplication) grid.getItemAtPosition(1)).getDisplayName());
        // Position 2 gives null, so the grid shows only these two apps.
        assertNull(grid.getItemAtPosition(2));

        // Tapping position 1, Services Fair, must start a VIEW intent for that app's store page.
        grid.performItemClick(null, 1, 0);
        // Robolectric records the started intent on the application's shadow instead of opening
        // it, so the test reads it from there.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.fair.services", store.getDataString());
    }

    @Test
    public void withoutConnectionTheErrorShowsAndATapLoadsAgain() throws Exception {
        AppDriver.startServer();
        Activity dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
        AppDriver.stopServer();
        // Offline the configuration comes from the cache; without one the load fails.
        MesseLeipzigApp.getInstance().getCacheHandler().clearCache();
        AppDriver.openDrawerItem(dashboard, dashboard.getString(R.string.Appstore_Menu_Item_Name));
        View error = dashboard.findViewById(R.id.error_connection);
        assertEquals(View.VISIBLE, error.getVisibility());

        AppDriver.startServer();
        // With the server back, a tap on the error view retries the load; afterwards the error
        // must be gone and the grid filled.
        error.performClick();
        AppDriver.run(1000);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("Services Fair", ((FairApplication) ((GridView) dashboard.findViewById(R.id.fairAppsGrid))
                .getItemAtPosition(1)).getDisplayName());
    }

    @Test
    public void theOwnAppAndDisabledAppsAreLeftOutAndTheRestSortedByName() throws Exception {
        String own = RuntimeEnvironment.getApplication().getString(R.string.config_id);
        // Five entries: b is kept, the app's own config_id is left out, c has app_enabled '0', d
        // has no app_enabled, and a is enabled by the number 1 rather than the string.
        List<FairApplication> apps = FairApplication.parse(new JSONObject("{'app_fairs':["
                + "{'fair':'b','app_enabled':'1','app_name':'Beta'},"
                + "{'fair':'" + own + "','app_enabled':'1','app_name':'Own'},"
                + "{'fair':'c','app_enabled':'0','app_name':'Off'},"
                + "{'fair':'d','app_name':'Unset'},"
                + "{'fair':'a','app_enabled':1,'app_name':'Alpha'}]}"));
        assertEquals(2, apps.size());
        // Only a and b remain, ordered by name with Alpha before Beta, although Beta came first in
        // the input.
        assertEquals("Alpha", apps.get(0).getDisplayName());
        assertEquals("Beta", apps.get(1).getDisplayName());
    }
}
