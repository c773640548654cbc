/*
 * Describes one banner: image URL, display text, linked exhibitor id, link, comment, background
 * color, enabled flag and display time. fromJSON reads these from JSON keys and toJSON writes them
 * back under the same key names.
 */
package com.misalia.messe.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Banner {

	private final String url;
	private String displayText;
	private long exhibitorId;
	private String link;
	private String comment;
	private String backgroundColor;
	private boolean enabled;
	private int displayTime;

	public Banner(String url) {
		this.url = url;
	}

	/**
	 * Returns null for a null object. optString gives an empty string for a missing key, so a
	 * banner is still built when the "banner" entry is absent, and missing numbers become 0.
	 */
	public static Banner fromJSON(JSONObject jsonObject) {
		if (jsonObject != null) {
			String url = jsonObject.optString("banner");
			if (url != null) {
				Banner banner = new Banner(url);
				banner.displayText = jsonObject.optString("display_text");
				banner.exhibitorId = jsonObject.optLong("exhibitor_id");
				banner.link = jsonObject.optString("link");
				banner.comment = jsonObject.optString("comment");
				banner.backgroundColor = jsonObject
						.optString("background_color");
				// Any enabled value above 0 counts as on; 2 gives true and toJSON writes it back
				// as 1, while a missing value or 0 gives false.
				banner.enabled = (jsonObject.optInt("enabled") > 0);
				banner.displayTime = jsonObject.optInt("display_time");
				return banner;
			}
		}
		return null;
	}

	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();
		// A JSONException is printed, and the partly filled object is still returned.
		try {
			jsonObject.put("banner", url);
			jsonObject.put("display_text", displayText);
			jsonObject.put("exhibitor_id", exhibitorId);
			jsonObject.put("link", link);
			jsonObject.put("comment", comment);
			jsonObject.put("background_color", backgroundColor);
			jsonObject.put("enabled", enabled ? 1 : 0);
			jsonObject.put("display_time", displayTime);
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}
		return jsonObject;
	}

	public String getDisplayText() {
		return displayText;
	}

	public String getUrl() {
		return url;
	}

	public long getExhibitorId() {
		return exhibitorId;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getDisplayTime() {
		return displayTime;
	}

	public String getLink() {
		return link;
	}
}
