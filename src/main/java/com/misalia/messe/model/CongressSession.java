/*
 * Models one congress session: raw fields such as id, title, type, start and end date strings,
 * location, program, language and sub-topic ids, plus display values computed on first request and
 * then cached. Start and end texts come from the DateTime helpers, and the comment is taken from
 * FavoriteManager when the session is a favorite. Two comparator classes, each with a normal and
 * an inverse shared instance, order sessions by location or by start time and break ties by title.
 */
package com.misalia.messe.model;

import android.text.TextUtils;

import com.misalia.messe.manager.FavoriteManager;
import com.misalia.utils.DateTime;
import com.misalia.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;

public class CongressSession {
	
	public static final int TYPE_KEYNOTE	= 14;
	
	/**
	 * Display caches filled by the getters below; the formatted texts treat empty or null as not
	 * yet computed, while the comment treats only null that way.
	 */
	private String mComment;
	private String mFormattedStartTime;
	private String mFormattedEndTime;
	private String mFormattedStartDay;
	private String mSubTopics;
	private ArrayList<CongressPerson> mSessionPersons;

	/**
	 * Raw fields set through setters; placeshort is exposed as getLocation/setLocation, and
	 * languageid as getLanguage/setLanguage.
	 */
	private int itemid;
	private int type_id;
	private String title;
	private String type;
	private String startdate;
	private String enddate;
	private String contributor;
	private String placeshort;
	private String program;
	
	
	private String languageid;
	private ArrayList<String> translationids;
	
	private int[] subtopicids;
	private String url;
	
	private ArrayList<CongressSessionPerson> persons;
	private ArrayList<CongressLecture> lectures;

	public int getItemId() {
		return this.itemid;
	}
	public void setItemid(int id) {
		this.itemid = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getStartdate() {
		return startdate;
	}
	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}
	public String getEnddate() {
		return enddate;
	}
	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}
	public String getLocation() {
		return placeshort;
	}
	public void setLocation(String placeshort) {
		this.placeshort = placeshort;
	}
	public int getTypeId() {
		return type_id;
	}
	public void setTypeId(int type_id) {
		this.type_id = type_id;
	}	
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getContributor() {
		return contributor;
	}
	public void setContributor(String contributor) {
		this.contributor = contributor;
	}
	public ArrayList<CongressSessionPerson> getPersons() {
		return persons;
	}
	public void setPersons(ArrayList<CongressSessionPerson> persons) {
		this.persons = persons;
	}
	public ArrayList<CongressLecture> getLectures() {
		return lectures;
	}
	public void setLectures(ArrayList<CongressLecture> lectures) {
		this.lectures = lectures;
	}
	public String getLanguage() {
		return languageid;
	}
	public void setLanguage(String languageid) {
		this.languageid = languageid;
	}
	public ArrayList<String> getTranslations() {
		return translationids;
	}
	public void setTranslations(ArrayList<String> translationids) {
		this.translationids = translationids;
	}
	
	public int[] getSubTopicIds() {
		return subtopicids;
	}
	
	public void setSubTopicIds(int[] ids) {
		this.subtopicids = ids;
	}
	
	public String getProgram() {
		return program;
	}
	public void setProgram(String program) {
		this.program = program;
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	// SPECIAL GETTERS
	// Return String describing start and end time
	public String getStartEndTime() {
		// Joins the formatted start and end times with " - ", computing either one first if it is
		// not cached yet.
		return String.format("%s - %s", getFormattedStartTime(), getFormattedEndTime());
	}
	public String getFormattedStartTime() {
		// isEmpty also catches an empty formatter result, which is then recomputed on every call.
		// The cached text stays until setFormattedStartTime replaces it; setStartdate does not
		// clear it.
		if (TextUtils.isEmpty(mFormattedStartTime)) {
			mFormattedStartTime = DateTime.formatTime(getStartdate());
		}
		return mFormattedStartTime;
	}
	public void setFormattedStartTime(String mFormattedStartTime) {
		this.mFormattedStartTime = mFormattedStartTime;
	}
	public String getFormattedEndTime() {
		if (TextUtils.isEmpty(mFormattedEndTime)) {
			mFormattedEndTime = DateTime.formatTime(getEnddate());
		}
		return mFormattedEndTime;
	}
	public void setFormattedEndTime(String mFormattedEndTime) {
		this.mFormattedEndTime = mFormattedEndTime;
	}
	public String getFormattedStartDay() {
		if (TextUtils.isEmpty(mFormattedStartDay)) {
			mFormattedStartDay = DateTime.formatDay(getStartdate());
		}
		return mFormattedStartDay;
	}
	public void setFormattedStartDay(String mFormattedStartDay) {
		this.mFormattedStartDay = mFormattedStartDay;
	}
	public String getSubTopics() {
		return mSubTopics;
	}

	public void setSubTopics(String mSubTopics) {
		this.mSubTopics = mSubTopics;
	}
	public ArrayList<CongressPerson> getSessionPersons() {
		return mSessionPersons;
	}
	public void setSessionPersons(ArrayList<CongressPerson> mSessionPersons) {
		this.mSessionPersons = mSessionPersons;
	}
	
	
	public String getComment() {
		// A null comment triggers a FavoriteManager lookup; for a non-favorite the field stays
		// null and the lookup repeats on each call. A comment set through setComment, even an
		// empty one, skips the lookup.
		if (mComment == null) {
			// Special code for favorite sessions
			if (FavoriteManager.getInstance().isFavorite(this)) {
				mComment = FavoriteManager.getInstance().getFavorite(this).getComment();
			}
		}
		return mComment;
	}
	public void setComment(String mComment) {
		this.mComment = mComment;
	}
	
	
	// SORTERS
	public static class SortByLocation implements Comparator<CongressSession>
	{
		/**
		 * Shared instances; INVERSE negates every comparison result, which gives descending order.
		 */
		public static final SortByLocation DEFAULT = new SortByLocation(false);
		public static final SortByLocation INVERSE = new SortByLocation(true);

		private final boolean inverse;

		private SortByLocation(boolean inverse)
		{
			this.inverse = inverse;
		}

		@Override
		public int compare(CongressSession leftSession, CongressSession rightSession)
		{
			// Compares locations first, then start date strings as text, then titles via
			// Utils.compareTextTo; two sessions in the same room with equal start dates are
			// ordered by title alone.
			int nResult = leftSession.getLocation().compareTo(rightSession.getLocation());
			if (0 == nResult)
			{
				nResult = leftSession.getStartdate().compareTo(rightSession.getStartdate());
			}
			if (0 == nResult)
			{
				nResult = Utils.compareTextTo(leftSession.getTitle(),
						rightSession.getTitle());
			}
			// A left location "A" against "B" gives a negative result; INVERSE makes it positive,
			// so "B" sorts first.
			return inverse ? -nResult : nResult;
		}
	}

	public static class SortByTime implements Comparator<CongressSession>
	{
		public static final SortByTime DEFAULT = new SortByTime(false);
		public static final SortByTime INVERSE = new SortByTime(true);

		private final boolean inverse;

		private SortByTime(boolean inverse)
		{
			this.inverse = inverse;
		}

		@Override
		public int compare(CongressSession leftSession, CongressSession rightSession)
		{
			// Start dates are compared as strings, so the order is chronological only as far as
			// the date text sorts that way; ties fall back to the title.
			int nResult = leftSession.getStartdate().compareTo(rightSession.getStartdate());
			if (0 == nResult)
			{
				nResult = Utils.compareTextTo(leftSession.getTitle(),
						rightSession.getTitle());
			}
			return inverse ? -nResult : nResult;
		}
	}
	
}
