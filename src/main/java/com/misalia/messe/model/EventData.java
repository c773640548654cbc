/*
 * Holds one event's listing data and turns it into the sorted, searchable and shareable form the
 * rest of the program uses. An event is built either from a parsed JSONObject or by streaming a
 * JsonReader, and both paths fill the same fields through the setters and the add helpers. Several
 * values live in two forms: a semicolon-joined string paired with a list, contacts as a JSON
 * string paired with parsed objects, and the venue as JSON text paired with a parsed
 * EventLocation. Each getter rebuilds the missing form on first use and caches it. The setters
 * that replace a string clear the matching cached list, so the next read parses the new value
 * again. Comments are read from and written back to FavoriteManager.
 */
package com.misalia.messe.model;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.misalia.messe.manager.FavoriteManager;
import com.misalia.utils.DateTime;
import com.misalia.utils.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventData implements Comparable<EventData>, ISearchFilter {

    /**
     * Selection states stored in mSelectionState. A new event starts at SELECTED_NONE.
     */
    public static final int SELECTED_NONE = 0;
    public static final int SELECTED_ALL = 2;

    public enum Flag {

        /**
         * Each constant owns one bit of mFlags, given by its ordinal. CANCELLED is 1, CHANGED is
         * 2, HIDE_STARTDATE is 4, HIDE_STARTTIME is 8, HIDE_ENDDATE is 16 and HIDE_ENDTIME is 32.
         */
        CANCELLED, CHANGED, HIDE_STARTDATE, HIDE_STARTTIME, HIDE_ENDDATE, HIDE_ENDTIME;

        public int getValue() {
            return 1 << ordinal();
        }
    }

    /**
     * Orders events by title through Utils.compareTextTo. INVERSE swaps the arguments rather than
     * negating the result.
     */
    public static class SortByName implements Comparator<EventData> {

        public static final SortByName DEFAULT = new SortByName(false);
        public static final SortByName INVERSE = new SortByName(true);

        private final boolean inverse;

        private SortByName(boolean inverse) {
            this.inverse = inverse;
        }

        @Override
        public int compare(EventData lhs, EventData rhs) {
            return inverse ? Utils.compareTextTo(rhs.getTitle(), lhs.getTitle()) : Utils.compareTextTo(
                    lhs.getTitle(),
                    rhs.getTitle());
        }
    }

    /**
     * Orders events by the name of their parsed EventLocation when one exists, and otherwise by
     * the plain location string. This can differ from getLocation(), which prefers the venue's
     * location text before its name.
     */
    public static class SortByLocation implements Comparator<EventData> {

        public static final SortByLocation DEFAULT = new SortByLocation(false);
        public static final SortByLocation INVERSE = new SortByLocation(true);

        private final boolean inverse;

        private SortByLocation(boolean inverse) {
            this.inverse = inverse;
        }

        @Override
        public int compare(EventData lhs, EventData rhs) {
            // getEventLocation() may parse the stored venue JSON on this first call, so sorting
            // can trigger that parse.
            String rhsLocation = rhs.getEventLocation() != null ? rhs.getEventLocation().getName() : rhs.getLocation();
            String lhsLocation = lhs.getEventLocation() != null ? lhs.getEventLocation().getName() : lhs.getLocation();
            return inverse ? Utils.compareTextTo(rhsLocation, lhsLocation) : Utils.compareTextTo(
                    lhsLocation,
                    rhsLocation);
        }
    }

    /**
     * Orders events by the start of their first date entry, with title as the tie-breaker. An
     * event with no dates has start time 0 and so sorts first in DEFAULT order.
     */
    public static class SortByTime implements Comparator<EventData> {

        public static final SortByTime DEFAULT = new SortByTime(false);
        public static final SortByTime INVERSE = new SortByTime(true);

        private final boolean inverse;

        private SortByTime(boolean inverse) {
            this.inverse = inverse;
        }

        @SuppressWarnings("UnusedParameters")
        public SortByTime(boolean inverse, Date date) {
            this.inverse = inverse;
        }

        @Override
        public int compare(EventData lhs, EventData rhs) {
            long l = lhs.getStartTime();
            long r = rhs.getStartTime();
            // Compares explicitly instead of subtracting, because subtracting two long timestamps
            // and casting to int could overflow and flip the sign.
            int result = l < r ? -1 : l == r ? 0 : 1;
            if (result == 0) {
                // if time is the same sort by name
                // but do not create dependency on inverse as we are going to invert the entire result anyway
                result = SortByName.DEFAULT.compare(lhs, rhs);
            }
            // Negating the whole result reverses ties as well. For two equal start times with
            // titles "A" and "B", DEFAULT puts "A" first and INVERSE puts "B" first.
            return inverse ? -result : result;
        }
    }

    private String mTitle;
    private String mURL;
    /**
     * Space-separated start values, paired index by index with mEndDates in getDateList().
     */
    private String mStartDates;
    private String mEndDates;
    private String mLocation;
    private String mSubTitle;
    private String mTextHtml;
    private String mLanguage;
    private String mPrice;
    /**
     * mTypes, mCategories, mTargetAudiences, mGenres and mSeries hold the same values as their
     * lists, joined with ';'.
     */
    private String mTypes;
    private String mCategories;
    private String mTargetAudiences;
    private String mGenres;
    private String mSeries;
    /**
     * JSON array text of the contacts, the stored form of mEventContacts.
     */
    private String mContacts;
    /**
     * Bit set of Flag values, read by hasFlag and changed by setFlag.
     */
    private int mFlags;
    private String mIdentifier;
    private String mComment;
    private List<EventStartEnd> mDateList;
    private List<String> mTypeList;
    private List<String> mCategoryList;
    private List<String> mTargetAudienceList;
    private List<String> mGenresList;
    private List<String> mSeriesList;
    private List<EventContactData> mEventContacts;
    /**
     * Upper-cased search text, built once by getSearchString() and then reused.
     */
    private String mSearchString;
    private int mSelectionState = SELECTED_NONE;

    /**
     * The parsed venue and its JSON text. Either can be derived from the other on demand.
     */
    private EventLocation eventLocation;
    private String eventLocationJson;

    /**
     * -1 is the starting value, and the JSON constructor also uses it when the key is absent.
     */
    private int suitableFromAge = -1;

    public EventData() {
    }

    public EventData(String identifier) {
        this();
        mIdentifier = identifier;
    }

    /**
     * getString throws JSONException when id, title, startdate or enddate is missing, so those
     * four keys are required. The other keys fall back to defaults. A missing flag reads as false
     * and clears its bit.
     */
    public EventData(JSONObject eventJson) throws JSONException {
        this();
        mIdentifier = eventJson.getString("id");
        setTitle(eventJson.getString("title"));
        setStartDates(eventJson.getString("startdate"));
        setEndDates(eventJson.getString("enddate"));
        setURL(eventJson.optString("url", ""));
        setLocation(eventJson.optString("location", ""));
        setSubTitle(eventJson.optString("subTitle", ""));
        setTextHtml(eventJson.optString("description", ""));

        setFlag(eventJson.optBoolean("cancelled"), Flag.CANCELLED);
        setFlag(eventJson.optBoolean("changed"), Flag.CHANGED);
        setFlag(eventJson.optBoolean("hide_startdate"), Flag.HIDE_STARTDATE);
        setFlag(eventJson.optBoolean("hide_starttime"), Flag.HIDE_STARTTIME);
        setFlag(eventJson.optBoolean("hide_enddate"), Flag.HIDE_ENDDATE);
        setFlag(eventJson.optBoolean("hide_endtime"), Flag.HIDE_ENDTIME);
        setLanguage(eventJson.optString("language"));
        setPrice(eventJson.optString("price"));
        setSuitableFromAge(eventJson.optInt("suitable_from_age", -1));

        // contacts
        JSONArray contacts = eventJson.optJSONArray("referents");
        // All four contact roles append to the one list returned by getEventContacts(), in this
        // order, and each contact is tagged with its role.
        readContacts(contacts, EventContactData.TYPE_REFERENT);

        contacts = eventJson.optJSONArray("organizers");
        readContacts(contacts, EventContactData.TYPE_ORGANIZER);

        contacts = eventJson.optJSONArray("moderators");
        readContacts(contacts, EventContactData.TYPE_MODERATOR);

        contacts = eventJson.optJSONArray("contributors");
        readContacts(contacts, EventContactData.TYPE_CONTRIBUTOR);

        // types
        JSONArray types = eventJson.optJSONArray("types");
        // A missing array leaves the list null, and the joined string then stays null too.
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                addType(types.optString(i));
            }
        }
        // categories
        JSONArray categories = eventJson.optJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                addCategory(categories.optString(i));
            }
        }
        // Target Audience
        JSONArray targetAudience = eventJson.optJSONArray("targetAudiences");
        if (targetAudience != null) {
            for (int i = 0; i < targetAudience.length(); i++) {
                addTargetAudience(targetAudience.optString(i));
            }
        }
        // Genre
        JSONArray genre = eventJson.optJSONArray("genres");
        if (genre != null) {
            for (int i = 0; i < genre.length(); i++) {
                addGenre(genre.optString(i));
            }
        }
        // Series
        JSONArray series = eventJson.optJSONArray("series");
        if (series != null) {
            for (int i = 0; i < series.length(); i++) {
                addSerie(series.optString(i));
            }
        }
        // event location
        eventLocationJson = eventJson.optString("event_location");
    }

    /**
     * Reads one JSON object from the stream, matching on each key name. The reader must be
     * positioned at the start of an object and is left just past its end.
     */
    public EventData(JsonReader reader) throws IOException {
        this();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                mIdentifier = reader.nextString();
            } else if (name.equals("title")) {
                setTitle(reader.nextString());
            } else if (name.equals("startdate")) {
                setStartDates(reader.nextString());
            } else if (name.equals("enddate")) {
                setEndDates(reader.nextString());
            } else if (name.equals("url")) {
                setURL(reader.nextString());
            } else if (name.equals("location")) {
                setLocation(reader.nextString());
            } else if (name.equals("subTitle")) {
                setSubTitle(reader.nextString());
            } else if (name.equals("description")) {
                setTextHtml(reader.nextString());
            } else if (name.equals("cancelled")) {
                setFlag(reader.nextBoolean(), Flag.CANCELLED);
            } else if (name.equals("changed")) {
                setFlag(reader.nextBoolean(), Flag.CHANGED);
            } else if (name.equals("hide_startdate")) {
                setFlag(reader.nextBoolean(), Flag.HIDE_STARTDATE);
            } else if (name.equals("hide_starttime")) {
                setFlag(reader.nextBoolean(), Flag.HIDE_STARTTIME);
            } else if (name.equals("hide_enddate")) {
                setFlag(reader.nextBoolean(), Flag.HIDE_ENDDATE);
            } else if (name.equals("hide_endtime")) {
                setFlag(reader.nextBoolean(), Flag.HIDE_ENDTIME);
            } else if (name.equals("language")) {
                setLanguage(reader.nextString());
            } else if (name.equals("price")) {
                setPrice(reader.nextString());
            } else if (name.equals("suitable_from_age")) {
                setSuitableFromAge(reader.nextInt());
            } else if (name.equals("referents")) {
                readContacts(reader, EventContactData.TYPE_REFERENT);
            } else if (name.equals("organizers")) {
                readContacts(reader, EventContactData.TYPE_ORGANIZER);
            } else if (name.equals("moderators")) {
                readContacts(reader, EventContactData.TYPE_MODERATOR);
            } else if (name.equals("contributors")) {
                readContacts(reader, EventContactData.TYPE_CONTRIBUTOR);
            } else if (name.equals("types")) {
                readTypes(reader);
            } else if (name.equals("categories")) {
                readCategories(reader);
            } else if (name.equals("targetAudiences")) {
                readTargetAudience(reader);
            } else if (name.equals("event_location")) {
                // Unlike the JSONObject path, this path parses the venue straight away, and
                // eventLocationJson stays null until getEventLocationJson() serializes it.
                eventLocation = EventLocation.fromJSON(reader);
            } else if (name.equals("genres")) {
                readGenres(reader);
            } else if (name.equals("series")) {
                readSeries(reader);
            } else {
                // Unknown keys must still be consumed so that the reader stays aligned on the next
                // name.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * If this runs before getDateList() has parsed mStartDates and mEndDates, the list is created
     * here and getDateList() then returns only the added entries without parsing those strings.
     */
    public void addStartEnd(EventStartEnd date) {
        if (mDateList == null) {
            mDateList = new ArrayList<>();
        }
        mDateList.add(date);
    }

    /**
     * A ';' inside a value becomes ',' so that splitting the joined string on ';' gives back the
     * same entries. For example, after "X" and then "A;B", the list is ["X", "A,B"] and mTypes is
     * "X;A,B". An empty or null value is skipped, but the string is still rebuilt.
     */
    public void addType(String type) {
        if (mTypeList == null) {
            mTypeList = new ArrayList<>();
        }
        if (!TextUtils.isEmpty(type)) {
            mTypeList.add(type.replace(';', ','));
        }
        mTypes = TextUtils.join(";", mTypeList);
    }

    /**
     * Same storage rules as addType, applied to categories.
     */
    public void addCategory(String category) {
        if (mCategoryList == null) {
            mCategoryList = new ArrayList<>();
        }
        if (!TextUtils.isEmpty(category)) {
            mCategoryList.add(category.replace(';', ','));
        }
        mCategories = TextUtils.join(";", mCategoryList);
    }

    /**
     * Same storage rules as addType, applied to target audiences.
     */
    public void addTargetAudience(String targetAudience) {
        if (mTargetAudienceList == null) {
            mTargetAudienceList = new ArrayList<>();
        }
        if (!TextUtils.isEmpty(targetAudience)) {
            mTargetAudienceList.add(targetAudience.replace(';', ','));
        }
        mTargetAudiences = TextUtils.join(";", mTargetAudienceList);
    }

    /**
     * Same storage rules as addType, applied to genres.
     */
    private void addGenre(String genre) {
        if (mGenresList == null) {
            mGenresList = new ArrayList<>();
        }
        if (!TextUtils.isEmpty(genre)) {
            mGenresList.add(genre.replace(';', ','));
        }
        mGenres = TextUtils.join(";", mGenresList);
    }

    /**
     * Same storage rules as addType, applied to series.
     */
    private void addSerie(String serie) {
        if (mSeriesList == null) {
            mSeriesList = new ArrayList<>();
        }
        if (!TextUtils.isEmpty(serie)) {
            mSeriesList.add(serie.replace(';', ','));
        }
        mSeries = TextUtils.join(";", mSeriesList);
    }

    /**
     * The natural order is SortByTime.DEFAULT: by first start time, then by title.
     */
    @Override
    public int compareTo(EventData another) {
        return SortByTime.DEFAULT.compare(this, another);
    }

    /**
     * True if any contact of the given role has a non-empty filter name that is in values. The
     * match is exact and case-sensitive.
     */
    public boolean containsAnyContact(int type, HashSet<String> values) {
        for (EventContactData contact : getEventContacts()) {
            if (contact.getType() == type) {
                String filterName = contact.getFilterName();
                if (!TextUtils.isEmpty(filterName) && values.contains(filterName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the contact's filter name is normalized here, so query must already be in the form
     * Utils.normalizeString produces. The test is a substring match across contacts of every role.
     */
    public boolean containsContact(String query) {
        for (EventContactData contact : getEventContacts()) {
            String filterName = contact.getFilterName();
            if (!TextUtils.isEmpty(filterName) && Utils.normalizeString(filterName).contains(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two events are equal when their identifiers match. TextUtils.equals also treats two null
     * identifiers as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (o instanceof EventData) {
            return TextUtils.equals(((EventData)o).mIdentifier, mIdentifier);
        }
        return false;
    }

    /**
     * Serializes the parsed contacts once and caches the text. It returns null when mEventContacts
     * has never been created.
     */
    public String getContacts() {
        if (mContacts == null) {
            mContacts = contactsToString();
        }
        return mContacts;
    }

    /**
     * Splits both strings on spaces and pairs entries by index, stopping at the shorter array. For
     * start "s1 s2 s3" and end "e1 e2" it builds two entries. It returns null when either string
     * is null or empty.
     */
    public List<EventStartEnd> getDateList() {
        if (mDateList == null) {
            if (mStartDates != null && mStartDates.length() > 0 && mEndDates != null && mEndDates.length() > 0) {
                String[] start = mStartDates.split(" ");
                String[] end = mEndDates.split(" ");
                mDateList = new ArrayList<>();
                for (int i = 0; i < start.length && i < end.length; i++) {
                    EventStartEnd startEnd = new EventStartEnd(start[i], end[i]);
                    mDateList.add(startEnd);
                }
            }
        }
        return mDateList;
    }

    public String getEndDates() {
        return mEndDates;
    }

    /**
     * Never returns null. The contact JSON text is parsed only the first time. If the text is
     * malformed, the stack trace is printed and the contacts parsed before the error are kept.
     */
    public List<EventContactData> getEventContacts() {
        if (mEventContacts == null) {
            mEventContacts = new ArrayList<>();
            try {
                if (mContacts != null) {
                    JSONArray contacts = new JSONArray(mContacts);
                    for (int i = 0; i < contacts.length(); i++) {
                        // fromJson may return null for an entry, and such entries are dropped.
                        EventContactData contact = EventContactData.fromJson(contacts.optJSONObject(i));
                        if (contact != null) {
                            mEventContacts.add(contact);
                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return mEventContacts;
    }

    /**
     * Parses eventLocationJson on first use and keeps the result. setEventLocationJson clears it
     * so the next call parses again.
     */
    public EventLocation getEventLocation() {
        if (eventLocation == null && eventLocationJson != null) {
            eventLocation = EventLocation.fromJSON(new JsonReader(new StringReader(eventLocationJson)));
        }
        return eventLocation;
    }

    /**
     * The reverse of getEventLocation(): it serializes the parsed venue when there is no text yet.
     * If serialization fails, it returns null.
     */
    public String getEventLocationJson() {
        if (eventLocationJson == null && eventLocation != null) {
            try {
                eventLocationJson = eventLocation.toJSON().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return eventLocationJson;
    }

    /**
     * The trimmed location, or "" when there is none, so callers never get null.
     */
    @Override
    public String getFilterName() {
        String location = getLocation();
        return location != null ? location.trim() : "";
    }

    @Override
    public int getCount() {
        return 0;
    }

    /**
     * Widens the int bit set to long.
     */
    public long getFlags() {
        return mFlags;
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    public String getLanguage() {
        return mLanguage;
    }

    /**
     * An explicit setLocation value wins. Otherwise the venue's location text is used, falling
     * back to its name, and the result is cached. It stays null when there is no venue.
     */
    public String getLocation() {
        if (mLocation == null) {
            if (getEventLocation() != null) {
                mLocation = eventLocation.getLocation();
                if (TextUtils.isEmpty(mLocation)) {
                    mLocation = eventLocation.getName();
                }
            }
        }
        return mLocation;
    }

    public String getPrice() {
        return mPrice;
    }

    public int getSelectionState() {
        return mSelectionState;
    }

    /**
     * Builds one line per date ("date - start - end"), then the title, then the venue website and
     * the description, each of the last two preceded by a blank line. With one date and a title
     * only, the result is the date line, a newline, the title and a newline.
     */
    public String getShareText() {
        StringBuilder sharetext = new StringBuilder();
        for (EventStartEnd se : getDateList() != null ? getDateList() : new ArrayList<EventStartEnd>()) {
            String td = DateTime.formatTime(se.getEndTime());
            sharetext.append(String.format(
                    "%s - %s - %s",
                    DateTime.toString(se.getStartTime(), DateTime.DATE_STYLE_DATE_ONLY),
                    DateTime.formatTime(se.getStartTime()),
                    td));
            sharetext.append("\n");
        }
        if (!TextUtils.isEmpty(mTitle)) {
            sharetext.append(mTitle);
            sharetext.append("\n");
        }
        if (getEventLocation() != null && !TextUtils.isEmpty(getEventLocation().getWebsite())) {
            sharetext.append("\n");
            sharetext.append(getEventLocation().getWebsite());
            sharetext.append("\n");
        }
        if (!TextUtils.isEmpty(getTextHtml())) {
            sharetext.append("\n");
            sharetext.append(getTextHtml());
            sharetext.append("\n");
        }
        return sharetext.toString();
    }

    public String getStartDates() {
        return mStartDates;
    }

    /**
     * Returns null when there are no dates, because getStartTime() then returns 0.
     */
    public String getStartDate() {
        long startTime = getStartTime();
        return startTime > 0 ? DateTime.formatDate(startTime) : null;
    }

    /**
     * Uses only the first date entry, and returns 0 when there are none.
     */
    public long getStartTime() {
        List<EventStartEnd> dateList = getDateList();
        if (!Utils.isNullOrEmpty(getDateList())) {
            return dateList.get(0).getStartTime();
        }
        return 0;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public int getSuitableFromAge() {
        return suitableFromAge;
    }

    public String getTextHtml() {
        return mTextHtml;
    }

    /**
     * Never returns null. Each character with code 150 is replaced by '-'.
     */
    public String getTitle() {
        if (mTitle == null) {
            return "";
        }
        return mTitle.replace((char)150, '-');
    }

    /**
     * Builds the list from the joined string on first use. The list from Arrays.asList has a fixed
     * size. It returns null when mTypes is null or empty.
     */
    public List<String> getTypeList() {
        if (mTypeList == null && !TextUtils.isEmpty(mTypes)) {
            mTypeList = Arrays.asList(mTypes.split(";"));
        }
        return mTypeList;
    }

    public String getTypes() {
        return mTypes;
    }
    /**
     * Same lazy split as getTypeList, applied to the category string.
     */
    public List<String> getCategoryList() {
        if (mCategoryList == null && !TextUtils.isEmpty(mCategories)) {
            mCategoryList = Arrays.asList(mCategories.split(";"));
        }
        return mCategoryList;
    }

    public String getCategories() {
        return mCategories;
    }

    /**
     * Same lazy split as getTypeList, applied to the target audience string.
     */
    public List<String> getTargetAudienceList() {
        if (mTargetAudienceList == null && !TextUtils.isEmpty(mTargetAudiences)) {
            mTargetAudienceList = Arrays.asList(mTargetAudiences.split(";"));
        }
        return mTargetAudienceList;
    }

    public String getTargetAudiences() {
        return mTargetAudiences;
    }

    public String getGenres() {
        return mGenres;
    }

    /**
     * Same lazy split as getTypeList, applied to the genre string.
     */
    public List<String> getGenresList() {
        if (mGenresList == null && !TextUtils.isEmpty(mGenres)) {
            mGenresList = Arrays.asList(mGenres.split(";"));
        }
        return mGenresList;
    }

    public String getSeries() {
        return mSeries;
    }

    /**
     * Same lazy split as getTypeList, applied to the series string.
     */
    public List<String> getSeriesList() {
        if (mSeriesList == null && !TextUtils.isEmpty(mSeries)) {
            mSeriesList = Arrays.asList(mSeries.split(";"));
        }
        return mSeriesList;
    }

    public String getURL() {
        return mURL;
    }

    /**
     * For example, with mFlags 5 (CANCELLED and HIDE_STARTDATE), hasFlag(CANCELLED) is true and
     * hasFlag(CHANGED) is false.
     */
    public boolean hasFlag(Flag flag) {
        return (mFlags & flag.getValue()) != 0;
    }

    /**
     * Uses the identifier, so it agrees with equals().
     */
    @Override
    public int hashCode() {
        return mIdentifier.hashCode();
    }

    public void setContacts(String contacts) {
        mContacts = contacts;
    }

    /**
     * Clearing mDateList makes getDateList() pair the new value with the start dates on its next
     * call.
     */
    public void setEndDates(String endDates) {
        mEndDates = endDates;
        mDateList = null;
    }

    /**
     * Clears the parsed venue so that getEventLocation() parses the new text.
     */
    public void setEventLocationJson(String eventLocationJson) {
        eventLocation = null;
        this.eventLocationJson = eventLocationJson;
    }

    /**
     * Sets or clears only this flag's bit. From 5, setFlag(false, CANCELLED) leaves 4.
     */
    public void setFlag(boolean set, Flag flag) {
        int value = flag.getValue();
        if (set) {
            mFlags = mFlags | value;
        } else {
            mFlags = mFlags & ~value;
        }
    }

    @SuppressWarnings("unused")
    public void setFlags(int flags) {
        mFlags = flags;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    public void setSelectState(int selectState) {
        mSelectionState = selectState;
    }

    /**
     * Clearing mDateList makes getDateList() pair the new value with the end dates on its next
     * call.
     */
    public void setStartDates(String startDates) {
        mStartDates = startDates;
        mDateList = null;
    }

    public void setSubTitle(String subTitle) {
        mSubTitle = subTitle;
    }

    public void setSuitableFromAge(int suitableFromAge) {
        this.suitableFromAge = suitableFromAge;
    }

    public void setTextHtml(String textHtml) {
        mTextHtml = textHtml;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Clearing mTypeList makes getTypeList() split the new string on its next call. The other list
     * setters below follow the same pattern.
     */
    public void setTypes(String types) {
        mTypes = types;
        mTypeList = null;
    }
    public void setCategories(String categories) {
        mCategories = categories;
        mCategoryList = null;
    }

    public void setTargetAudience(String targetAudiences) {
        mTargetAudiences = targetAudiences;
        mTargetAudienceList = null;
    }

    public void setGenres(String genres) {
        mGenres = genres;
        mGenresList = null;
    }

    public void setSeries(String series) {
        mSeries = series;
        mSeriesList = null;
    }

    public void setURL(String url) {
        mURL = url;
    }

    /**
     * Returns the cached search text, so its content follows getSearchString().
     */
    @Override
    public String toString() {
        return getSearchString();
    }

    /**
     * Writes every contact into one JSON array. It returns null if no contact list exists or if
     * writing fails.
     */
    private String contactsToString() {
        if (mEventContacts != null) {
            StringWriter out = new StringWriter();
            JsonWriter writer = new JsonWriter(out);
            try {
                writer.beginArray();
                for (EventContactData contact : mEventContacts) {
                    contact.toJSON(writer);
                }
                writer.endArray();
                return out.toString();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Both the identifier and the title must be non-empty. getTitle() turns a null title into "",
     * so a null title fails this check.
     */
    private boolean isValid() {
        return !TextUtils.isEmpty(getIdentifier()) && !TextUtils.isEmpty(getTitle());
    }

    /**
     * A null or empty array adds nothing. Each contact gets the given role before it is appended.
     */
    private void readContacts(JSONArray array, int type) {
        List<EventContactData> contacts = getEventContacts();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                EventContactData contact = EventContactData.fromJson(array.optJSONObject(i));
                if (contact != null) {
                    contact.setType(type);
                    contacts.add(contact);
                }
            }
        }
    }

    /**
     * The reader must be positioned at an array. On an IOException the stack trace is printed, and
     * the contacts read so far stay in the list.
     */
    private void readContacts(JsonReader reader, int type) {
        List<EventContactData> contacts = getEventContacts();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                EventContactData contact = EventContactData.fromJson(reader);
                if (contact != null) {
                    contact.setType(type);
                    contacts.add(contact);
                }
            }
            reader.endArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null entry is consumed with nextNull() so that the reader moves on. Each string goes
     * through addType, so ';' is replaced and empty strings are skipped.
     */
    private void readTypes(JsonReader reader) {
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    addType(reader.nextString());
                }
            }
            reader.endArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Same reading rules as readTypes, passing each string to addCategory.
     */
    private void readCategories(JsonReader reader) {
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    addCategory(reader.nextString());
                }
            }
            reader.endArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same reading rules as readTypes, passing each string to addTargetAudience.
     */
    private void readTargetAudience(JsonReader reader) {
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    addTargetAudience(reader.nextString());
                }
            }
            reader.endArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same reading rules as readTypes, passing each string to addGenre.
     */
    private void readGenres(JsonReader reader) {
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    addGenre(reader.nextString());
                }
            }
            reader.endArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same reading rules as readTypes, passing each string to addSerie.
     */
    private void readSeries(JsonReader reader) {
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    addSerie(reader.nextString());
                }
            }
            reader.endArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Concatenates the title, location, venue JSON, categories, types, target audiences,
     * description, genres and series, upper-cased with Locale.US and separated by spaces. It is
     * built once, so setter calls made afterwards do not change the cached text.
     */
    public String getSearchString() {
        if (mSearchString == null) {
            mSearchString = getTitle().toUpperCase(Locale.US);
            if (!TextUtils.isEmpty(getLocation())) {
                mSearchString += " " + getLocation().toUpperCase(Locale.US);
            }
            // search in the location
            if (!TextUtils.isEmpty(getEventLocationJson())) {
                mSearchString += " " + getEventLocationJson().toUpperCase(Locale.US);
            }
            // search in the categories
            if (!TextUtils.isEmpty(mCategories)) {
                mSearchString += " " + mCategories.toUpperCase(Locale.US);
            }
            // search in the types
            if (!TextUtils.isEmpty(mTypes)) {
                mSearchString += " " + mTypes.toUpperCase(Locale.US);
            }
            // search in the target audiences
            if (!TextUtils.isEmpty(mTargetAudiences)) {
                mSearchString += " " + mTargetAudiences.toUpperCase(Locale.US);
            }
            // search in the html text
            if (!TextUtils.isEmpty(mTextHtml)) {
                mSearchString += " " + mTextHtml.toUpperCase(Locale.US);
            }
            // search in genres
            if (!TextUtils.isEmpty(mGenres)) {
                mSearchString += " " + mGenres.toUpperCase(Locale.US);
            }
            // search in series
            if (!TextUtils.isEmpty(mSeries)) {
                mSearchString += " " + mSeries.toUpperCase(Locale.US);
            }

        }
        return mSearchString;
    }

    /**
     * Returns null when json is null or lacks "id" or "title". It also returns null when a
     * required date key is missing, because the constructor's JSONException is caught here.
     */
    public static EventData fromJson(JSONObject json) {
        if (json != null && json.has("id") && json.has("title")) {
            try {
                return new EventData(json);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The object is consumed from the reader even when the event fails isValid(). In that case, or
     * on an IOException, it returns null.
     */
    public static EventData fromJson(JsonReader reader) {
        try {
            EventData event = new EventData(reader);
            if (event.isValid()) {
                return event;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the comment from the stored favorite on first use. It stays null for an event that is
     * not a favorite.
     */
    public String getComment() {
        if (mComment == null) {
            if (FavoriteManager.getInstance().isFavorite(this)) {
                mComment = FavoriteManager.getInstance().getFavorite(this).getComment();
            }
        }
        return mComment;
    }

    /**
     * Only a changed comment is stored. For a favorite event, the event is passed to addFavorite
     * again so the manager gets the new comment.
     */
    public void setComment(String comment) {
        if (!TextUtils.equals(comment, mComment)) {
            mComment = comment;
            if (FavoriteManager.getInstance().isFavorite(this)) {
                // update the comment
                FavoriteManager.getInstance().addFavorite(this);
            }
        }
    }

    /**
     * After this, the next getComment() reloads the comment from FavoriteManager.
     */
    public void clearComment() {
        if (mComment != null) {
            mComment = null;
        }
    }

}
