/*
 * Fills list rows from FairData items, showing each fair's title, its date or date range, a status
 * icon and a remotely loaded logo. getView binds each row through a ViewHolder cached in the row's
 * tag. Rows with both a start and an end date get an icon from setFairStatusIcon, which compares
 * the dates with the moment the adapter was built. The adapter is also its own ImageLoader
 * listener: before a logo load starts it records the row's progress bar under the logo URL in
 * mViewMap, and the loading callbacks look that URL up to hide the bar and drop the entry.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.FairData;
import com.misalia.utils.DateTime;
import com.misalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FairsAdapter extends ArrayAdapter<FairData> implements ImageLoadingListener {

	private final LayoutInflater mLayoutInflater;

	private final DateFormat mShortFormatter;
	private final DateFormat mDateFormatter;

	/**
	 * Maps a logo URL to the progress bar of the row waiting for that logo; an entry lives from
	 * the start of a load until a finishing callback removes it, and a second row asking for the
	 * same URL replaces the first entry.
	 */
	private final Map<String, ProgressBar> mViewMap = new HashMap<String, ProgressBar>();

	/**
	 * Set once when the adapter is constructed, so the passed, coming and running icons are judged
	 * against that moment, not against the time a row is drawn.
	 */
	Date now = new Date();

	private final int mLayoutId;

	public FairsAdapter(Context context, int layoutId, ArrayList<FairData> fairs) {
		// The resource argument is 0 because getView inflates mLayoutId itself and never falls
		// back to ArrayAdapter's own row creation.
		super(context, 0, fairs);
		mLayoutInflater = LayoutInflater.from(context);
		mShortFormatter = DateTime.getDateFormat(DateTime.DATE_STYLE_DATE_ONLY_NO_YEAR);
		mDateFormatter = DateTime.getDateFormat(DateTime.DATE_STYLE_DATE_ONLY);
		mLayoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (convertView == null) {

			convertView = mLayoutInflater.inflate(mLayoutId, null);

			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
			holder.dateText = (TextView) convertView.findViewById(R.id.dateText);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.image.setId(View.NO_ID);
			
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FairData fair = getItem(position);
		holder.nameText.setText(fair.getTitle());

		// Both dates give "start - end", with the start in the no-year style and the end in the
		// full date style; only a start gives that one full date; without a start the text is
		// emptied, even if an end exists.
		if ((fair.getStart() != null) && (fair.getEnd() != null)) {
			holder.dateText.setText(String.format("%s - %s", mShortFormatter.format(fair.getStart()), mDateFormatter.format(fair.getEnd())));
		} else if (fair.getStart() != null) {
			holder.dateText.setText(String.format("%s", mDateFormatter.format(fair.getStart())));
		} else {
			holder.dateText.setText("");
		}

		// The status icon needs both dates, so any other row clears the drawable a recycled view
		// may still carry.
		if ((fair.getStart() != null) && (fair.getEnd() != null)) {
			setFairStatusIcon(holder, fair);
		} else {
			holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// Only reload bitmap if it's not already the right one
		if (holder.image.getTag() != fair) {
			// The tag holds the FairData object itself and is compared by identity above, so
			// binding the same instance to this view again skips the reload.
			holder.image.setTag(fair);
			String logoImageUrl = fair.getLogoUrl();
			// With a null or empty URL no load starts, and the progress bar and image are cleared.
			if (!Utils.isNullOrEmpty(logoImageUrl)) {
				// Registered before displayImage so that a callback, even one fired during the
				// call for an image already in memory, finds the progress bar.
				mViewMap.put(logoImageUrl, holder.progress);
				holder.progress.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(logoImageUrl, holder.image, this);
			} else {
				// Cancelling stops a load still running for the fair this recycled view showed
				// before from filling it later.
				ImageLoader.getInstance().cancelDisplayTask(holder.image);
				holder.image.setImageDrawable(null);
				holder.progress.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	/**
	 * Shared by the cancelled, complete and failed callbacks; the bar is hidden only if one was
	 * registered, but the entry is removed in every case.
	 */
	private void removeProgressBar(String logoImageUrl) {
		ProgressBar progressBar = mViewMap.get(logoImageUrl);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		mViewMap.remove(logoImageUrl);
	}
		
	private void setFairStatusIcon(ViewHolder holder, FairData fair) {
		int iconId;
		// An end before now means passed and a start after now means coming; anything else,
		// including a start or end equal to now, counts as running.
		if (fair.getEnd().compareTo(now) < 0) {
			// fair is in past 
			iconId = R.drawable.icon_fair_passed;
		} else if (fair.getStart().compareTo(now) > 0) {
			// fair comes in the future 
			iconId = R.drawable.icon_fair_coming;
		} else {
			// fair is currently running 
			iconId = R.drawable.icon_fair_current;
		}
		holder.dateText.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
	}

	private static class ViewHolder {
		TextView nameText;
		TextView dateText;
		ImageView image;
		ProgressBar progress;
	}

	@Override
	public void onLoadingCancelled(String logoImageUrl, View view) {
		removeProgressBar(logoImageUrl);		
	}

	@Override
	public void onLoadingComplete(String logoImageUrl, View view, Bitmap bitmap) {
		removeProgressBar(logoImageUrl);		
	}

	@Override
	public void onLoadingFailed(String logoImageUrl, View view, FailReason failReason) {
		removeProgressBar(logoImageUrl);		
	}

	/**
	 * Nothing to do: getView already made the progress bar visible before starting the load.
	 */
	@Override
	public void onLoadingStarted(String imageUri, View view) {

	}
}
