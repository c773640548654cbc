/*
 * Binds a list of exhibitor wordmark entries to rows that show each logo image and an accessory
 * arrow. The arrow appears only when the entry has a link URL. Row views are recycled through a
 * view holder kept in the view's tag, so inflation and view lookups happen once per row view. Each
 * logo is loaded through the shared image loader.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.ExhibitorWordmarkData;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class WordmarkAdapter extends ArrayAdapter<ExhibitorWordmarkData> {

    private final LayoutInflater mLayoutInflater;

    public WordmarkAdapter(Context context, ArrayList<ExhibitorWordmarkData> logos) {
        // Resource id 0 because getView inflates its own row layout instead of using
        // ArrayAdapter's default view creation.
        super(context, 0, logos);

        this.mLayoutInflater = LayoutInflater.from(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled view without a tag carries no holder, so a fresh row is inflated rather than
        // risking a failed cast.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.exhibitor_wordmark_row, null);
            viewHolder = new ViewHolder();
            viewHolder.logo = (ImageView) convertView.findViewById(R.id.logoImage);
            viewHolder.arrow = (ImageView) convertView.findViewById(R.id.accessoryImage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ExhibitorWordmarkData logo = getItem(position);

        // The stored logo URL is passed through the app's fair URL helper before the image is
        // requested.
        String url = MesseLeipzigApp.getFairUrl(logo.getLogoUrl());
        ImageLoader.getInstance().displayImage(url, viewHolder.logo);

        boolean hasUrl = !TextUtils.isEmpty(logo.getLinkUrl());
        // GONE rather than INVISIBLE, so rows without a link leave no space for the arrow; setting
        // it on every bind also clears the state a recycled row carried.
        viewHolder.arrow.setVisibility(hasUrl ? View.VISIBLE : View.GONE);

        return convertView;
    }

    private static class ViewHolder {
        public ImageView logo;
        public ImageView arrow;

    }
}
