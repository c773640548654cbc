package com.misalia.messe.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.manager.SettingsManager;
import com.misalia.messe.manager.UIHelper;
import com.misalia.messe.model.Banner;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.HallData;
import com.misalia.messe.ui.dialogs.CustomProgressDialog;
import com.misalia.messe.ui.dialogs.FilterFragmentDialog;
import com.misalia.messe.ui.tablet.ExhibitorsDetailRootFragmentTablet;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import com.misalia.utils.DateTime;
import com.misalia.utils.SelectorDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Base fragment for all common functionality
 */
public class BaseFragment extends Fragment implements ActionBar.OnActionBarListener {

	/**
	 * Request code under which the filter dialog reports back to its target fragment in
	 * showFilterFragmentDialog.
	 */
	private static final int FILTER_DIALOG_REQUEST_CODE = 123;

	private int mHighlightColor;
	private int mCongressHighlightColor;
	/**
	 * Stays null until resources can be read; see isTablet.
	 */
	private Boolean mIsTablet;
	private CustomProgressDialog mProgressDialog;
	private DisplayImageOptions imageOptions;

	/**
	 * Get database manager instance
	 */
	public DatabaseManager getDatabaseManager() {
		return getFairApplication().getDatabaseManager();
	}

	/**
	 * Get application instance
	 */
	public MesseLeipzigApp getFairApplication() {
		return MesseLeipzigApp.getInstance();
	}

	/**
	 * Get current {@link com.misalia.messe.model.FairConfiguration}
	 */
	public FairConfiguration getFairConfiguration() {
		MesseLeipzigApp app = getFairApplication();
		if (app != null) {
			return app.getFairConfiguration();
		}

		return null;
	}

	/**
	 * Get current {@link SettingsManager}
	 */
	public SettingsManager getSettingsManager() {
		MesseLeipzigApp app = getFairApplication();
		if (app != null) {
			return app.getSettingsManager();
		}

		return null;
	}

	/**
	 * Get custom highlight color value
	 * 
	 * @return color value
	 */
	public int getHighlightColor() {

		// 0 doubles as "not loaded yet", so a configured color of 0 or a missing configuration is
		// looked up again on every call.
		if (mHighlightColor == 0) {
			FairConfiguration conf = getFairConfiguration();

			if (conf != null) {
				mHighlightColor = conf.getHighlightColor();
			}

		}

		return mHighlightColor;
	}

	/**
	 * Get highlight color for congress elements
	 * 
	 * @return the color value
	 */
	public int getCongressHighlightColor() {

		// Same caching as getHighlightColor: 0 means not loaded yet.
		if (mCongressHighlightColor == 0) {
			FairConfiguration conf = getFairConfiguration();

			if (conf != null) {
				mCongressHighlightColor = conf.getCongressHighlightColor();
			}
		}

		return mCongressHighlightColor;
	}

