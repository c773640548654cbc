/*
 * Shows a news list under a header row that reports the item count, reusing an already loaded list
 * and adapter when the view is rebuilt and otherwise calling onRefresh, which only hides the list.
 * On phones it sets the dashboard title and toggles the news menu group; on tablets it takes the
 * action bar and the selected position from its NewsFragment parent and adds a refresh button
 * there. Tapping an item stores the list on the application object and opens NewsDetailsFragment,
 * in a back-stack transaction on phones or in the right pane on tablets.
 */
package com.misalia.messe.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.NewsRSSAdapter;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.RSSData;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;

import java.util.ArrayList;

public class NewsExhibitorFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ViewGroup mHeader;
    private View mEmpty;
    private ListView mListView;
    private ArrayList<RSSData> mList;
    private NewsRSSAdapter mAdapter;
    private ActionBar ab;
    /**
     * Copied from the parent NewsFragment on tablets, where -1 means no item was chosen.
     */
    private int mTabletItemPosition;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Requires the inflated menu to contain action_refresh, since the icon is used without a
        // null check.
        Drawable drawable = menu.findItem(R.id.action_refresh).getIcon();
        FairConfiguration conf = MesseLeipzigApp.getInstance().getFairConfiguration();
        if (conf != null) {
        	// MULTIPLY tints the icon with the fair's navigation foreground colour; without a
        	// configuration the icon keeps its own colours.
        	drawable.setColorFilter(conf.getNavigationForegroundColor(), PorterDuff.Mode.MULTIPLY);
        }
        ((DashboardActivity) getActivity()).setMenuIdVisibility(R.id.news_group, true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (!isTablet()) {
            ((DashboardActivity) getActivity()).changeTitle(getString(R.string.News_Menu_Item_Name));
        } else {
        	// On tablets the parent must be a NewsFragment, and its action bar takes the place of
        	// the activity title.
        	ab = ((NewsFragment) getParentFragment()).getActionBar();
        	if(!((TabletActivity) getActivity()).isDashboardActive())
        		ab.showHomeButton(true);
        	
        	ab.addActionButton(R.drawable.ic_ac_refresh, R.id.action_refresh)
        			.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	onRefresh();
                }
            });
        	
        	// Read once per view creation, so it reflects whatever position the parent was built
        	// with.
        	mTabletItemPosition = ((NewsFragment) getParentFragment()).getTabletItemPosition();
        }

        View rootView = inflater.inflate(R.layout.news_main_activity, container, false);

        // Inflated without a parent and added as a list header, which shifts every row position by
        // one.
        mHeader = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.news_header_row, null);
        mEmpty = rootView.findViewById(R.id.newsContainerEmpty);
        mEmpty.setVisibility(View.GONE);

        mListView = (ListView) rootView.findViewById(R.id.newsList);
        mListView.addHeaderView(mHeader);
        mListView.setOnItemClickListener(this);

        // A null list means nothing was loaded yet; otherwise this instance outlived its view, for
        // example on return from the back stack, and the stored list and adapter are reattached.
        if (mList == null) {
            this.onRefresh();
        } else {
        	((TextView) mHeader.findViewById(R.id.newsCountText)).setText(String.format("%d News", mList.size()));
            mListView.setAdapter(mAdapter);
        }

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Clicks that arrive while the fragment is not resumed are dropped, so no transaction
    	// starts on a paused fragment.
    	if(!this.isResumed())
			return;
    	
        // The header-wrapping adapter reports a negative id for the header row, so tapping the
        // header does nothing.
        if (id >= 0) {
        	final ArrayList<RSSData> list = mList;
            // The adapter id indexes mList, while position minus one (the header) goes to the
            // detail fragment; the first news row has position 1 and yields index 0.
            RSSData newsItem = list.get((int) id);
            // Only items carrying an oid can be opened.
            if (newsItem != null && newsItem.getOid() != null) {
                ((MesseLeipzigApp) getActivity().getApplication()).newsList = list;

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                
                NewsDetailsFragment f = new NewsDetailsFragment(position - 1);
                if (isTablet()) {
                	mAdapter.setSelection(position - 1);
                	// The new parent receives this fragment and the index so it can select this
                	// tab and the list can restore the highlight.
                	NewsFragment newsParent = new NewsFragment(this, position -1);
                	((TabletActivity)getActivity()).replaceRightFragment(f);
                	
                	if(((TabletActivity) getActivity()).isDashboardActive())
                		((TabletActivity)getActivity()).replaceLeftFragment(newsParent);
                	
                } else {
                	((DashboardActivity) getActivity()).setMenuIdVisibility(R.id.news_group, false);
                	
                    // Tagged with the class name and put on the back stack, so Back returns to
                    // this fragment with its mList intact.
                    transaction.replace(R.id.frame_container, f, f.getClass().getName());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            this.onRefresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onRefresh() {
        loadExhibitorNews();
    }

    private void loadExhibitorNews() {
		mListView.setVisibility(View.GONE);
    }

}
