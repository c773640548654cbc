/*
 * Loads the exhibitors of one map stand from the app database off the UI thread and holds them in
 * one list for the caller. doInBackground splits them into main and co-exhibitors; onPostExecute
 * sorts each group, places main exhibitors first and replaces exhibitorList. Until then
 * getExhibitorList returns an empty list and getExhibitor returns null.
 */
package com.misalia.utils;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.map.MapStandData;

import java.util.ArrayList;
import java.util.Collections;

public abstract class StandExhibitorDbTask extends AsyncTask<Void, Void, ArrayList<ExhibitorMainData>[]> {

	MapStandData mapStandData;
	
	public StandExhibitorDbTask(MapStandData mapStandData) {
		this.mapStandData = mapStandData;
	}
	
	private ArrayList<ExhibitorMainData> exhibitorList;

	public ExhibitorMainData getExhibitor() {
		// The first entry is the first main exhibitor after sorting when any exist, otherwise the
		// first co-exhibitor.
		return hasExhibitors() ? exhibitorList.get(0) : null;
	}
	
	public ArrayList<ExhibitorMainData> getExhibitorList() {
		if(exhibitorList == null) {
			exhibitorList = new ArrayList<ExhibitorMainData>();
		}
		return exhibitorList;
	}

	public boolean hasExhibitors() {
		return (exhibitorList != null) && (exhibitorList.size() > 0);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<ExhibitorMainData>[] doInBackground(Void... params) {
		// index 0: main exhibitors, index 1: co-exhibitors
		@SuppressWarnings("rawtypes")
		ArrayList[] bothLists = {new ArrayList<ExhibitorMainData>(), new ArrayList<ExhibitorMainData>()};

		SparseArray<ExhibitorMainData> exhibitorArray = MesseLeipzigApp.getInstance().getDatabaseManager().selectExhibitors(mapStandData);

		for (int i=0; i<exhibitorArray.size(); i++) {

            ExhibitorMainData exhibitorMainData = exhibitorArray.valueAt(i);
            
            if (exhibitorMainData.isMainExhibitor())
            	bothLists[0].add(exhibitorMainData);
            else
            	bothLists[1].add(exhibitorMainData);

		}

		// A raw array because Java cannot create generic arrays; slot order decides the order in
		// which onPostExecute joins the groups.
		return bothLists;
	}

	@Override
	protected void onPostExecute(ArrayList<ExhibitorMainData>[] result) {
		exhibitorList = new ArrayList<ExhibitorMainData>();

		for (int i=0; i<result.length; i++) {
			// Sorting uses ExhibitorMainData's natural ordering within each group only.
			Collections.sort(result[i]);
			exhibitorList.addAll(result[i]);
		}
		
		if (exhibitorList.size() > 1) {
			// Every entry except the first is flagged with setHallHeader(true), on the shared data
			// objects themselves.
			for (int i=1; i<exhibitorList.size(); i++) {
				exhibitorList.get(i).setHallHeader(true);
			}
		}
		
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
