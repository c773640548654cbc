/*
 * Application singleton that holds the app-wide state for the currently selected fair: which fair
 * configuration is active, the per-fair database and cache managers, the image loader setup,
 * analytics and a set of public fields that screens read and replace. The active configuration is
 * kept in memory and also stored as JSON in the default shared preferences, so
 * getFairConfiguration can read it back after a restart. Changing or clearing the configuration
 * always persists the new value first, then closes the database and drops the cache handler, then
 * resets the per-fair managers, so the next getDatabaseManager call opens the database of the new
 * fair. Static helpers build server URLs from the active configuration and fall back to the bare
 * path or an empty string when none is set.
 */
package com.misalia.messe;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.leipzigermesse.therapie.R;
import com.misalia.connection.CacheHandler;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.manager.ActiveFairData;
import com.misalia.messe.manager.ContactRequestManager;
import com.misalia.messe.manager.ContactsManager;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.manager.SettingsManager;
import com.misalia.messe.manager.SyncManager;
import com.misalia.messe.model.ContactPersonData;
import com.misalia.messe.model.DownloadData;
import com.misalia.messe.model.EventContactData;
import com.misalia.messe.model.EventData;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.FairData;
import com.misalia.messe.model.HallData;
import com.misalia.messe.model.NewsData;
import com.misalia.messe.model.ProductCategoryData;
import com.misalia.messe.model.ProductInfoData;
import com.misalia.messe.model.RSSData;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.model.TrademarkData;
import com.misalia.messe.model.map.MapStandData;
import com.misalia.messe.ui.SplashActivity;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messeLeipzig.BuildConfig;
import com.misalia.utils.ColorUtils;
import com.misalia.utils.CompoundImageLoader;
import com.misalia.utils.DateTime;
import com.misalia.utils.FileSize;
import com.misalia.utils.LimitedAgeDiskCacheImageDownloader;
import com.misalia.utils.Utils;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the Android application class; fromActivity, fromApplication and getInstance are
 * the ways other code reaches it.
 */
public class MesseLeipzigApp extends Application {

  /**
   * Compared with the api fair id of the active configuration by isZuliefermesse, isBuchmesse,
   * isIntec and isMangaCon.
   */
  private final static String API_ID_ZULIEFERMESSE = "zuliefermesse";
  private final static String API_ID_BUCHMESSE = "buchmesse";
  private final static String API_ID_INTEC = "intec";
  private final static String API_ID_MANGA_CON = "mangaanime";

  private final static int NOTIFICATION_DELAY = 900000;//15 minutes
  /**
   * Two hours in milliseconds (2 * 60 * 60 * 1000), the threshold used by isTimeForRestart.
   */
  private static final long MAX_TIME_BEFORE_RESTART = 7200000L;//restart app after 2 hours
  /**
   * Set by the constructor, so it points to the instance the system created once that instance
   * exists.
   */
  private static MesseLeipzigApp sInstance;

  /**
   * Density bucket cached by getDeviceDensity; -1 means not computed yet.
   */
  private static int sDeviceDensity = -1;
  /**
   * Total memory in megabytes cached by getDeviceMemory; stays negative while reading has not
   * succeeded.
   */
  private static float sDeviceMemory = -1f;
  private static String sBuildDate;

  /**
   * Buckets are ordered by value, so supportsHighResolution can compare them with >=.
   */
  public static final int DENSITY_LDPI = 75;
  public static final int DENSITY_MDPI = 100;
  public static final int DENSITY_HDPI = 150;
  public static final int DENSITY_XHDPI = 200;
  public static final int DENSITY_XXHDPI = 300;

  public static final String SETTINGS = "SettingsFragment";
  public static final String MAPAREA = "MapAreaFragment";
  public static final String MAPHALL = "MapHallFragment";

  /**
   * Built in setUpImageLoader and also passed to the image loader as its default options.
   */
  protected DisplayImageOptions mDisplayImageOptions;

  private ActiveFairData mActiveFairData;
  private DatabaseManager mDatabaseManager;
  private CacheHandler mCacheHandler;
  private Drawable mListBgPressedDrawable;
  private SearchCriteria mSearchCriteria;
  private ProductCategoryData mSelectedCategory;
  private SettingsManager mSettingsManager;

