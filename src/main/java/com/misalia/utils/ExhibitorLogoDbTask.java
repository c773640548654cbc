/*
 * Background task that looks up a hall's main-exhibitor logo URLs in the database and stamps each
 * URL onto that exhibitor's stands in the given MapHallData. It returns the stands grouped by logo
 * URL in database order. loadLogos then takes such a map, downloads each URL once, gives the
 * bitmap to every stand in its group, and calls the listener once all downloads have reported
 * back. A reference count in LogoLoader decides when that point is reached.
 */
package com.misalia.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.model.map.MapHallData;
import com.misalia.messe.model.map.MapStandData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ExhibitorLogoDbTask extends AsyncTask<Void,Void,LinkedHashMap<String, List<MapStandData>>>
{
	private MesseLeipzigApp app;
	private final String hallId;
	private final MapHallData mapHallData;

	public ExhibitorLogoDbTask(MapHallData mapHallData, String hallId)
	{
		super();
		this.mapHallData = mapHallData;
		this.hallId = hallId;
	}

	@Override
	protected LinkedHashMap<String, List<MapStandData>> doInBackground(Void... voids)
	{
		MesseLeipzigApp app = MesseLeipzigApp.getInstance();

		DatabaseManager databaseManager = app.getDatabaseManager();
		LinkedHashMap<String, List<MapStandData>> logos = new LinkedHashMap<>();

		Map<String,ArrayList<MapStandData>> stands = mapHallData.getStandsByRegistrationId();

		//get logos for main exhibitors
		LinkedHashMap<String,String> logoUrls = databaseManager.selectMainExhibitorLogos(hallId);
		Set<String> registrationIds = logoUrls.keySet();

		for (String registrationId : registrationIds)
		{
			ArrayList<MapStandData> exhibitorStands = stands.get(registrationId);
			String logoUrl = logoUrls.get(registrationId);

			// Registration ids with no stands in this hall are skipped and never appear in the
			// result.
			if(null != exhibitorStands)
			{
				for(MapStandData stand: exhibitorStands)
				{
					stand.setLogoUrl(logoUrl);
				}

				// When two exhibitors share a logo URL, the later stand list replaces the earlier
				// one in the map, although both were given the URL.
				logos.put(logoUrl,exhibitorStands);
			}
		}

		// The hall is flagged as loaded even when no logos were found.
		mapHallData.setLogosLoaded(true);
		return logos;
	}

	@Override
	protected void onPostExecute(LinkedHashMap<String, List<MapStandData>> stringArrayListHashMap)
	{
		super.onPostExecute(stringArrayListHashMap);
	}

    public void loadLogos(LinkedHashMap<String, List<MapStandData>> logos, final LogoLoaderListener listener)
    {
	    final LogoLoader loader = new LogoLoader(listener);

	    Set<String> urls = logos.keySet();
	    // With no URLs, the listener is never called.
	    if(urls.isEmpty())
	        return;

	    // Held open while requests are issued, so logos that complete synchronously cannot
	    // bring the counter to zero early.
	    loader.startLoad();
	    for(String url : urls)
	        loader.loadLogo(logos.get(url),url);
	    loader.endLoad();
    }

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	private static class LogoLoader
	{
		/**
		 * Outstanding requests plus one while loadLogos is still issuing them; reaching zero fires
		 * the listener.
		 */
		private int loadCounter;
		private MesseLeipzigApp app;
		private final LogoLoaderListener listener;

		public LogoLoader(LogoLoaderListener listener)
		{
			super();

			this.listener = listener;
		}

		public void loadLogo(final List<MapStandData> stands, String logoUrl)
		{
			startLoad();

			ImageLoader.getInstance().loadImage(getFullUrl(logoUrl), new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					endLoad();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					// One bitmap object is shared by every stand in the group; failures and
					// cancellations leave the stands' images as they were.
					for(MapStandData stand : stands)
						stand.setLogoImage(loadedImage);

					endLoad();
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{
					endLoad();
				}
			});
		}

		private void startLoad()
		{
			loadCounter++;
		}

		private void endLoad()
        {
            loadCounter--;

            // A null listener only suppresses the notification; the counting still runs.
            if(loadCounter == 0 && null != listener)
                listener.onAllLogosLoaded();
        }

		private String getFullUrl(String url)
		{
			if(app == null)
				app = MesseLeipzigApp.getInstance();

			// Logo paths from the database are resolved to full URLs through
			// MesseLeipzigApp.getFairUrl.
			return  MesseLeipzigApp.getFairUrl(url);
		}
	}

    /**
     * Implemented by callers of loadLogos to learn when every logo request has finished, whether
     * it succeeded or not.
     */
    public interface LogoLoaderListener
    {
        void onAllLogosLoaded();
    }
}
