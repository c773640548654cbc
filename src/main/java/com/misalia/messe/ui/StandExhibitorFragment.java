/*
 * Shows the exhibitors at one map stand in a sticky-header list grouped by hall, and opens an
 * exhibitor's details when a row is tapped. The stand comes from the application's mapStandData.
 * The exhibitor list is either passed in through the constructor or loaded in the background by
 * DBTask, and both paths end in setExhibitorList, which builds the adapter. A tap stores the
 * chosen exhibitor on the application object before the detail screen is shown.
 */
package com.misalia.messe.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.adapter.ExhibitorInfoAdapter;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.map.MapStandData;
import com.misalia.messe.ui.tablet.ExhibitorsDetailRootFragmentTablet;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.utils.StandExhibitorDbTask;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;

public class StandExhibitorFragment extends  BaseFragment implements AdapterView.OnItemClickListener {
    
    /**
     * Kept so onDestroy can cancel a load that is still running; it stays null when the list was
     * supplied up front.
     */
    private AsyncTask<Void, Void, ArrayList<ExhibitorMainData>[]> mDBTask;
    private StickyListHeadersListView mList;
    MapStandData mapStandData;
    private ArrayList<ExhibitorMainData> exhibitorList;
    private ExhibitorInfoAdapter mAdapter;
    
    public StandExhibitorFragment() {
        super();
    }
    
    
    /**
     * A fragment the system recreates goes through the no-argument constructor, so exhibitorList
     * then starts null and onCreateView falls back to the database load.
     */
    public StandExhibitorFragment(ArrayList<ExhibitorMainData> exhibitorList) {
        this.exhibitorList = exhibitorList;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
        this.mapStandData = getFairApplication().mapStandData;
        
        // Without a stand there is nothing to show, so the fair is restarted, the host activity
        // finished and no view returned.
        if (mapStandData == null) {
            restartFair();
            Log.e("StandExhibitorActivity", "no mapStandData set");
            getActivity().finish();
            return null;
        }
        
        if (!isTablet()) {
        	((DashboardActivity) this.getActivity()).changeTitle(
        			getString(R.string.StandExhibitor_OtherExhibitor));	
        }
        View mRootView = inflater.inflate(R.layout.stand_exhibitor_activity, container, false);
        
        this.mList = (StickyListHeadersListView)mRootView.findViewById(R.id.list);
        this.mList.setOnItemClickListener(this);

        // A list kept from the constructor or from an earlier load is reused instead of querying
        // the database again.
        if (exhibitorList != null) {
            this.setExhibitorList(exhibitorList);
            
        } else {
            // load the exhibitors of the stand from the database
            this.mDBTask = new DBTask(mapStandData).execute();
        }
        
        return mRootView;
    }
        
    @Override
    public void onDestroy() {
        // Cancelling keeps onPostExecute from touching a destroyed fragment, because a cancelled
        // AsyncTask delivers to onCancelled instead.
        if (this.mDBTask != null) {
            this.mDBTask.cancel(true);
            this.mDBTask = null;
            
        }
        dismissProgressDialog();
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (mapStandData == null) {
            return;
        }
        trackScreen(getString(R.string.Tracking_StandExhibitorFragment) + " - " +  mapStandData.getMainDescription());
    }
    
    
    private class DBTask extends StandExhibitorDbTask {
        
        public DBTask(MapStandData mapStandData) {
            super(mapStandData);
        }

        @Override
        protected void onPostExecute(ArrayList<ExhibitorMainData>[] result) {
            // The base task's own post-processing runs first, then the list it exposes is bound;
            // the progress dialog may already be detached, which is why IllegalArgumentException
            // is swallowed.
            super.onPostExecute(result);
            try {
                dismissProgressDialog();
            } catch (IllegalArgumentException ex) {
                
            }
            setExhibitorList(this.getExhibitorList());
        }
        
        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.progressExhibitor);
            super.onPreExecute();
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Taps that arrive while the fragment is not resumed start nothing.
        if (this.isResumed()) {
            int viewType = parent.getAdapter().getItemViewType(position);
            
            // Only rows with a non-negative view type are cast to ExhibitorMainData; any other row
            // is left alone.
            if (viewType >= 0) {
                ExhibitorMainData data = (ExhibitorMainData)parent.getAdapter().getItem(position);
                // The choice is kept on the application object; on tablets the detail fragment is
                // created with no arguments and shown in the right pane only when the host is a
                // TabletActivity.
                getFairApplication().exhibitor = data;
                                
                if (isTablet()) {
                	ExhibitorsDetailRootFragmentTablet exhibitorsDetailRootFragment = new ExhibitorsDetailRootFragmentTablet();
                	if (getActivity() instanceof TabletActivity) {
						((TabletActivity) getActivity())
								.replaceRightFragmentWithBackstack(exhibitorsDetailRootFragment);
					}
                } else {
					showExhibitorDetails(getFairApplication().exhibitor);
                }    
            }
        }
    }
    
    private void setExhibitorList(ArrayList<ExhibitorMainData> exhibitors) {
        
        this.exhibitorList = exhibitors;
        // Before the view exists only the list is stored; onCreateView later finds it non-null and
        // binds it without a second query.
        if (this.mList != null) {
            mAdapter  = new ExhibitorInfoAdapter(getActivity(), exhibitorList);
            mAdapter.setGroupBy(ExhibitorInfoAdapter.GROUP_FOR_HALL);
            mAdapter.setShowFavorites(true);
            mAdapter.notifyDataSetChanged();
            this.mList.setAdapter(mAdapter);
        }
        
    }
    
    
}
