/*
 * Runs share from each detail screen on the sample fair and checks the intent share sends. The
 * share helper opens a drawer item and clicks the first data row of its list, or for News the
 * first item whose title starts with "Visitor". It then taps share, unwraps the send intent from
 * the chooser and presses back. The phone test calls share for four screens in turn, so each
 * call's back press must leave the app in a state where the next drawer item can be opened.
 * Expected subjects come from the app's own string resources formatted with the fair title.
 */
package com.misalia.messe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.AppDriver;
import com.misalia.messe.model.RSSData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Sharing from the detail screens (phone: the options menu, tablet: the action bar button) on the
 * sample fair: the share intent carries the subject and text the screens build.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    /**
     * The fair started in startOnTheSampleFair, also formatted into every expected subject.
     */
    private static final String FAIR = "Machines Fair 2027";

    private Activity dashboard;

    @Before
    public void startOnTheSampleFair() throws Exception {
        // The server runs before the app starts, so the sample fair's data is available when the
        // app launches.
        AppDriver.startServer();
        dashboard = AppDriver.start(null, FAIR, true, null);
    }

    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    @Test
    public void thePhoneDetailScreensShareTheirItem() {
        Intent exhibitor = share("Exhibitors", R.id.list);
        // The subject is the app's exhibitor share string filled with the fair title.
        assertEquals(dashboard.getString(R.string.share_exhibitor, FAIR), exhibitor.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = exhibitor.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the text as the assert message shows the whole shared text if the check fails.
        assertTrue(text, text.startsWith("Alpha Machines Ltd\n\n+00 111 111100\ninfo@alpha.example\n\nMain Street 1")
                && text.endsWith("\n\nwww.alpha.example"));

        Intent product = share("Products", R.id.list);
        assertEquals(dashboard.getString(R.string.share_product, FAIR), product.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(product.getStringExtra(Intent.EXTRA_TEXT).startsWith("The Drill D2 drills steel"));

        Intent event = share("Events", R.id.list);
        assertEquals(dashboard.getString(R.string.share_event, FAIR), event.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(event.getStringExtra(Intent.EXTRA_TEXT).startsWith("Mar 16, 2027 - 10:00 - 11:00\nOpening Talk\n"));

        Intent news = share("News", R.id.newsList);
        assertEquals(dashboard.getString(R.string.share_news, FAIR), news.getStringExtra(Intent.EXTRA_SUBJECT));
        // The news text is the item's link, pointing at the local server on AppDriver.PORT.
        assertEquals("http://127.0.0.1:" + AppDriver.PORT + "/register.html", news.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void theTabletExhibitorDetailsShareTheExhibitor() {
        Intent exhibitor = share("Exhibitors", R.id.list);
        assertEquals(dashboard.getString(R.string.share_exhibitor, FAIR), exhibitor.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(exhibitor.getStringExtra(Intent.EXTRA_TEXT).startsWith("Alpha Machines Ltd\n\n+00 111 111100"));
    }

    /** Opens the first entry of the drawer item's list, taps share and returns the shared intent. */
    private Intent share(String drawerItem, int listId) {
        AppDriver.openDrawerItem(dashboard, drawerItem);
        // Screens using R.id.list hold a sticky-header list whose clicks go to the wrapped
        // ListView; the news list is a plain ListView.
        ListView list = listId == R.id.list
                ? ((StickyListHeadersListView) AppDriver.shown(dashboard, listId)).getWrappedList()
                : (ListView) AppDriver.shown(dashboard, listId);
        // Starting at the header count skips header rows, so the first click hits a data item;
        // with 1 header view the first item is position 1.
        int position = list.getHeaderViewsCount();
        // The news with a link: "Visitor registration is open"
        while (drawerItem.equals("News") && !((RSSData) list.getItemAtPosition(position)).getTitle().startsWith("Visitor")) {
            position++;
        }
        // The id 0 is not checked by the tests; only the position picks the row.
        list.performItemClick(null, position, 0);
        AppDriver.run(1500);
        // The share view must be on screen, so share is tapped as a user would tap it.
        AppDriver.shown(dashboard, R.id.action_share).performClick();
        AppDriver.shot(dashboard, "share", drawerItem);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Share goes through a chooser wrapping the ACTION_SEND intent as EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Going back leaves the details screen before the next share call opens another drawer
        // item.
        dashboard.onBackPressed();
        AppDriver.run(500);
        return share;
    }
}
