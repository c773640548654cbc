/*
 * Shows up to three exhibitor lists as a single list: section 0's items come first with no header,
 * and sections 1 and 2 each get a header row followed by their items, but only when non-empty.
 * getCount, getItem and getItemViewType all walk the same position layout, and getView uses the
 * view type to draw either a header or an exhibitor row with its logo loaded through ImageLoader.
 * The array passed in must hold at least three non-null lists; the base adapter receives only an
 * empty list.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.ExhibitorMainData;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ExhibitorAdapter extends SectionAdapter {

    private class ViewHolder {

        TextView nameText;
        TextView locationText;
        TextView hallText;
        ImageView image;
    }

    private static final int VIEW_LAYOUT_ID = R.layout.row_search_result_exhibitor;
    /**
     * Negative view types mark header rows; getView relies on the sign to pick the header layout.
     */
    private static final int HEADER_1_VIEW_TYPE = -1;
    private static final int HEADER_2_VIEW_TYPE = -2;

    private final LayoutInflater mLayoutInflater;
    private ArrayList<ExhibitorMainData> sections[] = null;
    /**
     * Holds the most recently inflated header text view, which getCaption reads.
     */
    private TextView header;

    public ExhibitorAdapter(Context context, ArrayList<ExhibitorMainData> sections[]) {
        super(context, new ArrayList<ExhibitorMainData>());
        mLayoutInflater = LayoutInflater.from(context);
        this.sections = sections;
    }

    /**
     * Example: section sizes 2, 0 and 3 give 2 + (1 header + 3) = 6 rows.
     */
    @Override
    public int getCount() {
        int count = 0;
        count += sections[0].size();
        if (sections[1].size() > 0) {
            count++;
            count += sections[1].size();
        }
        if (sections[2].size() > 0) {
            count++;
            count += sections[2].size();
        }
        return count;
    }

    /**
     * Returns null for header positions. Example with sizes 2, 1, 3: positions 0-1 are section 0,
     * 2 is header 1, 3 is section 1 index 3 - 4 + 1 = 0, 4 is header 2, and 5-7 are section 2.
     */
    @Override
    public ExhibitorMainData getItem(int position) {
        int more = 0;

        more += sections[0].size();
        if (position < more) {
            return sections[0].get(position);
        }

        if (sections[1].size() > 0) {
            more++;
            if (position >= more) {
                more += sections[1].size();
                if (position < more) {
                    //Section 1 item
                    return sections[1].get(position - more + sections[1].size());
                }
            } else {
                //Section 1 Header
                return null;
            }
        }

        if (sections[2].size() > 0) {
            more++;
            if (position >= more) {
                if (position < more + sections[2].size()) {
                    //Section 2 item
                    return sections[2].get(position - more);
                } else {
                    more += sections[2].size();
                }
            } else {
                //Section 2 Header
                return null;
            }
        }
        // Positions past the last row also return null.
        return null;
    }

    /**
     * Items report their section number (0, 1 or 2); headers report a negative type, and positions
     * beyond the rows fall back to the base class.
     */
    @Override
    public int getItemViewType(int position) {
        int more = 0;

        more += sections[0].size();
        if (position < more) {
            return 0;
        }

        if (sections[1].size() > 0) {
            more++;
            if (position >= more) {
                more += sections[1].size();
                if (position < more) {
                    //Section 1 item
                    return 1;
                }
            } else {
                //Section 1 Header
                return HEADER_1_VIEW_TYPE;
            }
        }

        if (sections[2].size() > 0) {
            more++;
            if (position >= more) {
                if (position < more + sections[2].size()) {
                    //Section 2 item
                    return 2;
                }
            } else {
                //Section 2 Header
                return HEADER_2_VIEW_TYPE;
            }
        }
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder holder;
        int viewtype = this.getItemViewType(position);
        // Header rows are inflated fresh each time and never use convertView.
        if (viewtype < 0) {
            v = mLayoutInflater.inflate(R.layout.header_row, null);
            header = (TextView) v.findViewById(R.id.headerText);

            switch (viewtype) {
                case HEADER_1_VIEW_TYPE:
                    header.setText(R.string.StandExhibitor_OtherMainExhibitor);
                    break;
                case HEADER_2_VIEW_TYPE:
                    header.setText(R.string.StandExhibitor_OtherExhibitor);
                    break;
            }
            return v;
        }

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.row_search_result_exhibitor, null);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
            holder.locationText = (TextView) convertView.findViewById(R.id.locationText);
            holder.hallText = (TextView) convertView.findViewById(R.id.hallText);
            holder.image = (ImageView) convertView.findViewById(android.support.design.R.id.image);
            // Resetting the id to -1 forces the first bind to load a logo; afterwards the image
            // view's id holds the exhibitor identifier, so rebinding the same exhibitor skips
            // reloading.
            holder.image.setId(-1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ExhibitorMainData exhibitor = getItem(position);

        int id = (int) exhibitor.getIdentifier();
        if (holder.image.getId() != id) {
            holder.image.setId(id);

            String logo = exhibitor.getLogoUrl();
            if (!TextUtils.isEmpty(logo)) {
                ImageLoader.getInstance().displayImage(MesseLeipzigApp.getFairUrl(logo), holder.image);
            } else {
                // Cancelling stops a pending load for a previous exhibitor from landing in this
                // recycled view, and clearing the drawable removes any old logo.
                ImageLoader.getInstance().cancelDisplayTask(holder.image);
                holder.image.setImageDrawable(null);
            }
        }

        holder.nameText.setText(exhibitor.getName());
        String location = exhibitor.getLocation();
        holder.locationText.setText(location);
        // The location line collapses when empty so the row does not keep a blank gap.
        holder.locationText.setVisibility(TextUtils.isEmpty(location) ? View.GONE : View.VISIBLE);
        // Only the first hall is shown, as "hall / stand"; for example, hall "3" with stand "B12"
        // shows "3 / B12".
        if (exhibitor.getHalls().size() > 0) {
            String hall = exhibitor.getHalls().get(0).name;
            String stand = exhibitor.getHalls().get(0).stand;
            holder.hallText.setText(String.format("%s / %s", hall, stand));
        } else {
            holder.hallText.setText("");
        }
        return convertView;
    }

    @Override
    protected String getCaption(Object item, int groupBy) {
        switch (groupBy) {
            case 0:
                // Returns whichever header was inflated last, so the result depends on which rows
                // have been drawn; every other grouping value gives null.
                return header.getText().toString();
        }
        return null;
    }

    @Override
    protected void setViewTag(View view, Object item) {
        // Uses the layout id as key, separate from the plain tag that holds the ViewHolder.
        view.setTag(VIEW_LAYOUT_ID, item);
    }
}
