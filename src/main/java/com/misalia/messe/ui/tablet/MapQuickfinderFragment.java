/*
 * Lists the fair halls that have a plan URL and reports the chosen hall to a hall listener. Before
 * the view is created, the host calls setHallListener and one setMapHallFragment overload, because
 * onCreateView uses either the preset list position or the preset hall to mark the selection.
 * setSelectedHall, changeHall and getFirstItem need the adapter and list, so they work only after
 * onCreateView.
 */
package com.misalia.messe.ui.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.adapter.QuickfinderAdapter;
import com.misalia.messe.model.HallData;
import com.misalia.messe.ui.BaseFragment;
import com.misalia.messe.ui.MapHallFragment;
import com.misalia.messe.widget.ActionBar;
import com.misalia.messe.widget.MapHallView;
import com.misalia.utils.Utils;

import java.util.ArrayList;

public class MapQuickfinderFragment extends BaseFragment implements OnItemClickListener{

	private ListView mList;
	private HallData hallData;

	private MapHallView.HallListener mHallListener;
	private MapHallFragment mMapHallFragment;
	private QuickfinderAdapter mListAdapter;
	/**
	 * -1 means no preset position, so selection follows hallData. A value of 0 or more is applied
	 * as-is.
	 */
	private int listPosition = -1;
	
	ActionBar ab;
	
	public void changeHall() {
		// Sends the first listed hall, not the selected one, to the map fragment.
		mMapHallFragment.onHallChange(mListAdapter.getItem(0));
	}
	
	public HallData getFirstItem() {
		return mListAdapter.getItem(0); 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.quickfinder, container, false);
		

				
		ab = (ActionBar) view.findViewById(R.id.actionBar);
		ActionBar.init(ab, R.string.Quickfinder);
	
		ab.showHomeButton(true);
		
		mList = (ListView) view.findViewById(R.id.hallList);
		
		ArrayList<HallData> allHalls = getDatabaseManager().selectAllHalls(false);
		ArrayList<HallData> hallsWithPlan = new ArrayList<HallData>();
		for (int i = 0; i < allHalls.size(); i++) {
			HallData hall = allHalls.get(i);
			// Halls with a null or empty plan URL are left out, so adapter positions count only
			// halls that have a plan.
			if (!Utils.isNullOrEmpty(hall.getPlanURL()))
				hallsWithPlan.add(hall);
		}
		mListAdapter = new QuickfinderAdapter(getActivity(), hallsWithPlan);
		mList.setAdapter(mListAdapter);
		mList.setOnItemClickListener(this);
		
		if (listPosition >= 0) {
			mListAdapter.setSelection(listPosition);
			// For example, position 3 with three halls still marks row 3 in the adapter, but
			// hallData keeps its old value.
			if (hallsWithPlan.size() > listPosition) {
				hallData = hallsWithPlan.get(listPosition);
			}
		}
		else {
			setSelectedHall(hallData);
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> items, View view, int position, long arg3) {
		
		HallData item = (HallData)(items.getAdapter().getItem(position));
		// The listener is called only when the tapped hall differs, by equals, from the current
		// one. Repeated taps on the same hall therefore do nothing.
		if (hallData == null || !hallData.equals(item)) {
			hallData = item;
			mHallListener.onHallChange(item);
		}
		
	}
	
	public void setHallListener(MapHallView.HallListener listener) {
		this.mHallListener = listener;
	}
	
	public void setMapHallFragment(MapHallFragment fragment, HallData hallData) {
		this.hallData = hallData;
		this.mMapHallFragment = fragment;
	}
	
	public void setMapHallFragment(MapHallFragment fragment, int pos) {
		listPosition = pos;
		this.mMapHallFragment = fragment;
	}
	
	/**
	 * The adapter position of hallData drives the list scroll and the adapter's own highlight.
	 * notifyDataSetChanged redraws the rows with that highlight.
	 */
	public void setSelectedHall(HallData hallData) {
		this.hallData = hallData;
		int index = this.mListAdapter.getPosition(hallData);
		this.mList.setSelection(index);
		mListAdapter.setSelectedItemIndex(index);
		mListAdapter.setSelection(index);
		mListAdapter.notifyDataSetChanged();

	}
}
