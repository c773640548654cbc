/*
 * Holds a trademark's identifier, title and language, built from a JSONObject, a streaming
 * JsonReader, or plain values. Both fromJson factories return null instead of throwing. The reader
 * variant also rejects entries that lack an id or a name.
 */
package com.misalia.messe.model;

import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TrademarkData {

    /**
     * Null when obj is null or when "id" or "name" is missing or not readable as the expected
     * type.
     */
    public static TrademarkData fromJson(JSONObject obj) {
        if (obj != null) {
            try {
                return new TrademarkData(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the trademark only when both identifier and title are non-empty; an IOException also
     * gives null.
     */
    public static TrademarkData fromJson(JsonReader reader) {
        try {
            TrademarkData trademark = new TrademarkData(reader);
            if (trademark.isValid()) {
                return trademark;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private final boolean mHasDetails;
    private String mIdentifier;
    private String mLang;
    private String mTitle;

    /**
     * Delegates with null title and identifier, so hasDetails is false; the language defaults to
     * "eo".
     */
    public TrademarkData() {
        this((String) null, (String) null,false);
        mLang = "eo";
    }

    /**
     * The id is read as an int and stored as its decimal string; lang defaults to "eo".
     */
    public TrademarkData(JSONObject obj) throws JSONException {
        mHasDetails =false;
        mIdentifier = Integer.toString(obj.getInt("id"));
        mTitle = obj.getString("name");
        mLang = obj.optString("lang", "eo");

    }

    /**
     * Starts from the no-argument defaults, so lang stays "eo" unless the object has a "lang" key.
     * Keys may come in any order, and unknown keys are skipped. An IOException inside the loop is
     * caught, and endObject is still attempted. Failures in beginObject or endObject propagate to
     * the caller.
     */
    public TrademarkData(JsonReader reader) throws IOException {
        this();
        String name;
        reader.beginObject();
        try {
            while (reader.hasNext()) {
                final String nextName = reader.nextName();
                name = nextName;
                if (nextName.equals("id")) {
                    mIdentifier = Long.toString(reader.nextLong());
                } else if (name.equals("name")) {
                    mTitle = reader.nextString();
                } else if (name.equals("lang")) {
                    mLang = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        reader.endObject();
    }

    public TrademarkData(String title) {
        this(title, (String) null, false);
    }

    /**
     * Leaves mLang null; only the no-argument constructor sets a default language.
     */
    public TrademarkData(String title, String identifier, boolean hasDetails) {
        mTitle = title;
        mIdentifier = identifier;
        mHasDetails = hasDetails;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getLang() {
        return mLang;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean hasDetails() {
        return mHasDetails;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    private boolean isValid() {
        return (TextUtils.isEmpty(mIdentifier) || TextUtils.isEmpty(this.mTitle)) ? false : true;
    }
}
