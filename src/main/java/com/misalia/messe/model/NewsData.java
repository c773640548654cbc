/*
 * Holds one news item read from JSON: title, text, an image URL and a publication date parsed by
 * JSON.getDate. compareTo orders items by title through Utils.compareTextTo.
 */
package com.misalia.messe.model;

import com.misalia.utils.JSON;
import com.misalia.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsData implements Comparable<NewsData> {
	Date mDate;
	String mTitle;
	String mText;
	String mImgUrl;
	
	public NewsData(JSONObject data) {
		mTitle = JSON.getString(data, "title");
		mText = JSON.getString(data, "text");
		mImgUrl = JSON.getString(data, "imgUrl");
		if (mImgUrl.equals("")) {
			// Fall back to "img_url", which may hold an array of URLs
			mImgUrl = JSON.getString(data, "img_url");
			// Text containing a bracket is read as a JSON array, and its first element becomes the
			// URL. If that read fails, the trace is printed and the raw text is kept.
			if (mImgUrl.contains("[")) {
				try {
					mImgUrl = data.getJSONArray("img_url").getString(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		mDate = JSON.getDate(JSON.getString(data, "published_date"));
	}

	@Override
	public int compareTo(NewsData another) {
		return Utils.compareTextTo(mTitle, another.mTitle);
	}
	
	public Date getDate() {
		return mDate;
	}
	
	public String getImgUrl() {
		return mImgUrl;
	}
	
	public String getText() {
		return mText;
	}
	
	public String getTitle() {
		return mTitle;
	}
}
