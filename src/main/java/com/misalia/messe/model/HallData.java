/*
 * Holds one hall's map data: identifier, name, plan and image URLs, offsets, colour, branch, a
 * position rectangle and an exhibitor count used for search filtering. Instances come from
 * fromJson or the JSON constructor, which read required string keys plus optional offset, colour
 * and branch keys. The position rectangle is filled separately through setPosition. equals and
 * hashCode use the identifier alone, while compareTo orders by the number getHallNumber takes from
 * a fixed identifier table. setIdentifier also assigns mIndex from a second fixed table.
 */
package com.misalia.messe.model;

import org.json.JSONException;
import org.json.JSONObject;

public class HallData implements ISearchFilter, Comparable<HallData> {
	private String mIdentifier;
	private String mName;
	private String mPlanURL;
	private String mImageURL;
	private int mPosLeft;
	private int mPosTop;
	private int mPosWidth;
	private int mPosHeight;
	private int mAreaBaseWidth;
	private int mAreaBaseHeight;
	private String mBgColor;
	private long mOffsetX;
	private long mOffsetY;
	private String mBranch;
	private int mExhibitorCount;
	/**
	 * Assigned by setIdentifier from its lookup table; 0 for a null or unlisted identifier.
	 */
	private int mIndex;	
	private double mScaleFactor = 15;
	private int mOrder;

