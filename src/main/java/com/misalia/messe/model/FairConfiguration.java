/*
 * Holds one fair's settings, parsed from a JSON object: identifiers, backend and content URLs, UTC
 * start and end dates, style colors and logos, enabled menu entries, hall backgrounds, banners,
 * parallel-fair overrides, simple floorplans and agenda filters. The constructor reads everything
 * once. Required keys throw JSONException and optional ones fall back to defaults. toJSON writes
 * the same keys back, so a stored copy can be passed to the constructor again. The menu feature
 * checks all test for a key in the enabled-menu map. chooseTextColor must run before getTextColor
 * returns a value, and getNextListBanner advances a cursor kept between calls; nested comparators
 * order configurations by title or start date.
 */
package com.misalia.messe.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.misalia.messe.MesseLeipzigApp;
import com.misalia.utils.DateTime;
import com.misalia.utils.JSON;
import com.misalia.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FairConfiguration {

  /**
   * Supplied by the caller, not read from the JSON; equality and hashCode use it alone, so two
   * configurations with the same index are equal whatever their contents.
   */
  private final int index;
  private final boolean fairEnabled;
  private final boolean hideTabs;
  private final String identifier;
  private final String apiFairId;
  private final String contentId;
  private final String title;
  private final String apiPathURL;
  private final String catalogueURL;
  private final String agendaURL;
  private final String congressURL;
  private final String newsURL;
  private final String hallsListURL;
  private final String latestUpdatesURL;
  private final String watchlistURL;
  private final String registerURL;

  private final Date startDate;
  private final Date endDate;
  /**
   * Stays false unless a "feature" object is present and sets hall_logos_enabled.
   */
  private boolean hallLogosEnabled;
  /**
   * Null when there is no "store" object, and an empty string when the store lacks
   * google_package_name.
   */
  private String packageName;
  /**
   * Null when the "banner" object or its start_banner key is missing.
   */
  private String adBannerUrl;
  private final String startLogoUrl;
  private final String menuLogoUrl;
  private final String listLogoGrayUrl;
  private final String hallMapUrl;
  private final int startBackgroundColor;
  private final int menuBackgroundColor;
  private final int navigationBackgroundColor;
  private final int navigationForegroundColor;
  private final int menuForeColor;
  private final int menuHighlightColor;
  private final int highlightColor;
  private final int congressHighlightColor;
  //stores the reference to the backends
  private final String serverUrl;
  private final String serverPlainUrl;
  private final String fairBaseUrl;
  /**
   * Maps each enabled menu key (see the MENU_* constants) to its display title, in JSON order;
   * whether a key is present decides every menu feature check below.
   */
  private final LinkedHashMap<String, String> menuList;
  private final LinkedHashMap<String, String> hallBackgrounds;
  private final List<Banner> listBanners;
  /**
   * Keyed by parent-fair key; getListLogoGrayUrl and getParallelFairBadgeIconUrl look entries up
   * here to override this fair's own assets.
   */
  private final LinkedHashMap<String, ParallelFair> parallelFairs;
  private final List<SimpleFloorplan> simpleFloorplans;

  private ArrayList<EventFilterItem> eventFilterItems;
  private int congressId;
  private Banner startBanner;
  private String textColor;
  /**
   * -1 means no list banner has been handed out yet, which makes getNextListBanner pick a random
   * starting position.
   */
  private int nextBanner = -1;
  /**
   * Filled on the first toString call and reused afterwards.
   */
  private String cachedString;
  /**
   * Created by the first getFairDate call during construction and reused by toJSON to format the
   * dates back.
   */
  private SimpleDateFormat fairDateFormatter;

  public static final String CFG_FAIR_DATA = "cfg_fair_data";
  public static final String CFG_FAIR_INDEX = "index";

  public static final String MENU_EVENT_SEARCH = "event_search";
  public static final String MENU_EXH_SEARCH = "exh_search";
  public static final String MENU_FAIR_FACTS = "fair_facts";
  public static final String MENU_FAVORITES = "favorites";
  public static final String MENU_NEWS = "news";
  public static final String MENU_PROD_SEARCH = "prod_search";
  public static final String MENU_CONGRESS = "congress_search";
  public static final String MENU_CONGRESS_PERSON = "persons_search";
  public static final String MENU_SPECIALS = "specials";
  public static final String MENU_HALLMAP = "hallmap";

  public static final String KEY_MESSE_LOCALE = "messe_locale";

  /**
   * Reads every setting from one fair object; getString and getJSONObject/getJSONArray calls are
   * required keys and throw JSONException when absent, so a missing "application_fair_id",
   * "style", "server_url" or "menu" aborts construction.
   */
  public FairConfiguration(JSONObject json, int index, int appHighlightcolor) throws JSONException {
    this.index = index;
    fairEnabled = json.optBoolean("fair_enabled", true);
    hideTabs = json.optBoolean("hide_event_date_tabs", false);
    identifier = json.getString("application_fair_id");
    apiFairId = JSON.getString(json, "api_fair_id");
    // content_id falls back to identifier, which must therefore be read first.
    contentId = json.optString("content_id", identifier);
    title = JSON.getString(json, "title");
    apiPathURL = json.optString("api_path", null);
    catalogueURL = json.optString("catalogue_url", null);
    agendaURL = json.optString("agenda_url", null);
    congressURL = json.optString("congress_url", null);
    newsURL = json.optString("news_url", null);
    hallsListURL = json.optString("halls_list_url", null);
    latestUpdatesURL = json.optString("latest_updates_url", null);
    watchlistURL = json.optString("watchlist_url", null);
    registerURL = json.optString("register_url", null);

    // The first getFairDate call also creates fairDateFormatter, which toJSON relies on later; a
    // missing or unparsable date leaves the field null.
    startDate = getFairDate(json.optString("start", null));
    endDate = getFairDate(json.optString("end", null));

    JSONObject feature = json.optJSONObject("feature");
    if (feature != null) {
      hallLogosEnabled = feature.optBoolean("hall_logos_enabled", false);
    }

    // store google play package if available
    JSONObject store = json.optJSONObject("store");
    if (store != null) {
      packageName = store.optString("google_package_name");
    }

    // Unlike the other nested objects, "style" is required and throws when absent.
    JSONObject style = json.getJSONObject("style");

    JSONObject banner = json.optJSONObject("banner");
    if (banner != null) {
      adBannerUrl = banner.optString("start_banner", null);
    }

    // optString without a fallback yields an empty string for a missing key, while hallMapUrl
    // below uses null.
    startLogoUrl = style.optString("start_logo");
    menuLogoUrl = style.optString("menu_logo");
    listLogoGrayUrl = style.optString("list_logo_gray");
    hallMapUrl = style.optString("hall_map", null);

    // Unset or invalid colors fall back: the start, menu and navigation colors to white, the fore
    // and highlight colors to the app-wide highlight color passed in.
    startBackgroundColor = parseColor(style.optString("start_background_color"), Color.WHITE);
    menuBackgroundColor = parseColor(style.optString("menu_background_color"), Color.WHITE);
    navigationBackgroundColor = parseColor(style.optString("navigation_background_color"), Color.WHITE);
    navigationForegroundColor = parseColor(style.optString("navigation_fore_color"), Color.WHITE);
    menuForeColor = parseColor(style.optString("menu_fore_color"), appHighlightcolor);
    menuHighlightColor = parseColor(style.optString("menu_highlight_color"), appHighlightcolor);
    highlightColor = parseColor(style.optString("highlight_color"), appHighlightcolor);
    congressHighlightColor = parseColor(style.optString("congress_highlight_color"), appHighlightcolor);

    // add missing protocol
    serverUrl = buildUrl(json.getString("server_url"));
    // Defaults to serverUrl, which already carries a scheme, so buildUrl leaves it unchanged in
    // that case.
    fairBaseUrl = buildUrl(json.optString("fair_base_url", serverUrl));
    serverPlainUrl = serverUrl.replace("http://", "");

    menuList = new LinkedHashMap<String, String>();
    JSONArray menu = json.getJSONArray("menu");
    JSONObject menuItem;
    for (int i = 0; i < menu.length(); i++) {
      menuItem = menu.optJSONObject(i);
      if (menuItem != null) {
        // optInt yields 0 when "enabled" is missing, so such items are dropped as well; only an
        // explicit 1 enables an entry.
        if (menuItem.optInt("enabled") != 1) {
          // Skip disabled menu items
          continue;
        }

        String key = menuItem.optString("key");
        String entry = menuItem.optString("title");

        // Entries without a key or title are skipped; a repeated key overwrites the title but
        // keeps the position of its first occurrence.
        if (!TextUtils.isEmpty(entry) && !TextUtils.isEmpty(key)) {
          menuList.put(key, entry);
        }
      }
    }

    // Extract optional hall backgrounds (halls overview)
    hallBackgrounds = new LinkedHashMap<>();
    JSONObject hallBackgroundsObject = json.optJSONObject("hall_backgrounds");
    if (hallBackgroundsObject != null) {
      JSONArray keys = hallBackgroundsObject.names();
      if (keys != null) {
        for (int i = 0; i < keys.length(); i++) {
          String key = keys.getString(i);
          String value = hallBackgroundsObject.optString(key);
          // Halls mapped to an empty value are left out, so getHallBackgroundUrl returns null for
          // them.
          if (!TextUtils.isEmpty(value)) {
            hallBackgrounds.put(key, value);
          }
        }
      }
    }

    // Extract optional list banner lists
    listBanners = new ArrayList<>();
    JSONObject fairBanners = json.optJSONObject("banners");
    if (fairBanners != null) {
      JSONObject startBanner = fairBanners.optJSONObject("start_banner");
      if (startBanner != null) {
        // A start_banner nested under "banners" is held separately from the list banners and from
        // adBannerUrl.
        this.startBanner = Banner.fromJSON(startBanner);
      }

      JSONArray banners = fairBanners.optJSONArray("list_banners");
      if (banners != null && banners.length() > 0) {
        for (int i = 0; i < banners.length(); i++) {
          // optJSONObject yields null for non-object entries, and that value is handed to
          // Banner.fromJSON as is; only non-null banners are kept.
          Banner b = Banner.fromJSON(banners.optJSONObject(i));
          if (b != null) {
            listBanners.add(b);
          }
        }
      }
    }

    // Extract optional parallel fair mapping
    parallelFairs = new LinkedHashMap<String, ParallelFair>();
    JSONObject parallelFairsContainer = json.optJSONObject("parallel_fairs");
    if (parallelFairsContainer != null) {
      JSONArray keys = parallelFairsContainer.names();
      if (keys != null) {
        for (int i = 0; i < keys.length(); i++) {
          String key = keys.getString(i);
          // ParallelFair.fromJSON returns null for values that are not objects, so those keys are
          // dropped.
          ParallelFair parallelFair = ParallelFair.fromJSON(parallelFairsContainer.optJSONObject(key));
          if (parallelFair != null) {
            parallelFairs.put(key, parallelFair);
          }
        }
      }
    }

    simpleFloorplans = new ArrayList<>();
    JSONArray floorplansArray = json.optJSONArray("simple_floorplans");
    if (floorplansArray != null) {
      for (int i = 0; i < floorplansArray.length(); i++) {
        // SimpleFloorplan.fromJSON returns null for non-object entries, which are skipped.
        SimpleFloorplan floorplan = SimpleFloorplan.fromJSON(floorplansArray.optJSONObject(i));
        if (floorplan != null) {
          simpleFloorplans.add(floorplan);
        }
      }
    }

    // event filter items
    eventFilterItems = new ArrayList<EventFilterItem>();
    JSONArray eventFilterItemList = json.optJSONArray("agenda_filters");

    if (eventFilterItemList != null) {
      for (int i = 0; i < eventFilterItemList.length(); i++) {
        JSONObject item = eventFilterItemList.optJSONObject(i);
        if (item != null) {
          String name = item.optString("name");
          String key = item.optString("key");
          // Filters need both a key and a name; incomplete entries are ignored.
          if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(key)) {
            eventFilterItems.add(new EventFilterItem(key, name));
          }
        }
      }
    }

    // -1 is passed as the fallback for congress_id.
    congressId = JSON.getInt(json, "congress_id", -1);
  }

  private String buildUrl(String url) {
    if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
      url = "http://" + url;
    }
    return url;
  }

  /**
   * Picks black or white text for the menu background from its weighted brightness, ignoring
   * alpha; white (255,255,255) gives 255, so black text, while pure red gives 0.299*255 = 76, so
   * white text. Nothing in this class calls it, so getTextColor stays null until it runs.
   */
  public void chooseTextColor() {
    int r = (menuBackgroundColor & 0xff0000) >> 16;
    int g = (menuBackgroundColor & 0xff00) >> 8;
    int b = (menuBackgroundColor & 0xff);

    //ITU-R BT.601 luma
    int brightness = (int) (0.299 * r + 0.587 * g + 0.114 * b);
    if (brightness > 130) {
      textColor = "#000000";
    } else {
      textColor = "#ffffff";
    }
  }

  /**
   * Equality is decided by index alone, matching hashCode.
   */
  public boolean equals(FairConfiguration cfg) {
    if (cfg == null) {
      return false;
    } else if (cfg == this) {
      return true;
    } else {
      return cfg.index == this.index;
    }
  }

  /**
   * Delegates to the typed overload for FairConfiguration arguments; any other type is unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    } else if (o == this) {
      return true;
    } else if (o instanceof FairConfiguration) {
      return this.equals((FairConfiguration) o);
    }
    return false;
  }

  public String getAdBannerUrl() {
    return adBannerUrl;
  }

  public String getAgendaURL() {
    return agendaURL;
  }

  public String getCongressURL() {
    return congressURL;
  }

  public String getApiFairId() {
    return apiFairId;
  }

  public String getApiPathURL() {
    return apiPathURL;
  }

  public String getCatalogueURL() {
    return catalogueURL;
  }

  public int getCongressId() {
    return congressId;
  }

  public String getContentId() {
    return contentId;
  }

  public Date getEndDate() {
    return endDate;
  }

  /**
   * Null when the hall has no background configured.
   */
  public String getHallBackgroundUrl(String hall) {
    return hallBackgrounds != null ? hallBackgrounds.get(hall) : null;
  }

  public String getHallMapUrl() {
    return hallMapUrl;
  }

  public String getHallsListURL() {
    return hallsListURL;
  }

  public int getHighlightColor() {
    return highlightColor;
  }

  public int getCongressHighlightColor() {
    return congressHighlightColor;
  }

  public String getIdentifier() {
    return identifier;
  }

  public int getIndex() {
    return index;
  }

  public String getLatestUpdatesURL() {
    return latestUpdatesURL;
  }

  /**
   * A parallel fair's own gray list logo wins when one is set; otherwise, or for an unknown parent
   * key, this fair's logo is returned.
   */
  public String getListLogoGrayUrl(String parentFair) {
    if (parentFair != null && parallelFairs != null) {
      ParallelFair f = parallelFairs.get(parentFair);
      if (f != null && f.listLogoGray != null) {
        return f.listLogoGray;
      }
    }

    return listLogoGrayUrl;
  }

  /**
   * Null for an unknown or null parent key; a known parallel fair without badge_icon gives an
   * empty string, because optString was used.
   */
  public String getParallelFairBadgeIconUrl(String parentFair) {
    if (parentFair != null && parallelFairs != null) {
      ParallelFair f = parallelFairs.get(parentFair);
      if (f != null) {
        return f.badgeIcon;
      }
    }

    return null;
  }

  public int getMenuBackgroundColor() {
    return menuBackgroundColor;
  }

  public int getMenuForeColor() {
    return menuForeColor;
  }

  public int getMenuHighlightColor() {
    return menuHighlightColor;
  }

  public LinkedHashMap<String, String> getMenuList() {
    return menuList;
  }

  public String getMenuLogoUrl() {
    return menuLogoUrl;
  }

  /**
   * The menu title for the key, or null when that entry was disabled or absent, since menuList is
   * always built.
   */
  public String getMenuTitleEvents() {
    return menuList != null ? menuList.get(MENU_EVENT_SEARCH) : "";
  }

  public String getMenuTitleCongress() {
    return menuList != null ? menuList.get(MENU_CONGRESS) : "";
  }

  public String getMenuTitleCongressPersons() {
    return menuList != null ? menuList.get(MENU_CONGRESS_PERSON) : "";
  }

  public String getMenuTitleExhibitors() {
    return menuList != null ? menuList.get(MENU_EXH_SEARCH) : "";
  }

  public String getMenuTitleFairFacts() {
    return menuList != null ? menuList.get(MENU_FAIR_FACTS) : "";
  }

  public String getMenuTitleNews() {
    return menuList != null ? menuList.get(MENU_NEWS) : "";
  }

  public String getMenuTitleProducts() {
    return menuList != null ? menuList.get(MENU_PROD_SEARCH) : "";
  }

  public String getMenuTitleSpecials() {
    return menuList != null ? menuList.get(MENU_SPECIALS) : "";
  }

  /**
   * True only when the event-search entry was enabled in the JSON menu.
   */
  public boolean eventsEnabled() {
    return menuList != null ? menuList.containsKey(MENU_EVENT_SEARCH) : false;
  }

  public boolean exhibitorsEnabled() {
    return menuList != null ? menuList.containsKey(MENU_EXH_SEARCH) : false;
  }

  public boolean favoritsEnabled() {
    return menuList != null ? menuList.containsKey(MENU_FAVORITES) : false;
  }

  public boolean fairfactsEnabled() {
    return menuList != null ? menuList.containsKey(MENU_FAIR_FACTS) : false;
  }

  public boolean newsEnabled() {
    return menuList != null ? menuList.containsKey(MENU_NEWS) : false;
  }

  public boolean productsEnabled() {
    return menuList != null ? menuList.containsKey(MENU_PROD_SEARCH) : false;
  }

  public boolean specialsEnabled() {
    return menuList != null ? menuList.containsKey(MENU_SPECIALS) : false;
  }

  public boolean hallmapEnabled() {
    return menuList != null ? menuList.containsKey(MENU_HALLMAP) : false;
  }

  public boolean congressEnabled() {
    return menuList != null && menuList.containsKey(MENU_CONGRESS);
  }

  public boolean congressPersonEnabled() {
    return menuList != null && menuList.containsKey(MENU_CONGRESS_PERSON);
  }

  public int getNavigationBackgroundColor() {
    return navigationBackgroundColor;
  }

  public int getNavigationForegroundColor() {
    return navigationForegroundColor;
  }

  public String getNewsURL() {
    return newsURL;
  }

  public String getPackageName() {
    return packageName;
  }

  /**
   * Builds a Play Store details link from the package name; returns an empty string when the
   * package is null or empty.
   */
  public String getPlayStoreLink() {
    if (!TextUtils.isEmpty(packageName)) {
      return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    // fail
    return "";
  }

  public String getRegisterURL() {
    return registerURL;
  }

  public String getServerPlainUrl() {
    return serverPlainUrl;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public String getFairBaseUrl() {
    return fairBaseUrl;
  }

  public int getStartBackgoundColor() {
    return startBackgroundColor;
  }

  public Date getStartDate() {
    return startDate;
  }

  public String getStartLogoUrl() {
    return startLogoUrl;
  }

  /**
   * Null until chooseTextColor has run; then "#000000" or "#ffffff".
   */
  public String getTextColor() {
    return textColor;
  }

  public String getTitle() {
    return title;
  }

  public String getWatchlistURL() {
    return watchlistURL;
  }

  public boolean hasEvents() {
    return menuList != null && menuList.containsKey(MENU_EVENT_SEARCH);
  }

  public boolean hasExhibitorSearch() {
    return menuList != null && menuList.containsKey(MENU_EXH_SEARCH);
  }

  /**
   * Consistent with equals, which compares only index.
   */
  @Override
  public int hashCode() {
    return index;
  }

  public boolean hasMap() {
    return menuList != null && menuList.containsKey(MENU_HALLMAP);
  }

  public boolean hasNews() {
    return menuList != null && menuList.containsKey(MENU_NEWS);
  }

  public boolean hasProductSearch() {
    return menuList != null && menuList.containsKey(MENU_PROD_SEARCH);
  }

  public boolean hasSpecials() {
    return menuList != null && menuList.containsKey(MENU_SPECIALS);
  }

  public boolean isFairEnabled() {
    return fairEnabled;
  }

  public boolean hideTabs() {
    return hideTabs;
  }

  public List<SimpleFloorplan> getSimpleFloorplans() {
    return simpleFloorplans;
  }

  /**
   * Collects the non-empty floorplan images in list order; never null, possibly empty.
   */
  public List<String> getSimpleFloorplanImages() {
    List<String> images = new ArrayList<>();
    if (simpleFloorplans != null) {
      for (SimpleFloorplan floorplan : simpleFloorplans) {
        if (!TextUtils.isEmpty(floorplan.getImage())) {
          images.add(floorplan.getImage());
        }
      }
    }

    return images;
  }

  /**
   * Returns the first floorplan, in JSON order, whose containsKey matches, or null; with
   * overlapping keys the earlier floorplan wins.
   */
  public SimpleFloorplan getSimpleFloorplan(String key) {
    if (simpleFloorplans != null && key != null) {
      for (SimpleFloorplan floorplan : simpleFloorplans) {
        if (floorplan.containsKey(key)) {
          return floorplan;
        }
      }
    }

    return null;
  }

  public boolean isHallLogosEnabled() {
    return hallLogosEnabled;
  }

  /**
   * A disabled fair is hidden unless MesseLeipzigApp.isDebug() returns true.
   */
  public boolean isIgnored() {
    return !fairEnabled && !MesseLeipzigApp.isDebug();
  }

  /**
   * Writes the configuration back under the keys the constructor reads, plus "index"; org.json's
   * put with a null value removes the key, so unset URLs are left out rather than written as null.
   */
  public JSONObject toJSON() throws JSONException {
    JSONObject res = new JSONObject();
    res.put("index", index);
    res.put("fair_enabled", fairEnabled);
    res.put("hide_event_date_tabs", hideTabs);
    res.put("api_fair_id", apiFairId);
    res.put("application_fair_id", identifier);
    res.put("content_id", contentId);
    res.put("congress_id", congressId);
    res.put("title", title);
    res.put("server_url", serverUrl);
    res.put("fair_base_url", fairBaseUrl);
    res.put("api_path", apiPathURL);
    res.put("catalogue_url", catalogueURL);
    res.put("agenda_url", agendaURL);
    res.put("congress_url", congressURL);
    res.put("news_url", newsURL);
    res.put("halls_list_url", hallsListURL);
    res.put("latest_updates_url", latestUpdatesURL);
    res.put("watchlist_url", watchlistURL);
    res.put("register_url", registerURL);

    // The dates are written in the same dd.MM.yyyy UTC format they were parsed from.
    if (startDate != null) {
      res.put("start", fairDateFormatter.format(startDate));
    }
    if (endDate != null) {
      res.put("end", fairDateFormatter.format(endDate));
    }

    // The banner, feature and store objects are always written, even when their values are unset.
    JSONObject banner = new JSONObject();
    res.put("banner", banner);
    banner.put("start_banner", adBannerUrl);

    JSONObject feature = new JSONObject();
    res.put("feature", feature);
    feature.put("hall_logos_enabled", hallLogosEnabled);

    JSONObject store = new JSONObject();
    res.put("store", store);
    store.put("google_package_name", packageName);

    JSONObject style = new JSONObject();
    res.put("style", style);
    style.put("start_logo", startLogoUrl);
    style.put("menu_logo", menuLogoUrl);
    style.put("list_logo_gray", listLogoGrayUrl);
    style.put("hall_map", hallMapUrl);
    // Colors are written as unsigned hex of the int; Color.WHITE, which is -1, becomes
    // "#ffffffff", an ARGB string parseColor accepts.
    style.put("start_background_color", String.format("#%x", startBackgroundColor));
    style.put("menu_background_color", String.format("#%x", menuBackgroundColor));
    style.put("navigation_background_color", String.format("#%x", navigationBackgroundColor));
    style.put("navigation_fore_color", String.format("#%x", navigationForegroundColor));
    style.put("menu_fore_color", String.format("#%x", menuForeColor));
    style.put("menu_highlight_color", String.format("#%x", menuHighlightColor));
    style.put("highlight_color", String.format("#%x", highlightColor));
    style.put("congress_highlight_color", String.format("#%x", congressHighlightColor));

    JSONObject item;
    JSONArray menu = new JSONArray();
    // Only enabled entries were kept on read, so every entry is written with enabled 1 and
    // survives the next parse.
    for (Map.Entry<String, String> entry : menuList.entrySet()) {
      item = new JSONObject();
      item.put("key", entry.getKey());
      item.put("title", entry.getValue());
      item.put("enabled", 1);
      menu.put(item);
    }
    res.put("menu", menu);

    // Create optional hall backgrounds
    if (hallBackgrounds != null && hallBackgrounds.size() > 0) {
      JSONObject o = new JSONObject();
      for (Map.Entry<String, String> entry : hallBackgrounds.entrySet()) {
        o.put(entry.getKey(), entry.getValue());
      }
      res.put("hall_backgrounds", o);
    }

    // Create optional list banners
    JSONObject banners = new JSONObject();
    if (startBanner != null) {
      banners.put("start_banner", startBanner.toJSON());
    }

    if (listBanners != null && listBanners.size() > 0) {
      JSONArray a = new JSONArray();
      for (Banner b : listBanners) {
        a.put(b.toJSON());
      }
      banners.put("list_banners", a);
    }
    res.put("banners", banners);

    // Create parallel fairs
    if (parallelFairs != null && parallelFairs.size() > 0) {
      JSONObject o = new JSONObject();
      for (Map.Entry<String, ParallelFair> entry : parallelFairs.entrySet()) {
        o.put(entry.getKey(), entry.getValue().toJSON());
      }
      res.put("parallel_fairs", o);
    }

    if (simpleFloorplans != null && simpleFloorplans.size() > 0) {
      JSONArray a = new JSONArray();
      for (SimpleFloorplan simpleFloorplan : simpleFloorplans) {
        a.put(simpleFloorplan.toJSON());
      }
      res.put("simple_floorplans", a);
    }

    // Each filter is written with the same key and name fields the constructor requires.
    if (eventFilterItems != null && eventFilterItems.size() > 0) {
      JSONArray a = new JSONArray();
      for (EventFilterItem filterItem : eventFilterItems) {
        JSONObject o = new JSONObject();
        o.put("key", filterItem.getKey());
        o.put("name", filterItem.getName());
        a.put(o);
      }
      res.put("agenda_filters", a);
    }

    return res;
  }

  public ArrayList<EventFilterItem> getEventFilterItems() {
    return eventFilterItems;
  }

  public Banner getStartBanner() {
    return startBanner;
  }

  public List<Banner> getListBanners() {
    return listBanners;
  }

  @Override
  public String toString() {
    // Built once from identifier, title and packageName.
    if (cachedString == null) {
      cachedString = String.format("{\"%1$s\" = \"%2$s\", \"pkg\" = \"%3$s\"}", identifier, title, packageName);
    }
    return cachedString;
  }

  /**
   * Parses "dd.MM.yyyy" in UTC, so a date becomes midnight UTC of that day; the formatter is
   * created on the first call and kept for toJSON.
   */
  private Date getFairDate(String date) {
    if (fairDateFormatter == null) {
      fairDateFormatter = DateTime.createDateFormatter("dd.MM.yyyy");
      fairDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    if (!TextUtils.isEmpty(date)) {
      try {
        return fairDateFormatter.parse(date);
      } catch (ParseException ex) {
        // Unparsable text is logged and yields null, like empty or missing input.
        ex.printStackTrace();
      }
    }

    return null;
  }

  /**
   * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
   * IllegalArgumentException on unknown input; that error is logged and yields def, as an empty or
   * null string does.
   */
  private int parseColor(String color, int def) {
    try {
      if (!TextUtils.isEmpty(color)) {
        return Color.parseColor(color);
      }
    } catch (IllegalArgumentException ex) {
      ex.printStackTrace();
    }

    return def;
  }

  /**
   * Hands out list banners round-robin, starting at a random position on the first call; returns
   * null when there are no list banners.
   */
  public Banner getNextListBanner() {
    Banner res = null;

    if (listBanners != null && listBanners.size() > 0) {
      if (nextBanner < 0) {
        // Rounds a value in [0, size-1); with three banners it yields 0, 1 or 2, with the end
        // positions half as likely as the middle one.
        nextBanner = (int) Math.round(Math.random() * (listBanners.size() - 1));
      }

      // Wraps after the last banner, so with three banners the sequence continues 2, 0, 1, and so
      // on.
      if (nextBanner >= listBanners.size()) {
        nextBanner = 0;
      }

      res = listBanners.get(nextBanner++);
    }

    return res;
  }

  public boolean hasParallelFairs() {
    return parallelFairs != null && parallelFairs.size() > 0;
  }

  /**
   * Per-parent-fair overrides: a badge icon and an optional gray list logo.
   */
  private static class ParallelFair {

    private final String badgeIcon;
    private final String listLogoGray;

    public ParallelFair(String badgeIcon, String listLogoGray) {
      this.badgeIcon = badgeIcon;
      this.listLogoGray = listLogoGray;
    }

    /**
     * Returns null for a null object; badge_icon defaults to an empty string, while list_logo_gray
     * defaults to null so the caller falls back to its own logo.
     */
    public static ParallelFair fromJSON(JSONObject json) {
      if (json != null) {
        return new ParallelFair(
                json.optString("badge_icon"),
                json.optString("list_logo_gray", null)
        );
      }

      return null;
    }

    public JSONObject toJSON() {
      JSONObject json = new JSONObject();
      // Nothing is written when badgeIcon is null; a null listLogoGray is dropped by put.
      if (badgeIcon != null) {
        try {
          json.put("badge_icon", badgeIcon);
          json.put("list_logo_gray", listLogoGray);
        } catch (JSONException ex) {
          ex.printStackTrace();
        }
      }
      return json;
    }
  }

  /**
   * A floorplan image with the keys used to match it in getSimpleFloorplan.
   */
  public static class SimpleFloorplan {

    private final String name;
    private final String image;
    private final List<String> keys;

    public SimpleFloorplan(String name, String image, List<String> keys) {
      this.name = name;
      this.image = image;
      this.keys = keys;
    }

    public static SimpleFloorplan fromJSON(JSONObject json) {
      if (json != null) {

        List<String> keys = new ArrayList<>();
        JSONArray keyArray = json.optJSONArray("keys");
        if (keyArray != null) {
          for (int i = 0; i < keyArray.length(); i++) {
            // optString never returns null, so every array entry is kept; non-string entries are
            // converted to their string form.
            String key = keyArray.optString(i);
            if (key != null) {
              keys.add(key);
            }
          }
        }

        return new SimpleFloorplan(
                json.optString("name"),
                json.optString("image"),
                keys
        );
      }

      return null;
    }

    public String getName() {
      return name;
    }

    public String getImage() {
      return image;
    }

    public List<String> getKeys() {
      return keys;
    }

    /**
     * Matches when the queried key contains any stored key as a substring; stored "H1" matches a
     * query of "H1-A12". An empty stored key matches every non-null query.
     */
    public boolean containsKey(String key) {
      if (key != null && keys != null) {
        for (String s : keys) {
          if (key.contains(s)) {
            return true;
          }
        }
      }

      return false;
    }

    public JSONObject toJSON() {
      JSONObject json = new JSONObject();

      JSONArray keys = new JSONArray();
      if (this.keys != null) {
        for (String key : this.keys) {
          keys.put(key);
        }
      }

      try {
        json.put("name", name);
        json.put("image", image);
        json.put("keys", keys);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      return json;
    }
  }

  /**
   * Orders by title through Utils.compareTextTo; INVERSE swaps the arguments to reverse the order.
   */
  public static class SortByName implements Comparator<FairConfiguration> {
    public static final SortByName DEFAULT = new SortByName(false);
    public static final SortByName INVERSE = new SortByName(true);
    private final boolean inversed;

    private SortByName(boolean inverse) {
      this.inversed = inverse;
    }

    public int compare(FairConfiguration left, FairConfiguration right) {
      return inversed ? Utils.compareTextTo(right.getTitle(), left.getTitle()) : Utils.compareTextTo(left.getTitle(), right.getTitle());
    }
  }

  /**
   * Orders by start date; both configurations need a non-null start date, because a missing or
   * unparsable "start" leaves it null and compareTo then throws NullPointerException.
   */
  public static class SortByDate implements Comparator<FairConfiguration> {
    public static final SortByDate DEFAULT = new SortByDate(false);
    public static final SortByDate INVERSE = new SortByDate(true);
    private final boolean inversed;

    private SortByDate(boolean inverse) {
      this.inversed = inverse;
    }

    public int compare(FairConfiguration left, FairConfiguration right) {
      return inversed ? right.getStartDate().compareTo(left.getStartDate())
              : left.getStartDate().compareTo(right.getStartDate());
    }
  }

  /**
   * Compares start dates exactly as SortByDate does, with the same non-null requirement; INVERSE
   * puts later starts first.
   */
  public static class SortByActuality implements Comparator<FairConfiguration> {
    public static final SortByActuality DEFAULT = new SortByActuality(false);
    public static final SortByActuality INVERSE = new SortByActuality(true);
    private final boolean inversed;

    private SortByActuality(boolean inverse) {
      this.inversed = inverse;
    }

    public int compare(FairConfiguration left, FairConfiguration right) {
      if (inversed) {
        return right.getStartDate().compareTo(left.getStartDate());
      } else {
        return left.getStartDate().compareTo(right.getStartDate());
      }
    }
  }
}
