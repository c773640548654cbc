/*
 * Builds the list of other fair apps to offer from a configuration JSON object. The public static
 * parse walks the "app_fairs" array and hands each object to the private parse. That method
 * constructs a FairApplication and keeps it only when it is enabled and its fair id differs from
 * this app's own configured id. The survivors are then sorted by display name. Instances compare
 * and hash by that fair id, and goToAppStore opens the stored store URL.
 */
package com.misalia.messe.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.utils.JSON;
import com.misalia.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FairApplication {

    /**
     * Orders by display name through Utils.compareTextTo; the INVERSE instance swaps the arguments
     * to give descending instead of ascending order.
     */
    public static class SortByName implements Comparator<FairApplication> {
        private final boolean inverse;
        public static final SortByName DEFAULT = new SortByName(false);
        public static final SortByName INVERSE = new SortByName(true);

        /**
         * Private, so callers use the shared DEFAULT and INVERSE instances.
         */
        private SortByName(boolean b) { inverse = b; }

        @Override
        public int compare(FairApplication lhs, FairApplication rhs) {
            return inverse ? Utils.compareTextTo(rhs.getDisplayName(), lhs.getDisplayName())
                           : Utils.compareTextTo(lhs.getDisplayName(), rhs.getDisplayName());
        }
    }

    /**
     * Returns an empty list, never null, when "app_fairs" is missing. Array entries that are not
     * objects are skipped, and the result comes back sorted by name ascending.
     */
    public static List<FairApplication> parse(JSONObject json) {
        List<FairApplication> result = new ArrayList<>();
        JSONArray jfairs = json.optJSONArray("app_fairs");
        if (jfairs == null) {
            return result;
        }
        JSONObject jfair;
        for (int i = 0; i < jfairs.length(); i++) {

            jfair = jfairs.optJSONObject(i);
            if (jfair == null) {
                continue;
            }

            parse(result, jfair);

        }
        Collections.sort(result, SortByName.DEFAULT);
        return result;
    }

    /**
     * A fair whose constructor throws JSONException is logged and left out, so one bad entry
     * doesn't stop the rest. The comparison with R.string.config_id drops the entry that describes
     * this app itself.
     */
    private static void parse(List<FairApplication> fairs, JSONObject json) {
        try {
            FairApplication fair = new FairApplication(json);
            String configFair = MesseLeipzigApp.getInstance().getString(R.string.config_id);
            if (fair.isEnabled() && !fair.getConfigId().equals(configFair)) {
                fairs.add(fair);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static final String CFG_FAIR_APP_ENABLED = "app_enabled";
    private static final String CFG_FAIR_APP_ICON = "app_icon";
    private static final String CFG_FAIR_APP_ICON_HD = "app_icon_hd";
    private static final String CFG_FAIR_APP_NAME = "app_name";
    private static final String CFG_FAIR_APP_STORE_URL = "url_google_play_store";
    private static final String CFG_FAIR_NAME = "fair";

    private final String mConfigId;
    private final boolean mAppEnabled;
    private final String mAppName;
    private final String mAppStoreUrl;
    private       String mAppIconUrl;

    /**
     * "app_enabled" counts as enabled only when its text is exactly "1", with "0" passed as
     * fallback, so values such as "true" or "2" mean disabled.
     */
    public FairApplication(JSONObject json) throws JSONException {
        mConfigId = JSON.getString(json, CFG_FAIR_NAME);
        mAppEnabled = JSON.getString(json, CFG_FAIR_APP_ENABLED, "0").equals("1");
        mAppName = JSON.getString(json, CFG_FAIR_APP_NAME);
        mAppStoreUrl = JSON.getString(json, CFG_FAIR_APP_STORE_URL);
        mAppIconUrl = JSON.getString(json, CFG_FAIR_APP_ICON);
        // On high-resolution screens the HD icon URL is used, with the standard icon URL passed as
        // its fallback.
        if (MesseLeipzigApp.supportsHighResolution()) {
            mAppIconUrl = JSON.getString(json, CFG_FAIR_APP_ICON_HD, mAppIconUrl);
        }
    }

    /**
     * Overload used by equals(Object): two apps are equal when their fair ids match, whatever
     * their names, icons or URLs.
     */
    public boolean equals(FairApplication app) {
        if (app == null) {
            return false;
        }
        if (app == this) {
            return true;
        }
        return app.mConfigId.equals(mConfigId);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof FairApplication)) {
            return false;
        }
        return equals((FairApplication) o);
    }

    public String getAppStoreUri() {
        return mAppStoreUrl;
    }

    public String getConfigId() {
        return mConfigId;
    }

    public String getDisplayName() {
        return mAppName;
    }

    public String getIconUrl() {
        return mAppIconUrl;
    }

    /**
     * Fires an ACTION_VIEW intent on the stored store URL, letting the system choose the handler
     * for it.
     */
    public void goToAppStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mAppStoreUrl));
        context.startActivity(intent);
    }

    /**
     * Hashes the fair id alone, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return mConfigId.hashCode();
    }

    public boolean isEnabled() {
        return mAppEnabled;
    }

    public String getDescription() {
        return "Sample Trade Fair";
    }
}
