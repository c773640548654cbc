/*
 * Covers the exhibitor and product screens, starting the server and the app on the sample fair
 * before every test and stopping the server after it. tab opens a drawer item and selects a tab,
 * then finds that tab's fragment by its class-name tag. openDetails uses tab to open the list,
 * finds an exhibitor's row by the name stored in the database, and returns the General tab's view.
 * position maps a list's items to their shown names, so rows are chosen by name rather than by
 * index. screen returns the current fragment of the dashboard field, which the tablet rotation
 * tests replace with the recreated activity. installApp registers a handler so that dial and PDF
 * intents resolve.
 */
package com.misalia.messe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.AppDriver;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.HallData;
import com.misalia.messe.ui.ContactPersonDetailsFragment;
import com.misalia.messe.ui.ExhibitorCategoriesFragment;
import com.misalia.messe.ui.ExhibitorContactPersonFragment;
import com.misalia.messe.ui.ExhibitorDownloadFragment;
import com.misalia.messe.ui.ExhibitorNewsDetailsFragment;
import com.misalia.messe.ui.ExhibitorNewsFragment;
import com.misalia.messe.ui.ExhibitorProductInfoFragment;
import com.misalia.messe.ui.ExhibitorsAllFragment;
import com.misalia.messe.ui.ExhibitorsDetailRootFragment;
import com.misalia.messe.ui.ExhibitorsFragment;
import com.misalia.messe.ui.ExhibitorsHallDetailsFragment;
import com.misalia.messe.ui.ExhibitorsHallsFragment;
import com.misalia.messe.ui.MapHallFragment;
import com.misalia.messe.ui.ProductInfoCategoriesFragment;
import com.misalia.messe.ui.ProductInfoFragment;
import com.misalia.messe.ui.ProductsAllFragment;
import com.misalia.messe.ui.ProductsFragment;
import com.misalia.messe.ui.tablet.DashboardFragment;
import com.misalia.messe.ui.dialogs.FilterFragmentDialog;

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
 * Finding exhibitors and products and viewing an exhibitor, from the app's own screens on the
 * stand-in server's sample data (Alpha and Beta in both halls, Gamma a co-exhibitor of Alpha in
 * hall 1; Alpha with three contact persons, Beta with three downloads and three news).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExhibitorsTest {

    /**
     * Replaced after AppDriver.recreate, so that screen() looks at the new activity.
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
    public void searchNarrowsTheListAndTheFilterShowsARemovableCriterion() {
        ExhibitorsAllFragment all = (ExhibitorsAllFragment) tab("Exhibitors", 0, ExhibitorsAllFragment.class);
        ListAdapter rows = ((StickyListHeadersListView) all.getView().findViewById(R.id.list)).getAdapter();
        // All three sample exhibitors are listed before any search or filter.
        assertEquals(3, rows.getCount());

        EditText search = (EditText) all.getView().findViewById(R.id.inputSearch);
        // The search matches names without regard to case, leaving one row; a term with no hits
        // shows emptyText instead.
        search.setText("beta");
        AppDriver.run(300);
        assertEquals(1, rows.getCount());
        assertEquals("Beta Services GmbH", ((ExhibitorMainData) rows.getItem(0)).getName());
        search.setText("nobody");
        AppDriver.run(300);
        assertTrue(all.getView().findViewById(R.id.emptyText).isShown());
        AppDriver.shot(dashboard, "exhibitors", "phone-search-no-hit");
        // Clears the search so the filter below starts from the full list.
        search.setText("");
        AppDriver.run(300);

        // the filter button opens the dialog; hall 2 leaves out Gamma (hall 1 only)
        all.getView().findViewById(R.id.filterBtn).performClick();
        AppDriver.run(500);
        // Found through the fragment manager of the list fragment, under the dialog's class name.
        FilterFragmentDialog filter = (FilterFragmentDialog) all.getFragmentManager()
                .findFragmentByTag(FilterFragmentDialog.class.getName());
        ListView list = (ListView) filter.getView().findViewById(R.id.list);
        // The first click opens the halls level and the second selects Hall 2; both rows are found
        // by name.
        list.performItemClick(null, position(list.getAdapter(), dashboard.getString(R.string.Search_Item_Halls)), 0);
        list.performItemClick(null, position(list.getAdapter(), "Hall 2"), 0);
        filter.getView().findViewById(R.id.doneButton).performClick();
        AppDriver.run(1000);
        rows = ((StickyListHeadersListView) all.getView().findViewById(R.id.list)).getAdapter();
        // Hall 2 leaves two of the three exhibitors, and the single criterion appears as one chip.
        assertEquals(2, rows.getCount());
        RecyclerView chips = (RecyclerView) all.getView().findViewById(R.id.filter_tag_list);
        assertEquals(1, chips.getAdapter().getItemCount());
        AppDriver.shot(dashboard, "exhibitors", "phone-filtered");

        // Deleting the chip removes the criterion, so the list goes back to three rows and the
        // filter bar hides.
        chips.getChildAt(0).findViewById(R.id.delete_button).performClick();
        AppDriver.run(1000);
        rows = ((StickyListHeadersListView) all.getView().findViewById(R.id.list)).getAdapter();
        assertEquals(3, rows.getCount());
        assertTrue(!all.getView().findViewById(R.id.filter_bar).isShown());
    }

    @Test
    public void theCategoryTreeAndTheHallsLeadToTheirExhibitors() {
        Fragment categories = tab("Exhibitors", 2, ExhibitorCategoriesFragment.class);
        StickyListHeadersListView tree = (StickyListHeadersListView) categories.getView().findViewById(R.id.list);
        // Entering Machines shows that category as the back label above the tree.
        tree.getWrappedList().performItemClick(null, position(tree.getAdapter(), "Machines"), 0);
        TextView up = (TextView) categories.getView().findViewById(R.id.textCategoryBack);
        assertEquals("Machines", up.getText().toString());
        up.performClick();
        // Going up shows the top level again, which has two entries.
        assertEquals(2, tree.getAdapter().getCount());
        tree.getWrappedList().performItemClick(null, position(tree.getAdapter(), "Machines"), 0);
        // Presses is a leaf, so clicking it opens the list of its exhibitors.
        tree.getWrappedList().performItemClick(null, position(tree.getAdapter(), "Presses"), 0);
        AppDriver.run(1000);
        assertEquals("[Alpha Machines Ltd]", names(screen()));

        Fragment halls = tab("Exhibitors", 1, ExhibitorsHallsFragment.class);
        ListView hallList = (ListView) halls.getView().findViewById(R.id.hallList);
        // Selecting Hall 2 opens that hall's details listing its two exhibitors.
        hallList.performItemClick(null, position(hallList.getAdapter(), "Hall 2"), 0);
        AppDriver.run(1000);
        assertTrue(screen() instanceof ExhibitorsHallDetailsFragment);
        assertEquals("[Alpha Machines Ltd, Beta Services GmbH]", names(screen()));

        // the hall's list has the filter too: without "Services" Beta goes
        screen().getView().findViewById(R.id.filterBtn).performClick();
        AppDriver.run(500);
        FilterFragmentDialog filter = (FilterFragmentDialog) screen().getFragmentManager()
                .findFragmentByTag(FilterFragmentDialog.class.getName());
        ListView criteria = (ListView) filter.getView().findViewById(R.id.list);
        // Opens the first criterion's level in the hall's filter dialog.
        criteria.performItemClick(null, 0, 0);
        // Builds the row's view straight from the adapter, so no layout pass is needed, and clicks
        // its checkbox area to toggle Services.
        criteria.getAdapter().getView(position(criteria.getAdapter(), "Services"), null, criteria)
                .findViewById(R.id.checkboxLayout).performClick();
        filter.getView().findViewById(R.id.doneButton).performClick();
        AppDriver.run(1000);
        assertEquals("[Alpha Machines Ltd]", names(screen()));
    }

    @Test
    public void exhibitorDetailsShowTheServersContactPersonsAndTheStandOnTheHallPlan() throws Exception {
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addDataScheme("tel");
        installApp(dial);
        View details = openDetails(1);
        AppDriver.shot(dashboard, "exhibitors", "phone-details-alpha");
        // The phone number is found by its shown text. The dial URI drops the spaces, so "+00 111
        // 111100" becomes "tel:+00111111100".
        AppDriver.withText(details, "+00 111 111100").performClick();
        AppDriver.run(300);
        assertEquals("tel:+00111111100", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        ViewGroup inline = (ViewGroup) details.findViewById(R.id.contactPersons);
        // The details show two of the exhibitor's three contact persons inline.
        assertEquals(2, inline.getChildCount());

        details.findViewById(R.id.contactPersonButton).performClick();
        AppDriver.run(500);
        assertTrue(screen() instanceof ExhibitorContactPersonFragment);
        ListView persons = (ListView) screen().getView().findViewById(R.id.list);
        assertEquals(3, persons.getCount());
        // Row 2 opens the third contact person.
        persons.performItemClick(null, 2, 0);
        AppDriver.run(500);
        assertTrue(screen() instanceof ContactPersonDetailsFragment);
        assertEquals("Otto Operator", text(screen().getView(), R.id.nameText));

        // Two backs go from the person's details to the person list and then to the exhibitor
        // details.
        dashboard.onBackPressed();
        dashboard.onBackPressed();
        AppDriver.run(500);
        // The stand text opens the hall map, and the stand id is stored on the app singleton.
        AppDriver.withText(screen().getView(), "Hall 2 / B20").performClick();
        AppDriver.run(1000);
        assertTrue(screen() instanceof MapHallFragment);
        assertEquals("B20", MesseLeipzigApp.getInstance().standId);
    }

    @Test
    public void theExhibitorsEventsAreListedAndOpenTheirText() {
        View details = openDetails(1);
        ViewGroup preview = (ViewGroup) details.findViewById(R.id.exhibitorEvents);
        assertEquals(2, preview.getChildCount());
        // The first event preview shows the event's date as its key text.
        assertEquals("16.03.2027", text(preview.getChildAt(0), R.id.keyText));
        details.findViewById(R.id.eventButton).performClick();
        AppDriver.run(500);
        ListView events = (ListView) screen().getView().findViewById(R.id.list);
        assertEquals(3, events.getCount());
        // Row 2 is the third event, whose details text is checked.
        events.performItemClick(null, 2, 0);
        AppDriver.run(500);
        assertEquals("Drill workshop for beginners, 14:00 at the booth", text(screen().getView(), R.id.eventDetailView));
    }

    @Test
    public void downloadsAreListedFetchedAndOpenedAndNewsOpen() throws Exception {
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        installApp(pdf);

        View details = openDetails(2);
        // the progress dialog closes once the download loader has filled the list
        assertNull(AppDriver.dialog());
        AppDriver.shot(dashboard, "exhibitors", "phone-details-beta");
        details.findViewById(R.id.pdfButton).performClick();
        AppDriver.run(500);
        assertTrue(screen() instanceof ExhibitorDownloadFragment);
        ListView files = (ListView) screen().getView().findViewById(R.id.list);
        assertEquals(3, files.getCount());
        // Cleared so that the contains check only sees requests made by the download click.
        // Entries have the form "METHOD path status".
        AppDriver.REQUESTS.clear();
        files.performItemClick(null, position(files.getAdapter(), "Price list"), 0);
        AppDriver.run(1500);
        assertTrue(AppDriver.REQUESTS.contains("GET /docs/prices.pdf 200"));
        // Opening the fetched file needs the PDF handler that installApp registered.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());

        dashboard.onBackPressed();
        AppDriver.run(500);
        // After going back, the exhibitor screen holds its tabs as child fragments, and the
        // General one has the tag "general".
        screen().getChildFragmentManager().findFragmentByTag("general").getView()
                .findViewById(R.id.newsButton).performClick();
        AppDriver.run(500);
        assertTrue(screen() instanceof ExhibitorNewsFragment);
        ListView news = (ListView) screen().getView().findViewById(R.id.list);
        assertEquals(3, news.getCount());
        news.performItemClick(null, 0, 0);
        AppDriver.run(500);
        assertTrue(screen() instanceof ExhibitorNewsDetailsFragment);
    }

    @Test
    public void aConnectionErrorOffersARetry() throws Exception {
        // Stopping the server before the details open makes their loading fail with a connection
        // error.
        AppDriver.stopServer();
        View details = openDetails(1);
        View error = details.findViewById(R.id.error_connection);
        assertTrue(error.isShown());
        // While the error is shown, the contact person group stays hidden.
        assertTrue(!details.findViewById(R.id.contactPersonGroup).isShown());

        AppDriver.startServer();
        // Clicking the error view retries; with the server running again, the error hides and the
        // two inline contact persons appear.
        error.performClick();
        AppDriver.run(2000);
        assertTrue(!error.isShown());
        assertEquals(2, ((ViewGroup) details.findViewById(R.id.contactPersons)).getChildCount());
    }

    @Test
    public void leavingAProductBeforeItsDetailsArriveIsSafe() {
        ProductsAllFragment all = (ProductsAllFragment) tab("Products", 0, ProductsAllFragment.class);
        ((StickyListHeadersListView) all.getView().findViewById(R.id.list)).getWrappedList().performItemClick(null, 0, 0);
        ((FragmentActivity) dashboard).getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen() instanceof ProductInfoFragment);
        dashboard.onBackPressed();
        // Leaving at once and then waiting 1500 ms lets the request finish after the fragment is
        // gone; the test expects to end up back on ProductsFragment.
        AppDriver.run(1500);
        assertTrue(screen() instanceof ProductsFragment);
    }

    @Test
    public void productsAreFoundAndLeadToTheirExhibitorAndItsProducts() {
        ProductsAllFragment all = (ProductsAllFragment) tab("Products", 0, ProductsAllFragment.class);
        StickyListHeadersListView list = (StickyListHeadersListView) all.getView().findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) all.getView().findViewById(R.id.inputSearch)).setText("Drill");
        AppDriver.run(300);
        // Drill matches one of the three products.
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) all.getView().findViewById(R.id.inputSearch)).setText("");

        // the filter reloads the list: without "Services" the repair kit goes
        all.getView().findViewById(R.id.filterBtn).performClick();
        AppDriver.run(500);
        FilterFragmentDialog filter = (FilterFragmentDialog) all.getFragmentManager()
                .findFragmentByTag(FilterFragmentDialog.class.getName());
        ListView criteria = (ListView) filter.getView().findViewById(R.id.list);
        // Opens the category level of the product filter, found by its localized label.
        criteria.performItemClick(null, position(criteria.getAdapter(), dashboard.getString(R.string.Search_Item_Category)), 0);
        criteria.getAdapter().getView(position(criteria.getAdapter(), "Services"), null, criteria)
                .findViewById(R.id.checkboxLayout).performClick();
        filter.getView().findViewById(R.id.doneButton).performClick();
        AppDriver.run(1000);
        list = (StickyListHeadersListView) all.getView().findViewById(R.id.list);
        // Without Services, two of the three products remain.
        assertEquals(2, list.getAdapter().getCount());

        ((EditText) all.getView().findViewById(R.id.inputSearch)).setText("Drill");
        AppDriver.run(300);
        list.getWrappedList().performItemClick(null, 0, 0);
        AppDriver.run(1500);
        assertTrue(screen() instanceof ProductInfoFragment);
        // Opening the product fetches its details from the server.
        assertTrue(AppDriver.REQUESTS.contains("GET /api/products/2002.json 200"));
        AppDriver.shot(dashboard, "exhibitors", "phone-product");

        ((ListView) screen().getView().findViewById(R.id.exhibitor)).performItemClick(null, 0, 0);
        AppDriver.run(1500);
        assertTrue(screen() instanceof ExhibitorsDetailRootFragment);
        assertEquals("Alpha Machines Ltd", MesseLeipzigApp.getInstance().exhibitor.getName());

        // the exhibitor's categories open its products there
        FragmentTabHost tabs = (FragmentTabHost) screen().getView().findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("products");
        AppDriver.run(500);
        // The products tab's fragment is tagged "products" in the child fragment manager; picking
        // Presses there opens ExhibitorProductInfoFragment.
        StickyListHeadersListView categories = (StickyListHeadersListView) screen().getChildFragmentManager()
                .findFragmentByTag("products").getView().findViewById(R.id.list_product_category);
        categories.getWrappedList().performItemClick(null, position(categories.getAdapter(), "Presses"), 0);
        AppDriver.run(500);
        assertTrue(screen() instanceof ExhibitorProductInfoFragment);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void theTabletShowsTheDetailsBesideTheList() {
        View general = openDetails(2);
        // On the tablet the details load without leaving a progress dialog open.
        assertNull(AppDriver.dialog());
        View header = screen().getView();
        // the country comes from the catalogue's country code
        assertEquals("Exampleville, Austria", text(header, R.id.locationText));
        // Beta's General tab shows one contact person and two of its three downloads and news.
        assertEquals(1, ((ViewGroup) general.findViewById(R.id.contactPersons)).getChildCount());
        assertEquals(2, ((ViewGroup) general.findViewById(R.id.exhibitorPdf)).getChildCount());
        assertEquals(2, ((ViewGroup) general.findViewById(R.id.exhibitorNews)).getChildCount());
        AppDriver.shot(dashboard, "exhibitors", "tablet-details-beta");
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aTurnedTabletKeepsTheProductCategory() {
        Fragment categories = tab("Products", 1, ProductInfoCategoriesFragment.class);
        StickyListHeadersListView tree = (StickyListHeadersListView) categories.getView().findViewById(R.id.list);
        tree.getWrappedList().performItemClick(null, position(tree.getAdapter(), "Machines"), 0);
        tree.getWrappedList().performItemClick(null, position(tree.getAdapter(), "Drills"), 0);
        // After choosing Drills, the app is recreated to stand for a turned tablet; the product
        // list has to keep that category's title and its one product.
        AppDriver.run(1000);
        dashboard = AppDriver.recreate();
        View products = screen().getView();
        assertEquals("Drills", text(products.findViewById(R.id.actionBar), R.id.actionTitleText));
        assertEquals(1, ((StickyListHeadersListView) products.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aTurnedTabletKeepsTheEventShown() {
        View general = openDetails(1);
        ((ViewGroup) general.findViewById(R.id.exhibitorEvents)).getChildAt(1).performClick();
        AppDriver.run(500);
        String breakfast = "Breakfast with the development team, 8:30";
        assertEquals(breakfast, text(screen().getView(), R.id.eventDetailView));
        // The event text has to survive recreating the activity.
        dashboard = AppDriver.recreate();
        assertEquals(breakfast, text(screen().getView(), R.id.eventDetailView));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onTheTabletOneBackLeavesAHall() {
        Fragment halls = tab("Exhibitors", 1, ExhibitorsHallsFragment.class);
        ListView hallList = (ListView) halls.getView().findViewById(R.id.hallList);
        hallList.performItemClick(null, position(hallList.getAdapter(), "Hall 2"), 0);
        AppDriver.run(1000);
        FragmentManager fragments = ((FragmentActivity) dashboard).getSupportFragmentManager();
        // Opening a hall puts ExhibitorsFragment in the left pane, and one back brings
        // DashboardFragment back.
        assertTrue(fragments.findFragmentById(R.id.leftContainer) instanceof ExhibitorsFragment);
        dashboard.onBackPressed();
        AppDriver.run(500);
        assertTrue(fragments.findFragmentById(R.id.leftContainer) instanceof DashboardFragment);
    }

    // ------------------------------------------------------------------------------------------

    /** Installs an app that handles the filter's intents. */
    private static void installApp(IntentFilter filter) {
        // The component is named after the filter's first action; that is enough for the package
        // manager to register it.
        ComponentName app = new ComponentName("org.example", "org.example." + filter.getAction(0));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        // Implicit intents passed to startActivity only resolve to activities whose filters
        // include CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private Fragment screen() {
        return AppDriver.screen((FragmentActivity) dashboard);
    }

    /** Opens the drawer item and the tab, and returns the tab's fragment. */
    private Fragment tab(String item, int index, Class<?> type) {
        AppDriver.openDrawerItem(dashboard, item);
        ((FragmentTabHost) screen().getView().findViewById(android.R.id.tabhost)).setCurrentTab(index);
        AppDriver.run(1000);
        // Tab fragments are looked up by the class name used as their tag; the result is null if
        // the tab uses another tag.
        return screen().getChildFragmentManager().findFragmentByTag(type.getName());
    }

    /** Opens the exhibitor's details from the list and returns the view of the General tab. */
    private View openDetails(long id) {
        ExhibitorsAllFragment all = (ExhibitorsAllFragment) tab("Exhibitors", 0, ExhibitorsAllFragment.class);
        StickyListHeadersListView list = (StickyListHeadersListView) all.getView().findViewById(R.id.list);
        // The exhibitor's name comes from the app's database, so the row is found by name and not
        // by list order.
        String name = MesseLeipzigApp.getInstance().getDatabaseManager().getExhibitor(id).getName();
        list.getWrappedList().performItemClick(null, position(list.getAdapter(), name), 0);
        // Waits 2500 ms so that the details and their server data load before the General tab's
        // view is returned.
        AppDriver.run(2500);
        return screen().getChildFragmentManager().findFragmentByTag("general").getView();
    }

    private static String names(Fragment list) {
        ListAdapter rows = ((StickyListHeadersListView) list.getView().findViewById(R.id.list)).getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            // Puts ", " before every name but the first, so two exhibitors give "[A, B]".
            names.append(i == 0 ? "" : ", ").append(((ExhibitorMainData) rows.getItem(i)).getName());
        }
        return "[" + names + "]";
    }

    /** The position of the row whose item shows the given name. */
    private static int position(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Reads the shown name for each item type the tests click on. Strings are used as they
            // are, and any other item falls back to String.valueOf.
            String shown = item instanceof ExhibitorMainData ? ((ExhibitorMainData) item).getName()
                    : item instanceof HallData ? ((HallData) item).getName()
                    : item instanceof String ? (String) item
                    : item instanceof com.misalia.messe.model.ProductCategoryData
                    ? ((com.misalia.messe.model.ProductCategoryData) item).getName()
                    : item instanceof com.misalia.messe.model.DownloadData
                    ? ((com.misalia.messe.model.DownloadData) item).getTitle() : String.valueOf(item);
            // The first row whose name matches wins.
            if (name.equals(shown)) {
                return i;
            }
        }
        // Fails the test if no row shows the name.
        throw new AssertionError("no row " + name);
    }

    private static String text(View root, int id) {
        // Assumes that the view with the id exists and is a TextView; otherwise this throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
