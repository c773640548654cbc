/*
 * Holds one exhibitor's data, filled in two stages: the JsonReader constructor streams the
 * list-level fields (identity, name, booths, product and brand ids, contact fields), and
 * setDetails later supplies a details object that overwrites contact fields and is kept for lazy
 * parsing of contacts and events. Address, location, country name and comment are built on first
 * access and cached until a setter or parseDetails resets them. The removeNeedless methods and
 * updateTrademarks prune or resolve stored ids against shared lookup maps. Equality and hashing
 * use the identifier only, and the nested comparators give name, hall and subfair orderings, each
 * with an inverse switch.
 */
package com.misalia.messe.model;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import com.misalia.messe.manager.FavoriteManager;
import com.misalia.utils.DateTime;
import com.misalia.utils.JSON;
import com.misalia.utils.Utils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExhibitorMainData implements Comparable<ExhibitorMainData> {

	// MAIN DATA
	private long mIdentifier;
	/**
	 * Set only through setHallHeader; the JSON constructor never touches it.
	 */
	private boolean mHallHeader = false;
	private String mName;
	private ArrayList<String> mProductCategoryKeys;
	private ArrayList<Long> mProductInfoIds;
	private ArrayList<Hall> mHalls;
	private ArrayList<String> mSubfairs;
	private boolean mIsPremium;
	private ArrayList<String> mTags;
	private ArrayList<String> mSynonyms;
	/**
	 * Brand ids kept as strings so they can be looked up directly as keys of the trademark map in
	 * updateTrademarks.
	 */
	private ArrayList<String> mTrademarkIds;
	private String mCountryCode;
	private String mLang;
	private long mMainExhibitorId;
	private boolean mMainExhibitor;

	// for information from different tables
	private LinkedHashMap<String, TrademarkData> mTrademarks;
	private boolean mHasTrademarks;
	private boolean mHasWordmarks;
	
	// DETAILS
	private boolean mIsDetailLoaded;
	/**
	 * Raw details object kept after setDetails so that contacts and events can be parsed lazily;
	 * non-null here is what isFirstTimeLoaded reports.
	 */
	private JSONObject mDetailsJson;
	private String mCountryName;
	private String mAddress1;
	private String mAddress2;
	private String mPostCodeCity;
	private String mPhone1;
	private String mPhone2;
	private String mFax1;
	private String mFax2;
	private String mMobile;
	private String mEmail;
	private String mWebsite;
	private String mLogoUrl;
	private String mCity;
	
	private Profile mProfile;
	private BusinessData mBusinessData;
	private List<ContactPersonData> mContactPersons;
	private Map<Date, List<JSONObject>> mEventMap;
	private JSONArray mDownloadJson;
	private JSONArray mNewsJson;
	private boolean mHasDownload;
	
	private boolean mWebsiteClickable;
	private boolean mEmailClickable;
	private boolean mPhoneClickable;
	
	// CALCULATED
	private String mComment;
	/**
	 * mLocation and mAddress are caches built by their getters and reset to null by setCity,
	 * setCountryName and parseDetails.
	 */
	private String mLocation;
	private String mAddress;
	private String mFairId;
	
	public ExhibitorMainData() {
		mProductCategoryKeys = new ArrayList<String>();
		mProductInfoIds = new ArrayList<Long>();
		mHalls = new ArrayList<Hall>();
		mSubfairs = new ArrayList<String>();
		mTags = new ArrayList<String>();
		mSynonyms = new ArrayList<String>();
		mTrademarkIds = new ArrayList<String>();
	}
	
	public ExhibitorMainData(long id, String name){
		this();
		mIdentifier = id;
		mName = name;
	}
	
	/**
	 * Resetting to null makes the next getComment reload the text from FavoriteManager.
	 */
	public void clearComment(){
		if(mComment != null){
			mComment = null;
		}
	}
	
	@Override
	public int compareTo(ExhibitorMainData another) {
		// A null name sorts before any other name; only the left-hand null is checked first, so
		// two null names give -1.
		if(mName == null){
			return -1;
		}
		if(another.mName == null){
			return 1;
		}
		return mName.compareTo(another.mName);
	}

	/**
	 * Joins the non-empty parts on first call and caches the result. Example: address1 "A",
	 * zip_code_city "12345", city "Town", country "X" gives "A\n12345 Town\nX". The country field
	 * is read directly, so a name that getCountryName derives from the code is included only if it
	 * was derived before this cache was built.
	 */
	public String getAddress() {
		if(mAddress == null){
			StringBuilder sb = new StringBuilder();
			
			if(!TextUtils.isEmpty(mAddress1)){
				sb.append(mAddress1 + "\n");
			}
			if(!TextUtils.isEmpty(mAddress2)){
				sb.append(mAddress2 + "\n");
			}
			if(!TextUtils.isEmpty(mPostCodeCity)){
				sb.append(mPostCodeCity + " ");
			}
			if(!TextUtils.isEmpty(mCity)){
				sb.append(mCity);
			}
			if(!TextUtils.isEmpty(mCountryName)){
				if(sb.length() != 0){
					sb.append("\n");
				}
				sb.append(mCountryName);
			}
			mAddress = sb.toString();
		}
		return mAddress;
	}
	
	public BusinessData getBusinessData() {
		return mBusinessData;
	}
	
	public String getCity() {
		return mCity;
	}

	public String getComment() {
		// Only favorites have a stored comment; for others this keeps returning null.
		if(mComment == null && FavoriteManager.getInstance().isFavorite(this)){
			mComment = FavoriteManager.getInstance().getFavorite(this).getComment();
		}
		return mComment;
	}
	
	/**
	 * Built once from the "contacts" array of the details object and cached; returns null while no
	 * details have been set, and an empty list when the array is absent. Later setDetails calls do
	 * not rebuild it.
	 */
	public List<ContactPersonData> getContactPersons() {
		if(mContactPersons == null){
			if(mDetailsJson != null){
				JSONArray arr = mDetailsJson.optJSONArray("contacts");
				mContactPersons = new ArrayList<ContactPersonData>();
				if(null != arr){
					for(int i = 0; i <= arr.length(); i++){
						JSONObject json = arr.optJSONObject(i);
						// optJSONObject returns null for non-object or out-of-range entries, which
						// are skipped here.
						if(null != json){
							ContactPersonData personData = new ContactPersonData(json);
							mContactPersons.add(personData);
						}
					}
				}
			}
		}
		return mContactPersons;
	}

	public String getCountryCode() {
		return mCountryCode;
	}
	
	/**
	 * Derives a display name from the country code in the default locale when no name was set; an
	 * empty string is cached when no code exists, so the derivation is not retried.
	 */
	public String getCountryName() {
		if(mCountryName == null){
			if(!TextUtils.isEmpty(mCountryCode)){
				mCountryName = new Locale("", mCountryCode).getDisplayCountry();
			}
			
			if(mCountryName == null){
				mCountryName = "";
			}
		}
		return mCountryName;
	}

	public JSONArray getDownloads() {
		return mDownloadJson;
	}

	public String getEmail() {
		return mEmail;
	}

	/**
	 * Groups the "exh_activities" entries by their day, parsed with the pattern dd.MM.yyyy, and
	 * caches the map. It stays null while no details are set; entries with an empty "date" are
	 * left out. HashMap keys carry no date order, so callers must sort them themselves.
	 */
	public Map<Date, List<JSONObject>> getEvents() {
		if(mEventMap == null){
			if(mDetailsJson != null){
				mEventMap = new HashMap<Date, List<JSONObject>>();
				
				JSONArray arr = mDetailsJson.optJSONArray("exh_activities");
				if(null == arr){
					return mEventMap;
				}
				DateFormat dateFormat = DateTime.createDateFormatter("dd.MM.yyyy");
				for(int i = 0; i <= arr.length(); i++){
					JSONObject json = arr.optJSONObject(i);
					if(null != json){
						if(JSON.getString(json, "date").length() == 0){
							continue;
						}
						Date date = null;
						try {
							date = dateFormat.parse(JSON.getString(json, "date"));
						} catch ( ParseException e) {
							e.printStackTrace();
						}
						
						List<JSONObject> events = mEventMap.get(date);
						if(events == null){
							events = new ArrayList<JSONObject>();
							mEventMap.put(date, events);
						}
						events.add(json);
					}
				}
			}
		}
		return mEventMap;
	}

	public String getFax1() {
		return mFax1;
	}

	public String getFax2() {
		return mFax2;
	}
	
	public boolean getHallHeader() {
		return mHallHeader;
	}

	public List<Hall> getHalls() {
		return mHalls;
	}

	public long getIdentifier() {
		return mIdentifier;
	}

	public String getLang() {
		return mLang;
	}
	
	/**
	 * Joins city and country name with ", " and caches it, e.g. city "Town", country "X" gives
	 * "Town, X"; either part alone is returned without the separator.
	 */
	public String getLocation() {
		if(mLocation == null){
			StringBuilder sb = new StringBuilder();
			if(!TextUtils.isEmpty(mCity)){
				sb.append(mCity);
			}
			if(!TextUtils.isEmpty(mCountryName)){
				if(sb.length() != 0){
					sb.append(", ");
				}
				sb.append(mCountryName);
			}
			mLocation = sb.toString();
		}
		return mLocation;
	}

	public String getLogoUrl() {
		return mLogoUrl;
	}

	public long getMainExhibitorId() {
		return mMainExhibitorId;
	}
	
	public String getMobile() {
		return mMobile;
	}

	public String getName() {
		// Never returns null, which lets the comparators call compareTextTo without null checks.
		return mName != null ? mName : "";
	}

	public JSONArray getNews() {
		return mNewsJson;
	}

	public String getPhone1() {
		return mPhone1;
	}

	public String getPhone2() {
		return mPhone2;
	}

	public ArrayList<String> getProductCategoryKeys() {
		return mProductCategoryKeys;
	}

	public ArrayList<Long> getProductInfoIds() {
		return mProductInfoIds;
	}

	public Profile getProfile() {
		return mProfile;
	}
	
	public List<String> getSubfairs() {
		return mSubfairs;
	}

	public List<String> getSynonyms() {
		return mSynonyms;
	}
	
	public List<String> getTags() {
		return mTags;
	}
	
	/**
	 * Returns an empty map until updateTrademarks has filled it.
	 */
	public LinkedHashMap<String, TrademarkData> getTrademarks() {
		if(mTrademarks == null){
			mTrademarks = new LinkedHashMap<String, TrademarkData>();
		}
		return mTrademarks;
	}
	
	public String getWebsite() {
		return mWebsite;
	}

	public boolean hasDownload() {
		return mHasDownload;
	}
	
	public boolean hasTrademarks() {
		return mHasTrademarks;
	}

	public boolean hasWordmarks() {
		return mHasWordmarks;
	}

	public boolean isDetailLoaded() {
		return mIsDetailLoaded;
	}

	public boolean isEmailClickable() {
		return mEmailClickable;
	}
	
	/**
	 * Differs from isDetailLoaded: this one turns true as soon as setDetails stored a details
	 * object, while mIsDetailLoaded is only changed through setDetailLoaded.
	 */
	public boolean isFirstTimeLoaded() {
		return mDetailsJson != null;
	}
	
	public boolean isMainExhibitor() {
		return mMainExhibitor;
	}

	public boolean isPhoneClickable() {
		return mPhoneClickable;
	}

	public boolean isPremium() {
		return mIsPremium;
	}

	public boolean isValid(){
		// fromJson uses this to reject objects whose stream lacked an id or a non-empty name.
		return mIdentifier != 0 && !TextUtils.isEmpty(mName);
	}
	
	public boolean isWebsiteClickable() {
		return mWebsiteClickable;
	}
	
	public void refresh() {
		// An empty string, unlike null, keeps getComment from reloading the comment from
		// FavoriteManager.
		this.mComment = "";
	}

	/**
	 * Keeps only keys present in the given category map, e.g. keys [1, 2, 3] against a map holding
	 * 1 and 3 leave [1, 3]; the iterator's remove avoids a concurrent-modification failure while
	 * pruning.
	 */
	public void removeNeedlessProductCategories(LinkedHashMap<String, ProductCategoryData> allCategoryData) {
		Iterator<String> iterator = mProductCategoryKeys.iterator();
		while(iterator.hasNext()){
			if(!allCategoryData.containsKey(iterator.next())){
				iterator.remove();
			}
		}
	}

	/**
	 * Same pruning as for categories, on product ids against the product info map.
	 */
	public void removeNeedlessProductInfos(LinkedHashMap<Long, ProductInfoData> allProductInfoData) {
		Iterator<Long> iterator = mProductInfoIds.iterator();
		while(iterator.hasNext()){
			if(!allProductInfoData.containsKey(iterator.next())){
				iterator.remove();
			}
		}
	}

	public void setCity(String city){
		this.mCity = city;
		// Dropping both caches makes the next getAddress and getLocation include the new city.
		mAddress = null;
		mLocation = null;
	}
	
	public void setComment(String comment) {
		// TextUtils.equals treats two nulls as equal, so writing the same value twice does
		// nothing. The new comment is handed to FavoriteManager only when this exhibitor is
		// already a favorite; otherwise it lives only in this object.
		if(!TextUtils.equals(comment, this.mComment)){
			this.mComment = comment;
			if(FavoriteManager.getInstance().isFavorite(this)){
				FavoriteManager.getInstance().addFavorite(this);
			}
		}
	}
	
	public void setCountryCode(String countryCode) {
		this.mCountryCode = countryCode;
	}

	public void setCountryName(String countryName) {
		this.mCountryName = countryName;
		mAddress = null;
		mLocation = null;
	}

	public void setDetailLoaded(boolean isLoaded) {
		this.mIsDetailLoaded = isLoaded;
	}

	/**
	 * The object must be stored before parsing so the lazy getters for contacts and events can
	 * read it afterwards.
	 */
	public void setDetails(JSONObject details) {
		mDetailsJson = details;
		parseDetails(details);
	}

	public void setDownloads(JSONObject downloads) {
		// Only the "exh_downloads" array of the wrapper is kept; hasDownload is decided separately
		// from the details object.
		mDownloadJson = downloads.optJSONArray("exh_downloads");
	}

	public void setHallHeader(boolean mIsHallHeader) {
		this.mHallHeader = mIsHallHeader;
	}

	public void setHasTrademarks(boolean hasTrademarks) {
		this.mHasTrademarks = hasTrademarks;
	}

	public void setHasWordmarks(boolean hasWordmarks) {
		this.mHasWordmarks = hasWordmarks;
	}

	public void setIdentifier(long identifier) {
		this.mIdentifier = identifier;
	}

	public void setLogoUrl(String logoUrl) {
		this.mLogoUrl = logoUrl;
	}
	
	public void setMainExhibitor(boolean isMainExhibitor) {
		this.mMainExhibitor = isMainExhibitor;
	}

	public void setMainExhibitorId(long mainExhibitorId) {
		this.mMainExhibitorId = mainExhibitorId;
	}

	public void setName(String name) {
		this.mName = name;
		// A normalized form of names that Utils flags as containing special characters is added to
		// the synonyms, so searches can match it; each such call adds another entry.
		if(Utils.containsSpecialChar(name)){
			mSynonyms.add(Utils.normalizeString(name));
		}
	}
	
	public void setNews(JSONObject news) {
		mNewsJson = news.optJSONArray("exh_news");
	}
	
	public void setPremium(boolean premium){
		this.mIsPremium = premium;
	}

	/**
	 * Replaces the map on every call and fills it in mTrademarkIds order; ids missing from the
	 * given map are dropped.
	 */
	public void updateTrademarks(LinkedHashMap<String, TrademarkData> allTrademarks) {
		mTrademarks = new LinkedHashMap<String, TrademarkData>();
		for(String id : mTrademarkIds){
			if(allTrademarks.containsKey(id)){
				mTrademarks.put(id, allTrademarks.get(id));
			}
		}
	}

	private void parseDetails(JSONObject json){
		
		// Each field passes its current value as the fallback, so the details object updates only
		// the keys it carries.
		mCity = JSON.getString(json, "city", mCity);
		mCountryName = JSON.getString(json, "country", mCountryName);
		mAddress1 = JSON.getString(json, "address1", mAddress1);
		mAddress2 = JSON.getString(json, "address2", mAddress2);
		mPostCodeCity = JSON.getString(json, "zip_code_city", mPostCodeCity);
		mPhone1 = JSON.getString(json, "phone1", mPhone1);
		mPhone2 = JSON.getString(json, "phone2", mPhone2);
		mFax1 = JSON.getString(json, "fax1", mFax1);
		mFax2 = JSON.getString(json, "fax2", mFax2);
		mMobile = JSON.getString(json, "mobile", mMobile);
		mEmail = JSON.getString(json, "email", mEmail);
		mWebsite = JSON.getString(json, "website", mWebsite);
		mLogoUrl = JSON.getString(json, "logo_url", mLogoUrl);
		
		// Both caches depend on the fields just replaced, so they are cleared to be rebuilt on
		// next access.
		mLocation = null;
		mAddress = null;
		
		// Profile and BusinessData receive the whole details object and pick out their own nested
		// object.
		if(json.has("exh_profile")){
			mProfile = new Profile(json);
		}
		
		mWebsiteClickable = json.optBoolean("website_clickable", mWebsiteClickable);
		mEmailClickable = json.optBoolean("email_clickable", mEmailClickable);
		mPhoneClickable = json.optBoolean("phone_clickable", mPhoneClickable);
		
		if(json.has("exh_business_data")){
			mBusinessData = new BusinessData(json);
		}
		
		try{
			JSONArray downloadsArr = json.optJSONArray("exh_downloads");
			// isNull(0) is true for an empty array, so only an array with a non-null first element
			// sets the flag; nothing here sets it back to false.
			if(null != downloadsArr && !downloadsArr.isNull(0)){
				mHasDownload = true;
			}
		}catch(Exception ex){
			Log.i("JSON", ex.toString());
		}
	}
	
	/**
	 * Each booth element is parsed by Hall.fromJson; a null result is skipped rather than added.
	 */
	private void readBooths(JsonReader reader) throws IOException {
		reader.beginArray();
		try {
			while (reader.hasNext()) {
				Hall hall = Hall.fromJson(reader);
				if(hall != null){
					mHalls.add(hall);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		reader.endArray();
	}

	private void readBrandIds(JsonReader reader) throws IOException {
		reader.beginArray();
		try {
			while (reader.hasNext()) {
				long id = reader.nextLong();
				mTrademarkIds.add(Long.toString(id));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		reader.endArray();
		
	}

	/**
	 * Zero ids are dropped; the rest are stored as strings so they match the keys used by
	 * removeNeedlessProductCategories.
	 */
	private void readProductGroupIds(JsonReader reader) throws IOException {
		reader.beginArray();
		try {
			while (reader.hasNext()) {
				long groupId = reader.nextLong();
				if(groupId != 0){
					mProductCategoryKeys.add(Long.toString(groupId));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		reader.endArray();
	}

	private void readProductIds(JsonReader reader) throws IOException {
		reader.beginArray();
		try {
			while (reader.hasNext()) {
				long productId = reader.nextLong();
				mProductInfoIds.add(productId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		reader.endArray();
	}

	private void setLang(String lang) {
		this.mLang = lang;
	}

	/**
	 * Returns null both when reading fails and when the parsed object lacks an id or a name, so
	 * callers only need a null check.
	 */
	public static ExhibitorMainData fromJson(JsonReader reader) {
		try {
			ExhibitorMainData exhibitor = new ExhibitorMainData(reader);
			if (exhibitor.isValid()) {
				return exhibitor;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Streams one exhibitor object from the reader. Country code and language defaults are set
	 * first so they survive when the object omits those keys. Unknown keys are skipped to keep the
	 * reader positioned on the next name. An IOException inside the loop is caught and logged,
	 * leaving a partly filled object that fromJson then screens through isValid.
	 */
	public ExhibitorMainData(JsonReader reader) throws IOException {
		this();
		setCountryCode("de");
		setLang("eo");
		
		reader.beginObject();
		try {
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("id")) {
					setIdentifier(reader.nextLong());
				} else if (name.equals("country_code")) {
					setCountryCode(reader.nextString());
				} else if (name.equals("lang")) {
					setLang(reader.nextString());
				} else if (name.equals("main_exhibitor_id")) {
					setMainExhibitorId(reader.nextLong());
				} else if (name.equals("name")) {
					setName(reader.nextString());
				} else if (name.equals("city")) {
					setCity(reader.nextString());
				} else if(name.equals("main_exhibitor")){
					setMainExhibitor(reader.nextBoolean());
				} else if(name.equals("tofl_sort_index")) {
					// Any positive sort index marks the exhibitor as premium; zero or negative
					// does not.
					setPremium(reader.nextInt() > 0);
				} else if (name.equals("booths")) {
					readBooths(reader);
				} else if (name.equals("product_group_ids")) {
					readProductGroupIds(reader);
				} else if (name.equals("product_ids")) {
					readProductIds(reader);
				} else if (name.equals("brand_ids")) {
					readBrandIds(reader);
				} else if (name.equals("country")) {
					// These assignments write the fields directly, so unlike setCity and
					// setCountryName they do not reset the address caches; those are still null at
					// this point.
					mCountryName = reader.nextString();
				} else if (name.equals("address1")){
					mAddress1 = reader.nextString();
				} else if (name.equals("address2")){
					mAddress2 = reader.nextString();
				} else if (name.equals("zip_code_city")){
					mPostCodeCity = reader.nextString();
				} else if (name.equals("phone1")){
					mPhone1 = reader.nextString();
				} else if (name.equals("phone2")){
					mPhone2 = reader.nextString();
				} else if (name.equals("fax1")){
					mFax1 = reader.nextString();
				} else if (name.equals("fax2")){
					mFax2 = reader.nextString();
				} else if (name.equals("mobile")){
					mMobile = reader.nextString();
				} else if (name.equals("email")){
					mEmail = reader.nextString();
				} else if (name.equals("website")){
					mWebsite = reader.nextString();
				} else if (name.equals("logo_url")){
					mLogoUrl = reader.nextString();
				} else if (name.equals("website_clickable")){
					mWebsiteClickable = reader.nextBoolean();
				} else if (name.equals("email_clickable")){
					mEmailClickable = reader.nextBoolean();
				} else if (name.equals("phone_clickable")){
					mPhoneClickable = reader.nextBoolean();
				} else if(name.equals("fairId")) {
					mFairId = reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean equals(Object o) {
		// Two exhibitors are equal when their identifiers match, whatever their other data;
		// hashCode hashes the same identifier so the pair stays consistent in hash collections.
		if(o instanceof ExhibitorMainData){
			return getIdentifier() == ((ExhibitorMainData)o).getIdentifier();
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR of its high and low halves, the same formula as
		// Long.hashCode.
		return (int)(mIdentifier ^ (mIdentifier >>> 32));
	}
	
	/**
	 * Shared instances DEFAULT and INVERSE are the only ones, since the constructor is private.
	 */
	public static class SortByName implements Comparator<ExhibitorMainData> {
		
		private final boolean inverse;

		public static final SortByName DEFAULT = new SortByName(false);
		public static final SortByName INVERSE = new SortByName(true);
		
		private SortByName(boolean inverse){
			this.inverse = inverse;
		}
		
		@Override
		public int compare(ExhibitorMainData lhs, ExhibitorMainData rhs) {
			// Inverse order is obtained by swapping the arguments instead of negating the result.
			return inverse ? Utils.compareTextTo(rhs.getName(), lhs.getName()) : Utils.compareTextTo(lhs.getName(), rhs.getName());
		}

	}

	public static class SortByLocation implements Comparator<ExhibitorMainData> {
		
		private final boolean inverse;
		
		public static final SortByLocation DEFAULT = new SortByLocation(false);
		public static final SortByLocation INVERSE = new SortByLocation(true);

		private SortByLocation(boolean inverse){
			this.inverse = inverse;
		}

		/**
		 * Compares the first booth only: hall id first, then stand, both as plain strings. When
		 * either side has no booth, the exhibitor with fewer booths comes first by default, e.g. 0
		 * booths against 2 gives -1; two exhibitors with no booths compare as 0.
		 */
		@Override
		public int compare(ExhibitorMainData lhsExhibitor, ExhibitorMainData rhsExhibitor) {
			if(lhsExhibitor.getHalls().size() > 0 && rhsExhibitor.getHalls().size() > 0){
				String leftHallId = lhsExhibitor.getHalls().get(0).id;
				String rightHallId = rhsExhibitor.getHalls().get(0).id;
				String leftStand = lhsExhibitor.getHalls().get(0).stand;
				String rightStand = rhsExhibitor.getHalls().get(0).stand;
				int hallIdResult = leftHallId.compareTo(rightHallId);
				// Equal halls fall back to the stand comparison, which is returned without the
				// inverse switch.
				if(hallIdResult == 0)
					return leftStand.compareTo(rightStand);
					
				return inverse ? -hallIdResult : hallIdResult;

			} else {
				int leftCount = lhsExhibitor.getHalls().size();
				int rightCount = rhsExhibitor.getHalls().size();
				if(leftCount > rightCount){
					return inverse ? -1 : 1;
				} else if (lhsExhibitor.getHalls().size() < rhsExhibitor.getHalls().size()){
					return inverse ? 1 : -1;
				} else {
					return 0;
				}
						
			}
		}
	}

	public static class SortByFair implements Comparator<ExhibitorMainData> {
		
		private final boolean inverse;
		
		public static final SortByFair DEFAULT = new SortByFair(false);
		public static final SortByFair INVERSE = new SortByFair(true);

		private SortByFair(boolean inverse){
			this.inverse = inverse;
		}

		@Override
		public int compare(ExhibitorMainData lhsExhibitor, ExhibitorMainData rhsExhibitor) {

			if(lhsExhibitor.getSubfairs().size() > 0 && rhsExhibitor.getSubfairs().size() > 0){
				int result = Utils.compareTextTo(lhsExhibitor.getSubfairs().get(0), rhsExhibitor.getSubfairs().get(0));

				if(result == 0)
					return Utils.compareTextTo(lhsExhibitor.getSubfairs().get(0), rhsExhibitor.getSubfairs().get(0));

				return inverse ? -result : result;
			} else {
				int leftCount = lhsExhibitor.getSubfairs().size();
				int rightCount = rhsExhibitor.getSubfairs().size();
				if(leftCount > rightCount){
					return inverse ? -1 : 1;
				} else if (lhsExhibitor.getSubfairs().size() < rhsExhibitor.getSubfairs().size()){
					return inverse ? 1 : -1;
				} else {
					return 0;
				}

			}
		}
	}

	public static class SortByVisited implements Comparator<ExhibitorMainData> {
		
		private final boolean inverse;
		
		public static final SortByVisited DEFAULT = new SortByVisited(false);
		public static final SortByVisited INVERSE = new SortByVisited(true);

		private SortByVisited(boolean inverse){
			this.inverse = inverse;
		}

		@Override
		public int compare(ExhibitorMainData lhs, ExhibitorMainData rhs) {
			int result;
			result = SortByName.DEFAULT.compare(lhs, rhs);
			return inverse ? -result : result;
		}

	}

	/**
	 * Inner, non-static class, so an instance needs an enclosing ExhibitorMainData. A missing
	 * "exh_profile" object is replaced by an empty one, leaving all three fields as empty strings.
	 */
	public class Profile {
		
		public final String image;
		public final String text;
		public final String title;
		
		public Profile(JSONObject exhibitor) {

			JSONObject profile = exhibitor.optJSONObject("exh_profile");
			if(profile == null){
				profile = new JSONObject();
			}
			image = profile.optString("img_url", "");
			text = profile.optString("text", "");
			title = profile.optString("title", "");
		}
	}
	
	/**
	 * Reads the nested "exh_business_data" object; when absent, every field becomes an empty
	 * string.
	 */
	public class BusinessData {
		
		public final String employeeCount;
		public final String salesVolume;
		public final String export;
		public final String foundation;
		public final String businessAreas;
		public final String targetGroups;

		public BusinessData(JSONObject exhibitor) {
			JSONObject business = exhibitor.optJSONObject("exh_business_data");
			if(business == null){
				business = new JSONObject();
			}
			
				employeeCount = business.optString("employer_cnt", "");
				salesVolume = business.optString("sales_vol", "");
				export = business.optString("export", "");
				foundation = business.optString("foundation", "");
				businessAreas = getBusinessAreas(business);
				targetGroups = getTargetGroups(business);
		}

		/**
		 * Joins the array entries with an HTML line break for display; JSONArray.join quotes and
		 * escapes string elements, and a missing array or join failure gives an empty string.
		 */
		private String getBusinessAreas(JSONObject business) {
			
			JSONArray jsonArray = business.optJSONArray("business_areas");
			if(jsonArray == null){
				return "";
			}
			try {
				return jsonArray.join("<br/>");
			} catch (JSONException e) {
				return "";
			}
		}
		
		/**
		 * Same joining rule as getBusinessAreas, applied to "target_groups".
		 */
		private String getTargetGroups(JSONObject business) {
			
			JSONArray jsonArray = business.optJSONArray("target_groups");
			if(jsonArray == null){
				return "";
			}
			try {
				return jsonArray.join("<br/>");
			} catch (JSONException e) {
				return "";
			}
		}
	}

	/**
	 * Set from the "fairId" key of the stream or through setFairId; parseDetails does not change
	 * it.
	 */
	public String getFairId() {
		return mFairId;
	}

	public void setFairId(String mFairId) {
		this.mFairId = mFairId;
	}
}
