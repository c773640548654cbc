/*
 * Wraps one fair's event JSON object, copying its fields into typed values once in the constructor
 * and keeping the raw object for getJson. Start and end dates are parsed as day.month.year in UTC
 * and are left null when missing or malformed. The text fields and the ticket array are read with
 * getString and getJSONArray, which throw JSONException when a key is missing, so such a fair
 * fails to build. The nested comparators order fairs by start date or by title, each with a
 * DEFAULT ascending and an INVERSE descending instance.
 */
package com.misalia.messe.model;

import com.misalia.utils.DateTime;
import com.misalia.utils.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FairData {
    private final String mCycle;
    private final String mIdentifier;
    private final JSONObject mJson;
    private final String mLocation;
    private final String mLogoUrl;
    private final String mOfferFocus;
    private final List<String> mOpeningHours;
    private final List<String> mOrganizers;
    private final String mPortalUrl;
    private final String mStructureDataUrl;
    private final String mSubTitle;
    private final List<FairTicket> mTickets;
    private final String mTitle;
    private Date   mStart;
    private Date   mEnd;
    private int    mYear;

    public FairData(JSONObject json, String id) throws JSONException {
        // A single formatter is created here and reused for both dates.
        SimpleDateFormat fmt = DateTime.createDateFormatter("dd.MM.yyyy");
        mJson = json;
        mIdentifier = id;

        // Any failure, whether a missing key or text not in dd.MM.yyyy form, is caught and leaves
        // the date null rather than failing the whole fair.
        try {
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            mStart = fmt.parse(json.getString("event_start"));
        } catch (Exception e) {
            mStart = null;
        }
        try {
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            mEnd = fmt.parse(json.getString("event_end"));
        } catch (Exception e) {
            mEnd = null;
        }

        // Each "<br />" becomes a blank line, every hyphen is removed and any literal "null" text
        // is dropped; for example, "Food<br />Drink-Ware" becomes "Food\n\nDrinkWare".
        mOfferFocus = json.getString("event_offer_focus").replace("<br />", "\n\n").replace("-", "").replace("null", "");
        mTitle = json.getString("event_title");
        mSubTitle = json.getString("event_sub_title");
        mLocation = json.getString("event_location");
        mCycle = json.getString("event_cycle");
        mLogoUrl = json.getString("event_url_logo");
        mPortalUrl = json.getString("event_url_portal");
        mStructureDataUrl = json.getString("event_url_structure_data");

        mOpeningHours = JSON.getStringArrayList(json, "event_opening_hours");
        mOrganizers = JSON.getStringArrayList(json, "event_organizers");

        mTickets = new ArrayList<>();
        // Every element of "event_tickets" must be an object; a non-object element, or a ticket
        // missing a required key, throws out of this constructor.
        JSONArray ja = json.getJSONArray("event_tickets");
        JSONObject jo;
        for (int x = 0; x < ja.length(); x++) {
            jo = ja.getJSONObject(x);
            mTickets.add(new FairTicket(jo));
        }

        // mYear stays 0 when no start date was parsed. Otherwise it comes from a Calendar in
        // UTC, matching the zone the dates were parsed in.
        if (mStart != null) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(mStart);
            mYear = cal.get(Calendar.YEAR);
        }
    }

    public String getCycle() {
        return mCycle;
    }

    public Date getEnd() {
        return mEnd;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public JSONObject getJson() {
        return mJson;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getLogoUrl() {
        return mLogoUrl;
    }

    public String getOfferFocus() {
        return mOfferFocus;
    }

    public List<String> getOpeningHours() {
        return mOpeningHours;
    }

    public List<String> getOrganizers() {
        return mOrganizers;
    }

    public String getPortalUrl() {
        return mPortalUrl;
    }

    public Date getStart() {
        return mStart;
    }

    public String getStructureDataUrl() {
        return mStructureDataUrl;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public List<FairTicket> getTickets() {
        return mTickets;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getYear() {
        return mYear;
    }

    /**
     * Compares getStart() values directly, so both fairs need a parsed start date.
     */
    public static class SortByDate implements Comparator<FairData> {
        private final boolean inverse;
        public static final SortByDate DEFAULT = new SortByDate(false);
        public static final SortByDate INVERSE = new SortByDate(true);

        private SortByDate(boolean inverse) {
            this.inverse = inverse;
        }

        @Override
        public int compare(FairData lhs, FairData rhs) {
            return inverse ? rhs.getStart().compareTo(lhs.getStart()) : lhs.getStart().compareTo(rhs.getStart());
        }
    }

    /**
     * Uses String.compareTo, which is case-sensitive and orders by character code, so "Zoo" sorts
     * before "apple".
     */
    public static class SortByName implements Comparator<FairData> {
        private final boolean inverse;
        public static final SortByName DEFAULT = new SortByName(false);
        public static final SortByName INVERSE = new SortByName(true);

        private SortByName(boolean b) { inverse = b; }

        @Override
        public int compare(FairData lhs, FairData rhs) {
            return inverse ? rhs.getTitle().compareTo(lhs.getTitle()) : lhs.getTitle().compareTo(rhs.getTitle());
        }
    }

}
