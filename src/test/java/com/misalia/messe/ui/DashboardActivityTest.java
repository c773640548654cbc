/*
 * Tests the phone DashboardActivity on a fair set up directly, without a server. startOnLoadedFair
 * parses the inline CONFIG, selects its only fair, loads the catalogue and halls from test
 * resources into the database manager, stores a locale preference and starts the activity. The
 * helpers read the fragment in frame_container, the action bar title, the exhibitor list child
 * fragment and its adapter. The tests use them to check drawer navigation, back handling, and
 * sorting and filtering of the two exhibitors.
 */
package com.misalia.messe.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.JsonReader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.AppDriver;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.NavDrawerItem;
import com.misalia.messe.model.ProductCategoryData;
import com.misalia.messe.parser.ExhibitorDataParser;
import com.misalia.messe.parser.FairParser;
import com.misalia.messe.ui.dialogs.FilterFragmentDialog;

import java.io.InputStreamReader;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The phone host on a loaded fair (two exhibitors: Alpha in hall H1, Beta in hall H2), with the
 * sort and filter dialogs of its exhibitor list.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

	/**
	 * Single-quoted JSON, which org.json's parser accepts; the two menu entries become the drawer
	 * items in this order, Exhibitors first.
	 */
	private static final String CONFIG = "{'app_fairs':[{'application_fair_id':'ui','title':'UI Fair',"
			+ "'start':'16.03.2027','end':'19.03.2027','server_url':'127.0.0.1','style':{},'menu':["
			+ "{'key':'exh_search','title':'Exhibitors','enabled':1},{'key':'fair_facts','title':'Facts','enabled':1}]}]}";

	/**
	 * Classpath folder of the catalogue.json and halls.json test resources.
	 */
	private static final String DATA = "/com/misalia/messe/database/";

	private DashboardActivity activity;

	@Before
	public void startOnLoadedFair() throws Exception {
		MesseLeipzigApp app = (MesseLeipzigApp) RuntimeEnvironment.getApplication();
		FairParser.parseConfigurationFile(new JSONObject(CONFIG), app);
		// The config holds one fair, so index 0 is that fair.
		app.setFairConfiguration(app.getAllConfigurations().get(0));
		ExhibitorDataParser parser = new ExhibitorDataParser(app.getDatabaseManager(), null);
		parser.parseCatalogueJson(new JsonReader(new InputStreamReader(getClass().getResourceAsStream(DATA + "catalogue.json"), "UTF-8")));
		// A Scanner with the \A delimiter returns the whole stream as one token, so the halls file
		// is read as a single JSON text.
		parser.parseHallsListJson(new JSONObject(new Scanner(getClass().getResourceAsStream(DATA + "halls.json"), "UTF-8").useDelimiter("\\A").next()));
		app.editDefaultPreferences().putString("messe_locale",
				app.getResources().getConfiguration().locale.getDisplayLanguage()).commit();
		// setup takes the activity through create, start and resume; the run afterwards lets its
		// posted work finish.
		activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		AppDriver.run(1000);
	}

	private Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	private String title() {
		return String.valueOf(activity.getSupportActionBar().getTitle());
	}

	private ExhibitorsAllFragment exhibitorList() {
		// The exhibitor list is a child fragment of the current screen, found by its class-name
		// tag, so this works only while the screen hosts it.
		return (ExhibitorsAllFragment) screen().getChildFragmentManager().findFragmentByTag(ExhibitorsAllFragment.class.getName());
	}

	private ListAdapter rows(ExhibitorsAllFragment list) {
		// The sticky-header view's adapter gives the rows in their current sort and filter order.
		return ((StickyListHeadersListView) list.getView().findViewById(R.id.list)).getAdapter();
	}
	@Test
	public void drawerListsTheConfiguredItemsAndOpensTheirScreens() {
		StickyListHeadersListView drawer = (StickyListHeadersListView) activity.findViewById(R.id.list_slidermenu);
		assertEquals("Exhibitors", ((NavDrawerItem) drawer.getAdapter().getItem(0)).getTitle());
		assertEquals("Facts", ((NavDrawerItem) drawer.getAdapter().getItem(1)).getTitle());
		// The first configured item, Exhibitors, is the screen shown at start.
		assertTrue(screen() instanceof ExhibitorsFragment);
		assertEquals("Exhibitors", title());

		// Clicks position 1 of the wrapped list, the second drawer item, Facts.
		drawer.getWrappedList().performItemClick(null, 1, 1);
		AppDriver.run(300);
		assertTrue(screen() instanceof FairInfoFragment);
		assertEquals("Facts", title());
		// getCurrentItemName names the fragment class of the open screen.
		assertEquals(FairInfoFragment.class.getName(), activity.getCurrentItemName());
	}

	@Test
	public void backLeavesTheDetailScreenThenAsksBeforeExit() {
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// Exhibitor id 1 is the one the test calls alpha; its details replace the list in
		// frame_container.
		ExhibitorMainData alpha = MesseLeipzigApp.getInstance().getDatabaseManager().getExhibitor(1);
		exhibitorList().showExhibitorDetails(alpha);
		AppDriver.run(500);
		assertTrue(screen() instanceof ExhibitorsDetailRootFragment);
		// The drawer is locked closed while a detail screen is shown and unlocked again after
		// going back.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(activity.findViewById(R.id.drawer)));

		activity.onBackPressed();
		AppDriver.run(300);
		assertTrue(screen() instanceof ExhibitorsFragment);
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(activity.findViewById(R.id.drawer)));
		assertEquals("Exhibitors", title());

		// On the top screen the first back only shows the exit toast, and the second back finishes
		// the activity.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.Exit_Confirmation), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sortDialogHandsOrderAndDirectionBackToTheList() {
		ExhibitorsAllFragment list = exhibitorList();
		// In the default order the exhibitor in hall H1 comes first.
		assertEquals("Alpha Machines Ltd", ((ExhibitorMainData) rows(list).getItem(0)).getName());

		list.getView().findViewById(R.id.sortBtn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		View content = dialog.getWindow().getDecorView();
		// Sorting by location with the inverse direction orders the halls H2 then H1, so the
		// exhibitor in H2 moves to the top.
		AppDriver.withText(content, activity.getString(R.string.Sort_Item_Location)).performClick();
		AppDriver.withText(content, activity.getString(R.string.Sort_Direction_Inverse)).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.run(100);
		assertEquals("Beta Services", ((ExhibitorMainData) rows(list).getItem(0)).getName());

		// opened again, the dialog shows the order the list now has
		list.getView().findViewById(R.id.sortBtn).performClick();
		content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Both chosen options are checked again when the dialog is reopened.
		assertTrue(((RadioButton) AppDriver.withText(content, activity.getString(R.string.Sort_Item_Location))).isChecked());
		assertTrue(((RadioButton) AppDriver.withText(content, activity.getString(R.string.Sort_Direction_Inverse))).isChecked());
	}

	@Test
	public void filterDialogCategoriesNarrowTheExhibitorList() {
		ExhibitorsAllFragment list = exhibitorList();
		// Both exhibitors are listed before filtering.
		assertEquals(2, rows(list).getCount());

		list.showFilterFragmentDialog(new FilterFragmentDialog(), list);
		AppDriver.run(300);
		// The dialog is found by its class-name tag in the list's fragment manager.
		Fragment filter = list.getFragmentManager().findFragmentByTag(FilterFragmentDialog.class.getName());
		ListView criteria = (ListView) filter.getView().findViewById(R.id.list);
		// Clicking the first criterion switches the same list to that criterion's categories,
		// whose adapter is read next.
		criteria.performItemClick(null, 0, 0);

		// uncheck "Services" among the categories
		ListAdapter categories = criteria.getAdapter();
		// Every row is checked; rows whose item is null are skipped.
		for (int i = 0; i < categories.getCount(); i++) {
			ProductCategoryData category = (ProductCategoryData) categories.getItem(i);
			if (category != null && "Services".equals(category.getName())) {
				// getView builds the row for position i, and clicking its checkbox layout toggles
				// that category off.
				categories.getView(i, null, criteria).findViewById(R.id.checkboxLayout).performClick();
			}
		}
		// Done applies the filter to the exhibitor list.
		filter.getView().findViewById(R.id.doneButton).performClick();
		AppDriver.run(1000);

		// With Services unchecked only one exhibitor is left, so the count goes from 2 to 1.
		assertEquals(1, rows(list).getCount());
		assertEquals("Alpha Machines Ltd", ((ExhibitorMainData) rows(list).getItem(0)).getName());
	}
}
