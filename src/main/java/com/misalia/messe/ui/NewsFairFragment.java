/*
 * Loads the fair's news feed asynchronously and shows it newest first in a list under a count
 * header, or an empty view when the request fails or returns no items. onRefresh hides the list,
 * shows a progress dialog and starts an AsyncDataLoader; onAsyncDataLoaded accepts only the
 * response of the loader last started, passes its JSON array to setNews, and then clears
 * mDataLoader. The noNews flag carries the empty state into onResume, where a rebuilt view would
 * otherwise show nothing. Title, menu tinting and tablet handling match the exhibitor list, and
 * taps open NewsDetailsFragment in a back-stack transaction or the tablet's right pane.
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
import com.misalia.connection.AsyncDataLoader;
import com.misalia.connection.Request;
import com.misalia.connection.RequestFactory;
import com.misalia.connection.Response;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.NewsRSSAdapter;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.RSSData;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

public class NewsFairFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AsyncDataLoader.AsyncDataLoadedListener {

    private ViewGroup mHeader;
    protected ListView mListView;
    private View mEmpty;
    private ArrayList<RSSData> mList;
    private NewsRSSAdapter mAdapter;
    /**
     * The loader currently in flight, or null; compared by identity so a response from a
     * superseded loader is ignored.
     */
    protected AsyncDataLoader mDataLoader;
    private ActionBar ab;
    private int mTabletItemPosition;

    /**
     * True after a successful load produced zero items.
     */
    private boolean noNews;
    
    @Override
    public void onAsyncDataLoaded(AsyncDataLoader task, Response response) {
        if (mDataLoader == task) {
            if (response.hasError()) {
                dismissProgressDialog();

                // On error the empty view replaces header and list, while mList keeps any earlier
                // contents.
                mEmpty.setVisibility(View.VISIBLE);
                mHeader.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
            } else {
                // The list is built and shown before the progress dialog goes away.
                setNews(response.getJSONArray());
                dismissProgressDialog();
            }

            // Cleared so that a later callback carrying this task no longer matches.
            mDataLoader = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Drawable drawable = menu.findItem(R.id.action_refresh).getIcon();
        FairConfiguration conf = MesseLeipzigApp.getInstance().getFairConfiguration();
        if (conf != null) {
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
        	
        	// Read once per view creation; setNews uses it to restore the tablet highlight.
        	mTabletItemPosition = ((NewsFragment) getParentFragment()).getTabletItemPosition();
        }
        
        View rootView = inflater.inflate(R.layout.news_main_activity, container, false);

        mEmpty = rootView.findViewById(R.id.newsContainerEmpty);
        mEmpty.setVisibility(View.GONE);
        mHeader = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.news_header_row, null);
        
        mListView = (ListView) rootView.findViewById(R.id.newsList);
        mListView.addHeaderView(mHeader);
        mListView.setOnItemClickListener(this);

        // A null list triggers a network load; an existing list and adapter are reattached without
        // reloading.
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
    	if(!this.isResumed())
			return;
    	
        if (id >= 0) {
        	final ArrayList<RSSData> list = mList;
            // The adapter id is used as the index into mList, while position minus one accounts
            // for the header row.
            RSSData newsItem = list.get((int) id);
            if (newsItem != null && newsItem.getOid() != null) {
                ((MesseLeipzigApp) getActivity().getApplication()).newsList = list;

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                
                NewsDetailsFragment f = new NewsDetailsFragment(position - 1);
                // Only used on tablets, to rebuild the left pane with this tab and index
                // preselected.
                NewsFragment newsParent = new NewsFragment(this, position -1);
                
                if (isTablet()) {
                	mAdapter.setSelection(position - 1);
                	((TabletActivity)getActivity()).replaceRightFragment(f);
                	
                	if(((TabletActivity) getActivity()).isDashboardActive())
                	{
                		// The home button is shown on this fragment's action bar before the left
                		// pane is swapped.
                		ab.showHomeButton(true);
                		((TabletActivity)getActivity()).replaceLeftFragment(newsParent);
                	}
                } else {
                	((DashboardActivity) getActivity()).setMenuIdVisibility(R.id.news_group, false);
                	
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
        loadNews();
    }

    @Override
    public void onResume() {
        // Rebuilds the options menu so onCreateOptionsMenu tints the refresh icon again.
        getActivity().supportInvalidateOptionsMenu();
        // onCreateView hides the empty view, so an earlier empty result is reapplied here.
        if (noNews) {
            mEmpty.setVisibility(View.VISIBLE);
            mHeader.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
        }
        super.onResume();
        this.trackScreen(getString(R.string.Tracking_NewsFairFragment));
    }

    private void loadNews() {
        // The list stays hidden until setNews shows it; after an error it remains hidden.
        mListView.setVisibility(View.GONE);
        showProgressDialog(R.string.progressNews);

        // The progress dialog is shown even when detached, but the request starts only while
        // attached.
        if (getActivity() != null) {
            final Request request = RequestFactory.getFairNewsRequest();
            mDataLoader = new AsyncDataLoader(NewsFairFragment.this);
            mDataLoader.execute(request);
        }
    }
    
    // newest first
    private void sort()
    {
    	// Compares second to first, giving descending pubDate order: if A is older than B, B comes
    	// first; every item needs a non-null pubDate.
    	Collections.sort(mList, new Comparator<RSSData>()
    	{
			@Override
			public int compare(RSSData first, RSSData second) {
				return second.getPubDate().compareTo(first.getPubDate());
			}
    	});
    }

    /**
     * Replaces mList with the parsed items; null data keeps the previous list and only refreshes
     * the view from it.
     */
    protected void setNews(JSONArray data) {
    	if(data != null)
    	{
	    	mList = new ArrayList<RSSData>();
	        RSSData news;
	        for (int i = 0; i < data.length(); i++) {
	            // Entries for which RSSData.fromJSON returns null are dropped, so the header count
	            // covers only parsed items.
	            news = RSSData.fromJSON(data.optJSONObject(i));
	
	            if (news != null) {
	                mList.add(news);
	            }
	        }
    	}    	
        // A response can arrive after the fragment is detached, when getActivity and resources are
        // not available.
        if (mList != null && this.isAdded()) {
        	((TextView) mHeader.findViewById(R.id.newsCountText)).setText(String.format("%d News", mList.size()));
            // A new adapter is built on every load but set on the list only when items exist.
            mAdapter = new NewsRSSAdapter(getActivity(), mList);

            if(mList.size() == 0)
	        {
            	mEmpty.setVisibility(View.VISIBLE);
                mHeader.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
                
                noNews = true;
            }
            else
            {
            	// Sorted before the adapter is attached, so the first row shows the newest item.
            	sort();
            	noNews = false;
            	mEmpty.setVisibility(View.GONE);
            	mHeader.setVisibility(View.VISIBLE);
            	mListView.setAdapter(mAdapter);
            	mListView.setVisibility(View.VISIBLE);
            }
            
            // Restores the tablet selection passed in by the parent; with position 2 the list
            // scrolls there and the adapter highlights index 2.
            if(isTablet() && mTabletItemPosition >= 0  )
            {
            	mListView.setSelection(mTabletItemPosition);
            	mAdapter.setSelection(mTabletItemPosition);
            }
        }
    }

    /**
     * Loader progress is not displayed; the progress dialog stays indeterminate.
     */
    @Override
    public void onProgressUpdate(int progress) {

    }
}
