/*
 * Each test starts the app's local server, opens the app for a fair, taps a banner and checks
 * which fragment opens and which exhibitor the app instance holds. The phone and tablet tests tap
 * the list banner in the news. The third test starts at the splash screen's start banner, builds
 * the dashboard from the intent that banner starts, then taps the list banner after an http viewer
 * has been registered with the package manager. tapListBanner and screen both work on the
 * dashboard field, so a test must set it before calling either.
 */
package com.misalia.messe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.AppDriver;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.ui.DashboardActivity;
import com.misalia.messe.ui.ExhibitorsDetailRootFragment;
import com.misalia.messe.ui.SelectCurrentFairFragment;
import com.misalia.messe.ui.SplashActivity;
import com.misalia.messe.ui.tablet.ExhibitorsDetailRootFragmentTablet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Banners from config.json: the Machines fair's list banner names exhibitor 2;
 * the Services fair's start banner (with a countdown text) names exhibitor 1 and its list banner
 * links the brochure.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannersTest {

    /**
     * Set by each test before tapListBanner or screen reads it.
     */
    private Activity dashboard;

    @Before
    public void startServer() throws Exception {
        // Runs before every test, so each test has its own server.
        AppDriver.startServer();
    }

    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    @Test
    public void theListBannerOpensItsExhibitor() {
        dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
        tapListBanner("banners-phone");
        assertTrue(screen() instanceof ExhibitorsDetailRootFragment);
        assertEquals("Beta Services GmbH", MesseLeipzigApp.getInstance().exhibitor.getName());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onTheTabletTheListBannerOpensItsExhibitor() {
        dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
        tapListBanner("banners-tablet");
        assertTrue(screen() instanceof ExhibitorsDetailRootFragmentTablet);
        assertEquals("Beta Services GmbH", MesseLeipzigApp.getInstance().exhibitor.getName());
    }

    @Test
    public void theStartBannerOpensItsExhibitorAndALinkedListBannerTheBrowser() {
        // The extra names the services fair, whose start banner the splash screen shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra(SelectCurrentFairFragment.KEY_FAIR_IDENTIFIER, "services");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        View banner = splash.findViewById(R.id.adImage);
        // Waits up to 300 rounds of AppDriver.run(100) until the banner image has a tag, which the
        // loop takes as a sign that the banner has loaded. An update dialog that shows up
        // meanwhile is confirmed with its positive button.
        for (int i = 0; i < 300 && banner.getTag() == null; i++) {
            AppDriver.run(100);
            Dialog update = AppDriver.dialog();
            if (update instanceof AlertDialog) {
                ((AlertDialog) update).getButton(Dialog.BUTTON_POSITIVE).performClick();
            }
        }
        AppDriver.shot(splash, "banners-phone", "start-banner");
        banner.performClick();
        // Robolectric only records started activities, so the test builds DashboardActivity itself
        // from the recorded intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        AppDriver.run(2000);
        assertTrue(screen() instanceof ExhibitorsDetailRootFragment);
        assertEquals("Alpha Machines Ltd", MesseLeipzigApp.getInstance().exhibitor.getName());

        // This registers an activity that accepts http ACTION_VIEW, giving the brochure link a
        // target the package manager can resolve.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("http");
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName app = new ComponentName("org.example", "org.example.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, browser);
        // Taps the list banner on the dashboard built above.
        tapListBanner(null);
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The brochure address is built on the local server's port.
        assertEquals("http://127.0.0.1:" + AppDriver.PORT + "/docs/brochure.pdf", web.getDataString());
    }

    /** Opens the news, whose list shows the fair's list banner, and taps the banner. */
    private void tapListBanner(String shots) {
        AppDriver.openDrawerItem(dashboard, dashboard.getString(R.string.News_Menu_Item_Name));
        AppDriver.shot(dashboard, shots, "list-banner");
        // imgBanner is the banner row in the news list.
        dashboard.findViewById(R.id.imgBanner).performClick();
        AppDriver.run(2000);
        AppDriver.shot(dashboard, shots, "list-banner-opened");
    }

    private Fragment screen() {
        return AppDriver.screen((FragmentActivity) dashboard);
    }
}
