/*
 * Drives the news screen against the local test server run by AppDriver. openNews starts the
 * server and the app, opens the News drawer item, checks the list and returns it, and it also sets
 * the dashboard field that every later lookup reads. The two list tests click a news row, let the
 * app run, and hand over to assertDetailsShareProgramme, which checks the shown fragment, the HTML
 * loaded into the web view and the share chooser. The tablet test also picks the other news item
 * and recreates the activity to check that the shown item is kept. The refresh test first
 * refreshes with the server up, then with an empty HTTP cache and the server stopped, so the app
 * reaches its empty view.
 */
package com.misalia.messe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.AppDriver;
import com.misalia.messe.model.RSSData;
import com.misalia.messe.ui.NewsDetailsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Fair news from the server's news.json: N1 of 1 Dec 2026, N2 of 10 Dec 2026. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {

    /**
     * Assigned by openNews and replaced by the activity that recreate returns, so views must be
     * looked up on the current instance.
     */
    private Activity dashboard;

    /**
     * Runs after every test, failed ones included, so the server started by openNews does not
     * outlive its test.
     */
    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    @Test
    public void theListShowsTheServersNewsNewestFirstAndOpensTheirDetailsToShare() throws Exception {
        // openNews proves the list counts 3 for 2 news items and holds the count text itself, so
        // position 1 is the newest news item, the one whose details the helper expects.
        ListView list = openNews("news-phone");
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        // Gives the app time to put the details fragment on screen before it is inspected.
        AppDriver.run(1000);
        AppDriver.shot(dashboard, "news-phone", "details");
        assertDetailsShareProgramme();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onTheTabletTheDetailsOpenBesideTheList() throws Exception {
        ListView list = openNews("news-tablet");
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        AppDriver.run(1000);
        AppDriver.shot(dashboard, "news-tablet", "details");
        // On the tablet the list is still shown in the left container next to the details, with
        // the same 3 rows.
        assertEquals(3, ((ListView) dashboard.findViewById(R.id.leftContainer).findViewById(R.id.newsList)).getCount());
        assertDetailsShareProgramme();

        // turned, the tablet keeps the news shown, not the first one
        list = (ListView) dashboard.findViewById(R.id.leftContainer).findViewById(R.id.newsList);
        // Position 2 is the older item, whose HTML mentions registration, so after recreating, the
        // details must show that item and not the one at position 1.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        AppDriver.run(1000);
        // The activity is a new instance after recreate, so the web view is looked up again on it.
        dashboard = AppDriver.recreate();
        WebView web = (WebView) dashboard.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Registration for the Machines Fair"));
    }

    @Test
    public void refreshLoadsTheNewsAgainAndWithoutServerOrCacheShowsTheEmptyView() throws Exception {
        openNews(null);
        // Emptying the request log here leaves only what the refresh fetches, not the requests of
        // the first load.
        AppDriver.REQUESTS.clear();
        shadowOf(dashboard).clickMenuItem(R.id.action_refresh);
        AppDriver.run(1000);
        // The recorded requests read as method, path and status, so this proves the refresh
        // fetched news.json successfully.
        assertTrue(AppDriver.REQUESTS.toString().contains("GET /news.json 200"));

        // Offline, news comes from the HTTP cache; without it the empty view tells there is none.
        for (File cached : new File(dashboard.getCacheDir(), "UrlCache").listFiles()) {
            // Removing every cached response leaves the next refresh with neither cache nor server
            // to get news from.
            cached.delete();
        }
        AppDriver.stopServer();
        shadowOf(dashboard).clickMenuItem(R.id.action_refresh);
        // Waits longer than the first refresh so the failing request has time to end.
        AppDriver.run(2000);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.newsContainerEmpty).getVisibility());
        // With no news the list itself is gone, not only empty, and the empty view takes its
        // place.
        assertEquals(View.GONE, dashboard.findViewById(R.id.newsList).getVisibility());
    }

    /**
     * shots is handed to AppDriver.shot as the name of the screenshot series; the refresh test
     * passes null.
     */
    private ListView openNews(String shots) throws Exception {
        AppDriver.startServer();
        dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
        AppDriver.openDrawerItem(dashboard, dashboard.getString(R.string.News_Menu_Item_Name));
        AppDriver.shot(dashboard, shots, "list");
        ListView list = (ListView) dashboard.findViewById(R.id.newsList);
        // The count text is found inside the list view, so the count row is one of the list's
        // positions: 2 news plus that row give the 3 checked next.
        assertEquals("2 News", ((TextView) list.findViewById(R.id.newsCountText)).getText().toString());
        assertEquals(3, list.getCount());
        // Newest first: the later news item is at position 1, the earlier one at position 2.
        assertEquals("Programme published", ((RSSData) list.getItemAtPosition(1)).getTitle());
        assertEquals("Visitor registration is open", ((RSSData) list.getItemAtPosition(2)).getTitle());
        return list;
    }

    /** The details of N2 are up: its HTML in the web view, and share sends the fair's subject. */
    private void assertDetailsShareProgramme() {
        assertTrue(AppDriver.screen((FragmentActivity) dashboard) instanceof NewsDetailsFragment);
        WebView web = (WebView) dashboard.findViewById(R.id.webView);
        // The shadow records the last loadDataWithBaseURL call, so the HTML given to the web view
        // can be checked without rendering it.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The events and the congress programme are online."));

        dashboard.findViewById(R.id.action_share).performClick();
        // Share starts a chooser; the actual send intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The subject is built from the fair title passed to AppDriver.start in openNews.
        assertEquals("News from Machines Fair 2027", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
