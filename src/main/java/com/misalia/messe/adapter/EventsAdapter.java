/*
 * Flattens a map from date to JSON event lists into list rows, each showing the JSON "date" value
 * as caption and "text" as content. Rows are built once in the constructor, in the map's iteration
 * order, and each keeps its map key as its date. Every row has a calendar button that opens the
 * system calendar editor prefilled for the exhibitor, with start and end derived from that date.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.utils.JSON;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EventsAdapter extends BaseAdapter {

    private static class EventItem {

        public Date date;
        public String caption;
        public String content;
    }

    /**
     * One hour in milliseconds (3,600,000), the length given to calendar entries that are not
     * all-day.
     */
    private static long DEFAULT_EVENT_DURATION = 1000 * 60 * 60;
    // Exhibitor data
    private ExhibitorMainData mExhibitor = null;
    private final Context mContext;

    /**
     * Filled only by the constructor; no method adds or removes rows afterwards.
     */
    private final ArrayList<EventItem> mItem = new ArrayList<>();
    private final LayoutInflater mLayoutInflater;

    public String getContent(int position) {
        return mItem.get(position).content;
    }

    @Override
    public int getCount() {
        return mItem.size();
    }

    @Override
    public Object getItem(int position) {
        return mItem.get(position);
    }

    public Date getItemDate(int position) {
        return mItem.get(position).date;
    }

    /**
     * Inflates a new view on every call rather than reusing one; the click listener captures the
     * row position to find its date later.
     */
    public View getRowView(EventItem item, final int position) {
        View v = mLayoutInflater.inflate(R.layout.exhibitor_events_new_row, null);
        TextView keyText = (TextView) v.findViewById(R.id.keyText);
        TextView valueText = (TextView) v.findViewById(R.id.valueText);
        ImageView addToCalendarImageView = (ImageView) v.findViewById(R.id.accessoryImage);
        addToCalendarImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addEventToCalendar(position);
            }
        });
        if (keyText != null) {
            keyText.setText(item.caption);
        }
        if (valueText != null) {
            valueText.setText(item.content);
        }
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventItem item = mItem.get(position);
        return getRowView(item, position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private void addEventToCalendar(final int position) {
        // The row's map key is the only time source; the caption text is not parsed.
        Date date = getItemDate(position);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        long startMillis = c.getTimeInMillis();
        long endMillis = startMillis + DEFAULT_EVENT_DURATION;
        // A time at hour 0 or 1 is treated as all-day. Example: a key at 00:00 ends at 23:59 the
        // same day (one day forward, one minute back); a key at 14:00 ends at 15:00.
        boolean isAllDayEvent = (c.get(Calendar.HOUR_OF_DAY) <= 1);
        if (isAllDayEvent) {
            c.add(Calendar.DATE, 1);
            c.add(Calendar.MINUTE, -1);
            endMillis = c.getTimeInMillis();
        }

        String logExtra = mContext.getString(R.string.Tracking_ExhibitorEvents_ClickCalendar) + mExhibitor.getName();
        logExtra += isAllDayEvent ?
                mContext.getString(R.string.Tracking_ExhibitorEvents_CalendarAllDay) :
                "_" + date.toString();
        // ACTION_EDIT with the event item MIME type opens the calendar's event editor with begin,
        // end, all-day flag and title prefilled.
        Intent intent = new Intent(Intent.ACTION_EDIT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, isAllDayEvent);
        // The exhibitor passed to the constructor must be non-null here, since its name becomes
        // the event title.
        intent.putExtra(CalendarContract.Events.TITLE, mExhibitor.getName());
        mContext.startActivity(intent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each map value must be a list; an empty list adds no rows for that date.
     */
    public EventsAdapter(Context context, Map<Date, List<JSONObject>> map, ExhibitorMainData exhibitor) {
        mExhibitor = exhibitor;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // One row per event, in the map's date order: its date above its text.
        for (Map.Entry<Date, List<JSONObject>> entry : map.entrySet()) {
            for (JSONObject json : entry.getValue()) {
                EventItem item = new EventItem();
                item.date = entry.getKey();
                item.caption = JSON.getString(json, "date");
                item.content = JSON.getString(json, "text");
                mItem.add(item);
            }
        }
    }
}
