/*
 * Shows news entries as rows with a title, an optional date and a picture. getView reuses rows
 * through a ViewHolder kept in the view tag. The date line is hidden when an item has no date, and
 * the picture is loaded by ImageLoader from the URL MesseLeipzigApp.getFairUrl builds from the
 * item's image URL, or is the app's gray list logo when that URL is empty.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.NewsData;
import com.misalia.utils.DateTime;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class NewsAdapter extends ArrayAdapter<NewsData> {

	private final LayoutInflater mLayoutInflater;
	private final DateFormat mDateFormatter;

	public NewsAdapter(Context context, List<NewsData> news) {
		super(context, 0, news);
		mLayoutInflater = LayoutInflater.from(context);
		// One medium-style formatter is shared by all rows.
		mDateFormatter = DateTime.getDateFormat(DateFormat.MEDIUM);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null || convertView.getTag() == null) {

			convertView = mLayoutInflater.inflate(R.layout.exhibitor_news_row, null);
			holder = new ViewHolder();

			holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
			holder.dateText = (TextView) convertView.findViewById(R.id.dateText);
			holder.imageView = (ImageView) convertView.findViewById(R.id.newsImage);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		NewsData news = getItem(position);
		holder.titleText.setText(news.getTitle());

		Date date = news.getDate();
		// Visibility is set in both branches because a recycled row may have been hidden or shown
		// for an earlier item.
		if (date == null) {
			holder.dateText.setVisibility(View.GONE);
		} else {
			holder.dateText.setVisibility(View.VISIBLE);
			holder.dateText.setText(mDateFormatter.format(date));
		}

		String imgUrl = MesseLeipzigApp.getFairUrl(news.getImgUrl());
		// TextUtils.isEmpty treats null and "" alike; the gray logo also replaces any picture a
		// recycled row still shows.
		if (TextUtils.isEmpty(imgUrl)) {
			MesseLeipzigApp.getInstance().displayListLogoGray(holder.imageView, null);	
		} else {
			ImageLoader.getInstance().displayImage(imgUrl, holder.imageView);
		}

		return convertView;
	}

	private static class ViewHolder {
		public TextView  titleText;
		public TextView  dateText;
		public ImageView imageView;
	}
}