  /**
   * In-memory copy of the chosen fair; the persisted copy lives under KEY_FAIR_CONFIGURATION.
   */
  private FairConfiguration activeConfiguration;
  /**
   * Stays null until setFairConfigurationList is called, which is what hasFairConfigurationList
   * reports.
   */
  private ArrayList<FairConfiguration> allConfigurations;
  private SharedPreferences mPrefs;

  /**
   * Set in onCreate and by resetRestartTime; 0 before that, which makes isTimeForRestart return
   * false.
   */
  private long lastRestartTime;
  /**
   * Set only by the check methods below; each flag is false until its check has run.
   */
  private boolean hasEvents;
  private boolean hasProducts;
  private boolean hasCongress;
  private boolean hasProductCategoriesProduct;
  private boolean hasProductCategoriesExhibitor;


  /**
   * Public mutable fields with no logic in this class; any code holding the application can read
   * and overwrite them.
   */
  public NewsData newsData;
  public ExhibitorMainData exhibitor;
  public ExhibitorMainData advertiseExhibitor;
  public ProductInfoData productInfoData;
  public TrademarkData trademark;
  public ProductCategoryData productCategory;
  public ArrayList<HashMap<String, Object>> productCategorySearchSelItems;
  public HallData hallData;
  public EventData event;
  public ArrayList<EventData> authorEventData;

  public String standId;
  public HashMap<String, Object> tmpSelItems;
  public MapStandData mapStandData;

  public EventContactData author;

  public ContactPersonData contactPerson;

  public DownloadData downloadData;

  public FairData tmpFair;

  public ArrayList<RSSData> newsList;

  public ArrayList<RSSData> logisticList;

  /**
   * Active Analytics.
   */
  private FirebaseAnalytics mFirebaseAnalytics;
  /**
   * Last identifier passed to trackScreen, used to skip repeated reports of the same screen.
   */
  private String lastScreen;

  /**
   * With no database (no configuration) the flag is set to true, so a missing database counts as
   * having events rather than none.
   */
  public void checkForEvents() {
    DatabaseManager db = getDatabaseManager();
    if (db == null || db.selectEventCount() != 0) {
      hasEvents = true;
    } else {
      hasEvents = false;
    }
  }

  /**
   * Same rule as checkForEvents: no database means true, otherwise true only for a non-zero
   * congress count.
   */
  public void checkForCongress() {
    DatabaseManager db = getDatabaseManager();
    if (db == null || db.selectCongressCount() != 0) {
      hasCongress = true;
    } else {
      hasCongress = false;
    }
  }

  /**
   * Runs three queries with product-type criteria; if there is no database the three flags keep
   * their previous values.
   */
  public void checkForProducts() {
    SearchCriteria searchCriteria = new SearchCriteria();
    searchCriteria.setSearchType(SearchCriteria.TYPE_PRODUCTS);

    DatabaseManager db = getDatabaseManager();
    if (db != null) {
      hasProducts = !db.selectProductInfos(searchCriteria).isEmpty();
      hasProductCategoriesExhibitor = !db.selectProductCategoriesExhibitor(searchCriteria)
          .isEmpty();
      hasProductCategoriesProduct = !db.selectProductCategoriesProduct(searchCriteria).isEmpty();
    }
  }

  /**
   * Does nothing when no configuration is active, so it cannot clear a configuration that exists
   * only in preferences.
   */
  public void clearFairConfiguration() {
    if (activeConfiguration != null) {
      activeConfiguration = null;
      // Removing the stored JSON matters: getFairConfiguration falls back to preferences, so
      // without this the old fair would be read back.
      saveFairConfiguration(null);
      releaseManagers();
      resetFairData();
    }
  }

  /**
   * Expects a configuration to be present. Each boolean picks whether the start logo goes to that
   * side of the text view; false passes null for that side.
   */
  public void displayLargeLogo(TextView textView, boolean top, boolean left,
                               boolean right, boolean bottom) {
    FairConfiguration config = getFairConfiguration();
    String url = config.getStartLogoUrl();
    CompoundImageLoader.displayImage(textView, top ? url : null, left ? url : null,
        right ? url : null, bottom ? url : null);
  }

  /**
   * Does nothing when no configuration is available.
   */
  public void displayListLogoGray(ImageView view, String logoId) {
    FairConfiguration config = getFairConfiguration();
    if (config != null && ImageLoader.getInstance() != null) {
      ImageLoader.getInstance().displayImage(config.getListLogoGrayUrl(logoId), view);
    }
  }