	/**
	 * Check if current screen is tablet type
	 * 
	 * @return true for tablet, otherwise - false
	 */
	public boolean isTablet() {

		// Resources are read only once the fragment is added. Before that the result is false and
		// nothing is cached, so a later call can still return true.
		if (mIsTablet == null && isAdded()) {
			mIsTablet = getResources().getBoolean(R.bool.isTablet);
		}

		return mIsTablet != null && mIsTablet;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Create background for tabs
	 * 
	 * @return {@link Drawable} for all tab states
	 */
	protected Drawable createTabBackground() {
		SelectorDrawable d = new SelectorDrawable();

		// Specific states come before the wildcard. Focused reuses the selected drawable.
		d.addState(new int[] { android.R.attr.state_pressed },
		        getResources().getDrawable(R.drawable.tab_pressed));
		d.addState(new int[] { android.R.attr.state_selected },
		        getResources().getDrawable(R.drawable.tab_selected));
		d.addState(new int[] { android.R.attr.state_focused },
		        getResources().getDrawable(R.drawable.tab_selected));

		// The wildcard matches any state, so it stays after the specific entries as the unselected
		// fallback.
		d.addState(StateSet.WILD_CARD, getResources()
		        .getDrawable(R.drawable.tab_unselected));

		// Only selected and pressed are tinted with the fair's highlight color; focused is not.
		d.setStateColor(android.R.attr.state_selected, getHighlightColor());
		d.setStateColor(android.R.attr.state_pressed, getHighlightColor());

		return d;
	}

	/**
	 * Hide the keyboard
	 * 
	 * @param token
	 *            View whose window token is used; if null, the currently
	 *            focused view is used
	 */
	protected void closeKeyboard(View token) {
		// A detached fragment has no activity, so nothing happens then.
		if (isAdded()) {
			if (token == null) {
				token = getActivity().getCurrentFocus();
			}
			if (token != null) {
				InputMethodManager imm = (InputMethodManager) getActivity()
				        .getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(token.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Get custom tab indicator view with proper text
	 * 
	 * @param context
	 * @param textId
	 * @return view
	 */
	protected View getTabIndicator(Context context, int textId) {
		return getTabIndicator(context, getString(textId));
	}

	/**
	 * Get custom tab indicator view with proper text
	 * 
	 * @param context
	 * @param text
	 * @return view
	 */
	@SuppressLint("InflateParams")
	protected View getTabIndicator(Context context, String text) {
		// Inflated without a parent; the caller attaches the view as a tab indicator.
		View view = LayoutInflater.from(context).inflate(R.layout.tab_layout,
		        null);

		// A new selector is built for every indicator.
		view.setBackgroundDrawable(createTabBackground());

		TextView textView = (TextView) view.findViewById(R.id.textView);
		textView.setText(text);

		return view;
	}

	/**
	 * Restart fair activity
	 */
	protected void restartFair() {

		// Fair data is reset before the splash screen starts. The activity class to start is
		// resolved through the application.
		MesseLeipzigApp.getInstance().resetFairData();

		Intent intent = new Intent(getActivity(), ((MesseLeipzigApp) getActivity().getApplication()).getClass(SplashActivity.class));

		startActivity(intent);
	}

	/**
	 * Show progress dialog
	 */
	protected void showProgressDialog() {
		// -1 selects the dialog's default text.
		showProgressDialog(-1);
	}

	/**
	 * Show progress dialog
	 * 
	 * @param textResId
	 *            - text resource id
	 */
	@SuppressWarnings("ConstantConditions")
	protected void showProgressDialog(int textResId) {
		// The dialog is created once and reused, so a text id passed on later calls is ignored.
		// Only ids above 0 set custom text.
		if (mProgressDialog == null) {
			if (textResId > 0) {
				mProgressDialog = new CustomProgressDialog(getActivity(),
				        getString(textResId));
			} else {
				mProgressDialog = new CustomProgressDialog(getActivity());
			}
		}
		mProgressDialog.show();
	}

	/**
	 * Dismiss progress dialog
	 */
	protected void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Show simple alert dialog with single neutral button
	 * 
	 * @param titleId
	 * @param messageId
	 * @param buttonId
	 *            - button text resource id
	 * @param clickListener
	 */
	protected void showSimpleAlertDialog(int titleId, int messageId,
	        int buttonId, DialogInterface.OnClickListener clickListener) {

		// Not cancelable, so it closes only through the neutral button.
		new AlertDialog.Builder(getActivity())
		        .setNeutralButton(buttonId, clickListener).setCancelable(false)
		        .setTitle(titleId).setMessage(messageId).create().show();
	}

	/**
	 * Show simple dialog with OK button only
	 * 
	 * @param titleId
	 * @param messageId
	 * @param clickListener
	 */
	protected void showSimpleOkDialog(int titleId, int messageId,
	        DialogInterface.OnClickListener clickListener) {
		showSimpleOkDialog(getString(titleId), getString(messageId),
		        clickListener);
	}

	/**
	 * Show simple dialog with OK button only
	 * 
	 * @param title
	 * @param message
	 * @param clickListener
	 */
	protected void showSimpleOkDialog(String title, String message,
	        DialogInterface.OnClickListener clickListener) {
		// Nothing is shown when the fragment is detached, since a dialog needs an activity window.
		Context context = getActivity();
		if (context == null) {
			return;
		}
		
		AlertDialog alertDialog = new AlertDialog.Builder(context)
		        .setPositiveButton("OK", clickListener).setMessage(message)
		        .create();
		// A null title leaves the dialog without a title.
		if (title != null) {
			alertDialog.setTitle(title);
		}

		alertDialog.show();
	}

	/**
	 * Show simple query dialog
	 * 
	 * @param titleId
	 * @param messageId
	 * @param positiveTextId
	 * @param positiveClickListener
	 */
	protected void showSimpleQueryDialog(int titleId, int messageId,
	        int positiveTextId,
	        DialogInterface.OnClickListener positiveClickListener) {

		// Cancel has no listener and only dismisses. Because the dialog is not cancelable, back
		// does not close it.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		        .setNegativeButton(android.R.string.cancel, null)
		        .setPositiveButton(positiveTextId, positiveClickListener)
		        .setCancelable(false).setMessage(messageId).create();
		// A title id of 0 means no title.
		if (titleId != 0) {
			dialog.setTitle(titleId);
		}
		dialog.show();
	}

	/**
	 * Get action bar object
	 * 
	 * @return {@link ActionBar}
	 */
	protected ActionBar getActionBar() {
		View root = getView();

		// Null before the view exists or after it is destroyed.
		return (root != null) ? (ActionBar) root.findViewById(R.id.actionBar)
		        : null;
	}

	/**
	 * Set up title for this fragment
	 * 
	 * @param title
	 */
	protected void setTitle(String title) {

		// A dashboard host owns the title. Other hosts use the action bar inside this fragment's
		// layout.
		if (getActivity() instanceof DashboardActivity) {
			((DashboardActivity) getActivity()).changeTitle(title);
		} else {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setTitle(title);
			}
		}
	}

	/**
	 * Disable navigation drawer
	 */
	protected void disableNavigationDrawer() {

		if (getActivity() instanceof DashboardActivity) {
			((DashboardActivity) getActivity()).disableNavigationDrawer();
		} else {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.showHomeButton(false);
				// The left image becomes a back arrow, and its clicks come back to this fragment
				// through onActionButtonClick.
				actionBar.setLeftImage(android.support.design.R.drawable.abc_ic_ab_back_material);
				actionBar.setOnActionButtonClickListener(this);
			}
		}
	}

	/**
	 * Enable navigation drawer
	 */
	protected void enableNavigationDrawer() {

		if (getActivity() instanceof DashboardActivity) {
			((DashboardActivity) getActivity()).enableNavigationDrawer();
		} else {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setLeftImage(null);
				// While the tablet dashboard is showing, the home button stays hidden.
				if (!isDashboardActive()) {
					actionBar.showHomeButton(true);
				}
			}
		}
	}

	/**
	 * Action button click handler
	 */
	@Override
	public void onActionButtonClick(View view, int actionId) {

	}

	@Override
	public void onResume() {

		// lock orientation for small devices
		if (!isTablet()) {
			// On phones only, map screens get their own orientation request and every other screen
			// is locked to portrait. The check uses whatever fragment is currently in
			// frame_container, which is not necessarily this one.
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment fragment = fm.findFragmentById(R.id.frame_container);
			if (fragment instanceof MapAreaFragment || fragment instanceof MapHallFragment) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		super.onResume();
	}

	/**
	 * Home button click handler. Derived fragments can override this method.
	 */
	@Override
	public void onHomeButtonClick() {

	}

	/**
	 * Handle application back action
	 * 
	 * @return true if it was consumed, otherwise return false
	 */
	public boolean onBackPressed() {
		return false;
	}

	private boolean isDashboardActive() {
		// Only tablet hosts have a dashboard; every other host reports false.
		if (getActivity() instanceof TabletActivity) {
			return ((TabletActivity) getActivity()).isDashboardActive();
		}

		return false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Runs on every start. If the database language is unknown or differs from the culture
		// string of the current resources, the fair is reset and restarted.
		MesseLeipzigApp app = getFairApplication();
		DatabaseManager dbMgr =  app != null ? app.getDatabaseManager() : null;
		String currentLang = dbMgr != null ? dbMgr.getCurrentLanguage() : null;
		String cultureShortcut = getString(R.string.culture);
		
		if (currentLang == null || !currentLang.equals(cultureShortcut)) {
			  restartFair();
		}
	}

	protected void showNextAdvertisment() {

		// create views
		View root = getView();
		// Null when the view is gone or has no banner slot; in that case nothing is shown.
		final ImageView imageView = (ImageView) ((root != null) ? getView()
		        .findViewById(R.id.imgBanner) : null);

		// get the banners
		MesseLeipzigApp app = MesseLeipzigApp.getInstance();
		FairConfiguration config = app != null ? app.getFairConfiguration()
		        : null;
		final Banner banner = config != null ? config.getNextListBanner()
		        : null;

		// continue, if we have a banner
		if (banner != null) {
			if (imageView != null) {
				String url = banner.getUrl();
				// A banner without an image URL is skipped, and the view's visibility is left
				// unchanged.
				if (!TextUtils.isEmpty(url)) {
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showAdvertising(banner);
						}
					});
					imageView.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(url, imageView,
					        getImageOptions(),
							new ImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri,
								        View view, Bitmap loadedImage) {
									// The top-left pixel's color fills the placeholder area behind
									// the image, which is shown unscaled.
									if (loadedImage != null) {
										// set background for placeholder
										int color = loadedImage.getPixel(0, 0);
										imageView.setBackgroundColor(color);
									}
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri, View view,
								        FailReason failReason) {
								}

								@Override
								public void onLoadingStarted(String imageUri, View view) {
								}
							});
				}
			}
		}
	}

	private DisplayImageOptions getImageOptions() {

		if (imageOptions == null) {
			// Built once per fragment: no scaling, cached on disc.
			imageOptions = new DisplayImageOptions.Builder()
			        .imageScaleType(ImageScaleType.NONE).cacheOnDisc().build();
		}
		return imageOptions;
	}

	public void onFilterSet(boolean filterApplied) {
	}

	public void onFilterCanceled() {
	}

	private void showAdvertising(Banner banner) {

		if (banner != null) {
			// A link takes priority over an exhibitor id. An id of 0 means no exhibitor.
			String link = banner.getLink();
			if (!TextUtils.isEmpty(link)) {
				// open the web site
				UIHelper.doOpenWeb(getActivity(), link);
			} else if (banner.getExhibitorId() != 0) {
				// show exhibitor details
				ExhibitorMainData exhibitor  = MesseLeipzigApp.getInstance().getDatabaseManager().getExhibitor(banner.getExhibitorId());
				if (exhibitor != null) {
					// The two host checks run independently of each other.
					if (getActivity() instanceof DashboardActivity) {
						((DashboardActivity)getActivity()).showExhibitor(exhibitor);
					}
					if (getActivity() instanceof TabletActivity) {
						((TabletActivity) getActivity()).showExhibitor(exhibitor);
					}
				}
			}
		}

	}

	/**
	 * Show exhibitor details depending from the device type
	 * 
	 * @param exhibitor
	 */
	public void showExhibitorDetails(ExhibitorMainData exhibitor) {

		// Check if exhibitor is null
		if (exhibitor == null)
			return;

		// Dismiss progress dialog
		dismissProgressDialog();

		// The exhibitor is handed over through the application's exhibitor field, which is set
		// before the detail fragment is created.
		MesseLeipzigApp app = getFairApplication();
		app.exhibitor = exhibitor;

		// Open exhibitor details depending from the device type
		BaseFragment fragment = isTablet() ? new ExhibitorsDetailRootFragmentTablet()
		        : new ExhibitorsDetailRootFragment();

		showMainFragment(fragment);
	}

	public void setMenuIdVisibility(int menuId, boolean isVisible) {

		if (getActivity() instanceof DashboardActivity) {
			((DashboardActivity) getActivity()).setMenuIdVisibility(menuId,
			        isVisible);
		}
	}

	public void showMainFragment(BaseFragment fragment) {

		// Replace the fragment in the DashboardActivity holder only for
		// smartphones !
		if (getActivity() instanceof TabletActivity) {
			// On tablets only a hall map goes onto the back stack. Other fragments replace the
			// right pane without an entry.
			if (fragment instanceof MapHallFragment) {
				// Add to back stack if we create a hall from the map.
				((TabletActivity) getActivity())
				        .replaceRightFragmentWithBackstack(fragment);
			} else {
				((TabletActivity) getActivity()).replaceRightFragment(fragment);
			}

		} else {
			// On phones every screen replaces frame_container, tagged with its class name, and
			// adds an unnamed back stack entry.
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
			        .beginTransaction();
			ft.replace(R.id.frame_container, fragment,
			        fragment.getClass().getName());
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	public void trackClick(String screen, String label) {
		// Nothing is tracked while detached or when the screen name is null. A null label is
		// passed on as is.
		if (getActivity() != null && screen != null) {
			MesseLeipzigApp.fromActivity(getActivity()).trackClick(screen,
			        label);
		}
	}

	public void trackFavorite(String label) {
		// Adding and removing a favorite use the same tracker call; only the second argument tells
		// them apart.
		if (getActivity() != null && label != null) {
			MesseLeipzigApp.fromActivity(getActivity()).trackFavorite(label,
			        getString(R.string.Tracking_Favorite));
		}
	}

	public void trackFavoriteRemoved(String label) {
		if (getActivity() != null && label != null) {
			MesseLeipzigApp.fromActivity(getActivity()).trackFavorite(label,
			        getString(R.string.Tracking_Favorite_Removed));
		}
	}

	public void trackScreen(String label) {
		if (getActivity() != null && label != null) {
			MesseLeipzigApp.fromActivity(getActivity()).trackScreen(
			        getActivity(), label);
		}
	}

	protected String getTrackingTagValue(View view) {
		// The tag may be a string resource id or a literal string. Anything else is logged and
		// yields null.
		Object value = view.getTag(R.id.tracking);
		if (value instanceof Integer) {
			return getString((Integer) value);
		} else if (value instanceof String) {
			return (String) value;
		} else {
			Log.d(getClass().getName(), "Tracking: No tracking tag for view: "
			        + view.toString() + ", id: " + view.getId());
		}
		return null;
	}

	/**
	 * Tracks clicks globally for an activity,
	 * using the ids of the clicked views.
	 * 
	 * @param label
	 *            The name of the activity to track.
	 * @param viewId
	 *            The clicked view id. The tracking name will be
	 *            get from the view attribute "tracking".
	 */
	protected void trackClick(String label, int viewId) {

		// get tracking name
		View view = getActivity().findViewById(viewId);
		// Clicks on views that are missing or carry no tracking tag are not tracked.
		if (view == null) {
			return;
		}
		String labelGlobal = getTrackingTagValue(view);
		if (labelGlobal == null) {
			return;
		}
		trackClickEvent(label, labelGlobal);
	}

	/**
	 * Tracks clicks globally for an activity,
	 * using the ids of the clicked views.
	 * 
	 * @param global
	 *            The name of the activity to track.
	 * @param labelRes
	 *            The click event name. E.g. R.string.click_location.
	 */
	protected void trackClickEvent(String global, int labelRes) {
		String label = null;
		// An id of 0, an unknown resource or an empty string tracks nothing. A missing resource is
		// only printed, not rethrown.
		if (labelRes != 0) {
			try {
				label = getString(labelRes);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(label)) {
			trackClickEvent(global, label);
		}
	}

	/**
	 * Tracks clicks globally for an activity,
	 * using the ids of the clicked views.
	 * 
	 * @param global
	 *            The name of the activity to track.
	 * @param label
	 *            The click event name. E.g. "Click location".
	 */
	protected void trackClickEvent(String global, String label) {
		// Without a base name nothing is tracked.
		if (global == null) {
			Log.d(getClass().getName(), "Tracking: No base name for activity "
			        + getClass().getSimpleName());
			return;
		}
		trackClick(global, label);
	}

	protected void showFilterFragmentDialog(FilterFragmentDialog fragment,
	        BaseFragment targetFragment) {
		// Both fragments are required, otherwise no dialog is shown. The target receives results
		// with FILTER_DIALOG_REQUEST_CODE.
		if (fragment != null && targetFragment != null) {
			FragmentManager supportFm = getFragmentManager();
			fragment.setTargetFragment(targetFragment, FILTER_DIALOG_REQUEST_CODE);
			fragment.show(supportFm, fragment.getClass().getName());
		}
	}

	protected void exportEventInCalendar(long startDate, long endDate,
	        String title, String description, String location) {
		// Label example: start 1000 and end 2000 give "<calendar click text>_1000_2000".
		trackClick(title,
		        getString(R.string.Tracking_ExhibitorEvents_ClickCalendar) + "_"
		                + startDate + "_" + endDate);
		Intent intent = new Intent(Intent.ACTION_EDIT);
		// Opens the calendar's event editor, which reads beginTime and endTime as epoch
		// milliseconds.
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("beginTime", startDate);
		intent.putExtra("endTime", endDate);
		intent.putExtra("allDay", false);
		// Title example: "Talk" becomes "<app name> - Talk".
		intent.putExtra("title", getString(R.string.app_name) + " - " + title);
		intent.putExtra("description", description);
		intent.putExtra("eventLocation", location);
		startActivity(intent);
	}

	protected void exportEventInCalendar(String startTime, String endTime,
	        String title, String description, String location) {
		long startDate = DateTime.formatTimeToLong(startTime);
		long endDate = DateTime.formatTimeToLong(endTime);
		exportEventInCalendar(startDate, endDate, title, description, location);
	}

	protected void showSimpleFloorplan(FairConfiguration.SimpleFloorplan floorplan) {
		// The hall is passed through the application's hallData field. The floorplan gets a back
		// stack entry on both tablets and phones.
		HallData hallData = new HallData("", floorplan.getName());
		hallData.setImageURL(floorplan.getImage());
		MapHallFragment mapFragment = new MapHallFragment();
		getFairApplication().hallData = hallData;
		if (getActivity() instanceof TabletActivity) {
			TabletActivity tablet = (TabletActivity) getActivity();
			tablet.replaceRightFragmentWithBackstack(mapFragment);
		} else {
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
			        .beginTransaction();
			ft.replace(R.id.frame_container, mapFragment,
			        mapFragment.getClass().getName());
			ft.addToBackStack(null);
			ft.commit();
		}
	}
}
