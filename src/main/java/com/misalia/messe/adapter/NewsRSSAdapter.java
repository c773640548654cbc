/*
 * Shows RSS items as rows with a date, time and author line, a title and a teaser picture, and
 * highlights the row chosen through setSelection. The teaser URL from MesseLeipzigApp.getFairUrl
 * passes through editUrl, which inserts the fixed text _R570X0 before a short file extension, and
 * ImageLoader then loads it; an empty URL shows the gray list logo instead. Two selection values
 * are kept apart: setSelectedIndex only feeds getSelectedIndex, while the highlight in getView
 * follows setSelection.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.RSSData;
import com.misalia.utils.DateTime;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NewsRSSAdapter extends ArrayAdapter<RSSData> {

	/**
	 * Points to the holder of the row bound last; getView reassigns it on every call, so it
	 * matches a row only during that call.
	 */
	private ViewHolder hold;
	
	private static final int NOT_SELECTED = -1;
	private int mSelectedIndex = NOT_SELECTED;
	private final LayoutInflater mLayoutInflater;
	private final DateFormat mDateFormatter;

	private int selectedPos = NOT_SELECTED;

	public NewsRSSAdapter(Context context, ArrayList<RSSData> news) {
		super(context, 0, news);
		mLayoutInflater = LayoutInflater.from(context);
		mDateFormatter = DateTime.getDateFormat(DateFormat.MEDIUM);
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null || convertView.getTag() == null) {

			convertView = mLayoutInflater.inflate(R.layout.news_row, null);
			hold = new ViewHolder();

			hold.dateView = (TextView) convertView.findViewById(R.id.dateText);
			hold.titleView = (TextView) convertView.findViewById(R.id.titleText);
			hold.placeholder = (ImageView) convertView.findViewById(R.id.newsImage);
			convertView.setTag(hold);

		} else {
			hold = (ViewHolder)convertView.getTag();
		}
		
		RSSData news = getItem(position);

		DateFormat df = DateTime.getDateFormat(DateFormat.MEDIUM);
		DateFormat df2 = new SimpleDateFormat("HH:mm");

		Date date = news.getPubDate();
		// The line reads "<medium date> | 14:05" and, with an author, becomes "<medium date> |
		// 14:05 - <author>".
		StringBuilder sb = new StringBuilder(df.format(date));

		sb.append(" | ");
		sb.append(df2.format(date.getTime()));
		
		String author = news.getAuthor();		
		if (!TextUtils.isEmpty(author))
			sb = new StringBuilder(String.format("%s - %s", sb.toString(), author));

		hold.dateView.setText(sb.toString());
		hold.titleView.setText(news.getTitle());

		String fairImageUrl = MesseLeipzigApp.getFairUrl(news.getTeaserImage());
		String url = editUrl(fairImageUrl);
		
		if (TextUtils.isEmpty(url)) {
			MesseLeipzigApp.getInstance().displayListLogoGray(hold.placeholder, null);	
		} else {
			ImageLoader.getInstance().displayImage(url, hold.placeholder);
		}

		
		if (position == selectedPos) {
			Drawable selectedDrawable = MesseLeipzigApp.getInstance().getListBgPressedDrawable();
			convertView.setBackgroundDrawable(selectedDrawable);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_bg_normal);
		}

		return convertView;
	}

	private static class ViewHolder {
		ImageView placeholder;
		TextView titleView;
		TextView dateView;
		ImageView image;
	}

	private String editUrl(String fairImageUrl) {
		String url = fairImageUrl;
		if (!TextUtils.isEmpty(url)) {
			int pos = -1;
			// Scans from the end so that pos ends up at the last dot of the URL.
			for (int i = url.length()-1; i >= 0; i--) {
				if ('.' == url.charAt(i)) {
					pos = i;
					break;
				}
			}
			if (pos != -1) {
				String extension = url.substring(pos, url.length());
				if (!TextUtils.isEmpty(extension) && extension.length() <= 5) {
					// String.replace rewrites every occurrence of the extension text in the URL,
					// not only the last one.
					url = url.replace(extension, "_R570X0"+extension);
				}
			}
		}
		return url;
	}
	
	public void setSelectedIndex(int index) {
		// Notifies only when the value actually changes.
		if (index != mSelectedIndex) {
			mSelectedIndex = index;
			notifyDataSetChanged();
		}
	}

	/**
	 * Always redraws, even when the same position is set again.
	 */
	public void setSelection(int position) {
		selectedPos = position;
		notifyDataSetChanged();
	}
	
}
