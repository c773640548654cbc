/*
 * Builds the left-hand navigation list of the tablet layout from the current fair configuration
 * and swaps the right-hand pane to the fragment named by the chosen entry. getDashboardItems turns
 * configured menu keys and resource flags into DashboardItem entries, and onCreateView copies
 * their titles, captions and icons into parallel arrays and NavDrawerItem rows for a
 * NavDrawerAdapter. Clicks go through SlideMenuClickListener to displayView, which instantiates
 * the item's fragment class and hands it to TabletActivity; onResume does the same for the checked
 * row while replace is true. mDashItems and mDrawerList exist only after onCreateView has run, so
 * most accessors need that call first.
 */
package com.misalia.messe.ui.tablet;

import android.content.Context;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.NavDrawerAdapter;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.model.DashboardItem;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.NavDrawerItem;
import com.misalia.messe.ui.BaseFragment;
import com.misalia.messe.ui.CongressFragment;
import com.misalia.messe.ui.CongressPersonFragment;
import com.misalia.messe.ui.ContactsFragment;
import com.misalia.messe.ui.EventsAllFragment;
import com.misalia.messe.ui.ExhibitorsFragment;
import com.misalia.messe.ui.FairAppsFragment;
import com.misalia.messe.ui.FairInfoFragment;
import com.misalia.messe.ui.FavoritesFragment;
import com.misalia.messe.ui.ImprintFragment;
import com.misalia.messe.ui.MapAreaFragment;
import com.misalia.messe.ui.NewsFragment;
import com.misalia.messe.ui.ProductsFragment;
import com.misalia.messe.ui.SelectCurrentFairFragment;
import com.misalia.messe.ui.SettingsFragment;
import com.misalia.messe.ui.SpecialEventsFragment;
import com.misalia.utils.DateTime;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DashboardFragment extends BaseFragment {

    /**
     * Row index checked when the view is built; it indexes mDashItems and navMenuTitles, so it
     * must be below the item count or onCreateView throws.
     */
    private final int position;
    private CharSequence mTitle, mDrawerTitle;
    private NavDrawerAdapter adapter;
    private int mMenuTextColor;
    private static final int REQUEST_SETTINGS = 0;
    private static final int REQUEST_CHANGE_FAIR = 1;
    private String mPlayStoreLink;
    private Menu mMenu;

    private StickyListHeadersListView mDrawerList;
    private LinearLayout mDrawer;
    private String[] navMenuTitles;
    private String[] navMenuCaptions;
    private int[] navMenuIcons;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * True by default, so the menu button stays hidden and onResume refills the right pane;
     * displayView resets it to true after any click.
     */
    private boolean replace = true;
    /**
     * Shared source of truth for the list: index i here matches row i of mDrawerList and index i
     * of each navMenu array.
     */
    private List<DashboardItem> mDashItems;
    private ImageView menuButton;

    /**
     * No-arg form used when the framework recreates the fragment; it reads the row to restore from
     * TabletActivity's static drawerPosition.
     */
    public DashboardFragment() {
        this.position = TabletActivity.drawerPosition;
    }

    public DashboardFragment(int position) {
        this.position = position;
    }

    public DashboardItem getCurrentItem() {
        if (mDashItems != null && mDrawerList != null) {
            // Looks up the item behind the checked row; returns null only before onCreateView has
            // filled both fields.
            return mDashItems.get(mDrawerList.getCheckedItemPosition());
        }
        return null;
    }

    public String getCurrentItemName() {
        // Unlike getCurrentItem this does no null check, so calling it before onCreateView throws
        // a NullPointerException.
        int position = mDrawerList.getCheckedItemPosition();
        return mDashItems.get(position).getFragment();
    }

    public List<DashboardItem> getDashItems() {
        return mDashItems;
    }

    public StickyListHeadersListView getDrawerList() {
        return mDrawerList;
    }

    public CharSequence getDrawerTitle() {
        return mDrawerTitle;
    }

    public ImageView getMenuButton() {
        return menuButton;
    }

    public String[] getNavMenuTitles() {
        return navMenuTitles;
    }

    /**
     * Initialization
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FairConfiguration config = MesseLeipzigApp.getInstance().getFairConfiguration();
        // Without a fair configuration nothing can be built, so the fair is restarted, the
        // activity is finished and no view is returned.
        if (config == null) {
            // fehler
            restartFair();
            getActivity().finish();
            return null;
        }

        mPlayStoreLink = config.getPlayStoreLink();
        config.chooseTextColor();

        mMenuTextColor = config.getMenuForeColor();
        // Items are rebuilt on every view creation, so a changed configuration is picked up the
        // next time the view is inflated.
        mDashItems = getDashboardItems(getActivity());

        View v = inflater.inflate(R.layout.drawer_main, container, false);
        // The menu button only appears when the dashboard is active and setReplace(false) was
        // called beforehand; with the default replace of true it stays hidden and menuButton stays
        // null.
        if (((TabletActivity) getActivity()).isDashboardActive() && !replace) {
            menuButton = (ImageView) v.findViewById(R.id.menuButton);
            menuButton.setColorFilter(mMenuTextColor);
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TabletActivity) getActivity()).closeLeftFragment(DashboardFragment.this);
                    v.setVisibility(View.GONE);
                }
            });
        }

        // load slide menu items
        navMenuTitles = new String[mDashItems.size()];
        // Titles, captions and icons are kept as parallel arrays indexed like mDashItems so they
        // can be fed into NavDrawerItem rows below.
        navMenuCaptions = new String[mDashItems.size()];
        navMenuIcons = new int[mDashItems.size()];
        for (int i = 0; i < mDashItems.size(); i++) {
            navMenuTitles[i] = mDashItems.get(i).getText();
            navMenuCaptions[i] = mDashItems.get(i).getHeaderCaption();
        }
        for (int i = 0; i < mDashItems.size(); i++) {
            navMenuIcons[i] = mDashItems.get(i).getDrawableId();
        }

        mDrawer = (LinearLayout) v.findViewById(R.id.header_layout);
        mDrawer.setBackgroundColor(config.getMenuBackgroundColor());
        mDrawerList = (StickyListHeadersListView) mDrawer.findViewById(R.id.list_slidermenu);
        // Section headers scroll with the list instead of pinning to the top; captions group the
        // rows into sections.
        mDrawerList.setAreHeadersSticky(false);
        ImageView logoView = (ImageView) mDrawer.findViewById(R.id.logo);
        ImageLoader.getInstance().displayImage(config.getMenuLogoUrl(), logoView);
        TextView text = (TextView) mDrawer.findViewById(R.id.name);
        text.setText(config.getTitle());
        text.setTextColor(mMenuTextColor);

        text = (TextView) mDrawer.findViewById(R.id.date);
        text.setTextColor(mMenuTextColor);
        // German locales get a hand-built range: with pattern dd.MM.yyyy, substring(0, 6) keeps
        // only "dd.MM." of the start date, giving "dd.MM. - dd.MM.yyyy".
        if (Locale.getDefault().getLanguage().equals(Locale.GERMANY.getLanguage())) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            // UTC formatting keeps the shown day from shifting with the device time zone.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            text.setText(formatter.format(config.getStartDate()).substring(0, 6) + " - " + formatter.format(config.getEndDate()));

        } else {
            // Other locales use DateTime styles: the start date without year, the end date with
            // it.
            text.setText(DateTime.toString(config.getStartDate(),
                    DateTime.DATE_STYLE_DATE_ONLY_NO_YEAR) +
                    " - " +
                    DateTime.toString(config.getEndDate(), DateTime.DATE_STYLE_DATE_ONLY));
        }

        // adding nav drawer items to array
        navDrawerItems = new ArrayList<>();
        for (int i = 0; i < mDashItems.size(); i++) {
            // Each row gets the matching title, caption and icon; the false flag and "0" string
            // are the same for all rows.
            navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuCaptions[i], navMenuIcons[i], false, "0"));
        }

        // setting the nav drawer list adapter
        adapter = new NavDrawerAdapter(getActivity().getApplicationContext(), navDrawerItems);
        // Grouping by drawer makes the adapter build section headers from the captions.
        adapter.setGroupBy(NavDrawerAdapter.GROUP_BY_DRAWER);
        mDrawerList.setAdapter(adapter);

        if (config != null && config.getTitle() != null) {
            mDrawerTitle = mTitle = config.getTitle();
        }

        ImageView logo = new ImageView(getActivity());
        logo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (config != null && config.getMenuLogoUrl() != null) {
            ImageLoader.getInstance().displayImage(config.getMenuLogoUrl(), logo);
        }

        // Checks and scrolls to the starting row before the listener is attached, so this initial
        // selection does not trigger displayView.
        mDrawerList.setItemChecked(position, true);
        mDrawerList.setSelection(position);
        // Drawer title becomes the title of the selected entry, replacing the fair title set just
        // above.
        mDrawerTitle = navMenuTitles[position];

        // setting the nav drawer list item click listener
        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only while replace is true does resuming push a fragment into the right pane; with
        // replace false the pane is left as it is.
        if (replace && mDashItems != null && mDrawerList != null) {
            int position = 0;

            // A pending advertised exhibitor forces the first ExhibitorsFragment row; if no such
            // row exists, position stays at 0 and the first item is shown.
            if (MesseLeipzigApp.getInstance().advertiseExhibitor != null) {
                String className = ExhibitorsFragment.class.getName();
                for (int i = 0; i < mDashItems.size(); i++) {
                    if (className.equals(mDashItems.get(i).getFragment())) {
                        position = i;
                        break;
                    }
                }
            } else {
                // Otherwise the row checked in onCreateView or by the last click is restored.
                position = mDrawerList.getCheckedItemPosition();
            }

            // Fragment.instantiate creates the class named by the item reflectively, so the stored
            // name must be a Fragment subclass with a public no-arg constructor.
            Fragment fragment = Fragment.instantiate(getActivity(), mDashItems.get(position).getFragment());
            ((TabletActivity) getActivity()).replaceRightFragment(fragment);
            mDrawerList.setSelection(position);
            mDrawerList.setItemChecked(position, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        DatabaseManager db = MesseLeipzigApp.getInstance().getDatabaseManager();
        if (db == null) {
            return;
        }

        String lang = db.getCurrentLanguage();
        if (lang == null) {
            return;
        }

        if (!lang.equals(getString(R.string.culture))) {
            return;
        }
    }

    /**
     * Creates and adds a {@link DashboardItem} to the dashboard
     */
    protected static void addDashboardItem(Context activity, List<DashboardItem> items, int drawable_id, String description, String caption, Class<?> fragmentClass) {

        // Items store the fragment class name rather than an instance; displayView and onResume
        // instantiate it on demand.
        String className = fragmentClass.getName();
        // Hack to move Route item to position 7 if it is set
        if (caption.equals(activity.getString(R.string.Routes_Menu_Item_Name))) {
            items.add(7, new DashboardItem(drawable_id, description, className, caption));
        } else {
            items.add(new DashboardItem(drawable_id, description, className, caption));
        }
    }

    /**
     * Shows the Exhibitors fragment
     */
    public void showExhibitor(ExhibitorMainData exhibitor) {
        // The exhibitor is left on the application object so the opened ExhibitorsFragment and
        // onResume can see it.
        MesseLeipzigApp.getInstance().advertiseExhibitor = exhibitor;

        String className = ExhibitorsFragment.class.getName();
        // The first row naming ExhibitorsFragment wins; because configured menu entries are added
        // before the fixed ones, the exh_search row is taken over the Notes row whenever both
        // exist.
        for (int i = 0; i < mDashItems.size(); i++) {
            if (className.equals(mDashItems.get(i).getFragment())) {
                this.displayView(i);
                return;
            }
        }
    }

    /**
     * Diplaying fragment view for selected nav drawer list item
     */
    protected void displayView(int position) {
        // Any navigation switches replace back on, which also re-enables onResume's pane refresh.
        if (!replace) {
            replace = true;
        }

        Fragment fragment = null;

        String className = mDashItems.get(position).getFragment();
        // A non-null name always yields a fragment or an exception from instantiate, so the null
        // branch below only applies when the item has no class name.
        if (className != null) {
            fragment = Fragment.instantiate(getActivity(), className);
        }

        if (fragment != null) {
            // update selected item and title
            mDrawerList.setItemChecked(position, true);
            mDrawerList.setSelection(position);

            mDrawerTitle = navMenuTitles[position];

            // Back stack entries above this fragment's entry are dropped before the new right pane
            // is set, so back navigation does not return to screens from the old selection.
            removeLastFragments();
            if (getActivity() instanceof TabletActivity) {
                ((TabletActivity) getActivity()).setValidBackPress(false);
                ((TabletActivity) getActivity()).replaceRightFragment(fragment, position);
            }
        }
    }

    /**
     * Remove the entire backstack of this fragment
     */
    private void removeLastFragments() {
        // A detached fragment has no usable activity or fragment manager, so nothing is popped.
        if (!this.isAdded()) {
            return;
        }
        // Pops every state added after the entry recorded under this class name; flag 0 keeps that
        // entry itself.
        getActivity().getSupportFragmentManager().popBackStackImmediate(this.getClass().getName(), 0);
        // Hides the menu button after clearing the stack; it is a no-op when the button was never
        // set up.
        updateHomeButton(false);
    }

    /**
     * Returns the dashboard items for the navigation drawer (the tablet's list and the phone's drawer)
     */
    public static List<DashboardItem> getDashboardItems(Activity activity) {
        List<DashboardItem> items = new ArrayList<>();
        Resources res = activity.getResources();
        // Items appear in the iteration order of the configured menu map, followed by the fixed
        // items in the order written below.
        MesseLeipzigApp app = MesseLeipzigApp.fromActivity(activity);

        FairConfiguration config = app.getFairConfiguration();

        String eventSection = res.getString(R.string.Event_Menu_Section);
        // Each configured key maps to one fragment class; unknown keys are skipped, and a key is
        // added only when its resource flag and any data check such as hasProducts or
        // congressEnabled pass.
        for (Map.Entry<String, String> entry : config.getMenuList().entrySet()) {
            switch (entry.getKey()) {
                // All configured entries share the event section caption and use the map value as
                // their visible title.
                case "hallmap":
                    if (res.getBoolean(R.bool.show_dash_hallmap)) {
                        addDashboardItem(activity, items, R.drawable.ic_menu_hallmap, entry.getValue(), eventSection, MapAreaFragment.class);
                    }
                    break;
                case "specials":
                    if (res.getBoolean(R.bool.show_dash_specials)) {
                        addDashboardItem(activity, items, R.drawable.ic_menu_special_exhibition, entry.getValue(), eventSection, SpecialEventsFragment.class);
                    }
                    break;
                case "fair_facts":
                    if (res.getBoolean(R.bool.show_dash_facts)) {
                        addDashboardItem(activity, items, R.drawable.ic_menu_info, entry.getValue(), eventSection, FairInfoFragment.class);
                    }
                    break;
                case "news":
                    if (res.getBoolean(R.bool.show_dash_news)) {
                        addDashboardItem(activity, items, R.drawable.ic_menu_news, entry.getValue(), eventSection, NewsFragment.class);
                    }
                    break;
                case "exh_search":
                    if (res.getBoolean(R.bool.show_dash_exhibitors)) {
                        addDashboardItem(activity, items, R.drawable.ic_menu_exhibitor, entry.getValue(), eventSection, ExhibitorsFragment.class);
                    }
                    break;
                case "prod_search":
                    if (res.getBoolean(R.bool.show_dash_products) && app.hasProducts()) {
                        addDashboardItem(activity, items, R.drawable.ic_menu_products, entry.getValue(), eventSection, ProductsFragment.class);
                    }
                    break;
                case "event_search":
                    if (res.getBoolean(R.bool.show_dash_events) && app.hasEvents()) {
                        addDashboardItem(activity, items, R.drawable.ic_menu_events, entry.getValue(), eventSection, EventsAllFragment.class);
                    }
                    break;
                case "congress_search":
                    if (res.getBoolean(R.bool.show_dash_congress) && config.congressEnabled()) {
                        addDashboardItem(activity, items, R.drawable.ic_menu_events, entry.getValue(), eventSection, CongressFragment.class);
                    }
                    break;
                case "persons_search":
                    if (res.getBoolean(R.bool.show_dash_congress_person) && config.congressPersonEnabled()) {
                        addDashboardItem(activity, items, R.drawable.ic_menu_speaker, entry.getValue(), eventSection, CongressPersonFragment.class);
                    }
                    break;
                case "favorites":
                    if (res.getBoolean(R.bool.show_dash_favorites)) {
                        addDashboardItem(activity, items, R.drawable.ic_menu_favorites, entry.getValue(), eventSection, FavoritesFragment.class);
                    }
                    break;
            }
        }

        // The remaining items come from string resources rather than the configuration and are
        // gated only by their resource flags.
        if (res.getBoolean(R.bool.show_dash_contacts)) {
            addDashboardItem(activity, items, R.drawable.ic_menu_contacts,
                    res.getString(R.string.Contacts_Menu_Item_Name),
                    res.getString(R.string.Organize_Menu_Section),
                    ContactsFragment.class);
        }

        if (res.getBoolean(R.bool.show_dash_notes)) {
            // Notes reuses ExhibitorsFragment and differs only by title and icon.
            addDashboardItem(activity, items, R.drawable.ic_menu_notes,
                    res.getString(R.string.Notes_Menu_Item_Name),
                    res.getString(R.string.Organize_Menu_Section),
                    ExhibitorsFragment.class);
        }

        if (res.getBoolean(R.bool.show_dash_appstore)) {
            addDashboardItem(activity, items, R.drawable.ic_menu_playstore,
                    res.getString(R.string.Appstore_Menu_Item_Name),
                    res.getString(R.string.Messe_Menu_Section),
                    FairAppsFragment.class);
        }

        // Switching fairs is offered as an ordinary entry that opens SelectCurrentFairFragment in
        // the right pane.
        if (res.getBoolean(R.bool.show_dash_switch)) {
            addDashboardItem(activity, items, R.drawable.ic_menu_change,
                    res.getString(R.string.Info_ChangeCurrentFair),
                    res.getString(R.string.Messe_Menu_Section),
                    SelectCurrentFairFragment.class);
        }

        if (res.getBoolean(R.bool.show_dash_imprint)) {
            addDashboardItem(activity, items, R.drawable.ic_menu_imprint,
                    res.getString(R.string.Imprint_Menu_Item_Name),
                    res.getString(R.string.About_Menu_Section),
                    ImprintFragment.class);
        }

        if (res.getBoolean(R.bool.show_dash_settings)) {
            addDashboardItem(activity, items, R.drawable.ic_menu_settings,
                    res.getString(R.string.Settings_Menu_Item_Name),
                    res.getString(R.string.About_Menu_Section),
                    SettingsFragment.class);
        }

        return items;
    }

    /**
     * Slide menu item click listener
     */
    private class SlideMenuClickListener implements
            AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // display view for selected nav drawer item
            displayView(position);
        }
    }

    /**
     * Needs to be called before onCreateView to affect the menu button; onResume reads it each
     * time.
     */
    public void setReplace(boolean bool) {
        replace = bool;
    }

    public boolean getReplace() {
        return replace;
    }

    /**
     * Shows or hides the menu button only when onCreateView created it; otherwise the call has no
     * effect.
     */
    public void updateHomeButton(boolean val) {
        if (menuButton != null) {
            menuButton.setVisibility((val) ? View.VISIBLE : View.GONE);
        }
    }
}
