/*
 * Binds congress lectures to rows of a RecyclerView. Each row shows a "position of count" counter,
 * the title, the description, a nested list of the lecture's persons and a link. On each bind the
 * persons get a fresh CongressPersonAdapter in the details layout without sections, which forwards
 * person clicks to the listener given here. A link click sends the abstract URL, or failing that
 * the general URL, to the link listener.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.CongressLecture;
import com.misalia.widget.FairRecyclerView;

import java.util.ArrayList;

public class CongressLecturesAdapter extends RecyclerView.Adapter<CongressLecturesAdapter.ViewHolder> {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final ArrayList<CongressLecture> mItems;
    private final CongressPersonAdapter.OnPersonClickListener mListener;
    private final OnLectureLinkClickedListener mLinkListener;
    private final int mHighLightColor;

    /**
     * Holds the persons adapter from the most recent bind; each bind with persons replaces it.
     */
    private CongressPersonAdapter mAdapter;

    public interface OnLectureLinkClickedListener {

        void onLinkClicked(String link);
    }

    public CongressLecturesAdapter(Context context, ArrayList<CongressLecture> items,
                              CongressPersonAdapter.OnPersonClickListener listener,
                              OnLectureLinkClickedListener linkClickedListener, int highLightColor) {

        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mItems = items;
        mListener = listener;
        mLinkListener = linkClickedListener;
        mHighLightColor = highLightColor;
    }

    @Override
    public CongressLecturesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = mLayoutInflater.inflate(R.layout.congress_lecture_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final CongressLecture lecture = getItem(position);

        if (lecture != null && mContext != null) {

            final int itemCount = getItemCount();
            // The position is zero-based and the counter is one-based. For example, the third of
            // five lectures passes 3 and 5 to the format resource.
            holder.mCount.setText(mContext.getString(R.string.congress_lecture_count, position + 1, itemCount));

            if (TextUtils.isEmpty(lecture.getTitle())) {
                holder.mTitle.setVisibility(View.GONE);
            }
            else {
                holder.mTitle.setVisibility(View.VISIBLE);
                holder.mTitle.setText(lecture.getTitle());
            }

            if (TextUtils.isEmpty(lecture.getDescription())) {
                holder.mDescription.setVisibility(View.GONE);
            }
            else {
                holder.mDescription.setVisibility(View.VISIBLE);
                holder.mDescription.setText(lecture.getDescription());
            }

            // A null or empty persons list hides the nested list.
            if (lecture.getCongressPersons() == null || lecture.getCongressPersons().isEmpty()) {
                holder.mPersonsRecyclerView.setVisibility(View.GONE);
            }
            else {
                holder.mPersonsRecyclerView.setVisibility(View.VISIBLE);
                // A new adapter is built per bind with sections turned off and the details row
                // layout, so each row lists only its own lecture's persons.
                mAdapter = new CongressPersonAdapter(mContext, lecture.getCongressPersons(), mListener,
                        false, CongressPersonAdapter.TYPE_CONGRESS_DETAILS);
                holder.mPersonsRecyclerView.setAdapter(mAdapter);
            }

            // The link is shown when at least one of the two URLs is set.
            if (TextUtils.isEmpty(lecture.getAbstractUrl()) && TextUtils.isEmpty(lecture.getUrl())) {
                holder.mLink.setVisibility(View.GONE);
            }
            else {
                holder.mLink.setVisibility(View.VISIBLE);
                holder.mLink.setTextColor(mHighLightColor);
                holder.mLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLinkListener != null) {
                            // The abstract URL takes precedence, so with both set only the
                            // abstract URL is reported.
                            if (!TextUtils.isEmpty(lecture.getAbstractUrl())) {
                                mLinkListener.onLinkClicked(lecture.getAbstractUrl());
                            } else if (!TextUtils.isEmpty(lecture.getUrl())) {
                                mLinkListener.onLinkClicked(lecture.getUrl());
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {

        return mItems != null ? mItems.size() : -1;
    }

    public CongressLecture getItem(int position) {

        // Out-of-range positions and a null list give null instead of throwing.
        return mItems != null && position < mItems.size() && position >= 0 ? mItems.get(position) : null;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final FairRecyclerView mPersonsRecyclerView;
        final TextView mDescription;
        final TextView mCount;
        final TextView mTitle;
        final TextView mLink;
        final View mView;

        public ViewHolder(View itemView) {
            super(itemView);

            mView = itemView;

            mCount = (TextView) itemView.findViewById(R.id.count);
            // The title id comes from the support-v4 resources rather than the app's own.
            mTitle = (TextView)itemView.findViewById(android.support.v4.R.id.title);
            mDescription = (TextView)itemView.findViewById(R.id.description);
            mLink = (TextView)itemView.findViewById(R.id.link);
            mPersonsRecyclerView = (FairRecyclerView)itemView.findViewById(R.id.lecturePersons);
            // The inner persons list does not take part in nested scrolling with the outer
            // scrolling parent.
            mPersonsRecyclerView.setNestedScrollingEnabled(false);
        }
    }
}
