/*
 * Models a bookmarked item, such as an event, exhibitor, product or congress session, identified
 * by a type and an id. It also carries sync state: a changed flag, a deleted flag and a change
 * time. Locally created favorites start marked as changed. delete, undelete and setComment mark a
 * favorite changed again and restamp the time only when its state really changes, and commit
 * clears the flag. The static parse, read and write methods convert between a JSON array and a map
 * keyed by "type/id", and toJSON writes the form that the private JSON constructor reads back.
 */
package com.misalia.messe.model;

import android.text.TextUtils;

import com.misalia.utils.DateTime;
import com.misalia.utils.JSON;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Favorite {
    public static final String JSON_CHANGED_AT = "changed";
    public static final String JSON_COMMENT = "comment";
    public static final String JSON_ID = "id";
    public static final String JSON_IS_CHANGED = "out_of_date";
    public static final String JSON_IS_DELETED = "deleted";
    public static final String JSON_LABEL = "label";
    public static final String JSON_TYPE = "type";

    /**
     * Returns null both for a null object and for one lacking "id" or "type", so callers need only
     * a null check.
     */
    public static Favorite fromJSON(JSONObject json) {
        if (json != null) {
            try {
                return new Favorite(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Entries are keyed by type and id, since ids of different types may be equal, so a later
     * entry of the same type and id replaces an earlier one. Unparsable entries are skipped.
     */
    public static void parse(Map<String, Favorite> favorites, JSONArray jfavorites) {
        if (favorites == null || jfavorites == null) {
            return;
        }

        for (int i = 0; i < jfavorites.length(); i++) {
            Favorite fav = fromJSON(jfavorites.optJSONObject(i));
            if (fav != null) {
                favorites.put(fav.mType + "/" + fav.mId, fav);
            }
        }
    }

    /**
     * Same behaviour as parse(): entries are keyed by type and id, the last duplicate wins, and bad
     * entries are skipped.
     */
    public static void read(Map<String, Favorite> favorites,
                            JSONArray jfavorites) {
        if (favorites == null || jfavorites == null) {
            return;
        }

        for (int i = 0; i < jfavorites.length(); i++) {
            Favorite fav = fromJSON(jfavorites.optJSONObject(i));
            if (fav != null) {
                favorites.put(fav.mType + "/" + fav.mId, fav);
            }
        }
    }

    /**
     * Values are written in the map's iteration order; a favorite whose toJSON fails is logged and
     * skipped rather than ending the loop.
     */
    public static void write(JSONArray target, Map<String, Favorite> favorites)
            throws JSONException {
        if (target == null || favorites == null) {
            return;
        }

        for (Favorite fav : favorites.values()) {
            try {
                target.put(fav.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private final String mId;
    private final String mLabel;
    private String mComment;
    private boolean mIsChanged;
    private boolean mIsDeleted;
    private String mType;
    private Date mChangedAt;

    /**
     * Each public constructor stamps the current time and marks the entry changed, so it is
     * written with "out_of_date" until commit() is called.
     */
    public Favorite(EventData event, String type) {
        mId = event.getIdentifier();
        mType = type;
        mLabel = event.getTitle();
        mComment = event.getComment();
        mChangedAt = new Date();
        mIsChanged = true;
    }

    public Favorite(ExhibitorMainData exhibitor, String type) {
        mId = String.valueOf(exhibitor.getIdentifier());
        mType = type;
        mLabel = exhibitor.getName();
        mComment = exhibitor.getComment();
        mChangedAt = new Date();
        mIsChanged = true;
    }

    /**
     * Products carry no comment, so the comment starts empty.
     */
    public Favorite(ProductInfoData product, String type) {
        mId = String.valueOf(product.getIdentifier());
        mType = type;
        mLabel = product.getName();
        mComment = "";
        mChangedAt = new Date();
        mIsChanged = true;
    }

    public Favorite(CongressSession session, String type) {
        mId = String.valueOf(session.getItemId());
        mType = type;
        mLabel = session.getTitle();
        mComment = session.getComment();
        mChangedAt = new Date();
        mIsChanged = true;
    }

    private Favorite(JSONObject json) throws JSONException {
        mId = json.getString(JSON_ID);
        mType = json.getString(JSON_TYPE);
        mLabel = json.optString(JSON_LABEL, "");
        mComment = json.optString(JSON_COMMENT, "");
        // A positive number is taken as epoch milliseconds. Otherwise (missing, zero or not
        // numeric) the value is parsed as a date string, which is the form toJSON writes. The
        // current time is the last fallback.
        long changedAt = json.optLong(JSON_CHANGED_AT);
        if (changedAt > 0) {
            mChangedAt = new Date(changedAt);
        }
        else {
            mChangedAt = JSON.getDate(json.optString(JSON_CHANGED_AT));
        }
        if (mChangedAt == null) {
            mChangedAt = new Date();
        }
        // Both flags default to false because toJSON writes them only when they are true.
        mIsChanged = json.optBoolean(JSON_IS_CHANGED, false);
        mIsDeleted = json.optBoolean(JSON_IS_DELETED, false);
    }

    /**
     * Clears only the changed flag; the deleted flag and the change time stay as they are.
     */
    public void commit() {
        mIsChanged = false;
    }

    /**
     * Repeated calls do nothing, so the change time records only the first deletion.
     */
    public void delete() {
        if (!mIsDeleted) {
            mIsChanged = true;
            mIsDeleted = true;
            mChangedAt = new Date();
        }
    }



    public Date getChangedAt() {
        return mChangedAt;
    }

    public String getComment() {
        return mComment;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public boolean isChanged() {
        return mIsChanged;
    }

    public boolean isDeleted() {
       return mIsDeleted;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so setting the same comment, or null over null,
     * neither marks a change nor moves the time.
     */
    public void setComment(String comment) {
        if (!TextUtils.equals(comment, mComment)) {
            mComment = comment;
            mIsChanged = true;
            mChangedAt = new Date();
        }
    }

    /**
     * Neither marks a change nor re-keys the entry in a map filled by parse or read, whose key
     * still holds the old type.
     */
    public void setType(String type) {
        mType = type;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_ID, mId);
        json.put(JSON_TYPE, mType);
        json.put(JSON_LABEL, mLabel);
        // An empty comment is left out, and optString reads it back as "".
        if (!TextUtils.isEmpty(mComment)) {
            json.put(JSON_COMMENT, mComment);
        }
        if (mIsChanged) {
            json.put(JSON_IS_CHANGED, true);
        }
        json.put(JSON_CHANGED_AT, DateTime.toString(mChangedAt, DateTime.DATE_FORMAT_ISO8601));
        if (mIsDeleted) {
            json.put(JSON_IS_DELETED, mIsDeleted);
        }
        return json;
    }

    /**
     * For example, "42: Label - "note"* [x]" for a changed, deleted favorite.
     */
    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%s: %s - \"%s\"%s %s",
                             mId, mLabel, mComment, mIsChanged ? "*" : "", mIsDeleted ? "[x]" : "");
    }

    public void undelete() {
        if (mIsDeleted) {
            mIsChanged = true;
            mIsDeleted = false;
            mChangedAt = new Date();
        }
    }
}
