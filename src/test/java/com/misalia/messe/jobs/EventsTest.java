/*
 * Runs the event programme screen from the dashboard against the sample agenda. One server is
 * shared by the whole class, while each test starts the app fresh through openEvents. Filtering
 * runs in the background, so assertTitles polls through until, which checks up to 50 times with
 * 100 ms of AppDriver.run between checks, and then asserts. titles and tabs read what the list
 * adapter and the tab bar show. sortBy and tapCategories drive the sort and filter dialogs, and
 * layout measures a dialog's list so its rows exist as child views. The last test formats dates on
 * two threads at once.
 */
package com.misalia.messe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.AppDriver;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.EventContactData;
import com.misalia.messe.model.EventData;
import com.misalia.messe.model.EventFilterItem;
import com.misalia.messe.model.FilterItem;
import com.misalia.messe.ui.AuthorDetailsFragment;
import com.misalia.messe.ui.EventDetailsFragment;
import com.misalia.messe.ui.EventsAllFragment;
import com.misalia.messe.ui.MapHallFragment;
import com.misalia.messe.ui.dialogs.FilterEventsFragmentDialog;
import com.misalia.utils.DateTime;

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
import java.util.function.BooleanSupplier;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The event programme (EventsAllFragment and its details) from the dashboard, on the sample agenda:
 * "Opening Talk" (16.03. 10:00, Room A), "Live Demonstration: Press P1" (16.03. 14:00) and
 * "Service Panel" (17.03. 11:00, Room A); the first and the last have the contributor Eric Speaker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsTest {

    /**
     * The three event titles, declared in the order the unfiltered list shows them.
     */
    private static final String OPENING = "Opening Talk";
    private static final String DEMO = "Live Demonstration: Press P1";
    private static final String PANEL = "Service Panel";

    /**
     * Started once for the class and stopped once after it, so the tests share one server and its
     * data.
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
    public void theSecondDayTabListsThatDayAndASearchWithoutHitShowsTheEmptyView() {
        FragmentActivity dashboard = openEvents();
        EventsAllFragment events = (EventsAllFragment) AppDriver.screen(dashboard);
        // The default tab lists the events of both days.
        assertTitles(events, OPENING, DEMO, PANEL);

        ((TabHost) events.getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag("17.03.2027");
        assertTitles(events, PANEL);
        AppDriver.shot(dashboard, "events-phone", "second-day");

        // the screen opens again on the day it showed last
        AppDriver.openDrawerItem(dashboard, "Exhibitors");
        AppDriver.openDrawerItem(dashboard, "Events");
        events = (EventsAllFragment) AppDriver.screen(dashboard);
        assertTitles(events, PANEL);

        ((EditText) events.getView().findViewById(R.id.inputSearch)).setText("no such event");
        final View empty = events.getView().findViewById(R.id.eventsContainerEmpty);
        // The empty view only appears after the background filter finishes, so the test waits for
        // it and then also checks that the list is hidden.
        until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, events.getView().findViewById(R.id.list).getVisibility());
    }

    @Test
    public void theMorningFilterOfTheDialogDropsTheAfternoonEvent() {
        FragmentActivity dashboard = openEvents();
        EventsAllFragment events = (EventsAllFragment) AppDriver.screen(dashboard);
        events.getView().findViewById(R.id.filterButton).performClick();
        AppDriver.run(500);
        // The filter dialog is a child fragment of the events screen, tagged with its class name.
        FilterEventsFragmentDialog dialog = (FilterEventsFragmentDialog) events.getChildFragmentManager()
                .findFragmentByTag(FilterEventsFragmentDialog.class.getName());
        ListView list = (ListView) dialog.getView().findViewById(R.id.list);
        // the config's agenda filters, in their order
        assertEquals("Time", ((FilterItem) list.getItemAtPosition(3)).getName());
        list.performItemClick(null, 3, 0);
        // The list in the dialog is laid out by hand, so that getChildAt(1) returns a row view
        // that can be clicked.
        layout(list);
        assertEquals(dashboard.getString(R.string.event_filter_morning), ((FilterItem) list.getItemAtPosition(1)).getName());
        list.getChildAt(1).performClick();
        dialog.getView().findViewById(R.id.doneButton).performClick();
        // The morning filter keeps the 10:00 and 11:00 events and drops the 14:00 demonstration.
        // The filter bar becomes visible.
        assertTitles(events, OPENING, PANEL);
        assertEquals(View.VISIBLE, events.getView().findViewById(R.id.filter_bar).getVisibility());
        AppDriver.shot(dashboard, "events-phone", "morning-filter");
    }

    @Test
    public void uncheckingOneOfTwoCategoriesInTheDialogKeepsTheOther() {
        EventsAllFragment events = (EventsAllFragment) AppDriver.screen(openEvents());
        // General matches the opening talk and Machines matches the demonstration. Tapping
        // Machines again in the next round unchecks it, leaving only General.
        tapCategories(events, "General", "Machines");
        assertTitles(events, OPENING, DEMO);
        tapCategories(events, "Machines");
        assertTitles(events, OPENING);
    }

    @Test
    public void filterKeysCombineWithAndTheirValuesWithOr() {
        EventsAllFragment events = (EventsAllFragment) AppDriver.screen(openEvents());
        String afternoon = events.getString(R.string.event_filter_afternoon);
        // Two values of the categories key are combined with OR, which gives the opening talk and
        // the demonstration. The time key is combined with that by AND, so the afternoon value
        // leaves only the 14:00 demonstration.
        events.onFilterActivated(new ArrayList<FilterItem>(Arrays.asList(new EventFilterItem("categories", "General"),
                new EventFilterItem("categories", "Machines"), new EventFilterItem("time", afternoon))));
        assertTitles(events, DEMO);

        // a search matches the names of an event's contacts too
        events.onFilterActivated(new ArrayList<FilterItem>());
        ((EditText) events.getView().findViewById(R.id.inputSearch)).setText("speaker");
        assertTitles(events, OPENING, PANEL);
    }

    @Test
    public void sortingByContributorListsThePersonsAndPickingOneListsTheirEvents() {
        FragmentActivity dashboard = openEvents();
        EventsAllFragment events = (EventsAllFragment) AppDriver.screen(dashboard);
        // Sort item 1 is location. In that mode the tab bar shows "All" followed by one tab per
        // initial letter.
        sortBy(events, 1, false);
        assertEquals(Arrays.asList("All", "A", "R"), tabs(events));
        // Sort item 2 is contributor. The list then holds contacts, and titles reads their display
        // names instead of event titles.
        sortBy(events, 2, false);
        assertTitles(events, "Speaker, Eric");

        ((StickyListHeadersListView) events.getView().findViewById(R.id.list)).getWrappedList().performItemClick(null, 0, 0);
        assertTitles(events, OPENING, PANEL);
        AppDriver.shot(dashboard, "events-phone", "contributor-events");
        assertTrue(events.onBackPressed());
        assertTitles(events, "Speaker, Eric");
    }

    @Test
    public void theDetailsShowTheTypesAndLeadToTheCalendarTheAuthorAndTheFloorplan() {
        FragmentActivity dashboard = openEvents();
        StickyListHeadersListView list = (StickyListHeadersListView) AppDriver.screen(dashboard).getView().findViewById(R.id.list);
        list.getWrappedList().performItemClick(null, 0, 0);
        AppDriver.run(500);
        EventDetailsFragment details = (EventDetailsFragment) AppDriver.screen(dashboard);
        View view = details.getView();
        AppDriver.shot(dashboard, "events-phone", "details");
        assertEquals("Talk", ((TextView) view.findViewById(R.id.typesText)).getText().toString());
        assertEquals("General", ((TextView) view.findViewById(R.id.categoriesText)).getText().toString());

        ((LinearLayout) view.findViewById(R.id.timeGroupLayout)).getChildAt(0).performClick();
        Intent calendar = shadowOf(dashboard).getNextStartedActivity();
        assertTrue(calendar.getStringExtra(CalendarContract.Events.TITLE).endsWith(OPENING));
        // eventDetail opens the contributor's AuthorDetailsFragment, and the chosen author is
        // stored on the app singleton.
        view.findViewById(R.id.eventDetail).performClick();
        AppDriver.run(500);
        assertTrue(AppDriver.screen(dashboard) instanceof AuthorDetailsFragment);
        assertEquals("Example", MesseLeipzigApp.getInstance().author.getLastName());
        AppDriver.shot(dashboard, "events-phone", "author");

        // Pops back to the event details, where the location text opens the hall map.
        dashboard.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.screen(dashboard).getView().findViewById(R.id.locationText).performClick();
        AppDriver.run(500);
        assertTrue(AppDriver.screen(dashboard) instanceof MapHallFragment);
        AppDriver.shot(dashboard, "events-phone", "floorplan");
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onTheTabletAnEventOpensBesideTheListWithItsBadges() {
        FragmentActivity dashboard = openEvents();
        StickyListHeadersListView list = (StickyListHeadersListView) AppDriver.screen(dashboard).getView().findViewById(R.id.list);
        // Row 1 is the demonstration, which is the event with the "changed" badge.
        list.getWrappedList().performItemClick(null, 1, 0);
        // the list moves to the left pane and loads and filters its events again
        AppDriver.run(2000);
        View details = AppDriver.screen(dashboard).getView();
        assertEquals(View.VISIBLE, details.findViewById(R.id.textEventChanged).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.textEventCanceled).getVisibility());
        Fragment left = dashboard.getSupportFragmentManager().findFragmentById(R.id.leftContainer);
        assertEquals(View.VISIBLE, left.getView().findViewById(R.id.list).getVisibility());
        // The left pane holds the events list again, showing all three events.
        assertTitles(left, OPENING, DEMO, PANEL);
        AppDriver.shot(dashboard, "events-tablet", "details");
    }

    @Test
    public void datesFormattedOnTwoThreadsAtOnceStayRight() throws Exception {
        // the list's filter task formats event dates off the main thread while the list picks its tab
        final long first = 1805187600000L;
        // One day later: 86,400,000 ms is 24 × 60 × 60 × 1000, so this time has to format as
        // 17.03.2027.
        final long second = first + 86400000L;
        final boolean[] wrong = new boolean[1];
        Thread other = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                wrong[0] |= !"16.03.2027".equals(DateTime.formatDate(first));
            }
        });
        other.start();
        for (int i = 0; i < 20000; i++) {
            wrong[0] |= !"17.03.2027".equals(DateTime.formatDate(second));
        }
        // join makes the other thread's writes to wrong visible to this thread before the flag is
        // read.
        other.join();
        assertFalse(wrong[0]);
    }

    /**
     * Starts the app on the sample fair and opens Events; each test gets a new activity this way.
     */
    private static FragmentActivity openEvents() {
        FragmentActivity dashboard = (FragmentActivity) AppDriver.start(null, "Machines Fair 2027", true, null);
        AppDriver.openDrawerItem(dashboard, "Events");
        return dashboard;
    }

    /** Lets the list's background filter work (at most 5 s) until it shows these titles, then checks them. */
    private static void assertTitles(final Fragment events, String... expected) {
        final List<String> titles = Arrays.asList(expected);
        // until gives up silently after 5 s, so the assertEquals that follows is what reports a
        // mismatch.
        until(() -> titles(events).equals(titles));
        assertEquals(titles, titles(events));
    }

    private static void until(BooleanSupplier condition) {
        // The condition is checked before each run, so a condition that already holds costs no
        // waiting; at most 50 runs of 100 ms add up to the 5 s limit.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            AppDriver.run(100);
        }
    }

    private static List<String> titles(Fragment events) {
        StickyListHeadersListView list = (StickyListHeadersListView) events.getView().findViewById(R.id.list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows are events by default and contacts in contributor sort mode; any other item
            // type would throw ClassCastException here.
            titles.add(item instanceof EventData ? ((EventData) item).getTitle() : ((EventContactData) item).getDisplayName());
        }
        return titles;
    }

    private static List<String> tabs(Fragment events) {
        TabWidget tabWidget = ((TabHost) events.getView().findViewById(android.R.id.tabhost)).getTabWidget();
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < tabWidget.getTabCount(); i++) {
            // Each tab view carries its label in R.id.textView.
            tabs.add(((TextView) tabWidget.getChildTabViewAt(i).findViewById(R.id.textView)).getText().toString());
        }
        return tabs;
    }

    /** Sorts with the sort dialog the screen's sortBtn opens: item 0 time, 1 location, 2 contributor. */
    static void sortBy(Fragment screen, int item, boolean descending) {
        screen.getView().findViewById(R.id.sortBtn).performClick();
        AlertDialog dialog = (AlertDialog) AppDriver.dialog();
        List<RadioButton> buttons = new ArrayList<RadioButton>();
        // Collects the dialog's radio buttons depth-first: the sort items first, then the two
        // order buttons.
        radioButtons(dialog.getWindow().getDecorView(), buttons);
        buttons.get(item).setChecked(true);
        // The last two buttons are the order: size - 2 is ascending and size - 1 is descending.
        // For example, with 3 sort items there are 5 buttons, so an ascending sort by item 2
        // checks index 2 and index 3.
        buttons.get(buttons.size() - (descending ? 1 : 2)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(500);
    }

    /** Taps these categories in the filter dialog's category level, then Done. */
    private static void tapCategories(EventsAllFragment events, String... names) {
        events.getView().findViewById(R.id.filterButton).performClick();
        AppDriver.run(500);
        FilterEventsFragmentDialog dialog = (FilterEventsFragmentDialog) events.getChildFragmentManager()
                .findFragmentByTag(FilterEventsFragmentDialog.class.getName());
        ListView list = (ListView) dialog.getView().findViewById(R.id.list);
        // Row 1 of the top level opens the category level.
        list.performItemClick(null, 1, 0);
        layout(list);
        for (String name : names) {
            // getChildAt(i) matches row i only while the list shows its rows from the top, which
            // is why layout gives the list 800 px first. Every row with the name is clicked.
            for (int i = 0; i < list.getCount(); i++) {
                if (name.equals(((FilterItem) list.getItemAtPosition(i)).getName())) {
                    list.getChildAt(i).performClick();
                }
            }
        }
        dialog.getView().findViewById(R.id.doneButton).performClick();
    }

    private static void radioButtons(View view, List<RadioButton> found) {
        // Walks the tree recursively and adds matches in child order; views that are neither radio
        // buttons nor groups are skipped.
        if (view instanceof RadioButton) {
            found.add((RadioButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                radioButtons(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static void layout(View view) {
        // Exact 480×800 specs lay the list out as if on screen, so its visible rows exist as child
        // views.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }
}
