/*
 * Wraps one private SharedPreferences file for typed key/value reads and writes. It also stores
 * filter bar selections as JSON strings, under keys made from a filter type plus a tab tag. Every
 * write goes through an editor and commit, so it is persisted before the method returns. The
 * preferences handle is fetched lazily from the context on first use.
 */
package com.misalia.messe.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.misalia.messe.model.CongressFilterItem;
import com.misalia.messe.model.EventFilterItem;
import com.misalia.messe.model.ExhibitorFilterItem;
import com.misalia.messe.model.FilterItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {

	/**
	 * Null until the first read or write, then reused.
	 */
	private SharedPreferences mPreferences;

	public static final String PREFERENCES = "leipzigermesse_preferences";
	public static final String EVENT_FILTER = "filter_bar";
	public static final String EXHIBITOR_FILTER = "exhibitor_filter_bar";
	public static final String CONGRESS_FILTER = "congress_filter_bar";
	public static final String EVENT_LAST_TIME = "last_selected_event_time";
	public static final String CONGRESS_LAST_TIME = "last_selected_congress_time";
	public static final String CONGRESS_LAST_TAB = "last_selected_congress_tab";

	private Context mContext;

	public SettingsManager(Context context) {
		mContext = context;
	}

	public void storeStringValue(String id, String value) {
		SharedPreferences.Editor ed = getSharedPreferences().edit();
		ed.putString(id, value);
		// commit writes synchronously, and its success flag is ignored here and in the other store
		// methods.
		ed.commit();
	}

	public String getStringValue(String id) {
		return getStringValue(id, null);
	}

	public String getStringValue(String id, String defValue) {
		return getSharedPreferences().getString(id, defValue);
	}

	public void storeIntValue(String key, int value) {
		SharedPreferences.Editor ed = getSharedPreferences().edit();
		ed.putInt(key, value);
		ed.commit();
	}
	/**Store long value.*/
	public void storeLongValue(String key, long value) {
		SharedPreferences.Editor ed = getSharedPreferences().edit();
		ed.putLong(key, value);
		ed.commit();
	}

	/**
	 * A missing key reads as false here. Int and long reads default to 0, and string reads to null
	 * unless a default is given.
	 */
	public boolean getBooleanValue(String key) {
		return getSharedPreferences().getBoolean(key, false);
	}
	///Get boolean value.
	public boolean getBooleanValue(String key, boolean def) {
		return getSharedPreferences().getBoolean(key, def);
	}
	
	/**
	 * Same lookup as getBooleanValue, except that a missing key reads as true.
	 */
	public boolean getNearbyBooleanValue(String key) {
		return getSharedPreferences().getBoolean(key, true);
	}

	public void storeBooleanValue(String key, boolean value) {
		SharedPreferences.Editor ed = getSharedPreferences().edit();
		ed.putBoolean(key, value);
		ed.commit();
	}

	public int getIntValue(String id) {
		return getSharedPreferences().getInt(id, 0);
	}
	///Get long value.
	public long getLongValue(String id) {
		return getSharedPreferences().getLong(id, 0);
	}

	private SharedPreferences getSharedPreferences() {
		if (mPreferences == null)
			mPreferences = mContext.getSharedPreferences(PREFERENCES,
					Context.MODE_PRIVATE);
		return mPreferences;
	}

	/**
	 * Removes every key in the file, including the stored filters.
	 */
	public void resetSettings() {
		SharedPreferences.Editor ed = getSharedPreferences().edit();
		ed.clear();
		ed.commit();
	}

	public void removeKey(String key) {
		SharedPreferences.Editor ed = getSharedPreferences().edit();
		ed.remove(key);
		ed.commit();
	}

	/**
	 * Stores a JSON object {type: [item, ...]} under the key type + lastTag; for example,
	 * "exhibitor_filter_bar" with tag "hall" gives "exhibitor_filter_barhall". An empty tag does
	 * nothing, and a null or empty list removes the stored entry instead.
	 */
	public void storeFilters(String type, String lastTag,
			ArrayList<FilterItem> filterBar) {
		if (TextUtils.isEmpty(lastTag))
			return;

		if (filterBar == null || filterBar.size() == 0) {
			removeKey(type + lastTag);
			return;
		}
		JSONArray jsonArray = new JSONArray();
		for (FilterItem item : filterBar) {
			jsonArray.put(item.getJSONObject());
		}
		try {
			JSONObject json = new JSONObject();
			json.put(type, jsonArray);
			if (jsonArray != null && jsonArray.length() > 0) {
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.putString(type + lastTag, json.toString());
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when nothing is stored for type + tabTag. On a JSON error, the items parsed so
	 * far are kept and returned, so a corrupt entry may yield an empty or partial list.
	 */
	public ArrayList<FilterItem> getFilterItems(String type, String tabTag) {
		String string = getStringValue(type + tabTag);
		ArrayList<FilterItem> result = null;
		if (!TextUtils.isEmpty(string)) {
			result = new ArrayList<FilterItem>();
			try {
				JSONObject json = new JSONObject(string);
				JSONArray array = json.getJSONArray(type);
				FilterItem item;
				if (array != null && array.length() > 0) {
					JSONObject obj;
					for (int i = 0; i < array.length(); i++) {
						// Each element is read as text and then parsed again into an object.
						obj = new JSONObject(array.optString(i));
						// The item class is chosen by type. Exhibitor filters carry a hall flag,
						// and the two congress variants (CONGRESS_FILTER with "exhibition" or
						// "congress" appended) carry an int id. Every other type becomes an event
						// filter with only key and name.
						if (type.equals(SettingsManager.EXHIBITOR_FILTER)) {
							item = new ExhibitorFilterItem(obj.getString("key"),
									obj.getString("name"),
									obj.getBoolean("hall"));
						} else if (type.equals(SettingsManager.CONGRESS_FILTER
								+ "exhibition")
								|| type.equals(SettingsManager.CONGRESS_FILTER
										+ "congress")) {
							item = new CongressFilterItem(obj.getString("key"),
									obj.getInt("id"), obj.getString("name"));
						} else {
							item = new EventFilterItem(obj.getString("key"),
									obj.getString("name"));
						}
						result.add(item);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
