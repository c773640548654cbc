/*
 * Runs the start screen: it loads the fair configuration from the server, selects a fair
 * automatically or through a picker, compares local catalogue, agenda and congress versions with
 * the server, downloads data, then may show a start banner and opens the dashboard. Control moves
 * through asynchronous callbacks. onAsyncDataLoaded sends the config response to onConfigLoaded
 * and any other loader's result to onVersionsLoaded. SplashDownloadTask reports progress, errors
 * and completion through the listener methods. Delays and animations chain the visible steps, and
 * the fields mDownloadTask, congressId, showAd and mCountDownTimer carry state from one callback
 * to the next.
 */
package com.misalia.messe.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.connection.AsyncDataLoader;
import com.misalia.connection.ConfigLoader;
import com.misalia.connection.Request;
import com.misalia.connection.RequestFactory;
import com.misalia.connection.Response;
import com.misalia.connection.SplashDownloadTask;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.SplashFairAdapter;
import com.misalia.messe.adapter.SplashTabletFairAdapter;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.manager.SyncManager;
import com.misalia.messe.manager.UIHelper;
import com.misalia.messe.model.Banner;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.parser.FairParser;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import com.misalia.utils.JSON;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for the config and version loaders and for the download task, and as the
 * click listener for picker items and the finished splash views.
 */
