/*
 * Shows version information and lets the user toggle tracking and automatic ad skipping, clear
 * caches, reset the app, or open the open-source licence list. Toggle states are read from the
 * SettingsManager in onResume, with defaults from boolean resources. Each change is written back
 * through the same manager under the two public keys. Clearing the cache and resetting both go
 * through a confirmation dialog. Reset releases the application's managers, deletes the app's data
 * directory tree, sets RESULT_RESTART on the activity and restarts the fair.
 */
package com.misalia.messe.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.manager.SettingsManager;
import com.misalia.messe.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class SettingsFragment extends BaseFragment
{

	/**
	 * These are the keys under which the two toggle states are stored in the SettingsManager.
	 */
	public static final String PRIVACY_ENABLE_TRACKING = "privacy_enable_tracking";
	public static final String ADS_ENABLE_AUTO_SKIP = "ads_enable_auto_skip";

	/**
	 * This result code is set on the host activity after an app reset.
	 */
	public static final int RESULT_RESTART = 30;

	public void doClearCache(View view)
	{
		confirmClearCache();
	}

	public void doResetApp(View view)
	{
		confirmResetApp();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = null;
		if(isTablet())
		{
			rootView = inflater.inflate(R.layout.settings_tablet, container, false);
			final ActionBar actionBar = (ActionBar) rootView.findViewById(R.id.actionBar);
			ActionBar.init(actionBar, R.string.Settings_Menu_Item_Name);
		}
		else
		{
			rootView = inflater.inflate(R.layout.settings, container, false);
		}
		// The catalogue version is used as a millisecond timestamp and shown as a short,
		// locale-formatted date.
		long catalogueVersion = MesseLeipzigApp.getInstance().getDatabaseManager().getCatalogueVersion();
		
		TextView appVersionTextView = (TextView) rootView.findViewById(R.id.buildVersionText);
		appVersionTextView.setText(MesseLeipzigApp.getVersionName());
		
		TextView appBuildDateTextView = (TextView) rootView.findViewById(R.id.buildDateText);
		appBuildDateTextView.setText(MesseLeipzigApp.getBuildDate());
		
		TextView dbVersionTextView = (TextView) rootView.findViewById(R.id.dbVersionText);
		dbVersionTextView.setText("24");
		
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		TextView contentVersionTextView = (TextView) rootView.findViewById(R.id.contentVersionText);
		contentVersionTextView.setText(df.format(new Date(catalogueVersion)));
		
		// The listeners use mSettingsManager, which is assigned only in onResume, before any
		// setChecked call there.
		mPrivacyToggle = (ToggleButton) rootView.findViewById(R.id.toggleButton1);
		mPrivacyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setPrivacy(isChecked);
			}
		});

		mSkipAdsToggle = (ToggleButton) rootView.findViewById(R.id.toggleButton2);
		mSkipAdsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setSkipAds(isChecked);
			}
		});

		clearCache = (Button) rootView.findViewById(R.id.clearCacheButton);
		clearCache.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				doClearCache(view);
			}
		});
		resetApp = (Button) rootView.findViewById(R.id.resetButton);
		resetApp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				doResetApp(view);
			}
		});
		mLicense = (LinearLayout)rootView.findViewById(R.id.license);
		mLicense.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The licence list is the Play services open-source licence activity, titled from
				// a string resource.
				Intent i = new Intent(getContext(), OssLicensesMenuActivity.class);
				startActivity(i);
				OssLicensesMenuActivity.setActivityTitle(getString(R.string.settings_licenses));
			}
		});
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The manager is fetched here so it is set before setChecked below can fire the toggle
		// listeners that use it.
		mSettingsManager = getFairApplication().getSettingsManager();
		boolean defEnable = getResources().getBoolean(R.bool.tracking_enabled_default);
		// setChecked fires the change listener only when the state actually differs, which writes
		// the same stored value back and, for privacy, reapplies tracking.
		mPrivacyToggle.setChecked(mSettingsManager.getBooleanValue(PRIVACY_ENABLE_TRACKING, defEnable));
		boolean skipDef = getResources().getBoolean(R.bool.skip_ads_enabled_default);
		mSkipAdsToggle.setChecked(mSettingsManager.getBooleanValue(ADS_ENABLE_AUTO_SKIP, skipDef));

		getFairApplication().trackScreen(getActivity(), getString(R.string.Tracking_SettingsFragment));
	}

	private void confirmClearCache()
	{
		showSimpleQueryDialog(R.string.Settings_Clear_Cache, R.string.Settings_Clear_Cache_Message, R.string.Delete,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Three caches are emptied: the application's cache handler first, then
						// the image loader's memory and disk caches.
						trackClick("SettingsFragment", R.string.Tracking_Settings_ClearCache);
						// User clicked OK button, so delete the files
						getFairApplication().getCacheHandler().clearCache();
						ImageLoader.getInstance().clearMemoryCache();
						ImageLoader.getInstance().clearDiscCache();
					}
				});
	}

	private void confirmResetApp()
	{
		showSimpleQueryDialog(R.string.Settings_Reset_App, R.string.Settings_Reset_App_Message, R.string.Reset,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						trackClick("SettingsFragment", R.string.Tracking_Settings_ResetApp);
						// User clicked OK button, so delete the files
						getFairApplication().releaseManagers();
						File cacheDir = getActivity().getCacheDir();
						// The parent of the cache directory is the app's private data directory,
						// so the whole tree under it is deleted, not just the cache.
						File rootDir = cacheDir.getParentFile();
						deleteDirectory(rootDir);
						getActivity().setResult(RESULT_RESTART);
						restartFair();
					}
				});
	}

	/**
	 * Children are deleted depth-first, so each directory is empty when its own delete runs. The
	 * return value reports only whether the top path itself was removed; failures on children are
	 * ignored. A path that does not exist yields the result of delete on it.
	 */
	private boolean deleteDirectory(File path)
	{
		if (path.exists())
		{
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					deleteDirectory(files[i]);
				}
				else
				{
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	private void setPrivacy(boolean active)
	{
		mSettingsManager.storeBooleanValue(PRIVACY_ENABLE_TRACKING, active);
		// The toggle value is passed to setTrackingEnabled exactly as it is.
		getFairApplication().setTrackingEnabled(active);
	}

	private void setSkipAds(boolean active)
	{
		mSettingsManager.storeBooleanValue(ADS_ENABLE_AUTO_SKIP, active);
		// The new state is also reported as a screen name, for example "Skip Ads - true".
		getFairApplication().trackScreen(getActivity(), "Skip Ads - " + active);
	}

	private ToggleButton mPrivacyToggle;
	private ToggleButton mSkipAdsToggle;
	private Button clearCache;
	private Button resetApp;
	private SettingsManager mSettingsManager;
	private LinearLayout mLicense;
}
