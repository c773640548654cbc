/*
 * Hosts an exhibitor's detail screens as tabs and offers a share action. onCreateView resolves the
 * exhibitor, using an id restored from saved state when one exists. It always adds a general tab,
 * then adds co-exhibitor, profile and product-category tabs according to database queries and a
 * boolean resource. When only one tab results, the tab strip is hidden. Tab fragments are created
 * by class with a null argument bundle. getExhibitor keeps this fragment's exhibitor and the
 * application-wide one in step. onSaveInstanceState stores the application-wide exhibitor's id so
 * a recreated fragment can reload it.
 */
package com.misalia.messe.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.SearchCriteria;

/**
 * Parent of the per-exhibitor tab fragments, which it hosts as children.
 */
public class ExhibitorsDetailRootFragment extends BaseFragment {
    
    private ExhibitorMainData exhibitor;
    private Fragment mBackButton;
    private FragmentTabHost mTabHost;
    
    /**
     * The framework needs a public no-argument constructor to recreate fragments.
     */
    public ExhibitorsDetailRootFragment() {
    }

    public ExhibitorsDetailRootFragment(Fragment backButton) {
        this.mBackButton = backButton;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // SRC_IN tints the share icon with the navigation foreground color while keeping its
        // shape, but only once a fair configuration exists.
        MenuItem menuItem = menu.findItem(R.id.action_share);
        Drawable drawable = menuItem.getIcon();
        FairConfiguration config = MesseLeipzigApp.getInstance().getFairConfiguration();
        if (config != null) {
            drawable.setColorFilter(config.getNavigationForegroundColor(), PorterDuff.Mode.SRC_IN);
        }
        ((DashboardActivity)this.getActivity()).setMenuIdVisibility(R.id.share_group, true);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootV = inflater.inflate(R.layout.fragment_tabs, container, false);
        
        // Id 0 means nothing was saved, and getExhibitor then skips the id comparison.
        long id = 0;
        if (savedInstanceState != null) {
            id = savedInstanceState.getLong("exhibitorId", 0);
        }
        
        this.exhibitor = this.getExhibitor(id);

        mTabHost = (FragmentTabHost)rootV.findViewById(android.R.id.tabhost);
        // Setup must run before addTab. The child fragment manager nests the tab fragments inside
        // this one.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        TabHost.TabSpec tabSpec = mTabHost.newTabSpec("general");
        tabSpec.setIndicator(this.getTabIndicator(mTabHost.getContext(), R.string.Exhibitors_Fragment_Tab_General));
        mTabHost.addTab(tabSpec, ExhibitorDetailFragment.class, null);

        // Tabs are added in a fixed order: general, co-exhibitors, profile, then products.
        if (hasSubExhibitors()) {
            tabSpec = mTabHost.newTabSpec("sub_exhibitors");
            tabSpec.setIndicator(this.getTabIndicator(mTabHost.getContext(),R.string.Exhibitors_Fragment_Tab_Co_Exhibitors));
            mTabHost.addTab(tabSpec, CoExhibitorsFragment.class, null);
        }
        
        if (getResources().getBoolean(R.bool.show_exhibitor_profile)) {
            tabSpec = mTabHost.newTabSpec("profile");
            tabSpec.setIndicator(this.getTabIndicator(mTabHost.getContext(),R.string.Exhibitors_Fragment_Tab_Company_Profile));
            mTabHost.addTab(tabSpec, ExhibitorProfileFragment.class, null);
        }

        if (hasProductCategories()) {
            int titleId;
            // Only the tab title changes between fairs; the fragment class stays the same.
            if (MesseLeipzigApp.getInstance().isBuchmesse()) {
                titleId = R.string.Search_Item_Thematic_Areas;
            } else {
                titleId = R.string.Search_Item_Category;
            }
            tabSpec = mTabHost.newTabSpec("products");
            tabSpec.setIndicator(this.getTabIndicator(mTabHost.getContext(), titleId));
            mTabHost.addTab(tabSpec, ExhibitorProductCategoryFragment.class, null);
        }

        // For example, with no sub-exhibitors, the profile flag off and no categories, only the
        // general tab exists and the strip is hidden.
        if (mTabHost.getTabWidget().getTabCount() == 1) {
            mTabHost.getTabWidget().setVisibility(View.GONE);
        }

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
        
        return rootV;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            this.shareTextUrl();
            
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The id saved is that of the application-wide exhibitor, not this fragment's field.
        if (MesseLeipzigApp.getInstance().exhibitor != null) {
            outState.putLong("exhibitorId", MesseLeipzigApp.getInstance().exhibitor.getIdentifier());
        }
    }
    
    private ExhibitorMainData getExhibitor() {
        return this.getExhibitor(0);
    }
    
    // Uses the app-wide exhibitor first and loads from the database when it is missing or has another id
    private ExhibitorMainData getExhibitor(long exhibitorId) {
        MesseLeipzigApp app = MesseLeipzigApp.getInstance();
        DatabaseManager manager = app.getDatabaseManager();
        // For example, with a restored id 42 and an application exhibitor with id 7, this step
        // takes exhibitor 7. The next check still sees a mismatch, loads 42 from the database and
        // writes it back to the application.
        if (this.exhibitor == null || (exhibitorId != 0 && exhibitorId != this.exhibitor.getIdentifier())) {
            this.exhibitor = app.exhibitor;
        }

        if (this.exhibitor == null || (exhibitorId != 0 && exhibitorId != this.exhibitor.getIdentifier())) {
            if (manager != null) {
                ExhibitorMainData tmp = manager.getExhibitor(exhibitorId);
                this.exhibitor = tmp;
                // The write-back keeps other screens that read the application-wide exhibitor on
                // the same record.
                app.exhibitor = tmp;
            }
        }

        return this.exhibitor;
    }

    /**
     * Returns true when the exhibitor has at least one product category, and false for a null
     * exhibitor, so that tab is left out.
     */
    private boolean hasProductCategories() {
        if (this.exhibitor != null) {
            SearchCriteria criteria = new SearchCriteria();
            criteria.setExhibitorIdentifier(this.exhibitor.getIdentifier());

            return MesseLeipzigApp.getInstance().getDatabaseManager().selectProductCategoriesExhibitor(criteria).size() > 0;
        }
        else
            return false;
    }
    
    private boolean hasSubExhibitors() {
        if (this.exhibitor != null) {
            SearchCriteria criteria = new SearchCriteria();
            // Sub-exhibitors are the exhibitors whose main exhibitor identifier equals this one's.
            criteria.setMainExhibitorIdentifier(this.exhibitor.getIdentifier());

            return MesseLeipzigApp.getInstance().getDatabaseManager().selectExhibitors(criteria).size() > 0;
        }
        else
            return false;
    }

    private void shareTextUrl() {
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            // The flag removes the chosen share target from the task when the task is reset.
            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_exhibitor, MesseLeipzigApp.getInstance().getFairConfiguration().getTitle()));
            // The contact fields are joined with <br> tags. Html.fromHtml(...).toString() then
            // turns those tags into line breaks in the plain text.
            String text = exhibitor.getName()+"<br><br>"+exhibitor.getPhone1()+"<br>"+exhibitor.getEmail()+"<br><br>"+exhibitor.getAddress()+"<br><br>"+exhibitor.getWebsite();
            share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text).toString());
            // The chooser lets the user pick the receiving app every time.
            startActivity(Intent.createChooser(share, getString(R.string.share_exhibitor_title)));
    }
}
