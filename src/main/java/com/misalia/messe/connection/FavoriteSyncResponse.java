/*
 * Turns a favorites sync reply into a map of favorites keyed by string, filled by Favorite.parse.
 * Replies that are not HTTP 200 are left unparsed. A body that is not a JSON array sets code -421,
 * and a one-element array holding "EACCESS" in any letter case sets -420 instead of being parsed.
 */
package com.misalia.messe.connection;

import android.text.TextUtils;

import com.misalia.connection.Request;
import com.misalia.connection.Response;
import com.misalia.messe.model.Favorite;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class FavoriteSyncResponse extends Response {

    private static final String JSON_ERROR = "EACCESS";
    /**
     * Created empty in the constructor, so getFavorites never returns null, even when parsing was
     * skipped.
     */
    private final Map<String, Favorite> mFavorites;

    public FavoriteSyncResponse(Request request) {
        super(request);
        mFavorites = new HashMap<>();
    }

    public Map<String, Favorite> getFavorites() {
        return mFavorites;
    }

    @Override
    public void setData(String data) {
        super.setData(data);
        if (getHTTPCode() != 200) {
            return;
        }

        JSONArray jsonArray = getJSONArray();
        if (jsonArray != null) {
            parse(jsonArray);
        } else {
            setHTTPCode(-421);
        }

    }

    private void parse(JSONArray favorites) {
        final int length = favorites.length();
        // Only a single-element array is checked for the error marker; longer arrays go straight
        // to Favorite.parse.
        if (length == 1) {
            String data = favorites.optString(0);
            if (!TextUtils.isEmpty(data) && data.equalsIgnoreCase(JSON_ERROR)) {
                setHTTPCode(-420);
                return;
            }
        }

        Favorite.parse(mFavorites, favorites);
    }
}
