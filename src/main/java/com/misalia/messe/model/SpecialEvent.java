/*
 * Models a content entry, built either from JSON or from a URL and title, with nested sub-entries
 * and text and image loaded on demand. Relative content and image paths are joined to the base URL
 * at construction time. getContent and getImage read from application assets only when the URL
 * starts with the asset prefix, and keep a successful result on the instance for later calls.
 */
package com.misalia.messe.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.misalia.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialEvent {

    /**
     * URLs starting with this prefix are loaded from the AssetManager, using the remainder as the
     * asset name.
     */
    public static final String FILE_ASSET = "file:///android_asset/";

    /**
     * Returns null for a null object, or when the required id or title is missing and the
     * constructor throws.
     */
    public static SpecialEvent fromJson(JSONObject object, String baseUrl) {
        if (object != null) {
            try {
                return new SpecialEvent(object, baseUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
	}

    private final long id;
    private final String title;
    private final String subTitle;
    private final String contentUrl;
    private final String imageUrl;
    private String content;
    private Drawable image;
    private List<SpecialEvent> specials;
    private String baseUrl;


    /**
     * id and title are required, and getLong or getString throw without them. All other keys are
     * optional. Sub-entries are parsed recursively with the same base, and entries that fail to
     * parse are skipped.
     */
    public SpecialEvent(JSONObject obj, String baseUrl) throws JSONException {
        setBaseUrl(baseUrl);
        id = obj.getLong("id");
        title = obj.getString("title");
        subTitle = obj.optString("subTitle", null);
        content = obj.optString("content", null);
        imageUrl = buildUrl(obj.optString("image", null), baseUrl);
        contentUrl = buildUrl(obj.optString("content_url", null), baseUrl);
        final JSONArray subspecials = obj.optJSONArray("sub_specials");
        if (subspecials != null) {
            for (int i = 0; i < subspecials.length(); i++) {
                final SpecialEvent special = fromJson(subspecials.optJSONObject(i), baseUrl);
                if (special != null) {
                    getSpecials().add(special);
                }
            }
        }

    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public SpecialEvent(String url, String title) {
        this(url, title, FILE_ASSET);
    }

    public SpecialEvent(String url, String title, String baseUrl) {
        setBaseUrl(baseUrl);

        // Uses the normalized base stored by setBaseUrl just above.
        this.contentUrl = buildUrl(url, this.baseUrl);
        this.id = 0;
        this.title = title;
        content = null;
        subTitle = null;
        imageUrl = null;
    }

    /**
     * Only asset URLs are loaded; for any other URL this returns the stored content, possibly
     * null. content is set to "" before opening, so a failed read leaves "" and is not retried.
     */
    public String getContent(Context context) {
        if (content == null && !TextUtils.isEmpty(contentUrl)) {
            if (contentUrl != null && contentUrl.startsWith(FILE_ASSET)) {
                final String name = contentUrl.substring(FILE_ASSET.length());
                InputStream stream = null;
                try {
                    content = "";
                    stream = context.getAssets().open(name);
                    content = Utils.convertStreamToString(stream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public long getId() {
        return id;
    }

    /**
     * A failed load leaves image null, so the next call tries again. The stream is closed in every
     * case.
     */
    public Drawable getImage(Context context) {
        if (image == null && !TextUtils.isEmpty(imageUrl)) {
            if (imageUrl != null && imageUrl.startsWith(FILE_ASSET)) {
                final String name = imageUrl.substring(FILE_ASSET.length());
                InputStream stream = null;
                try {
                    stream = context.getAssets().open(name);
                    image = Drawable.createFromStream(stream, null);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    closeStream(stream);
                }
            }
        }
        return image;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<SpecialEvent> getSpecials() {
        if (specials == null) {
            specials = new ArrayList<SpecialEvent>();
        }
        return specials;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Appends a trailing slash to a non-empty base; null or empty values are stored unchanged.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        if (!TextUtils.isEmpty(baseUrl) && !baseUrl.endsWith("/")) {
            this.baseUrl = this.baseUrl + "/";
        }
    }

    private static void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String buildUrl(String url, String baseUrl) {
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(url)) {
            return url;
        }

        boolean addSlash = false;

        if (!baseUrl.endsWith("/") && !url.startsWith("/")) {
            addSlash = true;
        }

        return baseUrl
                + (addSlash ? "/" : "")
                + url;
    }
}