  /**
   * Hides the view when the configuration has no badge URL for the fair id, shows it after
   * starting the load otherwise; nothing happens without a configuration or view.
   */
  public void displayFairBadgeIcon(ImageView view, String fairId) {
    FairConfiguration config = getFairConfiguration();
    if (config != null && ImageLoader.getInstance() != null && view != null) {
      String url = config.getParallelFairBadgeIconUrl(fairId);
      if (url != null) {
        ImageLoader.getInstance().displayImage(url, view);
        view.setVisibility(View.VISIBLE);
      } else {
        view.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Returns a new editor each call; the caller must commit or apply it for changes to be stored.
   */
  public SharedPreferences.Editor editDefaultPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(this).edit();
  }

  /**
   * Created on first use and kept until releaseActiveFairData drops it.
   */
  public ActiveFairData getActiveFairData() {
    if (mActiveFairData == null) {
      mActiveFairData = new ActiveFairData();
    }
    return mActiveFairData;
  }

  /**
   * Gets a list of all fair configurations that possible can be selected.
   *
   * @return List of {@link FairConfiguration}s or {@code null}
   */
  public List<FairConfiguration> getAllConfigurations() {
    return allConfigurations;
  }

  /**
   * Returns null when the activity is null or its application is not this class.
   */
  public static MesseLeipzigApp fromActivity(Activity activity) {
    return activity != null ? fromApplication(activity.getApplication()) : null;
  }

  public static MesseLeipzigApp fromApplication(Application application) {
    return (application instanceof MesseLeipzigApp) ? (MesseLeipzigApp) application : null;
  }

  /**
   * Static helpers below use this to reach the application.
   */
  public static MesseLeipzigApp getInstance() {
    if (sInstance == null) {
      sInstance = new MesseLeipzigApp();
    }
    return sInstance;
  }

  /**
   * Registers the instance in sInstance when the system creates the application.
   */
  @Deprecated
  public MesseLeipzigApp() {
    sInstance = this;
  }

  /**
   * Like the other static URL getters, returns an empty string when no configuration is available.
   */
  public static String getAgendaURL() {
    FairConfiguration config = getInstance().getFairConfiguration();
    return config != null ? config.getAgendaURL() : "";
  }

  /**
   * Joins the configured API path with the given path through getFullUrl; without a configuration
   * the path is returned unchanged.
   */
  public static String getApiUrl(String path) {
    FairConfiguration config = getInstance().getFairConfiguration();
    return config != null ? getFullUrl(config.getApiPathURL(), path) : path;
  }

  /**
   * Formats the build timestamp once as a date-only string and reuses it afterwards.
   */
  public static String getBuildDate() {
    if (sBuildDate == null) {
      Date date = new Date(BuildConfig.TIMESTAMP);
      sBuildDate = DateTime.toString(date, DateTime.DATE_STYLE_DATE_ONLY);
    }
    return sBuildDate;
  }

  public static String getCatalogueURL() {
    FairConfiguration config = getInstance().getFairConfiguration();
    return config != null ? config.getCatalogueURL() : "";
  }

  public static String getCongressURL() {
    FairConfiguration config = getInstance().getFairConfiguration();
    return config != null ? config.getCongressURL() : "";
  }

  /**
   * Dropped by releaseManagers, so a new handler is created for each fair after a configuration
   * change.
   */
  public CacheHandler getCacheHandler() {
    if (mCacheHandler == null) {
      mCacheHandler = new CacheHandler(this);
    }
    return mCacheHandler;
  }

  /**
   * This handler needs a valid {@link FairConfiguration}
   * to be available beforehand otherwise null is returned.
   *
   * @return a {@link DatabaseManager} or null if config is not available
   */
  public synchronized DatabaseManager getDatabaseManager() {
    // The manager is created once for the configuration active at that moment and is kept until
    // releaseManagers() drops it, as a change of the configuration does. The name joins content
    // id and culture string, e.g. content id "x" and culture "de" give "x_de".
    if (mDatabaseManager == null) {
      // When no configuration exists nothing is cached, so a later call after a configuration is
      // set will create the manager.
      if (getFairConfiguration() != null) {
        String dbName = String.format(
            getFairConfiguration().getContentId() + "_" + getString(R.string.culture));
        Log.d("MesseDdApplication", "dbName: " + dbName);
        mDatabaseManager = new DatabaseManager(this, dbName);
      } else {
        Log.e("MesseDdApplication", "activeConfiguration is null");
        return null;
      }
    }
    return mDatabaseManager;
  }

  /**
   * Reads the same default preferences that getPreferences caches.
   */
  public SharedPreferences getDefaultPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(this);
  }

  /**
   * Maps the display density factor to a bucket once, e.g. 2.625 gives XHDPI (200), 1.0 falls
   * through to MDPI (100) and 0.75 gives LDPI (75).
   */
  public static int getDeviceDensity() {
    if (sDeviceDensity == -1) {
      double density = getInstance().getResources().getDisplayMetrics().density;
      if (density >= 3.0) {
        sDeviceDensity = DENSITY_XXHDPI;
      } else if (density >= 2.0) {
        sDeviceDensity = DENSITY_XHDPI;
      } else if (density >= 1.5) {
        sDeviceDensity = DENSITY_HDPI;
      } else if (density <= 0.75) {
        sDeviceDensity = DENSITY_LDPI;
      } else {
        sDeviceDensity = DENSITY_MDPI;
      }
    }
    return sDeviceDensity;
  }

  /**
   * Reads only the first line of /proc/meminfo; on an IOException or a line that does not match,
   * the value stays -1 and the read is tried again on the next call.
   */
  public static float getDeviceMemory() {
    if (sDeviceMemory < 0) {
      try {
        RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
        String load = reader.readLine();
        reader.close();
        // Takes everything after the MemTotal label as the size.
        Pattern p = Pattern.compile("MemTotal: *(.*)");
        Matcher m = p.matcher(load);
        if (m.matches()) {
          // Dividing the byte count by 1048576 (1024 * 1024) gives megabytes.
          sDeviceMemory = FileSize.toByte(m.group(1)) / 1048576f;
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    return sDeviceMemory;
  }

  public static boolean isDebug() {
    return false;
  }

  /**
   * Same as getApiUrl but based on the server URL of the configuration.
   */
  public static String getFairUrl(String path) {
    FairConfiguration config = getInstance().getFairConfiguration();
    return config != null ? getFullUrl(config.getServerUrl(), path) : path;
  }

  /**
   * While no configuration is active, each call parses the stored JSON again; the parsed result is
   * not stored in activeConfiguration.
   */
  public FairConfiguration getFairConfiguration() {
    return activeConfiguration != null ? activeConfiguration : loadFairConfiguration();
  }

  public static String getHallsListURL() {
    FairConfiguration config = getInstance().getFairConfiguration();
    return config != null ? config.getHallsListURL() : "";
  }

  /**
   * Returns the number of halls of the active fair.
   *
   * @return hall count
   */
  public int getHallCount() {
    // Counts the halls held by the active fair data, creating that data if needed.
    return getActiveFairData().getCompleteHallData().size();
  }

  /**
   * Built once with the configuration's menu highlight colour; resetFairData clears it so the next
   * fair gets its own colour.
   */
  public Drawable getListBgPressedDrawable() {
    if (mListBgPressedDrawable == null) {
      mListBgPressedDrawable = getResources()
          .getDrawable(R.drawable.list_item_bg_pressed_tablet);
      FairConfiguration config = getFairConfiguration();
      if (config != null) {
        int color = config.getMenuHighlightColor();
        ColorUtils.setShapeColor(mListBgPressedDrawable, R.id.selectorShape, color);
      }
    }
    return mListBgPressedDrawable;
  }

  public static String getLatestUpdatesURL() {
    FairConfiguration config = getInstance().getFairConfiguration();
    return config != null ? config.getLatestUpdatesURL() : "";
  }

  public static String getNewsURL() {
    FairConfiguration config = getInstance().getFairConfiguration();
    return config != null ? config.getNewsURL() : "";
  }

  public static String getRegisterURL() {
    FairConfiguration config = getInstance().getFairConfiguration();
    return config != null ? config.getRegisterURL() : "";
  }

  /**
   * Created empty on first use; setSearchCriteria can replace it.
   */
  public SearchCriteria getSearchCriteria() {
    if (mSearchCriteria == null) {
      mSearchCriteria = new SearchCriteria();
    }
    return mSearchCriteria;
  }

  public ProductCategoryData getSelectedProductCategory() {
    return mSelectedCategory;
  }

  /**
   * Falls back to "unknown" when the package info cannot be found.
   */
  public static String getVersionName() {
    try {
      Application app = getInstance();
      return app.getPackageManager().getPackageInfo(app.getPackageName(), 0)
          .versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return "unknown";
  }

  public static String getWatchlistURL() {
    FairConfiguration config = getInstance().getFairConfiguration();
    return config != null ? config.getWatchlistURL() : "";
  }

  public boolean hasEvents() {
    return hasEvents;
  }

  public boolean hasCongress() {
    return hasCongress;
  }

  /**
   * Also true when a configuration is only stored in preferences and not yet active in memory.
   */
  public boolean hasFairConfiguration() {
    return getFairConfiguration() != null;
  }

  public boolean hasFairConfigurationList() {
    return allConfigurations != null;
  }

  public boolean hasProducts() {
    return hasProducts;
  }

  public boolean hasProductCategoriesProduct() {
    return hasProductCategoriesProduct;
  }

  public boolean hasProductCategoriesExhibitor() {
    return hasProductCategoriesExhibitor;
  }

  /**
   * Read from the settings, where SettingsFragment stores the switch.
   */
  public boolean isAutoSkipAdsEnabled() {
    // The resource default applies until the setting has been stored.
    boolean defaultvalue = getResources().getBoolean(R.bool.skip_ads_enabled_default);
    return getSettingsManager().getBooleanValue("ads_enable_auto_skip", defaultvalue);
  }

  /**
   * These fair checks use only activeConfiguration, without the preferences fallback, so they
   * return false before onCreate loads it and after it is cleared.
   */
  public boolean isBuchmesse() {
    if (activeConfiguration != null) {
      return API_ID_BUCHMESSE.equals(activeConfiguration.getApiFairId());
    }
    return false;
  }

  public boolean isIntec() {
    if (activeConfiguration != null) {
      return API_ID_INTEC.equals(activeConfiguration.getApiFairId());
    }
    return false;
  }

  public boolean isZuliefermesse() {
    if (activeConfiguration != null) {
      return API_ID_ZULIEFERMESSE.equals(activeConfiguration.getApiFairId());
    }
    return false;
  }

  /**
   * A resource flag; when set, getUsedFairs keeps only the fair whose identifier matches the
   * config_id string.
   */
  public boolean isCustomApp() {
    return getResources().getBoolean(R.bool.custom_fair);
  }

  public boolean isMangaCon() {
    if (activeConfiguration != null) {
      return API_ID_MANGA_CON.equals(activeConfiguration.getApiFairId());
    }
    return false;
  }

  public boolean isTablet() {
    return getResources().getBoolean(R.bool.isTablet);
  }

  /**
   * Uses sInstance directly, so it needs the application to have been constructed.
   */
  public static boolean isTab() {
    return sInstance.isTablet();
  }

  /**
   * True on extra-high density screens and above, where HD images replace the normal ones.
   */
  public static boolean supportsHighResolution() {
    // True for the XHDPI and XXHDPI buckets, i.e. density factor 2.0 and higher.
    return getDeviceDensity() >= DENSITY_XHDPI;
  }

  /**
   * An unset airplane mode setting counts as off because the default is 0.
   */
  public static boolean isInAirplaneMode() {
    return Settings.System.getInt(getInstance().getContentResolver(),
        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
  }

  /**
   * Starts the splash screen in a new task, which is needed when starting an activity from the
   * application context; returns true so the caller can stop its own work.
   */
  public boolean noFairData() {
    if (getInstance().getFairConfiguration() == null) {
      Intent intent = new Intent(getInstance(), SplashActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      return true;
    }
    return false;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Order matters: the restart clock starts, the image loader is set up before any view displays
    // an image, the stored fair is loaded, and tracking follows the privacy setting, which is on
    // by default.
    resetRestartTime();
    setUpImageLoader();
    activeConfiguration = loadFairConfiguration();
    enableAnalytics(getSettingsManager().getBooleanValue("privacy_enable_tracking", true));
  }

  /**
   * Starts the two-hour window checked by isTimeForRestart again.
   */
  public void resetRestartTime() {
    lastRestartTime = System.currentTimeMillis();
  }

  /**
   * The next getActiveFairData call creates a fresh instance.
   */
  public void releaseActiveFairData() {
    mActiveFairData = null;
  }

  /**
   * Synchronized with getDatabaseManager so a manager cannot be created while the old one is being
   * closed.
   */
  public synchronized void releaseManagers() {
    if (mDatabaseManager != null) {
      mDatabaseManager.close();
      mDatabaseManager = null;
    }
    mCacheHandler = null;
  }

  /**
   * Clears fair-specific UI and manager state; on tablets the drawer selection goes back to the
   * first entry.
   */
  public void resetFairData() {
    mListBgPressedDrawable = null;
    ContactRequestManager.reset();
    ContactsManager.reset();
    FavoriteManager.reset();
    SyncManager.reset();
    if (isTablet()) {
      TabletActivity.drawerPosition = 0;
    }
  }

  /**
   * Compares by reference: passing the same object does nothing, while a different object with the
   * same content still resets everything; passing null behaves like clearFairConfiguration.
   */
  public void setFairConfiguration(FairConfiguration config) {
    if (config != activeConfiguration) {
      activeConfiguration = config;
      saveFairConfiguration(activeConfiguration);
      releaseManagers();
      resetFairData();
    }
  }

  /**
   * getUsedConfigurations computes its filtered list once and this setter does not clear it.
   */
  public void setFairConfigurationList(ArrayList<FairConfiguration> all) {
    allConfigurations = all;
  }

  public void setSearchCriteria(SearchCriteria searchCriteria) {
    mSearchCriteria = searchCriteria;
  }

  public void setSelectedProductCategory(ProductCategoryData category) {
    mSelectedCategory = category;
  }

  /**
   * Returns the given class reference unchanged.
   *
   * @param c the class reference
   * @return the class reference
   */
  public Class<?> getClass(Class<?> c) {
    return c;
  }

  /**
   * Checks whether an activity is available that can handle the intent.
   *
   * @return true if there is an activity available for this intent
   */
  public static boolean isIntentAvailable(Context context, Intent intent) {
    // True when at least one activity matches the intent with the default category.
    final PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }

  /**
   * Caches the default preferences used to load and save the configuration.
   */
  private SharedPreferences getPreferences() {
    if (mPrefs == null) {
      mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }
    return mPrefs;
  }

  /**
   * Always returns a new list, empty for null input. Ignored fairs are dropped; in a custom app
   * only fairs whose identifier equals the config_id string are kept, e.g. config_id "x" keeps
   * only fair "x".
   */
  private List<FairConfiguration> getUsedFairs(List<FairConfiguration> allFairs) {
    ArrayList<FairConfiguration> copy = new ArrayList<>();
    if (allFairs != null) {
      String apiFilter = isCustomApp() ? getString(R.string.config_id) : null;
      for (FairConfiguration fair : allFairs) {
        //skip ignored fairs and those not matching the filter (no filter in case of normal app)
        if (!fair.isIgnored() && (apiFilter == null || apiFilter.equals(fair.getIdentifier()))) {
          copy.add(fair);
        }
      }
    }
    return copy;
  }

  /**
   * Filters allConfigurations on first call and returns the same list afterwards.
   */
  public List<FairConfiguration> getUsedConfigurations() {
    if (usedConfigurations == null) {
      usedConfigurations = getUsedFairs(allConfigurations);
    }
    return usedConfigurations;
  }

  private List<FairConfiguration> usedConfigurations;

  /**
   * Preferences key under which the active configuration is stored as a JSON string.
   */
  private final static String KEY_FAIR_CONFIGURATION = "cfg_fair_data";

  /**
   * Returns null when nothing is stored or the JSON cannot be parsed; a missing "index" entry
   * defaults to 0, and the main colour resource is passed along.
   */
  private FairConfiguration loadFairConfiguration() {
    FairConfiguration result = null;
    String savedFair = getPreferences().getString(KEY_FAIR_CONFIGURATION, null);
    if (savedFair != null) {
      try {
        JSONObject jo = new JSONObject(savedFair);
        int index = jo.optInt("index", 0);
        result = new FairConfiguration(jo, index, getResources().getColor(R.color.main_color));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Null removes the stored entry; commit writes synchronously, so the value is stored before the
   * managers are released.
   */
  private void saveFairConfiguration(FairConfiguration config) {
    try {
      SharedPreferences.Editor editor = getPreferences().edit();
      if (config == null) {
        editor.remove(KEY_FAIR_CONFIGURATION);
      } else {
        JSONObject data = config.toJSON();
        editor.putString(KEY_FAIR_CONFIGURATION, data.toString());
      }
      editor.commit();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, and IN_SAMPLE_INT scales images
   * down by whole-number factors while decoding, both to save memory. The same downloader object
   * serves as disk cache and image downloader, and three threads load images.
   */
  protected void setUpImageLoader() {
    mDisplayImageOptions = new DisplayImageOptions.Builder()
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .resetViewBeforeLoading(true)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build();

    File cacheDir = StorageUtils.getCacheDirectory(this);
    LimitedAgeDiskCacheImageDownloader diskAgeCache = new LimitedAgeDiskCacheImageDownloader(this, cacheDir, 3600L);

    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
        .defaultDisplayImageOptions(mDisplayImageOptions)
        .memoryCache(new WeakMemoryCache())
        .diskCache(diskAgeCache)
        .imageDownloader(diskAgeCache)
        .threadPoolSize(3)
        .build();
    ImageLoader.getInstance().init(config);
  }

  public DisplayImageOptions getDisplayImageOptions() {
    return mDisplayImageOptions;
  }

  /**
   * An empty or null new part is returned as given, and one starting with "http" is returned
   * unchanged. Otherwise one slash is added only when neither side has it, e.g. "a" and "b" give
   * "a/b", "a/" and "b" give "a/b"; with a null base the new part is returned.
   */
  public static String getFullUrl(String base, String newPart) {
    if (!Utils.isNullOrEmpty(newPart)) {
      if (newPart.startsWith("http")) {
        return newPart;
      } else if (base != null) {
        if (!base.endsWith("/") && !newPart.startsWith("/")) {
          return base + "/" + newPart;
        } else {
          return base + newPart;
        }
      }
    }
    return newPart;
  }

  /**
   * True once more than two hours have passed since the last reset, e.g. 7,200,001 ms after
   * onCreate.
   */
  public boolean isTimeForRestart() {
    return lastRestartTime > 0 &&
        System.currentTimeMillis() - lastRestartTime > MAX_TIME_BEFORE_RESTART;
  }

  /**
   * Created on first use and kept for the life of the application.
   */
  public SettingsManager getSettingsManager() {
    if (mSettingsManager == null) {
      mSettingsManager = new SettingsManager(this);
    }
    return mSettingsManager;
  }

  //========================== Analytics ====================================================

  public void enableAnalytics(boolean status) {
    if (mFirebaseAnalytics == null) {
      mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
    if (status) {
      mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    } else {
      mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
    }
  }

  /**
   * Same effect as enableAnalytics, reached through getTracker.
   */
  public void setTrackingEnabled(boolean status) {
    getTracker().setAnalyticsCollectionEnabled(status);
  }

  /**
   * Synchronized so concurrent callers get the same analytics instance.
   */
  synchronized public FirebaseAnalytics getTracker() {
    if (mFirebaseAnalytics == null) {
      if (mFirebaseAnalytics == null) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
      }
    }
    return mFirebaseAnalytics;
  }

  /**
   * Logs a select-content event with the type as category and the identifier as item name.
   */
  public void trackClick(String type, String identifier) {

    Bundle bundle = new Bundle();
    bundle.putString (FirebaseAnalytics.Param.ITEM_CATEGORY, type);
    bundle.putString (FirebaseAnalytics.Param.ITEM_NAME, identifier);
    getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
  }

  /**
   * Logs the same select-content event as trackClick, so favourites and clicks differ only in the
   * values passed.
   */
  public void trackFavorite(String type, String itemName) {

    Bundle bundle = new Bundle();
    bundle.putString (FirebaseAnalytics.Param.ITEM_CATEGORY, type);
    bundle.putString (FirebaseAnalytics.Param.ITEM_NAME, itemName);
    getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
  }

  /**
   * Reports a screen only when its identifier differs from the last one reported, so a repeated
   * identifier is not sent twice in a row.
   */
  public void trackScreen(Activity activity, String identifier) {
    if (lastScreen == null || !lastScreen.equals(identifier)) {
      lastScreen = identifier;
      getTracker().setCurrentScreen(activity, identifier, null);
    }
  }
}
