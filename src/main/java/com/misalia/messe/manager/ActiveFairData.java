/*
 * Holds per-fair data in memory: halls keyed by identifier, filled by loadCompleteHallData, and
 * tags loaded from the database on first request. Loading the halls also starts one background
 * request per hall for its plan URL, so that plan is already cached when it is needed later.
 */
package com.misalia.messe.manager;

import com.misalia.connection.AsyncDataLoader;
import com.misalia.connection.CacheHandler;
import com.misalia.connection.Request;
import com.misalia.connection.RequestFactory;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.model.HallData;
import com.misalia.messe.model.TagData;

import java.util.HashMap;

public class ActiveFairData {

    private final HashMap<String, HallData> mCompleteHallData;
    private HashMap<Long, TagData> mTagsData;

    public ActiveFairData() {
        mCompleteHallData = new HashMap<String, HallData>();
    }

    public HashMap<String, HallData> getCompleteHallData() {
        return mCompleteHallData;
    }

    /**
     * Queries the database only while the field is null; later calls return the same map even if
     * the database has changed since.
     */
    public HashMap<Long, TagData> getTagsData(MesseLeipzigApp app) {
        if (mTagsData == null) {
            mTagsData = app.getDatabaseManager().selectAllTags();
        }
        return mTagsData;
    }

    public void loadCompleteHallData(DatabaseManager databaseManager) {
        // Entries are put by identifier, so a second call overwrites halls with the same
        // identifier and keeps the others; the map is never cleared here.
        for (HallData hall : databaseManager.selectAllHalls(true)) {
            mCompleteHallData.put(hall.getIdentifier(), hall);

            // Preload the hall plan into the cache
            Request request = RequestFactory.getRequest(MesseLeipzigApp.getFairUrl(hall.getPlanURL()), CacheHandler.DataSourceRule.ValidCacheOrWebservice);
            // Nothing keeps the loader or its result, so the request serves only to fill the cache
            // under the ValidCacheOrWebservice rule.
            AsyncDataLoader loader = new AsyncDataLoader(null);
            loader.execute(request);
        }

    }
}
