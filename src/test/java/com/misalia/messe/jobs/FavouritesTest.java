/*
 * Exercises favourites of exhibitors, events and congress sessions through the app's own screens,
 * and their sync with a server account. Each test starts on the sample fair with the local server
 * running and shares the dashboard field, which the restart test replaces with a new activity. The
 * helpers openExhibitor, openEvent, login, favourites and exhibitor wrap the drawer, list taps and
 * the AppDriver runs that let each step finish before the next. Results are checked both on screen
 * and in FavoriteManager's singleton lists.
 */
package com.misalia.messe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.AppDriver;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.model.EventData;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.ui.EventDetailsFragment;
import com.misalia.messe.ui.FavoritesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Favourites, notes and their sync with the watch list, from the app's own screens on the sample
 * fair (exhibitors Alpha 1, Beta 2; congress session 1; the server account "visitor" holds
 * exhibitor 1 with a note and product 2001).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouritesTest {

    /**
     * The activity under test; a test that restarts the app stores the new one here so the helpers
     * act on it.
     */
    private Activity dashboard;

    @Before
    public void startOnTheSampleFair() throws Exception {
        AppDriver.startServer();
        dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
    }

    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    @Test
    public void starredExhibitorsWithANoteAreListedSortedAndSurviveARestart() throws Exception {
        // Exhibitor 0 is Alpha and gets a note plus a star; exhibitor 1, Beta, is only starred.
        openExhibitor(0);
        ((EditText) AppDriver.shown(dashboard, R.id.exhibitorComment)).setText("Ask for the press");
        AppDriver.shown(dashboard, R.id.favoriteBtn).performClick();
        dashboard.onBackPressed();
        openExhibitor(1);
        AppDriver.shown(dashboard, R.id.favoriteBtn).performClick();
        AppDriver.shot(dashboard, "favourites", "details-starred");
        dashboard.onBackPressed();

        AppDriver.openDrawerItem(dashboard, "Favourites");
        AppDriver.shot(dashboard, "favourites", "list");
        assertEquals("Alpha Machines Ltd", exhibitor(0).getName());
        AppDriver.shown(dashboard, R.id.sortButton).performClick();
        AppDriver.run(300);
        AlertDialog sort = (AlertDialog) AppDriver.dialog();
        // The dialog's inverse option is found by its visible text in the dialog window, chosen,
        // and then confirmed with the positive button.
        ArrayList<View> inverse = new ArrayList<>();
        sort.getWindow().getDecorView().findViewsWithText(inverse,
                dashboard.getString(R.string.Sort_Direction_Inverse), View.FIND_VIEWS_WITH_TEXT);
        inverse.get(0).performClick();
        sort.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(300);
        assertEquals("Beta Services GmbH", exhibitor(0).getName());

        // After finishing and starting again both stars and Alpha's note are back; item 0 carries
        // Alpha's note, so the reversed order is not kept.
        dashboard.finish();
        dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
        AppDriver.openDrawerItem(dashboard, "Favourites");
        assertEquals(2, favourites().getCount());
        assertEquals("Ask for the press", exhibitor(0).getComment());
    }

    @Test
    public void aNoteMakesAnEventAFavouriteUntilItsStarIsRemoved() {
        // The note alone, with no star tap, must reach FavoriteManager once the screen is left.
        openEvent();
        ((EditText) AppDriver.shown(dashboard, R.id.eventComment)).setText("Sit in front");
        dashboard.onBackPressed();
        AppDriver.run(500);
        assertEquals("Sit in front", FavoriteManager.getInstance().getEvents().get(0).getComment());

        openEvent();
        // On this second visit the event is already a favourite, so the star tap removes it.
        AppDriver.shown(dashboard, R.id.favoriteBtn).performClick();
        dashboard.onBackPressed();
        AppDriver.run(500);
        // The struck-through note of a removed favourite is not saved back on leaving.
        assertTrue(FavoriteManager.getInstance().getEvents().isEmpty());
    }

    /**
     * Opens the first row of the events list, then runs AppDriver for 1000 ms so the details are
     * showing.
     */
    private void openEvent() {
        AppDriver.openDrawerItem(dashboard, "Events");
        ((StickyListHeadersListView) AppDriver.shown(dashboard, R.id.list)).getWrappedList().performItemClick(null, 0, 0);
        AppDriver.run(1000);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onTheTabletAStarredEventOpensFromFavouritesAndALongPressRemovesIt() {
        AppDriver.openDrawerItem(dashboard, "Events");
        // A star in the events list is tapped directly, making the event a favourite without
        // opening it.
        AppDriver.shown(dashboard, R.id.favourite_image_view).performClick();
        AppDriver.openDrawerItem(dashboard, "Favourites");
        ((TabHost) AppDriver.shown(dashboard, android.R.id.tabhost)).setCurrentTab(2);
        AppDriver.run(500);
        StickyListHeadersListView events = favourites();
        // The item is read before the click so its title can be compared with the details pane.
        EventData event = (EventData) events.getAdapter().getItem(0);
        events.getWrappedList().performItemClick(null, 0, 0);
        AppDriver.run(1000);
        AppDriver.shot(dashboard, "favourites", "tablet-event");
        Fragment details = AppDriver.screen((FragmentActivity) dashboard);
        assertTrue(details instanceof EventDetailsFragment);
        assertEquals(event.getTitle(), ((TextView) details.getView().findViewById(R.id.nameText)).getText().toString());

        events = favourites();
        // The long press calls the listener directly with position 0; the positive button of the
        // dialog it shows confirms removal, which must empty both the list and FavoriteManager's
        // events.
        events.getWrappedList().getOnItemLongClickListener().onItemLongClick(events.getWrappedList(), null, 0, 0);
        AppDriver.run(300);
        ((AlertDialog) AppDriver.dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(300);
        assertEquals(0, favourites().getCount());
        assertTrue(FavoriteManager.getInstance().getEvents().isEmpty());
    }

    @Test
    public void aWrongPasswordShowsTheAuthErrorAndTheRightOneMergesTheListsBothWays() {
        // Local state before sync: Beta and a congress session are starred.
        openExhibitor(1);
        AppDriver.shown(dashboard, R.id.favoriteBtn).performClick();
        AppDriver.openDrawerItem(dashboard, "Congress");
        AppDriver.shown(dashboard, R.id.favourite_image_view).performClick();
        AppDriver.openDrawerItem(dashboard, "Favourites");
        // Here syncButton opens the login form; login presses the same id again to submit the
        // credentials.
        AppDriver.shown(dashboard, R.id.syncButton).performClick();
        AppDriver.run(500);

        login("visitor", "wrong");
        TextView error = (TextView) AppDriver.shown(dashboard, R.id.credentialsErrorMessage);
        AppDriver.shot(dashboard, "favourites", "login-wrong");
        assertEquals(dashboard.getString(R.string.FavoritesManager_AuthFailed), error.getText().toString());
        // A failed login leaves the local list as it was, with the one starred exhibitor.
        assertEquals(1, FavoriteManager.getInstance().getExhibitors().size());

        login("visitor", "fair2027");
        assertTrue(AppDriver.screen((FragmentActivity) dashboard) instanceof FavoritesFragment);
        AppDriver.shot(dashboard, "favourites", "synced");
        // Exhibitor 1 and product 2001 come from the server; exhibitor 2 and session 1 went up
        // and came back (the session shares its id with exhibitor 1).
        assertEquals(2, favourites().getCount());
        // Item 0 is Alpha with the note held on the server, so the server's copy reached the local
        // list.
        assertEquals("Ask for a price list", exhibitor(0).getComment());
        assertEquals(1, FavoriteManager.getInstance().getProducts().size());
        assertEquals(1, FavoriteManager.getInstance().getCongress().size());
    }

    /**
     * Types the credentials into the login form and submits with syncButton, then runs AppDriver
     * for 2000 ms for the server round trip.
     */
    private void login(String user, String password) {
        ((EditText) AppDriver.shown(dashboard, R.id.credentialsUserName)).setText(user);
        ((EditText) AppDriver.shown(dashboard, R.id.credentialsPassword)).setText(password);
        AppDriver.shown(dashboard, R.id.syncButton).performClick();
        AppDriver.run(2000);
    }

    /**
     * position indexes the exhibitors list, 0 being Alpha and 1 Beta in the sample data; AppDriver
     * runs 1500 ms so the details open.
     */
    private void openExhibitor(int position) {
        AppDriver.openDrawerItem(dashboard, "Exhibitors");
        ((StickyListHeadersListView) AppDriver.shown(dashboard, R.id.list)).getWrappedList().performItemClick(null, position, 0);
        AppDriver.run(1500);
    }

    /**
     * The favourites list on whichever tab is current; the tablet test reads events from it as
     * well.
     */
    private StickyListHeadersListView favourites() {
        return (StickyListHeadersListView) AppDriver.shown(dashboard, R.id.exhibitorList);
    }

    /**
     * The cast fits only while a tab of exhibitors is showing.
     */
    private ExhibitorMainData exhibitor(int position) {
        return (ExhibitorMainData) favourites().getAdapter().getItem(position);
    }
}
