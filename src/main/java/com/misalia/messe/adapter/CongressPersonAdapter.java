/*
 * Shows congress persons as name rows in one of two layouts, chosen by a view type fixed at
 * construction. Persons can optionally be grouped under sticky headers by the upper-cased first
 * letter of the last name. A separate StickyHeaderDecoration is kept for each attached
 * RecyclerView in a map, so detaching removes exactly the decoration that was added to that view.
 * Row clicks report the person id to the listener.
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
import com.misalia.messe.model.CongressPerson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CongressPersonAdapter extends RecyclerView.Adapter<CongressPersonAdapter.ViewHolder>
        implements StickyHeaderAdapter<CongressPersonAdapter.HeaderHolder> {

    /**
     * TYPE_CONGRESS_DETAILS selects the person row layout, and any other value selects the list
     * item layout.
     */
    public static final int TYPE_CONGRESS_DETAILS = 0;
    public static final int TYPE_CONGRESS_PERSONS = 1;

    private final LayoutInflater mLayoutInflater;
    private final OnPersonClickListener mListener;
    private final boolean mShowSections;
    private final int mViewType;
    /**
     * Keyed by RecyclerView so the adapter can be attached to several lists at once and each keeps
     * its own decoration.
     */
    private final Map<RecyclerView, StickyHeaderDecoration> mDecorations = new HashMap<>();
    private ArrayList<CongressPerson> mItems;

    public interface OnPersonClickListener {

        void onPersonClick(int personId);
    }

    public CongressPersonAdapter(Context context,
                                 ArrayList<CongressPerson> items,
                                 OnPersonClickListener listener,
                                 boolean showSections,
                                 int viewType) {

        mLayoutInflater = LayoutInflater.from(context);
        mItems = items;
        mListener = listener;
        mShowSections = showSections;
        mViewType = viewType;
    }

    /**
     * Swaps in the new list reference and rebinds every row and header.
     */
    public void setItems(ArrayList<CongressPerson> items) {

        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // A fresh decoration is created for each attach and recorded under this RecyclerView.
        final StickyHeaderDecoration decoration = new StickyHeaderDecoration(this);
        mDecorations.put(recyclerView, decoration);
        recyclerView.addItemDecoration(decoration);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        final StickyHeaderDecoration decoration = mDecorations.remove(recyclerView);
        // The lookup gives null for a view with no recorded decoration, in which case there is
        // nothing to remove.
        if (decoration != null) {

            recyclerView.removeItemDecoration(decoration);
        }
    }

    @Override
    public CongressPersonAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final int layoutId = viewType == TYPE_CONGRESS_DETAILS ? R.layout.congress_person_row : R.layout.congress_person_list_item;
        final View view = mLayoutInflater.inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same type, so onCreateViewHolder inflates only the one layout
        // fixed at construction.
        return mViewType;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final CongressPerson person = getItem(position);
        if (person != null) {

            // Builds "Last, First (Academic)" from the non-empty parts. For example, "Doe", "Jane"
            // and "Dr." give "Doe, Jane (Dr.)".
            String name = "";
            if (!TextUtils.isEmpty(person.getLastName())) {

                name = name.concat(person.getLastName());
            }

            if (!TextUtils.isEmpty(person.getFirstName())) {

                // The comma is added only when a last name came first, so a first name alone gives
                // "Jane".
                name = name.concat((name.isEmpty() ? "" : ", ") + person.getFirstName());
            }

            if (!TextUtils.isEmpty(person.getAcademic())) {

                // The academic part is appended with a leading space even when no name precedes
                // it, so "Dr." alone gives " (Dr.)".
                name = name.concat(" (" + person.getAcademic() + ")");
            }

            // An empty name clears the text so a recycled row does not keep the previous person's
            // name.
            if (!TextUtils.isEmpty(name)) {

                holder.mName.setText(name);
            } else {

                holder.mName.setText(null);
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mListener != null) {

                        mListener.onPersonClick(person.getPersonId());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {

        return mItems != null ? mItems.size() : 0;
    }

    public CongressPerson getItem(int position) {

        // Out-of-range positions and a null list give null instead of throwing.
        return mItems != null && position < mItems.size() && position >= 0 ? mItems.get(position) : null;
    }

    @Override
    public long getHeaderId(int position) {

        final CongressPerson person = getItem(position);
        if (person != null) {

            final String lastName = person.getLastName();
            if (!TextUtils.isEmpty(lastName)) {

                // The header id is the hash of the upper-cased first letter, so "doe" and "Davis"
                // both fall under "D". Persons with no last name get id 0.
                return String.valueOf(lastName.charAt(0)).toUpperCase().hashCode();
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

        final CongressPerson person = getItem(position);
        if (person != null) {

            final String lastName = person.getLastName();
            if (!TextUtils.isEmpty(lastName)) {

                // The header text uses the same derivation as getHeaderId, so the text matches the
                // section it heads.
                holder.header.setText(String.valueOf(lastName.charAt(0)).toUpperCase());
            }
        }

    }

    @Override
    public boolean hasHeaders() {
        // Returns the showSections flag given to the constructor.
        return mShowSections;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final TextView mName;

        public ViewHolder(View itemView) {
            super(itemView);

            mView = itemView;
            mName = (TextView) itemView.findViewById(R.id.congress_person_name);
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {

        public TextView header;

        HeaderHolder(View itemView) {
            super(itemView);

            header = (TextView) itemView.findViewById(R.id.section_header);
        }
    }
}
