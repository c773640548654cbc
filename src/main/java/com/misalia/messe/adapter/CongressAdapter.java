/*
 * Binds congress sessions to a RecyclerView, one row per session with a time-and-location line,
 * the session type, the title and a favourite toggle. It also serves sticky section headers
 * through StickyHeaderAdapter. One grouping mode, mGroupBy, which defaults to date and time,
 * drives getTimeAndLocation, getHeaderId and onBindHeaderViewHolder, and setGroupBy rebinds every
 * row and header. Attaching the adapter to a RecyclerView adds a StickyHeaderDecoration, and
 * detaching removes it. Favourite state is read and toggled through the FavoriteManager singleton.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.model.CongressSession;
import com.misalia.utils.ColorUtils;

import java.util.ArrayList;

public class CongressAdapter extends RecyclerView.Adapter<CongressAdapter.ViewHolder>
        implements StickyHeaderAdapter<CongressAdapter.HeaderHolder> {

    /**
     * Grouping modes for setGroupBy; they choose which session field forms the header ids and the
     * header text.
     */
    public static final int GROUP_BY_TIME = 0;
    public static final int GROUP_BY_LOCATION = 1;
    public static final int GROUP_BY_DATE_AND_TIME = 2;
    private final Context mContext;
    private final int mHighlightColor;
    private final LayoutInflater mLayoutInflater;
    private final OnCongressClickListener mClickListener;
    private final boolean mShowSections;
    private ArrayList<CongressSession> mItemList;
    /**
     * Created in onAttachedToRecyclerView and removed from the view again in
     * onDetachedFromRecyclerView.
     */
    private StickyHeaderDecoration mDecoration;

    private int mGroupBy;

    public CongressAdapter(Context context, int highlightColor,
                           ArrayList<CongressSession> items, OnCongressClickListener listener) {

        this(context, highlightColor, items, listener, true);
    }

    public CongressAdapter(Context context, int highlightColor,
                           ArrayList<CongressSession> items, OnCongressClickListener listener,
                           boolean showHeaders) {
        mContext = context;
        mHighlightColor = highlightColor;
        mLayoutInflater = LayoutInflater.from(context);
        mItemList = items;
        mClickListener = listener;
        // New adapters start grouped by the formatted start day.
        mGroupBy = GROUP_BY_DATE_AND_TIME;
        mShowSections = showHeaders;
    }

    /**
     * Stores the given list reference and rebinds all rows and headers.
     */
    public void setItems(@NonNull ArrayList<CongressSession> items) {

        mItemList = items;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Make sections sticky: remove this call to remove that functionality
        mDecoration = new StickyHeaderDecoration(this);
        recyclerView.addItemDecoration(mDecoration);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        recyclerView.removeItemDecoration(mDecoration);
    }

    @Override
    public CongressAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = mLayoutInflater.inflate(R.layout.congress_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // getItem returns null for an out-of-range position, so nothing is bound then.
        final CongressSession session = getItem(position);
        if (session != null) {

            // location
            final String timeAndLocation = getTimeAndLocation(session);
            // The line is hidden when getTimeAndLocation yields neither time nor location.
            if (!TextUtils.isEmpty(timeAndLocation)) {

                holder.mLocation.setVisibility(View.VISIBLE);
                holder.mLocation.setText(timeAndLocation);
            }
            else {
                holder.mLocation.setVisibility(View.GONE);
            }

            // type
            if (!TextUtils.isEmpty(session.getType())) {

                holder.mType.setVisibility(View.VISIBLE);
                holder.mType.setText(session.getType());
                // keynotes are highlighted
                if (session.getTypeId() == CongressSession.TYPE_KEYNOTE) {
                    holder.mType.setTextColor(mHighlightColor);
                    holder.mType.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    holder.mType.setTextColor(mContext.getResources().getColor(R.color.text_congress_type));
                    holder.mType.setTypeface(null);
                }
            }
            else {
                holder.mType.setVisibility(View.GONE);
            }

            // title
            if (!TextUtils.isEmpty(session.getTitle())) {

                holder.mTitle.setVisibility(View.VISIBLE);
                holder.mTitle.setText(session.getTitle());
            }
            else {
                holder.mTitle.setVisibility(View.GONE);
            }

            // favorite icon
            ColorUtils.setFavoriteIconStateList(holder.mFavoriteIcon);
            // The selected state is set from FavoriteManager on each bind, since a recycled icon
            // may still show another session's state.
            holder.mFavoriteIcon.setSelected(FavoriteManager.getInstance().isFavorite(session));
            holder.mFavoriteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    boolean isSelected = false;
                    // The click re-reads the current favourite state instead of relying on the
                    // bound value, so repeated taps alternate between adding and removing.
                    if (FavoriteManager.getInstance().isFavorite(session)) {

                        FavoriteManager.getInstance().removeFavorite(session);
                        isSelected = false;
                    }
                    else {

                        FavoriteManager.getInstance().addFavorite(session);
                        isSelected = true;
                    }
                    view.setSelected(isSelected);
                }
            });

            // row click listener
            holder.mView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mClickListener != null) {

                        mClickListener.onItemClick(session.getItemId());
                    }
                }
            });
        }
    }

    /**
     * Returns time and location joined through a string resource when both are present. It returns
     * the time alone when only the time is set, and otherwise the location, which may itself be
     * null or empty. It returns null when no context is held.
     */
    public String getTimeAndLocation(@NonNull CongressSession session) {

        if (mContext != null) {
            final String time = session.getStartEndTime();
            if (!TextUtils.isEmpty(time) && !TextUtils.isEmpty(session.getLocation())) {

                switch (mGroupBy) {

                    // When grouping by location, the header shows the location, so the start day
                    // is added to the row text when it is available.
                    case GROUP_BY_LOCATION:
                        if (!TextUtils.isEmpty(session.getFormattedStartDay())) {
                            return String.format(mContext.getString(R.string.time_and_location_and_day),
                                    session.getFormattedStartDay(), time, session.getLocation());
                        }

                    // An empty start day in the location case falls through to here, giving just
                    // time and location.
                    default:
                        return String.format(mContext.getString(R.string.time_and_location),
                                time, session.getLocation());
                }
            }
            else if (!TextUtils.isEmpty(time)) {

                return time;
            }
            else {

                return session.getLocation();
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {

        // A null list counts as empty.
        return mItemList != null ? mItemList.size() : 0;
    }

    /**
     * This method should return some stable ID for the corresponding header. For
     * example, if you group a list of alphabetically sorted names by their first
     * letter, you can return the corresponding capital letter as long value here.
     */

    @Override
    public long getHeaderId(int position) {

        // The header id is the hash code of the grouping key string. For example, two sessions
        // with the same formatted start day get the same id and so share one section. A missing
        // session or an empty key yields 0.
        final CongressSession session = getItem(position);
        if (session != null) {

            String id = null;

            // Time grouping uses the raw start date string for the id, while the header text shows
            // the formatted start time.
            if (mGroupBy == GROUP_BY_TIME) {
                id = session.getStartdate();
            } else if (mGroupBy == GROUP_BY_DATE_AND_TIME) {
                id = session.getFormattedStartDay();
            } else if (mGroupBy == GROUP_BY_LOCATION) {
                id = session.getLocation();
            }
            if (!TextUtils.isEmpty(id)) {
                return id.hashCode();
            }
        }

        return 0;
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {

        final View view = mLayoutInflater.inflate(R.layout.section_header, parent, false);
        return new HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderHolder holder, int position) {

        final CongressSession session = getItem(position);
        if (session != null) {

            String header = null;
            if (mGroupBy == GROUP_BY_TIME) {
                // The time header is built by formatting the time string resource with the
                // formatted start time.
                header = String.format(mContext.getString(R.string.time), session.getFormattedStartTime());
            } else if (mGroupBy == GROUP_BY_DATE_AND_TIME) {
                header = session.getFormattedStartDay();
            } else if (mGroupBy == GROUP_BY_LOCATION) {
                header = session.getLocation();
            }

            if (!TextUtils.isEmpty(header)) {
                holder.header.setText(header);
            }
        }

    }

    @Override
    public boolean hasHeaders() {
        // Returns the showHeaders value given to the constructor, which defaults to true in the
        // shorter constructor.
        return mShowSections;
    }

    /**
     * Get position of the given element.
     *
     * @param session The element to get position for.
     * @return (int) position of element.
     */

    public int getItemPosition(CongressSession session) {

        // indexOf matches by equals and gives -1 when the session is absent or the list is null.
        return mItemList != null ? mItemList.indexOf(session) : -1;
    }

    /**
     * Get the element at the given position.
     *
     * @param position ElementPosition.
     * @return the element, or null if the position is out of range.
     */

    public CongressSession getItem(int position) {

        // The bounds check returns null instead of throwing for a negative or too-large position.
        return mItemList != null && position < mItemList.size() && position >= 0 ? mItemList.get(position) : null;
    }

    /**
     * A value outside the three constants gives header id 0, sets no header text, and uses the
     * default time-and-location format.
     */
    public void setGroupBy(int groupBy) {

        mGroupBy = groupBy;
        notifyDataSetChanged();
    }

    public interface OnCongressClickListener {

        /**
         * Receives the clicked session's item id.
         */
        void onItemClick(int sessionId);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final TextView mLocation;
        final TextView mType;
        final TextView mTitle;
        final ImageView mFavoriteIcon;

        public ViewHolder(View itemView) {
            super(itemView);

            mView = itemView;
            mLocation = (TextView) itemView.findViewById(R.id.location);
            mType = (TextView) itemView.findViewById(R.id.type);
            // The title view is looked up with the title id from the support-v4 resources, not
            // from the app's own resources.
            mTitle = (TextView) itemView.findViewById(android.support.v4.R.id.title);
            mFavoriteIcon = (ImageView) itemView.findViewById(R.id.favourite_image_view);
        }
    }

    protected class HeaderHolder extends RecyclerView.ViewHolder {

        public TextView header;

        HeaderHolder(View itemView) {
            super(itemView);
            header = (TextView) itemView.findViewById(R.id.section_header);
        }
    }
}