	/**
	 * Returns null when data is null or when any required key (hall_id, name, url, image_url) is
	 * missing; in that case the stack trace is printed first.
	 */
	public static HallData fromJson(JSONObject data, int order) {
		if (data != null) {
			try {
				return new HallData(data, order);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
		
	public HallData() {
		
	}
	
	public HallData(String identifier, String name) {
		setIdentifier(identifier);
		setName(name);
	}
	
	/**
	 * getString throws JSONException for a missing required key, while optLong falls back to 0 and
	 * optString to an empty string, so offsets, colour and branch never abort parsing.
	 */
	public HallData(JSONObject data, int order) throws JSONException {
		mIndex = order;
		setIdentifier(data.getString ("hall_id"));
		setName(data.getString ("name"));
		setPlanURL(data.getString("url"));
		setImageURL(data.getString ("image_url"));
		setOffsetX(data.optLong("offset_x"));
		setOffsetY(data.optLong("offset_y"));
		setBgColor(data.optString("bg_color"));
		setBranch(data.optString("branch"));
	}
	
	@Override
	public int compareTo(HallData similar) {
		final int hall1 = getHallNumber();
		final int hall2 = similar.getHallNumber();
		
		if (hall1 < hall2) {
			return -1;
		}
		if (hall1 == hall2) {
			return 0;
		}
		return 1;
	}
	
	/**
	 * Only the identifier decides equality; name, URLs, offsets and position are ignored.
	 */
	public boolean equals(HallData hall) {
		if (hall == null) {
			return false;
		}
		if (hall == this) {
			return true;
		}
		return mIdentifier.equals(hall.mIdentifier);
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}
		if (object == this) {
			return true;
		}
		// Delegates to the typed overload, so both paths share one rule.
		if (object instanceof HallData) {
			return equals((HallData)object); 
		}
		return false;
	}
    
	public int getAreaBaseHeight() {
		return mAreaBaseHeight;
	}
	
	public int getAreaBaseWidth() {
		return mAreaBaseWidth;
	}

	public String getBgColor() {
		return mBgColor;
	}

	public String getBranch() {
		return mBranch;
	}

	@Override
	public int getCount() {
		return mExhibitorCount;
	}

	@Override
	public String getFilterName() {
		// A null name becomes an empty string, and surrounding whitespace is trimmed.
		return (mName != null) ? mName.trim() : "";
	}

	/**
	 * Exact, case-sensitive matching of seven listed identifiers to 1 through 7 in order; anything
	 * else gives 0.
	 */
	public int getHallNumber() {
		if (mIdentifier.equals("HH100")) return 1;
		if (mIdentifier.equals("AH200")) return 2;
		if (mIdentifier.equals("AH300")) return 3;
		if (mIdentifier.equals("AH400")) return 4;
		if (mIdentifier.equals("AH500")) return 5;
		if (mIdentifier.equals("GK")) return 6;
		if (mIdentifier.equals("GK0")) return 7;
		return 0;
	}
		
	@Override
	public String getIdentifier() {
		return mIdentifier;
	}
			
	public String getImageURL() {
		return mImageURL;
	}

	public int getIndex() {
		return mIndex;
	}

	public String getName() {
		return mName;
	}

	public long getOffsetX() {
		return mOffsetX;
	}

	public long getOffsetY() {
		return mOffsetY;
	}

	public String getPlanURL() {
		return mPlanURL;
	}

	public int getPosHeigt() {
		return mPosHeight;
	}

	public int getPosLeft() {
		return mPosLeft;
	}

	public int getPosTop() {
		return mPosTop;
	}

	public int getPosWidth() {
		return mPosWidth;
	}

	public double getScaleFactor() {
		return mScaleFactor;
	}
	
    @Override
	public int hashCode() {
		return mIdentifier.hashCode();
	}
    
    public void setAreaBaseHeight(int areaBaseHeight) {
		mAreaBaseHeight = areaBaseHeight;
	}
    
	public void setAreaBaseWidth(int areaBaseWidth) {
		mAreaBaseWidth = areaBaseWidth;
	}
	
	public void setBgColor(String bgColor) {
		mBgColor = bgColor;
	}

	public void setBranch(String branch) {
		mBranch = branch;
	}

	public void setExhibitorCount(int count) {
		mExhibitorCount = count;
	}

	/**
	 * mIndex is reset to 0 before the lookup, so a null or unlisted identifier ends at 0 and any
	 * index assigned earlier is replaced. Both 07 and 07.1 map to 11.
	 */
	public void setIdentifier(String identifier) {
		mIdentifier = identifier;
		mIndex = 0;
		if (mIdentifier == null) {
			return;	
		}
		
		if (mIdentifier.equals("EN.1")) {
			mIndex = 1;
		} else if (mIdentifier.equals("EN")) {
			mIndex = 2;
		} else if (mIdentifier.equals("01")) {
			mIndex = 3;
		} else if (mIdentifier.equals("02")) {
			mIndex = 4;
		} else if (mIdentifier.equals("03")) {
			mIndex = 5;
		} else if (mIdentifier.equals("04")) {
			mIndex = 6;
		} else if (mIdentifier.equals("05")) {
			mIndex = 7;
		} else if (mIdentifier.equals("06")) {
			mIndex = 8;
		} else if (mIdentifier.equals("06.1")) {
			mIndex = 9;
		} else if (mIdentifier.equals("07a")) {
			mIndex = 10;
		} else if (mIdentifier.equals("07")) {
			mIndex = 11;
		} else if (mIdentifier.equals("07.1")) {
			mIndex = 11;
		} else if (mIdentifier.equals("08b")) {
			mIndex = 12;
		} else if (mIdentifier.equals("08a")) {
			mIndex = 13;
		} else if (mIdentifier.equals("09")) {
			mIndex = 14;
		} else if (mIdentifier.equals("10")) {
			mIndex = 15;
		} else if (mIdentifier.equals("11")) {
			mIndex = 16;
		} else if (mIdentifier.equals("12")) {
			mIndex = 17;
		} else if (mIdentifier.equals("13")) {
			mIndex = 18;
		} else if (mIdentifier.equals("14")) {
			mIndex = 19;
		} else if (mIdentifier.equals("15")) {
			mIndex = 20;
		} else if (mIdentifier.equals("16")) {
			mIndex = 21;
		} else if (mIdentifier.equals("17")) {
			mIndex = 22;
		}
	}

	public void setImageURL(String imageURL) {
		mImageURL = imageURL;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public void setOffsetX(long offset) {
		mOffsetX = offset;
	}

	public void setOffsetY(long offset) {
		mOffsetY = offset;
	}

	public void setPlanURL(String hallURL) {
		mPlanURL = hallURL;
	}

	public void setPosHeight(int posHeigt) {
		mPosHeight = posHeigt;
	}
	
	/**
	 * The four keys are required. If a later one is missing, the JSONException leaves the earlier
	 * fields already overwritten.
	 */
	public void setPosition(JSONObject data) throws JSONException {
		mPosLeft = data.getInt("left");
		mPosTop = data.getInt("top");
		mPosWidth = data.getInt("width");
		mPosHeight = data.getInt("height");
	}

	public void setPosLeft(int posLeft) {
		mPosLeft = posLeft;
	}

	public void setPosTop(int posTop) {
		mPosTop = posTop;
	}

	public void setPosWidth(int posWidth) {
		mPosWidth = posWidth;
	}

	public void setScaleFactor(double scale) {
		mScaleFactor = scale;
	}
	
	@Override
	public String toString() {
		// Returns the raw name, which may be null.
		return getName();
	}
	
	public static boolean isEqualIdentifier(HallData hall1, HallData hall2) {
		// Returns false when either hall or the first identifier is null. A null second identifier
		// also gives false through String.equals.
		return hall1 != null && hall2 != null && hall1.mIdentifier != null && hall1.mIdentifier.equals(hall2.mIdentifier); 
	}
}
