/*
 * Loads the list of fair apps from the remote configuration and shows it in a grid; tapping an app
 * sends the user to its store page. onResume starts a load only while the list is empty.
 * loadFairApps uses the mLoading flag so only one request runs at a time. onAsyncDataLoaded clears
 * that flag, shows the error view when no JSON came back and appends the parsed apps to the
 * adapter. Tapping the error view runs the load again. A failure to open the store shows an alert
 * instead.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.connection.AsyncDataLoader;
import com.misalia.connection.RequestFactory;
import com.misalia.connection.Response;
import com.misalia.messe.adapter.FairApplicationAdapter;
import com.misalia.messe.model.FairApplication;
import com.misalia.messe.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FairAppsFragment extends BaseFragment implements AsyncDataLoader.AsyncDataLoadedListener {

    private GridView mGridView;
    private FairApplicationAdapter mGridAdapter;

    /**
     * Backing list handed to the adapter at creation; onResume checks its size to decide whether a
     * load is needed.
     */
    private final List<FairApplication> mFairList = new ArrayList<FairApplication>();

    private TextView mErrorView;

    /**
     * True from the moment a request is sent until its callback arrives, so repeated resumes or
     * retry taps don't start overlapping requests.
     */
    private boolean mLoading;

    @Override
    public View onCreateView(final LayoutInflater inflater,
	    ViewGroup container, final Bundle savedInstanceState) {
	View rootView;
	if (isTablet()) {
	    rootView = inflater.inflate(R.layout.fair_apps_activity_tablet,
		    container, false);
	    ActionBar ab = (ActionBar) rootView.findViewById(R.id.actionBar);
	    ActionBar.init(ab, R.string.Appstore_Menu_Item_Name);
	} else {
	    rootView = inflater.inflate(R.layout.fair_apps_activity, container,
		    false);
	}
	mErrorView = (TextView) rootView.findViewById(R.id.error_connection);

	// The error view doubles as a retry button, so a failed load can be repeated by tapping it.
	mErrorView.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		if (v == mErrorView) {
		    loadFairApps();
		}
	    }
	});

	mGridAdapter = new FairApplicationAdapter(getActivity(), mFairList, 3);

	mGridView = (GridView) rootView.findViewById(R.id.fairAppsGrid);
	mGridView.setAdapter(mGridAdapter);

	mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> adapter, View view,
		    int position, long id) {
		FairApplication fairApp = mGridAdapter.getItem(position);
		// Any exception thrown while opening the store, not only a specific one, leads to the
		// "store unavailable" alert.
		try {
		    fairApp.goToAppStore(getActivity());
		} catch (Exception e) {
		    showSimpleAlertDialog(R.string.FairApps_NoConnection,
			    R.string.FairApps_StoreUnavailable,
			    android.R.string.ok, null);
		}
	    }
	});

	return rootView;
    }

    @Override
    public void onResume() {
	// The load starts before super.onResume and runs only while nothing has been loaded yet, so
	// coming back to the screen after a success doesn't fetch again.
	if (mFairList.size() == 0) {
	    loadFairApps();
	}
	super.onResume();
	trackScreen(getString(R.string.Tracking_FairAppsFragment));
    }

    private void loadFairApps() {
        if (mLoading) {
            return;
        }
        mLoading = true;
        // The apps are listed in the same configuration file as the fairs.
        new AsyncDataLoader(this).execute(RequestFactory.getConfigRequest(null,
                getResources().getBoolean(R.bool.use_production_config)));
    }

    @Override
    public void onAsyncDataLoaded(AsyncDataLoader loader, Response response) {
        mLoading = false;
        // A response with an error and one without a JSON object are treated the same: json stays
        // null and the error view appears.
        JSONObject json = response.hasError() ? null : response.getJsonObject();
        mErrorView.setVisibility(json == null ? View.VISIBLE : View.GONE);
        if (json != null) {
            // Parsed apps are appended rather than replacing the adapter's contents.
            mGridAdapter.add(FairApplication.parse(json));
        }
    }

    @Override
    public void onProgressUpdate(int progress) {
    }

}
