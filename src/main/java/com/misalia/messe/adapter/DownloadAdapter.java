/*
 * Lists downloadable files by title, inflating exhibitor_download_row for new rows and reusing
 * recycled ones through a holder kept in the view's tag.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.DownloadData;

import java.util.List;

/**
 * Adapter for download items.
 */
public class DownloadAdapter extends ArrayAdapter<DownloadData> {
    private final LayoutInflater mLayoutInflater;

    public DownloadAdapter(Context context, List<DownloadData> objects) {
        // The 0 resource id is never used because getView inflates its own row layout.
        super(context, 0, objects);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A recycled view without a holder tag is discarded and a fresh row is inflated, so the
        // cast below only sees rows created here.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.exhibitor_download_row, null);
            viewHolder = new ViewHolder();
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.pdfItem);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DownloadData downloadData = getItem(position);
        viewHolder.titleText.setText(downloadData.getTitle());

        return convertView;
    }

    private static class ViewHolder {
        public TextView titleText;
    }
}
