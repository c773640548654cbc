/*
 * Keeps the user's favorite exhibitors, products, events and congress sessions in memory, with one
 * map per kind keyed by id string. It mirrors them into a JSON file in the app's files directory,
 * named after the current fair. Each add, remove or sync update changes a map, rewrites the whole
 * file through save, and drops that kind's cached model list. The getters rebuild those lists
 * lazily by looking up each non-deleted favorite in the database through a small extractor.
 * Removal only flags entries as deleted, and the public add and remove calls ask SyncManager to
 * synchronize unless its sync mode is 2.
 */
package com.misalia.messe.manager;

import android.util.Log;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.connection.FavoriteSyncResponse;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.model.CongressSession;
import com.misalia.messe.model.EventData;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.Favorite;
import com.misalia.messe.model.ProductInfoData;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteManager {
    
    /**
     * Top-level key of the saved JSON object that holds the favorites array; save writes it and
     * load reads it.
     */
    private static final String JSON_FAVORITES = "favorites";
    private static final String FILE_POSTFIX = "_favorites.json";

    /**
     * Created lazily on the first getInstance call; reset drops it, so the next call rebuilds from
     * the fair configuration current at that time.
     */
    private static FavoriteManager sInstance = null;

    public static FavoriteManager getInstance() {
        if (sInstance == null) {
            sInstance = new FavoriteManager();
        }

        return sInstance;
    }
    
    public static void reset() {
    	if (sInstance != null) {
    		sInstance.clearCache();
    		sInstance = null;
    	}
    }

    /**
     * Stays null when no fair configuration was available at construction; the FileOutputStream
     * constructor in save then throws, and save returns false.
     */
    private File mFile;

    /**
     * Maps from favorite id to entry, one per kind. Entries flagged deleted stay in them until
     * updateFromSync replaces the maps or deleteFavorites clears them.
     */
    private Map<String, Favorite> mExhibitors = new HashMap<String, Favorite>();
    private Map<String, Favorite> mProducts = new HashMap<String, Favorite>();
    private Map<String, Favorite> mEvents = new HashMap<String, Favorite>();
    private Map<String, Favorite> mCongress = new HashMap<String, Favorite>();

    /**
     * Model lists built on demand from the maps. Null means the list must be rebuilt, and every
     * change to the matching map sets it back to null.
     */
    private List<ExhibitorMainData> mExhibitorCache;
    private List<ProductInfoData> mProductCache;
    private List<EventData> mEventCache;
    private List<CongressSession> mCongressCache;

    /**
     * These type strings must equal Favorite.getType values from the file or a sync response; load
     * and updateFromSync drop any entry whose type matches none of them.
     */
    private String mTypeEvent = "VERANSTALTUNG";
    private final String mTypeExhibitor = "AUSSTELLER";
    private final String mTypeProduct = "PRODUKT";
    private final String mTypeCongress = "KONGRESSPROGRAMMPUNKT";

    private FavoriteManager() {
        MesseLeipzigApp application = MesseLeipzigApp.getInstance();
        FairConfiguration fairConfiguration = application.getFairConfiguration();
        if (fairConfiguration != null) {
        	// The event type differs by fair, so event favorites stored under the other event type
        	// are skipped on load.
        	if (application.isBuchmesse() || application.isMangaCon()) {
        		mTypeEvent = "LL_VERANSTALTUNG";
        	}
        	// For example, content id 123 and culture "de" give "123_de_favorites.json", so each
        	// fair and language keeps its own file.
        	String fileName = fairConfiguration.getContentId() + "_" + application.getString(R.string.culture) + FILE_POSTFIX;
        	mFile = new File(application.getFilesDir(), fileName);
        	if (mFile.exists()){
        		Log.i("File exists", "There are Files in Files Directory");
        		load(mFile);
        	} else {
        		// When the files directory has no such file, a file of the same name in the cache
        		// directory is migrated instead.
        		Log.i("File does not exist", "Checking for Files in Cache");
        		File oldFile = new File(application.getCacheDir(), fileName);
        		cacheDirToFileDir(oldFile);
        	}
        }
    }
    
    /**
     * Loads the cache-directory file into the maps and deletes it only if writing to mFile
     * succeeds. Load returns early for a null or missing file, so nothing changes in that case.
     */
    private void cacheDirToFileDir(File oldFile){
    	load(oldFile);
        if (oldFile != null && oldFile.exists()) {
        	if (save()){
        		Log.i("saved", "Save old file to new File Dir");
        		oldFile.delete();
        		Log.i("Delete", "Old File was deleted");
        	}
        }else{
        	Log.i("not saved", "No Old Files available");
        }
    }
    
	/**
	 * All four public adds follow the same pattern: merge into the map and save, invalidate that
	 * kind's list, then trigger a sync unless the sync mode is 2. A null argument does nothing.
	 */
	public void addFavorite(EventData event) {
		if (event != null) {
			Favorite fav = new Favorite(event, mTypeEvent);

			addFavorite(mEvents, fav);
			mEventCache = null;
			if (SyncManager.getInstance().getSyncMode() != 2) {
				SyncManager.getInstance().synchronize();
			}
		}
	}

	public void addFavorite(ExhibitorMainData exhibitor) {
		if (exhibitor != null) {
			Favorite fav = new Favorite(exhibitor, mTypeExhibitor);

			addFavorite(mExhibitors, fav);
			mExhibitorCache = null;
			if (SyncManager.getInstance().getSyncMode() != 2) {
				SyncManager.getInstance().synchronize();
			}
		}
	}

	public void addFavorite(ProductInfoData data) {
		if (data != null) {
			Favorite fav = new Favorite(data, mTypeProduct);

			addFavorite(mProducts, fav);
			mProductCache = null;
			if (SyncManager.getInstance().getSyncMode() != 2) {
				SyncManager.getInstance().synchronize();
			}
		}
	}

	public void addFavorite(CongressSession session) {
		if (session != null) {
			Favorite fav = new Favorite(session, mTypeCongress);

			addFavorite(mCongress, fav);
			mCongressCache = null;
			if (SyncManager.getInstance().getSyncMode() != 2) {
				SyncManager.getInstance().synchronize();
			}
		}
	}

	/**
	 * Drops only the built lists; the maps and the file are untouched, so the next getter call
	 * reloads the models from the database.
	 */
	public void clearCache() {
		mExhibitorCache = null;
		mProductCache = null;
		mEventCache = null;
		mCongressCache = null;
	}

	/**
	 * Empties the maps outright instead of flagging entries deleted, so afterwards
	 * getFavoritesForSync has nothing to report. The empty state is then written to the file.
	 */
	public void deleteFavorites() {
		mExhibitorCache = null;
		mExhibitors.clear();

		mProductCache = null;
		mProducts.clear();

		mEventCache = null;
		mEvents.clear();

		mCongressCache = null;
		mCongress.clear();

		save();
	}

	/**
	 * Returns the same list instance until the event map changes or clearCache runs, so all
	 * callers share it.
	 */
	public List<EventData> getEvents() {
		if (mEventCache == null) {
			mEventCache = extractFavorites(mEvents, new EventExtractor());
		}

		return mEventCache;
	}

	public List<ExhibitorMainData> getExhibitors() {
		if (mExhibitorCache == null) {
			mExhibitorCache = extractFavorites(mExhibitors, new ExhibitorExtractor());
		}

		return mExhibitorCache;
	}

	public List<ProductInfoData> getProducts() {
		if (mProductCache == null) {
			mProductCache = extractFavorites(mProducts, new ProductExtractor());
		}

		return mProductCache;
	}

	public List<CongressSession> getCongress() {
		if (mCongressCache == null) {
			mCongressCache = extractFavorites(mCongress, new CongressExtractor());
		}

		return mCongressCache;
	}

	/**
	 * Returns null both when no entry exists and when the entry is flagged deleted.
	 */
	public Favorite getFavorite(EventData event) {
		return getFavorite(mEvents, event.getIdentifier());
	}

	public Favorite getFavorite(ExhibitorMainData exhibitor) {
		// Ids are compared as strings, so a numeric identifier 42 is looked up as "42".
		String id = String.valueOf(exhibitor.getIdentifier());
		return getFavorite(mExhibitors, id);
	}

	public Favorite getFavorite(ProductInfoData product) {
		String id = String.valueOf(product.getIdentifier());
		return getFavorite(mProducts, id);
	}

	public Favorite getFavorite(CongressSession session) {
		if (session != null) {
			String id = String.valueOf(session.getItemId());
			return getFavorite(mCongress, id);
		}

		return null;
	}

	/**
	 * Serializes all four maps into one array through Favorite.write, in the order exhibitors,
	 * products, events, congress; save stores this array.
	 */
	public JSONArray getFavoritesArray() throws JSONException {
		JSONArray result = new JSONArray();
		Favorite.write(result, mExhibitors);
		Favorite.write(result, mProducts);
		Favorite.write(result, mEvents);
		Favorite.write(result, mCongress);

		return result;
	}
	
	/**
	 * Keeps only the entries whose "out_of_date" or "deleted" flag is true, and removes
	 * "out_of_date" from each kept object before returning it.
	 */
	public JSONArray getFavoritesForSync() throws JSONException {
		JSONArray fav = getFavoritesArray();
		JSONArray result = new JSONArray();
		JSONObject obj;
		for (int i = 0; i < fav.length(); i++) {
			obj = fav.getJSONObject(i);
			if (obj.optBoolean("out_of_date") || obj.optBoolean("deleted")) {
				obj.remove("out_of_date");
				result.put(obj);
			}
		}
		
		return result;
	}

	public String getTypeEvent() {
		return mTypeEvent;
	}

	public String getTypeExhibitor() {
		return mTypeExhibitor;
	}

	public String getTypeProduct() {
		return mTypeProduct;
	}

	public boolean isFavorite(EventData event) {
		boolean result = false;
		if (event != null) {
			result = isFavorite(mEvents, event.getIdentifier());
		}

		return result;
	}

	public boolean isFavorite(ExhibitorMainData exhibitor) {
		boolean result = false;
		if (exhibitor != null) {
			result = isFavorite(mExhibitors, String.valueOf(exhibitor.getIdentifier()));
		}

		return result;
	}

	public boolean isFavorite(ProductInfoData product) {
		boolean result = false;
		if (product != null) {
			result = isFavorite(mProducts, String.valueOf(product.getIdentifier()));
		}

		return result;
	}

	public boolean isFavorite(CongressSession session) {
		boolean result = false;
		if (session != null) {
			result = isFavorite(mCongress, String.valueOf(session.getItemId()));
		}

		return result;
	}

	/**
	 * Flags the event favorite as deleted instead of removing it, and clears the comment on the
	 * passed event object. A missing entry is not saved, but the cache is still dropped and the
	 * sync still runs.
	 */
	public void removeFavorite(EventData event) {
		if (event != null) {
			removeFavorite(mEvents, event.getIdentifier());
			event.clearComment();
			mEventCache = null;
			if (SyncManager.getInstance().getSyncMode() != 2) {
				SyncManager.getInstance().synchronize();
			}
		}
	}

	public void removeFavorite(ExhibitorMainData exhibitor) {
		if (exhibitor != null) {
			removeFavorite(mExhibitors, String.valueOf(exhibitor.getIdentifier()));
			exhibitor.clearComment();
			mExhibitorCache = null;
			if (SyncManager.getInstance().getSyncMode() != 2) {
				SyncManager.getInstance().synchronize();
			}
		}
	}

	public void removeFavorite(ProductInfoData product) {
		if (product != null) {
			removeFavorite(mProducts, String.valueOf(product.getIdentifier()));
			mProductCache = null;
			if (SyncManager.getInstance().getSyncMode() != 2) {
				SyncManager.getInstance().synchronize();
			}
		}
	}

	public void removeFavorite(CongressSession session) {
		if (session != null) {
			removeFavorite(mCongress, String.valueOf(session.getItemId()));
			mCongressCache = null;
			if (SyncManager.getInstance().getSyncMode() != 2) {
				SyncManager.getInstance().synchronize();
			}
		}
	}

	/**
	 * Rewrites the whole file (append false) with {"favorites": [...]} encoded as UTF-8. It
	 * returns false on any exception, and the maps stay unchanged either way. It is synchronized
	 * together with load on this instance.
	 */
	public synchronized boolean save() {
		boolean result = false;
		JSONObject obj;
		FileOutputStream out = null;

		try {
			obj = new JSONObject();
			obj.put(JSON_FAVORITES, getFavoritesArray());
			out = new FileOutputStream(mFile, false);
			byte[] bytes = obj.toString().getBytes("UTF-8");
			out.write(bytes);
			out.flush();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(out);
		}

		return result;
	}

	/**
	 * An existing entry, even one flagged deleted, is kept as the same object: it takes the new
	 * favorite's comment and is undeleted. Otherwise the new favorite is inserted. In both cases
	 * the file is rewritten.
	 */
	private void addFavorite(Map<String, Favorite> target, Favorite fav) {
		Favorite current = target.get(fav.getId());
		if (current != null) {
			current.setComment(fav.getComment());
			current.undelete();
		} else {
			target.put(fav.getId(), fav);
		}

		save();
	}

	/**
	 * A failing close is only logged, so save still returns the result it already reached.
	 */
	private void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a list of model objects for the non-deleted favorites in a map. Favorites for which
	 * the extractor returns null, such as one with a non-numeric id, are left out. The order
	 * follows HashMap iteration, not insertion.
	 */
	private <T> List<T> extractFavorites(Map<String, Favorite> favorites, Extractor<T> extractor) {
		DatabaseManager db = MesseLeipzigApp.getInstance().getDatabaseManager();
		List<T> result = new ArrayList<T>();
		T item;
		for (Favorite fav : favorites.values()) {
			if (fav.isDeleted()) {
				continue;
			}
			item = extractor.extract(db, fav);
			if (item != null) {
				result.add(item);
			}
		}

		return result;
	}

	/**
	 * Filters a favorites map by type into a new map keyed by id. A null map or type yields an
	 * empty map, so a sync response without favorites empties every kind.
	 */
	private Map<String, Favorite> extractFavorites(Map<String, Favorite> favorites, String type) {
		Map<String, Favorite> result = new HashMap<String, Favorite>();
		if ((favorites != null) && (type != null)) {
			for (Favorite fav : favorites.values()) {
				if (type.equals(fav.getType())) {
					result.put(fav.getId(), fav);
				}
			}
		}

		return result;
	}

	/**
	 * Treats an entry flagged deleted the same as a missing one.
	 */
	private Favorite getFavorite(Map<String, Favorite> target, String id) {
		Favorite result = null;
		if ((target != null) && (id != null)) {
			result = target.get(id);
		}

		if (result != null && result.isDeleted()) {
			result = null;
		}

		return result;
	}

	/**
	 * True only for an entry that is present and not flagged deleted; a null map or id gives
	 * false.
	 */
	private boolean isFavorite(Map<String, Favorite> target, String id) {
		boolean result = false;
		Favorite fav = null;

		if ((target != null) && (id != null)) {
			fav = target.get(id);
		}

		if ((fav != null) && (!fav.isDeleted())) {
			result = true;
		}

		return result;
	}

	/**
	 * Adds the file's entries to the current maps, routing each by type, and overwrites entries
	 * that have the same id. Elements for which Favorite.fromJSON returns null are skipped. A file
	 * that is not valid JSON is logged and adds nothing.
	 */
	private synchronized void load(File file) {
		if (file == null || !file.exists()) {
			return;
		}

		try {
			String str = Utils.convertStreamToString(new FileInputStream(file));
			JSONObject json = new JSONObject(str);
			JSONArray array = json.optJSONArray(JSON_FAVORITES);
			if (array != null) {
				Favorite favorite;

				for (int i = 0; i < array.length(); i++) {
					favorite = Favorite.fromJSON(array.optJSONObject(i));

					if (favorite != null) {
						if (mTypeExhibitor.equals(favorite.getType())) {
							mExhibitors.put(favorite.getId(), favorite);
						} else if (mTypeEvent.equals(favorite.getType())) {
							mEvents.put(favorite.getId(), favorite);
						} else if (mTypeProduct.equals(favorite.getType())) {
							mProducts.put(favorite.getId(), favorite);
						} else if (mTypeCongress.equals(favorite.getType())) {
							mCongress.put(favorite.getId(), favorite);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The entry stays in the map flagged deleted: the getters ignore it, but getFavoritesArray
	 * still passes it to Favorite.write. The file is saved only when the id was found.
	 */
	private void removeFavorite(Map<String, Favorite> target, String id) {
		Favorite fav = target.get(id);

		if (fav != null) {
			fav.delete();
			save();
		}
	}

	/**
	 * Replaces all four maps with the response's favorites, split by type, and discards local
	 * entries that are absent from the response. It then clears every cached list and saves.
	 */
	protected void updateFromSync(FavoriteSyncResponse response) {
		mExhibitors = extractFavorites(response.getFavorites(), mTypeExhibitor);
		mExhibitorCache = null;

		mProducts = extractFavorites(response.getFavorites(), mTypeProduct);
		mProductCache = null;

		mEvents = extractFavorites(response.getFavorites(), mTypeEvent);
		mEventCache = null;

		mCongress = extractFavorites(response.getFavorites(), mTypeCongress);
		mCongressCache = null;

		save();
	}

	/**
	 * Resolves one favorite into its model object from the database, returning null when it
	 * cannot.
	 */
	private interface Extractor<T> {

		public T extract(DatabaseManager db, Favorite fav);

	}

	private static class CongressExtractor implements Extractor<CongressSession> {

		/**
		 * Congress ids are parsed as int, so a non-numeric or out-of-range id such as
		 * "99999999999" throws NumberFormatException, which is logged and gives null.
		 */
		@Override
		public CongressSession extract(DatabaseManager db, Favorite fav) {
			CongressSession result = null;
			try {
				result = db.selectCongressSessionById(Integer.valueOf(fav.getId()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			return result;
		}

	}

	private static class ProductExtractor implements Extractor<ProductInfoData> {

		/**
		 * Product ids are parsed as long; an unparsable id is logged and yields null.
		 */
		@Override
		public ProductInfoData extract(DatabaseManager db, Favorite fav) {
			ProductInfoData result = null;
			try {
				result = db.getProductInfo(Long.valueOf(fav.getId()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			return result;
		}

	}

	private static class ExhibitorExtractor implements Extractor<ExhibitorMainData> {

		@Override
		public ExhibitorMainData extract(DatabaseManager db, Favorite fav) {
			ExhibitorMainData result = null;
			try {
				result = db.getExhibitor(Long.valueOf(fav.getId()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			return result;
		}

	}

	private static class EventExtractor implements Extractor<EventData> {

		/**
		 * One criteria object is reused for every call on this extractor, and only its event
		 * identifier is overwritten. getEvents creates a fresh extractor for each rebuild.
		 */
		private final SearchCriteria criteria = new SearchCriteria();

		/**
		 * Runs one selectEvents query per favorite and takes the result stored under the
		 * favorite's id, so a missing event gives null.
		 */
		@Override
		public EventData extract(DatabaseManager db, Favorite fav) {
			criteria.setEventIdentifier(fav.getId());
			Map<String, EventData> result = db.selectEvents(criteria);
			return result.get(fav.getId());
		}
	}

}
