/*
 * Drives the Machines fair dashboard through the congress screens. It covers session details with
 * lectures, chairs, calendar and link, then day tabs, sorting, search and filters, the speaker
 * list and its search, favourites with a note, and the tablet layout. One local server serves the
 * whole class, while each test starts the app again through start(). The helpers titles and row
 * measure and lay out a RecyclerView at a fixed width before reading it, so the rows being read
 * have view holders.
 */
package com.misalia.messe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.AppDriver;
import com.misalia.messe.adapter.CongressAdapter;
import com.misalia.messe.adapter.CongressPersonAdapter;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.model.CongressFilterItem;
import com.misalia.messe.model.FilterItem;
import com.misalia.messe.ui.CongressDetailsFragment;
import com.misalia.messe.ui.CongressFavoritesFragment;
import com.misalia.messe.ui.CongressPersonDetailsFragment;
import com.misalia.messe.ui.CongressTabFragment;
import com.misalia.messe.ui.dialogs.FilterEventsFragmentDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The congress programme, its speakers and congress favourites from the dashboard, on the sample
 * congress: program "congress" has "Future of Automation" (16.03. 09:00, keynote, Automation,
 * chair Ben Sample, lecture "Robots on the shop floor" by Clara Test) and "Safe Maintenance"
 * (17.03. 11:00, lecture, Maintenance, chair Clara Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CongressTest {

    /**
     * Titles of the two congress sessions, used to compare list contents in order.
     */
    private static final String AUTOMATION = "Future of Automation";
    private static final String MAINTENANCE = "Safe Maintenance";

    /**
     * Started once for the class, so all tests share one server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.stopServer();
    }

    @Test
    public void aSessionShowsItsLecturesAndChairsAndLeadsToTheCalendarTheLinkAndTheChair() {
        FragmentActivity dashboard = start();
        CongressTabFragment congress = openCongress(dashboard);
        // By default, Automation is listed before Maintenance.
        assertEquals(Arrays.asList(AUTOMATION, MAINTENANCE), titles(congress.getView(), R.id.congressList));
        row(congress.getView(), R.id.congressList, 0).performClick();
        AppDriver.run(500);
        View details = AppDriver.screen(dashboard).getView();
        AppDriver.shot(dashboard, "congress-phone", "session");

        View lecture = row(details, R.id.lecturesList, 0);
        assertEquals("Robots on the shop floor", text(lecture, R.id.title));
        // Persons are shown as "last, first (academic title)".
        assertEquals(Arrays.asList("Test, Clara (Dr.)"), titles(lecture, R.id.lecturePersons));
        assertEquals(Arrays.asList("Sample, Ben (Prof.)"), titles(details, R.id.chairList));

        details.findViewById(R.id.timeText).performClick();
        // Tapping the time starts a calendar intent whose TITLE ends with the session title.
        assertTrue(shadowOf(dashboard).getNextStartedActivity().getStringExtra(CalendarContract.Events.TITLE).endsWith(AUTOMATION));
        // the link, resolved on the fair's base address, goes to a browser
        Intent brochure = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + AppDriver.PORT + "/docs/brochure.pdf"));
        // A ResolveInfo registered for exactly this intent gives the link a handler. filterEquals
        // then compares the started intent's action and data, leaving extras aside.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(brochure, browser);
        lecture.findViewById(R.id.link).performClick();
        assertTrue(brochure.filterEquals(shadowOf(dashboard).getNextStartedActivity()));

        row(details, R.id.chairList, 0).performClick();
        AppDriver.run(500);
        Fragment chair = AppDriver.screen(dashboard);
        assertTrue(chair instanceof CongressPersonDetailsFragment);
        assertEquals("Sample, Ben (Prof.)", text(chair.getView(), R.id.person_name));
    }

    @Test
    public void dayTabsSearchAndTheTypeFilterNarrowTheProgram() {
        FragmentActivity dashboard = start();
        CongressTabFragment congress = openCongress(dashboard);
        View view = congress.getView();
        ((TabHost) view.findViewById(android.R.id.tabhost)).setCurrentTabByTag("17.03.2027");
        assertEquals(Arrays.asList(MAINTENANCE), titles(view, R.id.congressList));
        ((TabHost) view.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        // Sorting with true puts Maintenance first. The call with false restores the default order
        // for the steps below.
        EventsTest.sortBy(congress, 0, true);
        assertEquals(Arrays.asList(MAINTENANCE, AUTOMATION), titles(view, R.id.congressList));
        EventsTest.sortBy(congress, 0, false);

        // the search looks into the lectures too
        ((EditText) view.findViewById(R.id.inputSearch)).setText("robots");
        // Automation is the only session whose lecture, "Robots on the shop floor", contains the
        // word.
        assertEquals(Arrays.asList(AUTOMATION), titles(view, R.id.congressList));
        ((EditText) view.findViewById(R.id.inputSearch)).setText("no such session");
        // With no hit, the empty container is shown.
        assertEquals(View.VISIBLE, view.findViewById(R.id.congressContainerEmpty).getVisibility());
        ((EditText) view.findViewById(R.id.inputSearch)).setText("");

        view.findViewById(R.id.filterBtn).performClick();
        AppDriver.run(500);
        FilterEventsFragmentDialog dialog = (FilterEventsFragmentDialog) congress.getChildFragmentManager()
                .findFragmentByTag(FilterEventsFragmentDialog.class.getName());
        ListView list = (ListView) dialog.getView().findViewById(R.id.list);
        assertEquals("types", ((FilterItem) list.getItemAtPosition(0)).getKey());
        // Clicking the types group opens its values. The list is then measured and laid out by
        // hand so that getChildAt(1) returns a real row for Keynote.
        list.performItemClick(null, 0, 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("Keynote", ((FilterItem) list.getItemAtPosition(1)).getName());
        list.getChildAt(1).performClick();
        // Done applies the Keynote type, leaving only Automation.
        dialog.getView().findViewById(R.id.doneButton).performClick();
        AppDriver.run(500);
        assertEquals(Arrays.asList(AUTOMATION), titles(view, R.id.congressList));
        AppDriver.shot(dashboard, "congress-phone", "keynotes");

        // the second page holds the other program
        Fragment screen = AppDriver.screen(dashboard);
        ((TabLayout) screen.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        AppDriver.run(500);
        assertEquals(Arrays.asList("Press Technology in Practice", "Service Contracts Explained"),
                titles(screen.getChildFragmentManager().getFragments().get(1).getView(), R.id.congressList));
        AppDriver.shot(dashboard, "congress-phone", "exhibition");
    }

    @Test
    public void typeFiltersCombineWithOrAndWithTheSubtopicAndTimeWithAnd() {
        CongressTabFragment congress = openCongress(start());
        String afternoon = congress.getString(R.string.event_filter_afternoon);
        // The two types combine with OR, so both sessions pass them. The Maintenance subtopic is
        // combined with AND and leaves only Maintenance.
        congress.onFilterActivated(new ArrayList<FilterItem>(Arrays.asList(new CongressFilterItem("types", 14, "Keynote"),
                new CongressFilterItem("types", 1, "Lecture"), new CongressFilterItem("subtopics", 2, "Maintenance"))));
        assertEquals(Arrays.asList(MAINTENANCE), titles(congress.getView(), R.id.congressList));
        // A lone afternoon filter removes both sessions, which start at 09:00 and 11:00.
        congress.onFilterActivated(new ArrayList<FilterItem>(Arrays.asList(new CongressFilterItem("time", 2, afternoon))));
        assertEquals(new ArrayList<String>(), titles(congress.getView(), R.id.congressList));
        // the time filter still applies after a matching type and subtopic
        congress.onFilterActivated(new ArrayList<FilterItem>(Arrays.asList(new CongressFilterItem("types", 14, "Keynote"),
                new CongressFilterItem("subtopics", 1, "Automation"), new CongressFilterItem("time", 2, afternoon))));
        // Keynote and Automation alone would let Automation through, so the empty list shows that
        // the time filter still took effect.
        assertEquals(new ArrayList<String>(), titles(congress.getView(), R.id.congressList));
    }

    @Test
    public void aSpeakerIsFoundByInitialAndSearchAndListsTheirSessions() {
        FragmentActivity dashboard = start();
        AppDriver.openDrawerItem(dashboard, "Speakers");
        View speakers = AppDriver.screen(dashboard).getView();
        ((TabHost) speakers.findViewById(android.R.id.tabhost)).setCurrentTabByTag("T");
        assertEquals(Arrays.asList("Test, Clara (Dr.)"), titles(speakers, R.id.congressReferentList));
        // a search without hits under the chosen initial lists its hits under All
        ((EditText) speakers.findViewById(R.id.inputSearch)).setText("university");
        assertEquals(Arrays.asList("Sample, Ben (Prof.)"), titles(speakers, R.id.congressReferentList));

        row(speakers, R.id.congressReferentList, 0).performClick();
        AppDriver.run(500);
        View person = AppDriver.screen(dashboard).getView();
        // The sessions of the first hit span both programs, with the exhibition session between
        // the two congress ones.
        assertEquals(Arrays.asList(AUTOMATION, "Press Technology in Practice", MAINTENANCE), titles(person, R.id.sessionsList));
        AppDriver.shot(dashboard, "congress-phone", "speaker");
        // Row 1 is the exhibition session, which opens in the same details fragment.
        row(person, R.id.sessionsList, 1).performClick();
        AppDriver.run(500);
        assertTrue(AppDriver.screen(dashboard) instanceof CongressDetailsFragment);
    }

    @Test
    public void aStarredSessionAndItsNoteAreListedAmongTheCongressFavourites() {
        FragmentActivity dashboard = start();
        CongressTabFragment congress = openCongress(dashboard);
        // Row 1 is Maintenance. Its star marks it as a favourite, then a click on the row opens
        // the details where the note is typed.
        row(congress.getView(), R.id.congressList, 1).findViewById(R.id.favourite_image_view).performClick();
        row(congress.getView(), R.id.congressList, 1).performClick();
        AppDriver.run(500);
        ((EditText) AppDriver.screen(dashboard).getView().findViewById(R.id.congressComment)).setText("Ask about audits");

        AppDriver.openDrawerItem(dashboard, "Favourites");
        Fragment favourites = AppDriver.screen(dashboard);
        ((TabHost) favourites.getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag("program");
        AppDriver.run(500);
        CongressFavoritesFragment congressFavourites = (CongressFavoritesFragment) favourites.getChildFragmentManager()
                .findFragmentByTag("program");
        assertEquals(Arrays.asList(MAINTENANCE), titles(congressFavourites.getView(), R.id.congressFavoritesList));
        // The note typed in the details is stored on the favourite and is read back through
        // FavoriteManager.
        assertEquals("Ask about audits", FavoriteManager.getInstance().getCongress().get(0).getComment());
        AppDriver.shot(dashboard, "congress-phone", "favourites");
        row(congressFavourites.getView(), R.id.congressFavoritesList, 0).performClick();
        AppDriver.run(500);
        // Opening the favourite shows the remove label, so the session is still starred.
        assertEquals(dashboard.getString(R.string.Remove_Favorites),
                text(AppDriver.screen(dashboard).getView(), R.id.favoriteButtonText));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onTheTabletASessionAndItsChairOpenInTheRightPane() {
        FragmentActivity dashboard = start();
        row(openCongress(dashboard).getView(), R.id.congressList, 0).performClick();
        AppDriver.run(500);
        View details = AppDriver.screen(dashboard).getView();
        AppDriver.shot(dashboard, "congress-tablet", "session");
        assertEquals("Robots on the shop floor", text(row(details, R.id.lecturesList, 0), R.id.title));
        row(details, R.id.chairList, 0).performClick();
        AppDriver.run(500);
        // On the tablet, tapping the chair makes the person details the screen AppDriver reports.
        assertTrue(AppDriver.screen(dashboard) instanceof CongressPersonDetailsFragment);
        AppDriver.shot(dashboard, "congress-tablet", "chair");
    }

    private static FragmentActivity start() {
        return (FragmentActivity) AppDriver.start(null, "Machines Fair 2027", true, null);
    }

    /** Opens the congress screen and returns its first page, the program "congress". */
    private static CongressTabFragment openCongress(FragmentActivity dashboard) {
        AppDriver.openDrawerItem(dashboard, "Congress");
        // Relies on the first child fragment being the congress program.
        return (CongressTabFragment) AppDriver.screen(dashboard).getChildFragmentManager().getFragments().get(0);
    }

    /** The sessions' titles or the persons' names a list shows, or none when it is hidden. */
    private static List<String> titles(View root, int listId) {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        List<String> titles = new ArrayList<String>();
        // A list that is not visible yields an empty list, which the filter tests compare with an
        // empty ArrayList. Session lists read the titles from the CongressAdapter's items, while
        // person lists read each laid-out row's name view.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getItemCount(); i++) {
            titles.add(list.getAdapter() instanceof CongressAdapter ? ((CongressAdapter) list.getAdapter()).getItem(i).getTitle()
                    : text(row(root, listId, i), R.id.congress_person_name));
        }
        return titles;
    }

    /** The row a list shows for the given position, after laying the list out. */
    private static View row(View root, int listId, int position) {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        // Before first layout getWidth is 0, so 480 is used. The height may grow up to 2000, and a
        // position whose row lies beyond that gets no view holder, so the next line would throw.
        int width = list.getWidth() > 0 ? list.getWidth() : 480;
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
