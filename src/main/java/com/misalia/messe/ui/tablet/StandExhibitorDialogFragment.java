/*
 * Shows, as a tablet dialog, the exhibitors at one map stand, grouped by hall. The static factory
 * stores the stand and an optional preloaded exhibitor list, then the four-argument show records
 * the hall and commits the fragment onto the back stack. onCreateView builds the header and list
 * and binds the preloaded list at once. Without one, it runs a database task behind a progress
 * dialog and binds the result when the task finishes. Tapping an exhibitor stores it and the hall
 * in the application singleton, swaps both tablet containers to detail fragments and dismisses the
 * dialog.
 */
package com.misalia.messe.ui.tablet;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.ExhibitorInfoAdapter;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.HallData;
import com.misalia.messe.model.map.MapStandData;
import com.misalia.messe.ui.BaseFragment;
import com.misalia.messe.ui.DashboardActivity;
import com.misalia.messe.ui.ExhibitorsHallDetailsFragment;
import com.misalia.messe.ui.dialogs.CustomProgressDialog;
import com.misalia.utils.StandExhibitorDbTask;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;

public class StandExhibitorDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
	MapStandData mapStandData;
	protected boolean mIsDialog = false;

	private TextView mHallText;
	private LinearLayout mCancel;
	private ExhibitorInfoAdapter mAdapter;
	private StickyListHeadersListView mList;
	private String currentHall;
	private ArrayList<ExhibitorMainData> exhibitorList;
	private BaseFragment mParentFragment;
	private HallData mHallData;
	private CustomProgressDialog mProgressDialog;
	private boolean mIsFirstDialog = false;
	private AsyncTask<Void, Void, ArrayList<ExhibitorMainData>[]> mDBTask;

	
	/**
	 * Stand and list are stored before show, so onCreateView finds them. A null exhibitors list
	 * makes onCreateView load it from the database, and hallData must not be null because show
	 * reads its name.
	 */
	public static StandExhibitorDialogFragment show(
			MapStandData standData ,BaseFragment parentFragment, String tag, HallData hallData, ArrayList<ExhibitorMainData> exhibitors) {
	
		StandExhibitorDialogFragment dialogFragment = new StandExhibitorDialogFragment();
		dialogFragment.setMapStandData(standData);
		dialogFragment.setExhibitorList(exhibitors);
		dialogFragment.show(parentFragment.getFragmentManager(), parentFragment, tag, hallData);
		return dialogFragment;
	}

	public DatabaseManager getDatabaseManager() {
		return getFairApplication().getDatabaseManager();
	}

	public MesseLeipzigApp getFairApplication() {
		return MesseLeipzigApp.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// mapStandData is kept only in a field, so a fragment re-created by the framework has it
		// null. In that case the code goes back to the dashboard, resets fair data, finishes the
		// host activity and returns no view.
		if (mapStandData == null) {
			restartFair();
			Log.e("StandExhibitorActivity", "no mapStandData set");
			getActivity().finish();
			return null;
		}
		View view = inflater.inflate(R.layout.stand_exhibitor_tablet, container, false);

		this.mHallText = (TextView)view.findViewById(R.id.ExhibitorHall);
		String title = getString(R.string.Exhibitors_Menu_Item_Name);		
		// With hall name "Hall 2" and stand description "A10" the text is "<title> Hall 2 / A10".
		// currentHall is null, and prints as "null", if the hall-aware show was bypassed.
		this.mHallText.setText(title + " " + currentHall + " / " + mapStandData.getMainDescription());

		this.mCancel = (LinearLayout)view.findViewById(R.id.cancelButton);
		this.mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
				
			}
		});
		this.mList = (StickyListHeadersListView)view.findViewById(R.id.list);
		this.mList.setOnItemClickListener(this);
		
		if (exhibitorList != null)
			setExhibitorList(exhibitorList);
		else
		{
			mDBTask = new DBTask(mapStandData).execute();
		}
		trackScreen(getString(R.string.Tracking_StandExhibitorFragment));

		return view;
	}
	
	/**
	 * Returns quietly when the fragment is detached or no name is given.
	 */
	public void trackScreen(String name) {
		if (getActivity() == null || name == null) {
			return;
		}
		MesseLeipzigApp.fromActivity(getActivity()).trackScreen(getActivity(), name);
	}
	
	@Override
	public void onDestroy() {
		// cancel(true) makes AsyncTask skip onPostExecute, so a late result is never bound to a
		// destroyed view. That is why the progress dialog is dismissed here instead.
		if (mDBTask != null) {
			mDBTask.cancel(true);
			mDBTask = null;
			dismissProgressDialog();
		}
		super.onDestroy();
	}

	/**
	 * Inner class so its UI-thread callbacks can reach this fragment's progress dialog and list.
	 */
	private class DBTask extends StandExhibitorDbTask {
		public DBTask(MapStandData standData) {
			super(standData);
		}

		@Override
		protected void onPostExecute(ArrayList<ExhibitorMainData>[] result) {
			super.onPostExecute(result);
			try {
			dismissProgressDialog();
			} catch (IllegalArgumentException e) {}
			// Binds the list kept by the base task rather than the result array passed in.
			setExhibitorList(this.getExhibitorList());
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
			super.onPreExecute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// isResumed() drops clicks during teardown. Only rows with a non-negative view type are
		// cast to ExhibitorMainData.
		if (isResumed() && adapter.getAdapter().getItemViewType(position) >= 0) {

			ExhibitorMainData exhibitor = (ExhibitorMainData) adapter.getAdapter().getItem(position);
			showExhibitor(getActivity(), exhibitor, mHallData);
			
			dismissDialog();
		}
	}

	
	/**
	 * Use this overload rather than show(manager, tag), because it sets currentHall and mHallData,
	 * which the header and item clicks read.
	 */
	public void show(FragmentManager fragmentManager, BaseFragment fragment, String tag,
			HallData data) {
		currentHall = data.getName();
		mHallData = data;
		this.mParentFragment = fragment;
		show(fragmentManager, tag);
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		mIsDialog = true;
		setStyle(STYLE_NO_TITLE, getTheme());
	    // If another dialog is already showing, add this one untagged and without transition.
	    FragmentTransaction ft = manager.beginTransaction();
	    Fragment prev = manager.findFragmentByTag("DIALOG");
	    // Example: when a fragment tagged "DIALOG" exists, tag becomes null, so both the add and
	    // the back-stack entry are untagged and the transition is TRANSIT_NONE.
	    if (prev != null) {
	        tag = null;
	        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
	    }
	    else {
	    	mIsFirstDialog = true;
	    }

	    // Add the fragment to the activity, pushing this transaction
	    // on to the back stack.
	    ft.add(this, tag);
	    ft.addToBackStack(tag);
	    ft.commit();
	}
	
	private void dismissDialog() {
		dismiss();
	}

	private void setExhibitorList(ArrayList<ExhibitorMainData> exhibitors) {
		exhibitorList = exhibitors;
		if (mList != null) {
			// A new adapter is built on every call. If the view does not exist yet, the list is
			// only stored and onCreateView binds it later.
			mAdapter = new ExhibitorInfoAdapter(getActivity(), exhibitorList);
			mAdapter.setGroupBy(ExhibitorInfoAdapter.GROUP_FOR_HALL);
			mAdapter.setShowFavorites(true);
			mAdapter.notifyDataSetChanged();
			mList.setAdapter(mAdapter);
		}

	}

	private void setMapStandData(MapStandData mapStandData) {
		this.mapStandData = mapStandData;
	}

	protected void dismissProgressDialog() {
		try {
			// The field is cleared only when the dialog was showing. Exceptions are printed and
			// not rethrown.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts whichever activity class the application maps for DashboardActivity, then clears fair
	 * data.
	 */
	protected void restartFair() {
		Intent i = new Intent(getActivity(),
				((MesseLeipzigApp) getActivity().getApplication())
				.getClass(DashboardActivity.class));
		startActivity(i);
		getFairApplication().resetFairData();
	}

	protected void showProgressDialog() {
		// Reuses an existing instance. It is made non-cancelable so the user cannot close it while
		// loading, and it gets a transparent window background.
		if (null == mProgressDialog) {
			mProgressDialog = new CustomProgressDialog(getActivity());
		}
		mProgressDialog.setCancelable(false);
		mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		if (!mProgressDialog.isShowing())
			mProgressDialog.show();
	}
	
	
	/**
	 * Shows the exhibitor details in the left container and the detail root fragment in the right container.
	 */
	public static void showExhibitor(FragmentActivity mActivity, ExhibitorMainData exhibitor, HallData hallData) {
		// The selection reaches the detail fragments through application-wide fields, not fragment
		// arguments. Both container replacements share one transaction and one back-stack entry,
		// so a single Back restores both panes.
		if (mActivity != null && exhibitor != null) {
			MesseLeipzigApp.getInstance().exhibitor = exhibitor;
			MesseLeipzigApp.getInstance().hallData = hallData;
			FragmentManager fm = mActivity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			
			ExhibitorsDetailRootFragmentTablet rightFragment = new ExhibitorsDetailRootFragmentTablet(); 
			ExhibitorsHallDetailsFragment mFragment = new ExhibitorsHallDetailsFragment(-1, true);
			ft.replace(R.id.rightContainer, rightFragment, rightFragment.getClass().getName());
			ft.replace(R.id.leftContainer, mFragment, mFragment.getClass()
							.getName());
			ft.addToBackStack(null);
			
			ft.commit();
		}

	}

}
