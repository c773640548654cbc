/*
 * Null-tolerant readers for org.json objects and ISO 8601 date strings: each getter returns a
 * caller-given or fixed fallback instead of throwing, except getStringArrayList, which passes
 * JSONException through. All date getters go through getCalendar, and getInt reads its value
 * through getString.
 */
package com.misalia.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON
{
    public static Calendar getCalendar(String date)
    {

        Calendar calendar;

        // DateTime parse flags
        int format = DateTime.DATE_FORMAT_ISO8601;

        // Null or empty input gives null without calling DateTime.parse, and any exception from
        // parsing is printed and also becomes null, so callers see one failure value.
        try
        {
            if (!TextUtils.isEmpty(date))
                calendar = DateTime.parse(date, format);
            else
                calendar = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            calendar = null;
        }

        return calendar;

    }

    public static long getDateTime(String input, long defaultTime)
    {

        Calendar calendar = getCalendar(input);

        if (calendar == null)
            return defaultTime;
        else
            return calendar.getTimeInMillis();

    }

    public static Date getDate(String input)
    {

        Calendar calendar = getCalendar(input);

        if (calendar == null)
            return null;
        else
            return calendar.getTime();

    }

    public static int getInt(JSONObject json, String key, int defaultInt)
    {

        // Reading as a string accepts numbers stored either as JSON numbers or as quoted text; a
        // decimal such as 3.5 fails parseInt and returns the default.
        String string = getString(json, key, "");

        if (!TextUtils.isEmpty(string))
        {
            try
            {
                return Integer.parseInt(string);
            }
            catch (NumberFormatException e)
            {
                return defaultInt;
            }
        }
        else return defaultInt;

    }

    public static String getString(JSONObject json, String key, String defaultString)
    {
        String string;

        // A null object, null key, missing key or JSON null gives the default; optString turns
        // other values such as numbers into their text.
        if ((json != null) && (key != null) && (!json.isNull(key)))
            string = json.optString(key, defaultString);
        else
            string = defaultString;

        return string;

    }

    public static String getString(JSONObject json, String key)
    {

        return JSON.getString(json, key, "");

    }


    public static List<String> getStringArrayList(JSONObject json, String key) throws JSONException {
        // Throws JSONException when the key is missing or not an array, unlike the other getters.
        JSONArray jsonArray = json.getJSONArray(key);

        List<String> strings = new ArrayList<String>();

        for(int j = 0; j < jsonArray.length(); j++)
            strings.add(jsonArray.getString(j));

        return strings;
    }


}
