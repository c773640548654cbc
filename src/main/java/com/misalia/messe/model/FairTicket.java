/*
 * Turns one ticket JSON object into its type, cash price and e-shop price, and precomputes a
 * display string showing the price for each sales channel.
 */
package com.misalia.messe.model;

import android.text.TextUtils;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.utils.JSON;

import org.json.JSONException;
import org.json.JSONObject;

public class FairTicket {
    /**
     * Read from the app resources when the class is first loaded, so the application instance must
     * exist before any ticket is built.
     */
    private static final String PRE_SALE_INFO = MesseLeipzigApp.getInstance().getString(R.string.FairInfo_PriceEShop);
    private final String mCash;
    private final String mEShop;
    private final String mPrice;
    private final String mType;

    public FairTicket(JSONObject json) throws JSONException {
        // "type", "cash" and "eshop" are required. "&amp;" is turned back into "&".
        mType = JSON.getString(json, "type").replace("&amp;", "&");
        mCash = JSON.getString(json, "cash").replace("&amp;", "&");
        mEShop = JSON.getString(json, "eshop").replace("&amp;", "&");
        mPrice = createPrice();
    }

    public String getCash() {
        return mCash;
    }

    public String getEShop() {
        return mEShop;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getType() {
        return mType;
    }

    /**
     * Cash "12" and e-shop "10" give "12 €" and then, on a new line, the pre-sale label followed
     * by "10 €". An empty part is left out together with its line break, and when both are empty
     * the result is "". This runs last in the constructor because it reads mCash and mEShop.
     */
    private String createPrice() {
        StringBuilder sb = new StringBuilder(50);
        if (!TextUtils.isEmpty(mCash)) {
            sb.append(String.format("%s \u20ac", mCash));
        }
        if (!TextUtils.isEmpty(mEShop)) {
            if (sb.length() != 0) {
                sb.append("\n");
            }
            sb.append(String.format("%s %s \u20ac", PRE_SALE_INFO, mEShop));
        }
        return sb.toString();
    }
}