public class SplashActivity extends AppCompatActivity
        implements AsyncDataLoader.AsyncDataLoadedListener, AdapterView.OnItemClickListener,
        SplashDownloadTask.SplashDownloadListener, View.OnClickListener {

    /**
     * Error types for showErrorDialog. onErrorNoData passes the task's error code straight
     * through, so any value other than these four gets the default text.
     */
    public static final int DIALOG_NO_CONNECTION = 1;

    public static final int DIALOG_INVALID_DATA = 2;

    public static final int DIALOG_NO_CLIENT_FAIR_DATA = 3;

    public static final int DIALOG_NO_SERVER_FAIR_DATA = 4;


    /**
     * Shared by the preloading in onConfigLoaded and every later display call, so images fetched
     * with disc caching can be reused from the cache. An empty or failing URL shows the splash
     * logo instead, and images are not rescaled.
     */
    private static final DisplayImageOptions IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.splash_logo)
            .showImageOnFail(R.drawable.splash_logo)
            .imageScaleType(ImageScaleType.NONE)
            .cacheOnDisc()
            .build();


    /**
     * Phone picker. Only one of mFairList and mFairGrid is made visible, chosen by isTablet when
     * the picker is shown.
     */
    private StickyListHeadersListView mFairList;

    private StickyGridHeadersGridView mFairGrid;

    private LinearLayout mFairListLayout;

    private ProgressBar mSpinner;

    private LinearLayout mProgressLayout;

    private TextView mProgressText;

    private ProgressBar mProgressBar;


    private ImageView mFairLogo;

    private FrameLayout mImageLayout;

    private ImageView mAdLogo;

    private ActionBar mActionBar;

    private LinearLayout mOfflineInfo;


    private ConfigLoader mConfigLoader;

    /**
     * At most one download exists. onVersionsLoaded and the update dialog create a task only while
     * this is null, and both error callbacks reset it to null so a new selection can start
     * another.
     */
    private SplashDownloadTask mDownloadTask;

    /**
     * onItemClick reads the tapped fair from this adapter on phones and from mGridAdapter on
     * tablets.
     */
    private SplashFairAdapter mListAdapter;

    private SplashTabletFairAdapter mGridAdapter;


    private RelativeLayout mSplashLayout;
    /**
     * Set once in onCreate from the app. It decides the required orientation, the picker layout
     * and which dashboard activity starts.
     */
    private boolean isTablet;


    /**
     * Guards showAd so the start banner is shown at most once per activity instance.
     */
    private boolean showAd = true;


    /**
     * Congress of the selected fair, stored by setActiveConfiguration and handed to
     * onVersionsLoaded when the versions response arrives.
     */
    private int congressId;

    /**
     * Set only by showCountDown, so it stays null unless a download finished with a version to
     * show; every cancel therefore checks for null.
     */
    private CountDownTimer mCountDownTimer;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);
        // Without the application instance no views are bound and no loading starts, so only the
        // inflated layout stays on screen.
        if (MesseLeipzigApp.getInstance() == null) {
            return;
        }

        isTablet = MesseLeipzigApp.getInstance().isTablet();
        // Phones must run in portrait and tablets in landscape. In the wrong orientation the
        // method only requests the right one and returns, so views, locale and config loading are
        // set up only in the matching orientation.
        if (!isTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        } else if (isTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            return;
        }

        mActionBar = (ActionBar) findViewById(R.id.actionBar);
        mActionBar.setMode(ActionBar.MODE_HOME);

        mSplashLayout = (RelativeLayout) findViewById(R.id.lmLayout);
        mSpinner = (ProgressBar) findViewById(R.id.progressSpinner);

        mFairListLayout = (LinearLayout) findViewById(R.id.listContainer);
        mFairList = (StickyListHeadersListView) findViewById(R.id.fairList);
        mFairGrid = (StickyGridHeadersGridView) findViewById(R.id.fairGrid);

        mImageLayout = (FrameLayout) findViewById(R.id.imageLayout);

        mFairLogo = (ImageView) findViewById(R.id.logoImage);
        mAdLogo = (ImageView) findViewById(R.id.adImage);

        mProgressLayout = (LinearLayout) findViewById(R.id.progressBarLayout);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressText = (TextView) findViewById(R.id.progressText);
        mProgressText.setText("1.5.2.462");

        mOfflineInfo = (LinearLayout) findViewById(R.id.offlineInfo);
        
        // The current display language name, written with commit so it is stored synchronously
        // before loading begins.
        String locale = getResources().getConfiguration().locale.getDisplayLanguage();
        SharedPreferences.Editor editor = MesseLeipzigApp.getInstance().editDefaultPreferences();
        editor.putString("messe_locale", locale).commit();
        
        loadConfigFile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling both tasks and the countdown when the activity is destroyed stops further work
        // from them on its behalf.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }

        if (mConfigLoader != null) {
            mConfigLoader.cancel(true);
        }
    }

    protected void loadConfigFile() {

        // The boolean resource chooses the production config or the other one. The result returns
        // through onAsyncDataLoaded, which recognises it by the ConfigLoader type.
        Request configRequest = RequestFactory.getConfigRequest(null, getResources().getBoolean(R.bool.use_production_config));
        // Kept in a field so onDestroy can cancel it.
        mConfigLoader = new ConfigLoader(this);
        mConfigLoader.execute(configRequest);
    }

    private void onConfigLoaded(Response response) {

        try {
            // A failed request shows the connection dialog, whose text depends on airplane mode.
            // Its OK button then offers any configurations the app already holds, or closes the
            // activity.
            if (response.hasError()) {
                showErrorDialog(DIALOG_NO_CONNECTION);
            } else {
                MesseLeipzigApp app = MesseLeipzigApp.fromActivity(this);
                JSONObject jsonObject = response.getJsonObject();
                // Parsing stores the result in the app, and the list to show is read back from the
                // app rather than from the JSON.
                FairParser.parseConfigurationFile(jsonObject, app);

                List<FairConfiguration> configurations = app.getUsedConfigurations();
                if (configurations.size() > 0) {
                    // load fairlogo, menulogo and ad banner
                    for (FairConfiguration config : configurations) {

                        // For each configuration the ad banner, menu logo and start logo are
                        // fetched in advance with no listener, only to fill the image cache before
                        // they are displayed.
                        ImageLoader.getInstance().loadImage(MesseLeipzigApp.getFairUrl(config.getAdBannerUrl()), IMAGE_OPTIONS, null);
                        ImageLoader.getInstance().loadImage(MesseLeipzigApp.getFairUrl(config.getMenuLogoUrl()), IMAGE_OPTIONS, null);
                        ImageLoader.getInstance().loadImage(MesseLeipzigApp.getFairUrl(config.getStartLogoUrl()), IMAGE_OPTIONS, null);
                    }

                    showFairs(configurations);
                } else {
                    showErrorDialog(DIALOG_NO_SERVER_FAIR_DATA);
                }
            }
        } catch (WindowManager.BadTokenException e) {
            // Showing a dialog after the activity's window is gone throws BadTokenException. It is
            // logged and the splash stays as it is.
            e.printStackTrace();
        }
    }

    private void showErrorDialog(int type) {

        // Default text for any type not handled below, such as an unknown error code from the
        // download task.
        int errorText = R.string.Error_FlightMode;

        switch (type) {
            case DIALOG_NO_CLIENT_FAIR_DATA:
                // Airplane mode swaps in a flight-mode text for both the no-client-data and the
                // no-connection case.
                errorText = MesseLeipzigApp.isInAirplaneMode() ? R.string.FlightMode_ChangeFair : R.string.Error_NoClientFairDataMessage;
                break;

            case DIALOG_NO_SERVER_FAIR_DATA:
                errorText = R.string.Error_NoServerFairDataMessage;
                break;

            case DIALOG_INVALID_DATA:
                errorText = R.string.Error_InvalidDataMessage;
                break;

            case DIALOG_NO_CONNECTION:
                errorText = MesseLeipzigApp.isInAirplaneMode() ? R.string.Error_FlightMode : R.string.Error_TransferDataMessage;
                break;
        }

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                // OK returns to the picker when the app still holds configurations and finishes
                // the activity when it holds none. With no app instance, the dialog just closes.
                if (MesseLeipzigApp.getInstance() != null) {
                    List<FairConfiguration> configurations = MesseLeipzigApp.getInstance().getUsedConfigurations();
                    if (configurations != null && configurations.size() > 0) {
                        showFairs(configurations);
                    } else {
                        finish();
                    }
                }
            }
        };

        // Not cancelable, so the OK button is the only way to leave the dialog.
        AlertDialog errorDialog = new AlertDialog.Builder(this).setNeutralButton(android.R.string.ok, onClickListener)
                .setMessage(errorText).setTitle(R.string.Error_TransferData).setCancelable(false).create();
        errorDialog.show();
    }

    protected void showFairs(final List<FairConfiguration> configurations) {

        // The progress area appears at once. The decision waits 1500 ms on a Handler of the
        // calling thread, so the splash stays visible for at least that long.
        mProgressLayout.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // Exactly one configuration, or the fair chosen on the change-fair screen, is
                // taken automatically with no picker. Null, empty or several configurations show
                // the picker, so an empty list can appear.
                FairConfiguration chosenFair = getChosenFair(configurations);
                if (chosenFair != null) {
                    setActiveConfiguration(chosenFair);
                } else if (configurations == null || configurations.size() != 1) {

                    if (isTablet) {
                        showGrid(configurations);
                    } else {
                        showList(configurations);
                    }

                    // The container becomes visible before the slide-up starts, and setFillAfter
                    // keeps it at the animation's end position.
                    mFairListLayout.setVisibility(View.VISIBLE);
                    Animation upAnim = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.slide_up);
                    upAnim.setFillAfter(true);
                    mFairListLayout.startAnimation(upAnim);
                } else {
                    setActiveConfiguration(configurations.get(0));
                }
            }
        }, 1500);
    }

    /**
     * The fair that SelectCurrentFairFragment put into the restart intent, if it is offered. The
     * extra is used once, so a later error shows the picker again.
     */
    private FairConfiguration getChosenFair(List<FairConfiguration> configurations) {
        String identifier = getIntent().getStringExtra(SelectCurrentFairFragment.KEY_FAIR_IDENTIFIER);
        // The extra is removed before matching, so it is used up even when no configuration has
        // that identifier.
        getIntent().removeExtra(SelectCurrentFairFragment.KEY_FAIR_IDENTIFIER);
        if (identifier != null && configurations != null) {
            for (FairConfiguration config : configurations) {
                // Calling equals on identifier tolerates a configuration with a null identifier,
                // which simply does not match.
                if (identifier.equals(config.getIdentifier())) {
                    return config;
                }
            }
        }
        return null;
    }

    private void showList(List<FairConfiguration> configurations) {

        mFairGrid.setVisibility(View.GONE);
        mFairList.setVisibility(View.VISIBLE);

        // hasOfflineAvailable decides whether the offline hint is switched on for this list.
        mListAdapter = new SplashFairAdapter(this, configurations);

        if (mListAdapter.hasOfflineAvailable()) {
            mOfflineInfo.setVisibility(View.VISIBLE);
        }

        mFairList.setAdapter(mListAdapter);
        // Taps land in onItemClick, which maps the position through mListAdapter.
        mFairList.setOnItemClickListener(this);
    }

    private void showGrid(List<FairConfiguration> configurations) {

        mFairList.setVisibility(View.GONE);
        mFairGrid.setVisibility(View.VISIBLE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Physical size in inches is pixels divided by dots per inch on each axis. For example,
        // 1024×600 pixels at 170 dpi gives about 6.02 by 3.53 inches and a diagonal of about 6.98.
        // That falls in the 6.5–7.5 range, so the grid gets three columns instead of four.
        float widthPhy = metrics.widthPixels / metrics.xdpi;
        float heightPhy = metrics.heightPixels / metrics.ydpi;
        double diagonalPhy = Math.sqrt(Math.pow(widthPhy, 2) + Math.pow(heightPhy, 2));
        boolean is7InchTablet = (diagonalPhy >= 6.5 && diagonalPhy <= 7.5);

        if (is7InchTablet) {
            mFairGrid.setNumColumns(3);
        } else {
            mFairGrid.setNumColumns(4);
        }

        mGridAdapter = new SplashTabletFairAdapter(this, configurations);
        mFairGrid.setAdapter(mGridAdapter);
        mFairGrid.setOnItemClickListener(this);
    }

    /**
     * Hides the spinner right away. The list container is set GONE, and the logo sequence starts,
     * only once the slide-down animation ends.
     */
    private void hideList(final FairConfiguration fairConfig) {

        Animation hideAnim = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.slide_down);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFairListLayout.setVisibility(View.GONE);
                showFairLogo(fairConfig);
            }
        });
        mFairListLayout.startAnimation(hideAnim);

        mSpinner.setVisibility(View.GONE);
    }

    private void showFairLogo(final FairConfiguration fairConfig) {

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // An empty logo URL leaves the image area unchanged, but the version request below
                // still runs.
                String logoUrl = MesseLeipzigApp.getFairUrl(fairConfig.getStartLogoUrl());
                if (!TextUtils.isEmpty(logoUrl)) {
                    ImageLoader.getInstance().displayImage(logoUrl, mFairLogo, IMAGE_OPTIONS);
                    mImageLayout.setVisibility(View.VISIBLE);
                }

                // Reusing the same handler chains a second 500 ms delay after the logo step, so
                // versions are requested about one second after the picker has slid away.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        loadVersions();
                    }
                }, 500);
            }
        }, 500);
    }

    /**
     * Ignores null or a missing app. The slide-down starts first, but its end callback and the
     * delayed steps run later on the UI thread, so the configuration and congressId set below are
     * in place before loadVersions uses them.
     */
    private void setActiveConfiguration(FairConfiguration fairConfig) {

        if (fairConfig == null || MesseLeipzigApp.getInstance() == null) {
            return;
        }

        hideList(fairConfig);

        MesseLeipzigApp.getInstance().trackClick(fairConfig.getTitle(), getString(R.string.Tracking_SelectCurrentFairActivity));
        MesseLeipzigApp.getInstance().setFairConfiguration(fairConfig);
        if (SyncManager.getInstance().getSyncMode() == 0) {
            SyncManager.getInstance().synchronize();
        }

        congressId = fairConfig.getCongressId();
    }

    /**
     * Runs once, from downloadFinished. Without a start banner, or with an empty banner URL,
     * nothing changes and the start logo stays.
     */
    private void showAd() {

        if (!showAd || MesseLeipzigApp.getInstance() == null) {
            return;
        }

        showAd = false;

        FairConfiguration fairConfig = MesseLeipzigApp.getInstance().getFairConfiguration();
        if (fairConfig != null && fairConfig.getStartBanner() != null) {

            String adUrl = MesseLeipzigApp.getFairUrl(fairConfig.getStartBanner().getUrl());
            if (!TextUtils.isEmpty(adUrl)) {

                final AlphaAnimation fadeOutAnim = new AlphaAnimation(1, 0);
                fadeOutAnim.setDuration(400);
                fadeOutAnim.setFillAfter(true);
                // The logo fades out while the ad loads into mAdLogo and fades in over the same
                // 400 ms. Fill-after keeps both views at their final alpha.
                mFairLogo.startAnimation(fadeOutAnim);

                ImageLoader.getInstance().displayImage(adUrl, mAdLogo, IMAGE_OPTIONS);

                AlphaAnimation fadeInAnim = new AlphaAnimation(0, 1);
                fadeInAnim.setDuration(400);
                fadeInAnim.setFillAfter(true);
                mAdLogo.startAnimation(fadeInAnim);

                // The banner is carried as the view tag so onClick can hand it to showAdvertising.
                // Without a banner, no tag is set here.
                mAdLogo.setTag(fairConfig.getStartBanner());
            }
        }
    }

    private void loadVersions() {

        // The response arrives in onAsyncDataLoaded as a non-ConfigLoader result, which forwards
        // it to onVersionsLoaded with the stored congressId.
        Request request = RequestFactory.createGetLastestUpdatesRequest();
        new AsyncDataLoader(this).execute(request);
    }

    private void onVersionsLoaded(Response response, final int congressId) {

        if (MesseLeipzigApp.getInstance() == null) {
            return;
        }

        DatabaseManager databaseManager = MesseLeipzigApp.getInstance().getDatabaseManager();
        final FairConfiguration fairConfig = MesseLeipzigApp.getInstance().getFairConfiguration();

        // While a task exists and is not cancelled, a repeated versions response is dropped. A
        // null database or configuration also ends the check without any message.
        if (mDownloadTask != null && !mDownloadTask.isCancelled()) {
            return;
        }

        if (databaseManager == null || fairConfig == null) {
            return;
        }

        final long localCatVersion = databaseManager.getCatalogueVersion();
        final long localAgenVersion = databaseManager.getAgendaVersion();
        final long localConVersion = databaseManager.getCongressVersion();

        // -2 marks an unknown server version. Only values above 0 can count as changed, so an
        // error response or missing JSON leaves all three at -2 and none of them starts the
        // dialog.
        long serverCatVersion = -2;
        long serverAgenVersion = -2;
        long serverConVersion = -2;

        if (!response.hasError()) {
            try {
                JSONObject jsonObject = response.getJsonObject();
                if (jsonObject != null) {
                    serverCatVersion = JSON.getDateTime(jsonObject.optString("catalogue"), -2);
                    serverAgenVersion = JSON.getDateTime(jsonObject.optString("agenda"), -2);
                    serverConVersion = JSON.getDateTime(jsonObject.optString("congressProgram"), -2);

                    // the change date of the selected congress replaces the general congress program version
                    if (congressId != -1) {
                        // congressId -1 skips this lookup. Otherwise the first entry whose itemid
                        // matches supplies the congress version. A JSONException stops the scan
                        // and keeps the general congressProgram value.
                        try {
                            JSONArray list = jsonObject.optJSONArray("congressList");
                            if (list != null) {
                                for (int i = 0; i < list.length(); i++) {

                                    JSONObject obj = list.getJSONObject(i);
                                    if (obj != null) {
                                        if (obj.getInt("itemid") == congressId) {
                                            serverConVersion = JSON.getDateTime(obj.optString("changedate"), -2);
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }


        boolean eventsCatalogueEnabled = fairConfig.eventsEnabled();
        boolean exhibitorsCatalogueEnabled = fairConfig.exhibitorsEnabled();
        boolean productsCatalogueEnabled = fairConfig.productsEnabled();
        boolean congressCatalogueEnabled = fairConfig.congressEnabled();

        // The dialog is needed only when some enabled catalogue has a positive server version that
        // differs from the local one, and at least one enabled catalogue already has a local
        // version other than 0. Example: with exhibitors enabled, local catalogue 100 and server
        // 200, the result is true and the dialog appears. With local catalogue 0 and nothing else
        // stored, the second part is false, so the task starts without asking.
        boolean updateAvailable = ((serverCatVersion > 0 && serverCatVersion != localCatVersion && (exhibitorsCatalogueEnabled || productsCatalogueEnabled))
                || (serverAgenVersion > 0 && serverAgenVersion != localAgenVersion && eventsCatalogueEnabled)
                || (serverConVersion > 0 && serverConVersion != localConVersion && congressCatalogueEnabled))
                && ((localCatVersion != 0 && exhibitorsCatalogueEnabled)
                || (localAgenVersion != 0 && eventsCatalogueEnabled)
                || (localConVersion != 0 && congressCatalogueEnabled));

        if (updateAvailable) {
            final long finalServerCatVersion = serverCatVersion;
            final long finalServerAgenVersion = serverAgenVersion;
            final long finalServerConVersion = serverConVersion;
            // Both buttons start the task with the same versions. The last argument is true for
            // Cancel and false for Update, and the task is created only if none exists yet.
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (mDownloadTask == null) {
                        mDownloadTask = new SplashDownloadTask(MesseLeipzigApp.getInstance(), SplashActivity.this,
                                finalServerCatVersion, localCatVersion, finalServerAgenVersion, localAgenVersion, finalServerConVersion, localConVersion, which != DialogInterface.BUTTON_POSITIVE);
                        mDownloadTask.execute();
                    }
                }
            };

            // The dialog cannot be cancelled, so one of its two buttons must be pressed before
            // anything is downloaded.
            showSimpleQueryDialog(R.string.SplashUpdateData, R.string.SplashUpdateDataMsg, R.string.Update, onClickListener);
        } else {
            // No dialog needed: the task starts at once through the constructor without the button
            // flag.
            if (mDownloadTask == null) {
                mDownloadTask = new SplashDownloadTask(MesseLeipzigApp.getInstance(), SplashActivity.this,
                        serverCatVersion, localCatVersion, serverAgenVersion, localAgenVersion, serverConVersion, localConVersion);
                mDownloadTask.execute();
            }
        }
    }

    protected void showSimpleQueryDialog(int title, int message, int positive, DialogInterface.OnClickListener onClickListener) {

        // While finishing, no dialog is shown. No task starts either, because only the dialog's
        // listener would create one.
        if (isFinishing()) {
            return;
        }

        AlertDialog dlg = new AlertDialog.Builder(this).setNegativeButton(android.R.string.cancel, onClickListener)
                .setPositiveButton(positive, onClickListener)
                .setCancelable(false)
                .setMessage(message).create();

        // A title id of 0 means the dialog has no title.
        if (title != 0)
            dlg.setTitle(title);
        dlg.show();
    }

    /**
     * Returns true only when the banner has a link, which is opened through UIHelper.doOpenWeb
     * while the splash stays. A banner with only an exhibitor id stores that exhibitor on the app
     * and returns false, as does a null banner, so the caller moves on to the dashboard.
     */
    private boolean showAdvertising(Banner banner) {

        if (banner != null && MesseLeipzigApp.getInstance() != null) {
            if (!TextUtils.isEmpty(banner.getLink())) {
                UIHelper.doOpenWeb(this, banner.getLink());
                return true;
            } else if (banner.getExhibitorId() != 0) {
                ExhibitorMainData exhibitor = MesseLeipzigApp.getInstance().getDatabaseManager().getExhibitor(banner.getExhibitorId());
                if (exhibitor != null) {
                    MesseLeipzigApp.getInstance().advertiseExhibitor = exhibitor;
                }
            }
        }

        return false;
    }

    /**
     * A tap anywhere on the splash layout skips the countdown. Taps on the ad or the progress area
     * do the same, unless showAdvertising opened a link, in which case the countdown keeps
     * running.
     */
    @Override
    public void onClick(View v) {

        if (v == mSplashLayout) {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            startDashboardActivity();
        } else if ((v == mAdLogo || v == mProgressLayout) && !showAdvertising((Banner) v.getTag())) {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            startDashboardActivity();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position is mapped through the adapter for the current layout, and the fair is then
        // activated exactly as an automatic choice would be.
        if (isTablet) {
            setActiveConfiguration(mGridAdapter.getItem(position));
        } else {
            setActiveConfiguration(mListAdapter.getItem(position));
        }
    }

    @Override
    public void onAsyncDataLoaded(AsyncDataLoader loader, Response response) {

        // The loader type is the only check, so any other AsyncDataLoader result is treated as the
        // versions response.
        if (loader instanceof ConfigLoader) {
            onConfigLoaded(response);
        } else {
            onVersionsLoaded(response, congressId);
        }
    }

    @Override
    public void onProgressUpdate(int progress) {

        // The task's progress goes straight to the bar, which the countdown later reuses.
        mProgressBar.setProgress(progress);
    }

    @Override
    public void onPreExecute() {

        // At download start the picker is hidden and the bar is reset to 0 for this task's
        // progress.
        mProgressText.setText(getString(R.string.Initialize_database));
        mFairListLayout.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(0);
    }

    @Override
    public void onErrorNoData(int errorCode) {

        // Cleared first so a later selection can start a new task. The picker comes back, and a
        // single configuration is selected again automatically, which repeats the download. The
        // error dialog opens at the same time. A missing app instance surfaces as a caught
        // NullPointerException.
        mDownloadTask = null;
        try {
            showFairs(MesseLeipzigApp.getInstance().getUsedConfigurations());
            showErrorDialog(errorCode);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorInvalidData() {

        // Same recovery as onErrorNoData, but with the invalid-data text.
        mDownloadTask = null;
        try {
            showFairs(MesseLeipzigApp.getInstance().getUsedConfigurations());
            showErrorDialog(DIALOG_INVALID_DATA);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void downloadFinished(String version) {

        // Shows the start banner if the fair has one, before deciding between countdown and
        // immediate start.
        showAd();

        // Click listeners are attached only now, so taps during loading cannot skip to the
        // dashboard.
        mSplashLayout.setOnClickListener(this);
        mAdLogo.setOnClickListener(this);
        mProgressLayout.setOnClickListener(this);

        // A non-empty version is shown for the 5 s countdown. An empty one, or the auto-skip
        // setting, starts the dashboard at once.
        if (!TextUtils.isEmpty(version) && !MesseLeipzigApp.getInstance().isAutoSkipAdsEnabled()) {
            mProgressText.setText(version);
            showCountDown();
        } else {
            mProgressText.setText(R.string.Starting_Fair);
            startDashboardActivity();
        }
    }

    private void showCountDown() {

        // Ticks every 50 ms. Progress is the remaining share of 5000 ms in percent: 2500 ms left
        // gives 50. The bar runs down from about 100 towards 0 before onFinish opens the
        // dashboard.
        long duration = 5000;
        mCountDownTimer = new CountDownTimer(duration, 50) {

            @Override
            public void onTick(long millisUntilFinished) {

                int progress = (int) (millisUntilFinished * 100L / 5000L);
                mProgressBar.setProgress(progress);
            }

            @Override
            public void onFinish() {
                startDashboardActivity();
            }
        }.start();
    }

    /**
     * Does nothing without the app instance. The tablet flag picks TabletActivity or
     * DashboardActivity, each resolved through the app's getClass, and finish removes the splash
     * so Back does not return to it.
     */
    private void startDashboardActivity() {

        if (MesseLeipzigApp.getInstance() != null) {
            mProgressText.setText(R.string.Starting_Fair);

            MesseLeipzigApp.getInstance().resetRestartTime();
            if (isTablet) {
                Intent intent = new Intent(this, MesseLeipzigApp.getInstance().getClass(TabletActivity.class));
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MesseLeipzigApp.getInstance().getClass(DashboardActivity.class));
                startActivity(intent);
            }
            finish();
        }
    }
}
