package com.misalia.messe.jobs;

import static org.junit.Assert.assertEquals;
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
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.model.EventContactData;
import com.misalia.messe.model.EventData;
import com.misalia.messe.model.EventFilterItem;
import com.misalia.messe.model.FilterItem;
import com.misalia.messe.ui.AuthorDetailsFragment;
import com.misalia.messe.ui.BaseFragment;
import com.misalia.messe.ui.EventDetailsFragment;
import com.misalia.messe.ui.EventsAllFragment;
import com.misalia.messe.ui.MapHallFragment;
import com.misalia.messe.ui.dialogs.FilterEventsFragmentDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The event programme (EventsAllFragment and its details) from the dashboard, on the sample agenda:
 * "Opening Talk" (16.03. 10:00, Room A), "Live Demonstration: Press P1" (16.03. 14:00) and
 * "Service Panel" (17.03. 11:00, Room A); the first and the last have the contributor Eric Speaker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsTest {

    private static final String OPENING = "Opening Talk";
    private static final String DEMO = "Live Demonstration: Press P1";
    private static final String PANEL = "Service Panel";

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
        assertEquals(Arrays.asList(OPENING, DEMO, PANEL), titles(events));

        ((TabHost) events.getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag("17.03.2027");
        AppDriver.run(500);
        assertEquals(Arrays.asList(PANEL), titles(events));
        AppDriver.shot(dashboard, "events-phone", "second-day");

        ((EditText) events.getView().findViewById(R.id.inputSearch)).setText("no such event");
        AppDriver.run(500);
        assertEquals(View.VISIBLE, events.getView().findViewById(R.id.eventsContainerEmpty).getVisibility());
        assertEquals(View.GONE, events.getView().findViewById(R.id.list).getVisibility());
    }

    @Test
    public void theMorningFilterOfTheDialogDropsTheAfternoonEvent() {
        FragmentActivity dashboard = openEvents();
        EventsAllFragment events = (EventsAllFragment) AppDriver.screen(dashboard);
        events.getView().findViewById(R.id.filterButton).performClick();
        AppDriver.run(500);
        FilterEventsFragmentDialog dialog = (FilterEventsFragmentDialog) events.getChildFragmentManager()
                .findFragmentByTag(FilterEventsFragmentDialog.class.getName());
        ListView list = (ListView) dialog.getView().findViewById(R.id.list);
        // the config's agenda filters, in their order
        assertEquals("Time", ((FilterItem) list.getItemAtPosition(3)).getName());
        list.performItemClick(null, 3, 0);
        layout(list);
        assertEquals(dashboard.getString(R.string.event_filter_morning), ((FilterItem) list.getItemAtPosition(1)).getName());
        list.getChildAt(1).performClick();
        dialog.getView().findViewById(R.id.doneButton).performClick();
        AppDriver.run(500);

        assertEquals(Arrays.asList(OPENING, PANEL), titles(events));
        assertEquals(View.VISIBLE, events.getView().findViewById(R.id.filter_bar).getVisibility());
        AppDriver.shot(dashboard, "events-phone", "morning-filter");
    }

    @Test
    public void filterKeysCombineWithAndTheirValuesWithOr() {
        EventsAllFragment events = (EventsAllFragment) AppDriver.screen(openEvents());
        String afternoon = events.getString(R.string.event_filter_afternoon);
        events.onFilterActivated(new ArrayList<FilterItem>(Arrays.asList(new EventFilterItem("categories", "General"),
                new EventFilterItem("categories", "Machines"), new EventFilterItem("time", afternoon))));
        AppDriver.run(500);
        assertEquals(Arrays.asList(DEMO), titles(events));

        // a search matches the names of an event's contacts too
        events.onFilterActivated(new ArrayList<FilterItem>());
        ((EditText) events.getView().findViewById(R.id.inputSearch)).setText("speaker");
        AppDriver.run(500);
        assertEquals(Arrays.asList(OPENING, PANEL), titles(events));
    }

    @Test
    public void sortingByContributorListsThePersonsAndPickingOneListsTheirEvents() {
        FragmentActivity dashboard = openEvents();
        EventsAllFragment events = (EventsAllFragment) AppDriver.screen(dashboard);
        sortBy(events, 1);
        assertEquals(Arrays.asList("All", "A", "R"), tabs(events));
        sortBy(events, 2);
        StickyListHeadersListView list = (StickyListHeadersListView) events.getView().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Speaker, Eric", ((EventContactData) list.getAdapter().getItem(0)).getDisplayName());

        list.getWrappedList().performItemClick(null, 0, 0);
        AppDriver.run(500);
        assertEquals(Arrays.asList(OPENING, PANEL), titles(events));
        AppDriver.shot(dashboard, "events-phone", "contributor-events");
        assertTrue(events.onBackPressed());
        AppDriver.run(500);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void theDetailsLeadToTheAuthorTheFloorplanTheCalendarAndShare() {
        FragmentActivity dashboard = openEvents();
        StickyListHeadersListView list = (StickyListHeadersListView) AppDriver.screen(dashboard).getView().findViewById(R.id.list);
        list.getWrappedList().performItemClick(null, 0, 0);
        AppDriver.run(500);
        EventDetailsFragment details = (EventDetailsFragment) AppDriver.screen(dashboard);
        View view = details.getView();
        AppDriver.shot(dashboard, "events-phone", "details");

        ((LinearLayout) view.findViewById(R.id.timeGroupLayout)).getChildAt(0).performClick();
        Intent calendar = shadowOf(dashboard).getNextStartedActivity();
        assertTrue(calendar.getStringExtra(CalendarContract.Events.TITLE).endsWith(OPENING));
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(OPENING));

        // a note makes the event a favourite when the screen is left
        ((EditText) view.findViewById(R.id.eventComment)).setText("Bring business cards");
        view.findViewById(R.id.eventDetail).performClick();
        AppDriver.run(500);
        assertTrue(AppDriver.screen(dashboard) instanceof AuthorDetailsFragment);
        assertEquals("Example", MesseLeipzigApp.getInstance().author.getLastName());
        EventData event = MesseLeipzigApp.getInstance().event;
        assertTrue(FavoriteManager.getInstance().isFavorite(event));
        assertEquals("Bring business cards", event.getComment());
        AppDriver.shot(dashboard, "events-phone", "author");

        dashboard.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.screen(dashboard).getView().findViewById(R.id.locationText).performClick();
        AppDriver.run(500);
        assertTrue(AppDriver.screen(dashboard) instanceof MapHallFragment);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onTheTabletTheListBesideTheDetailsKeepsItsEvents() {
        FragmentActivity dashboard = openEvents();
        StickyListHeadersListView list = (StickyListHeadersListView) AppDriver.screen(dashboard).getView().findViewById(R.id.list);
        list.getWrappedList().performItemClick(null, 2, 0);
        AppDriver.run(1000);
        assertTrue(AppDriver.screen(dashboard) instanceof EventDetailsFragment);
        Fragment left = dashboard.getSupportFragmentManager().findFragmentById(R.id.leftContainer);
        assertEquals(Arrays.asList(OPENING, DEMO, PANEL), titles(left));
        assertEquals(View.VISIBLE, left.getView().findViewById(R.id.list).getVisibility());
        AppDriver.shot(dashboard, "events-tablet", "details");
    }

    private static FragmentActivity openEvents() {
        FragmentActivity dashboard = (FragmentActivity) AppDriver.start(null, "Machines Fair 2027", true, null);
        AppDriver.openDrawerItem(dashboard, "Events");
        return dashboard;
    }

    private static List<String> titles(Fragment events) {
        StickyListHeadersListView list = (StickyListHeadersListView) events.getView().findViewById(R.id.list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((EventData) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static List<String> tabs(Fragment events) {
        TabWidget tabWidget = ((TabHost) events.getView().findViewById(android.R.id.tabhost)).getTabWidget();
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < tabWidget.getTabCount(); i++) {
            tabs.add(((TextView) tabWidget.getChildTabViewAt(i).findViewById(R.id.textView)).getText().toString());
        }
        return tabs;
    }

    /** Picks the item of the sort dialog at the given index (0 time, 1 location, 2 contributor). */
    private static void sortBy(BaseFragment events, int index) {
        events.getView().findViewById(R.id.sortBtn).performClick();
        AlertDialog dialog = (AlertDialog) AppDriver.dialog();
        List<RadioButton> buttons = new ArrayList<RadioButton>();
        radioButtons(dialog.getWindow().getDecorView(), buttons);
        buttons.get(index).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(500);
    }

    private static void radioButtons(View view, List<RadioButton> found) {
        if (view instanceof RadioButton) {
            found.add((RadioButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                radioButtons(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }
}
