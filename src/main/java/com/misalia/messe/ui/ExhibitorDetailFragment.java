/*
 * Shows one exhibitor's details inside the dashboard: name, logo, location, halls, contact
 * channels, address, short previews of contact persons, events, news and downloads, a favorite
 * toggle and a personal comment. The exhibitor is taken from the shared application object in
 * onCreate. onCreateView binds the views and, when details are missing, starts an asynchronous
 * request whose reply comes back through onAsyncDataLoaded. When the exhibitor has downloads, a
 * second request follows, and only its reply sets the detail flag and rebuilds every section
 * through handleUI. Every click first passes through saveComment, so a typed comment can be kept
 * as a favorite before onClick navigates to a sub-screen using fields on the application object.
 */
package com.misalia.messe.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.leipzigermesse.therapie.R;
import com.misalia.connection.AsyncDataLoader;
import com.misalia.connection.AsyncJsonLoader;
import com.misalia.connection.Request;
import com.misalia.connection.RequestFactory;
import com.misalia.connection.Response;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.ContactPersonAdapter;
import com.misalia.messe.adapter.DownloadAdapter;
import com.misalia.messe.adapter.EventsAdapter;
import com.misalia.messe.adapter.HallRowAdapter;
import com.misalia.messe.adapter.NewsAdapter;
import com.misalia.messe.manager.ContactRequestManager;
import com.misalia.messe.manager.DownloadManager;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.manager.NetworkManager;
import com.misalia.messe.manager.UIHelper;
import com.misalia.messe.model.ContactPersonData;
import com.misalia.messe.model.ContactRequest;
import com.misalia.messe.model.DownloadData;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.Hall;
import com.misalia.messe.model.HallData;
import com.misalia.messe.model.NewsData;
import com.misalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment that shows the details of an exhibitor.
 */
public class ExhibitorDetailFragment extends BaseFragment implements View.OnClickListener, AsyncDataLoader.AsyncDataLoadedListener {
	private static long DEFAULT_EVENT_DURATION = 60 * 60 * 1000; // 1 hour
	/**
	 * Loader for the details request. It is non-null while in flight, and its identity is compared
	 * in onAsyncDataLoaded to route the reply. It is cleared when its reply is handled or in
	 * onDestroy.
	 */
	private AsyncJsonLoader mDataLoader;
	/**
	 * Second loader, started by loadExhibitorDetails only after mExhibitorDone has been set.
	 */
	private AsyncJsonLoader mDownloadLoader;
	/**
	 * Becomes true once a details reply shows the exhibitor has downloads. Nothing here resets it,
	 * so afterwards loadExhibitorDetails never starts the details loader again in this fragment
	 * instance.
	 */
	private boolean mExhibitorDone = false;
	private EditText mComment;
	private TextView favoriteText;
	private LinearLayout mLayoutButton;
	private ScrollView mScrollView;
	/**
	 * True only when the fair configuration reports a map. Clicks on hall rows navigate only while
	 * this is set.
	 */
	private boolean mShowHall;
	/**
	 * Favorite state as last read in handleUI, used to pick the button label.
	 */
	private boolean mFavorited;
	private ExhibitorMainData mExhibitor;
	private LinearLayout mFavoriteButton;
	private ImageView mFavoriteImage;
	private ViewGroup mHallGroup;
	private ImageView mLogoImage;
	private TextView mNameText;
	private TextView mErrorInfo;
	private TextView mLocationText;
	private LinearLayout mContactGroup;
	private TextView mContactHeaderText;
	private TextView mAddressHeaderText;
	private TextView mAddressText;
	private TextView mMapsButton;
	private LinearLayout mContactsPersonGroup;
	private LinearLayout mContactPersonList;
	private TextView mContactPersonButton;
	private LinearLayout mEventGroup;
	private LinearLayout mEventsList;
	private TextView mEventButton;
	private LinearLayout mPdfGroup;
	private LinearLayout mExhibitorPdf;
	private TextView mPdfButton;
	/**
	 * Filled from the exhibitor on the first pdfView call that finds a non-null array. Download
	 * row tags are indices into this array, and onClick reads them back from it.
	 */
	private JSONArray mPdfArray;
	private LinearLayout mNewsGroup;
	private LinearLayout mExhibitorNews;
	private TextView mNewsButton;
	/**
	 * Filled from the exhibitor on the first newsView call that finds a non-null array. News row
	 * tags index into it.
	 */
	private JSONArray mNewsArray;
	private LinearLayout mAddress;
	/**
	 * Row layout for contact channels: full width, 48dp high, with a 1dp top margin. It is rebuilt
	 * on each loaded handleUI call.
	 */
	private LinearLayout.LayoutParams params;
	/**
	 * Row layout for the person, event, news and download previews: full width, wrap content, 1dp
	 * top margin. handleUI creates it before calling the list builders that read it.
	 */
	private LinearLayout.LayoutParams params2;
	/**
	 * Shared scratch value for the number of preview rows, at most 2. Each list builder overwrites
	 * it.
	 */
	private int count;
	/**
	 * Events grouped by date, as returned by the exhibitor.
	 */
	private Map<Date, List<JSONObject>> sections;
	/**
	 * Kept so that a clicked event row can turn its tag position into content in onClick.
	 */
	private EventsAdapter eventsAdapter;

	@Override
	public void onAsyncDataLoaded(AsyncDataLoader loader, Response response) {
		// Replies are routed by loader identity. A reply from a loader that matches neither field
		// is ignored.
		if (loader == mDataLoader) {
			// On error the clickable error text is shown, and the exhibitor keeps whatever data it
			// held before. Tapping the text retries through loadExhibitorDetails.
			if (response.hasError()) {
				mErrorInfo.setVisibility(View.VISIBLE);
			}
			else {
				mErrorInfo.setVisibility(View.GONE);
				// Details and news are both read from the same reply object.
				mExhibitor.setDetails(response.getJsonObject());
				mExhibitor.setNews(response.getJsonObject());
			}
			// hasDownload is checked even after an error, using the exhibitor's earlier state. The
			// flag is set before handleUI so the loaded sections become visible.
			if (!mExhibitor.hasDownload()) {
				mExhibitor.setDetailLoaded(true);
				mDataLoader = null;
				handleUI();
				dismissProgressDialog();
                hideKeyboardScrollToTop();
			}
			else {
				// Marking the exhibitor done makes loadExhibitorDetails start the download loader
				// instead of a second details request.
				mExhibitorDone = true;
				loadExhibitorDetails();
				// The loader is cleared only after the download request has started. Because
				// mExhibitorDone is already true, that start does not depend on this field. The
				// progress dialog stays open until the download reply arrives.
				mDataLoader = null;
			}
		}
		else if (loader == mDownloadLoader) {
			if (response.hasError()) {
				mErrorInfo.setVisibility(View.VISIBLE);
			}
			else {
				mErrorInfo.setVisibility(View.GONE);
				mExhibitor.setDownloads(response.getJsonObject());
			}
			// The downloads are stored in any case. The UI is rebuilt and the dialog closed only
			// while the detail flag is still unset.
			if (!mExhibitor.isDetailLoaded()) {
				mExhibitor.setDetailLoaded(true);
				mDownloadLoader = null;
				handleUI();
				dismissProgressDialog();
                hideKeyboardScrollToTop();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Captured as final so the deferred callback can branch on it after the comment dialog.
		final int id = v.getId();
		trackClick(getString(R.string.Tracking_ExhibitorDetailFragment), id);
		// All navigation is deferred into this callback. saveComment runs it either immediately or
		// after the comment dialog has been answered.
		SaveCallback callback = new SaveCallback() {
			@Override
			public void onSaved() {
				// The dialog can be answered after the fragment has stopped being resumed. In that
				// case the click is dropped.
				if (isResumed()) {
					final ExhibitorDetailFragment fragment = ExhibitorDetailFragment.this;
					if (id == R.id.MapsButton) {
						UIHelper.doOpenMaps(fragment.getActivity(), mAddressText.getText().toString());
					}
					else if (id == R.id.hallText) {
						if (mShowHall) {
							// The tag is the Hall item that handleUI attached to the hall text
							// view. Its id is the key into the fair's complete hall map.
							final Hall hall = (Hall) v.getTag();
							final HallData hallData = fragment.getFairApplication().getActiveFairData().getCompleteHallData().get(hall.id);
							// The hand-off to the map screen goes through fields on the
							// application object, set before the new fragment is created.
							fragment.getFairApplication().hallData = hallData;
							fragment.getFairApplication().standId = hall.stand;
							fragment.getFairApplication().exhibitor = fragment.mExhibitor;
							FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
							 // Create and add the fragment to the activity. Add the transaction to the back stack so the user can navigate back
							MapHallFragment newFragment = new MapHallFragment();
							// Replaces the content frame and adds the transaction to the back
							// stack. Going back resumes this fragment, and onResume then rebuilds
							// its UI.
							ft.replace(R.id.frame_container, newFragment, newFragment.getClass().getName());
				            ft.addToBackStack(null);
				            ft.commit();
						}
					}
					else if (id == R.id.contactPersonButton) {
						FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
						ExhibitorContactPersonFragment newFragment = new ExhibitorContactPersonFragment();
						ft.replace(R.id.frame_container, newFragment, newFragment.getClass().getName());
						ft.addToBackStack(null);
						ft.commit();
					}
					else if (id == R.id.eventButton) {
						FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
						ExhibitorEventsFragment newFragment = new ExhibitorEventsFragment();
						ft.replace(R.id.frame_container, newFragment, newFragment.getClass().getName());
						ft.addToBackStack(null);
						ft.commit();
					}
					else if (id == R.id.pdfButton) {
						FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
						ExhibitorDownloadFragment newFragment = new ExhibitorDownloadFragment();
						ft.replace(R.id.frame_container, newFragment, newFragment.getClass().getName());
						ft.addToBackStack(null);
						ft.commit();
					}
					else if (id == R.id.newsButton) {
						FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
						ExhibitorNewsFragment newFragment = new ExhibitorNewsFragment();
						ft.replace(R.id.frame_container, newFragment, newFragment.getClass().getName());
						ft.addToBackStack(null);
						ft.commit();
					}
					//Contact Request Form Button
					else if (id == R.id.contactRequestForm) {
						// This button is only visible when handleUI found a stored request for the
						// exhibitor. The stored request's id is passed to the next screen.
						final ContactRequest data = ContactRequestManager.getInstance().getContactRequest(mExhibitor);
						FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
						ExhibitorContactSentFragment newFragment = new ExhibitorContactSentFragment(data.id);
						ft.replace(R.id.frame_container, newFragment, newFragment.getClass().getName());
						ft.addToBackStack(null);
						ft.commit();
					}
					//Contact Form Button
					else if (id == R.id.contactForm) {
						FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
						ExhibitorContactFormFragment newFragment = new ExhibitorContactFormFragment();
						ft.replace(R.id.frame_container, newFragment, newFragment.getClass().getName());
						ft.addToBackStack(null);
						ft.commit();
					}
					else if(id == R.id.error_connection){
						// The error text acts as a retry. Depending on mExhibitorDone it restarts
						// either the details loader or the download loader, and it does nothing
						// while the matching loader is still in flight.
						loadExhibitorDetails();
					}

					//News Selected
					else if(id == R.layout.exhibitor_news_row){
						NewsData data = null;
						try {
							// If parsing fails, data stays null and is still stored on the
							// application object before the detail screen opens.
							data = new NewsData(mNewsArray.getJSONObject((Integer) v.getTag()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						getFairApplication().newsData = data;
						FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
						ExhibitorNewsDetailsFragment newFragment = new ExhibitorNewsDetailsFragment();
						ft.replace(R.id.frame_container, newFragment, newFragment.getClass().getName());
						ft.addToBackStack(null);
						ft.commit();
					}

					//Events Selected
					else if (id == R.layout.exhibitor_events_new_row) {
						// The tag is the row's position in the events adapter. The string it
						// resolves to becomes the detail fragment's constructor argument.
						String eventDate = eventsAdapter.getContent((Integer) v.getTag());
						FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
						final ExhibitorEventsDetailsFragment newFragment = new ExhibitorEventsDetailsFragment(eventDate);
						ft.replace(R.id.frame_container, newFragment, newFragment.getClass().getName());
						ft.addToBackStack(null);
						ft.commit();
					}

					//Contact Person Selected
					else if(id==R.layout.exhibitor_contact_person_new_row){
						// The tag is a position in the exhibitor's contact person list, which is
						// the same list the adapter was built from.
						ContactPersonData data =  mExhibitor.getContactPersons().get((Integer) v.getTag());
						getFairApplication().contactPerson = data;
						final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ContactPersonDetailsFragment newFragment = new ContactPersonDetailsFragment();
						ft.replace(R.id.frame_container, newFragment, newFragment.getClass().getName());
						ft.addToBackStack(null);
						ft.commit();
					}

					//Download Selected
					else if(id ==R.layout.exhibitor_download_row){
						DownloadData data = null;
						try {
							// The tag is the original index in mPdfArray, recorded in pdfView.
							data = new DownloadData(mPdfArray.getJSONObject((Integer) v.getTag()));
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
						getFairApplication().downloadData = data;

						// Downloading starts only if some installed activity can view PDFs, which
						// checkIntent reports. Without a network connection, a toast is shown
						// instead.
						if (checkIntent("pdf", getActivity().getApplicationContext())){
							if (NetworkManager.hasNetworkConnection()){
								showProgressDialog();
								// The download uses the fair's server URL, the selected entry and
								// the "pdf" extension. The progress dialog is dismissed as soon as
								// execute returns.
								DownloadManager dlm = new DownloadManager(getFairApplication().getFairConfiguration().getServerUrl(), data, "pdf", getActivity().getApplicationContext());
								dlm.execute();
								dismissProgressDialog();
							}
							else{
								Toast.makeText(getActivity().getApplicationContext(), R.string.NoConnection, Toast.LENGTH_SHORT).show();
							}

						}
						else{
							Toast.makeText(getActivity().getApplicationContext(), R.string.NoPdfViewer, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		};
		// saveComment decides whether the callback runs now or after the user answers the comment
		// dialog.
		saveComment(callback);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The exhibitor is handed over through a field on the application object. When that field
		// is null, the fair is restarted and the activity finished.
		mExhibitor = getFairApplication().exhibitor ;
		if (mExhibitor == null) {
			restartFair();
			getActivity().finish();
		}
	}

	@Override
	@TargetApi(14)
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated first, so a view is returned even when the fragment is not added.
		View rootView = inflater.inflate(R.layout.exhibitor_details_activity, container, false);
		if (!isAdded()) {
			return rootView;
		}
		MesseLeipzigApp app = MesseLeipzigApp.getInstance();
        FairConfiguration fairConfiguration = null;
        if (app != null) {
            fairConfiguration = app.getFairConfiguration();
        }
		// Views are bound only inside the dashboard activity. Otherwise the unbound layout is
		// returned and all view fields stay null.
		final DashboardActivity dashboard = getActivity() instanceof DashboardActivity ? (DashboardActivity) getActivity() : null;
		if (dashboard != null && isAdded()) {
            if (fairConfiguration != null) {
                // Hall navigation is enabled only when a configuration exists and reports a map.
                mShowHall = fairConfiguration.hasMap();
            }
            else {
                mShowHall = false;
            }
			dashboard.changeTitle(mExhibitor.getName());
            dashboard.disableNavigationDrawer();
			mLayoutButton = (LinearLayout) rootView.findViewById(R.id.btnLayout);
			mFavoriteButton = (LinearLayout) mLayoutButton.findViewById(R.id.favoriteBtn);
			mFavoriteImage = (ImageView) mLayoutButton.findViewById(R.id.favoriteIcon);
			// From Lollipop on, the favorite icon is tinted by the button's selected state: the
			// highlight colour when selected, light grey otherwise. checkStates and handleUI
			// express the favorite state through setSelected.
			if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
				final int[][] states = new int[][] {
						new int[] { android.R.attr.state_selected}, // selected
						new int[] {-android.R.attr.state_selected},  // not selected
				};

				final int[] colors = new int[] {
						getHighlightColor(),
						Color.parseColor("#efefef")
				};

				ColorStateList myList = new ColorStateList(states, colors);
				mFavoriteImage.setImageTintList(myList);
			}
			favoriteText = (TextView) mFavoriteButton.findViewById(R.id.favoriteButtonText);
			mFavoriteButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	checkStates(v);
	            }
	        });
			// Up to API level 10, the button gets a plain grey background instead.
			if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
				mFavoriteButton.setBackgroundColor(Color.parseColor("#808080"));
			}
			mScrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
			mErrorInfo = (TextView) rootView.findViewById(R.id.error_connection);
			// The error text routes through onClick under its own id, where it triggers a reload.
			mErrorInfo.setOnClickListener(this);
			mHallGroup = (ViewGroup) rootView.findViewById(R.id.hallGroup);
			mNameText = (TextView) rootView.findViewById(R.id.nameText);
			mLocationText = (TextView) rootView.findViewById(R.id.locationText);
			mLogoImage = (ImageView) rootView.findViewById(R.id.logoImage);
			mContactHeaderText = (TextView) rootView.findViewById(R.id.contactHeaderText);
			mContactGroup = (LinearLayout) rootView.findViewById(R.id.contactGroup);
			mAddressHeaderText = (TextView) rootView.findViewById(R.id.addressHeaderText);
			mAddressText = (TextView) rootView.findViewById(R.id.addressText);
			mAddress = (LinearLayout) rootView.findViewById(R.id.Address);
			mMapsButton = (TextView) rootView.findViewById(R.id.MapsButton);
			mMapsButton.setTextColor(getHighlightColor());
			//Contacts Person Group View
			mContactsPersonGroup = (LinearLayout) rootView.findViewById(R.id.contactPersonGroup);
			mContactPersonList = (LinearLayout) rootView.findViewById(R.id.contactPersons);
			mContactPersonButton = (TextView) rootView.findViewById(R.id.contactPersonButton);
			mContactPersonButton.setTextColor(getHighlightColor());
			mEventGroup = (LinearLayout) rootView.findViewById(R.id.eventGroup);
			mEventsList = (LinearLayout) rootView.findViewById(R.id.exhibitorEvents);
			//Event Button TextView
			mEventButton = (TextView) rootView.findViewById(R.id.eventButton);
			mEventButton.setTextColor(getHighlightColor());
			mPdfGroup = (LinearLayout) rootView.findViewById(R.id.pdfGroup);
			mExhibitorPdf = (LinearLayout) rootView.findViewById(R.id.exhibitorPdf);
			//Pdf Download Button TextView
			mPdfButton = (TextView) rootView.findViewById(R.id.pdfButton);
			mPdfButton.setTextColor(getHighlightColor());
			mNewsGroup = (LinearLayout) rootView.findViewById(R.id.newsGroup);
			mExhibitorNews = (LinearLayout) rootView.findViewById(R.id.exhibitorNews);
			mNewsButton = (TextView) rootView.findViewById(R.id.newsButton);
			mComment = (EditText) rootView.findViewById(R.id.exhibitorComment);
			// The comment field is prefilled with the comment already stored on the exhibitor.
			mComment.setText(mExhibitor.getComment());
			//Set listeners for clicks
			mMapsButton.setOnClickListener(this);
			mContactPersonButton.setOnClickListener(this);
			mEventButton.setOnClickListener(this);
			mPdfButton.setOnClickListener(this);
			mNewsButton.setOnClickListener(this);
			rootView.findViewById(R.id.contactForm).setOnClickListener(this);
			rootView.findViewById(R.id.contactRequestForm).setOnClickListener(this);

			// Tracking string ids are stored under the R.id.tracking key, which leaves the plain
			// tag free for row data.
			mMapsButton.setTag(R.id.tracking, R.string.Tracking_Click_AddressGroup);
			mContactPersonButton.setTag(R.id.tracking, R.string.Tracking_ExhibitorDetail_ContactPersonGroup);
			mEventButton.setTag(R.id.tracking, R.string.Tracking_ExhibitorDetail_EventGroup);
			mPdfButton.setTag(R.id.tracking, R.string.Tracking_ExhibitorDetail_PdfGroup);
            // This is called after mComment and mScrollView are bound, because it uses both.
            hideKeyboardScrollToTop();

			// A request is started only when details are missing. Otherwise any progress dialog
			// still showing is dismissed.
			if (!mExhibitor.isDetailLoaded()) {
				loadExhibitorDetails();
			}
			else {
				dismissProgressDialog();
			}
			// This runs right away, so name, location and halls appear while the details are still
			// loading.
			handleUI();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// In-flight loaders are cancelled and cleared before the fragment is destroyed, and any
		// progress dialog is dismissed.
		if (mDataLoader != null) {
			mDataLoader.cancel(true);
			mDataLoader = null;
		}
		if (mDownloadLoader != null) {
			mDownloadLoader.cancel(true);
			mDownloadLoader = null;
		}
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// A non-empty comment is saved on pause unless it is struck through. Saving also adds the
		// exhibitor as a favorite. checkStates strikes the text when the favorite is removed, so
		// leaving the screen then does not add it back.
		if (mComment != null && mExhibitor != null) {
			final String comment = mComment.getText().toString();
			// Tests the strike-through bit in the paint flags: notStriked is true when the bit is
			// clear.
			final boolean notStriked = (mComment.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != Paint.STRIKE_THRU_TEXT_FLAG;
			if (!TextUtils.isEmpty(comment) && notStriked) {
				mExhibitor.setComment(comment);
                FavoriteManager.getInstance().addFavorite(mExhibitor);
			}
		}
		super.onPause();
	}

    /**
     * Progress updates from the loaders are ignored.
     */
    @Override
    public void onProgressUpdate(int progress) {
    }

	@Override
	public void onResume() {
		super.onResume();
		// The UI is rebuilt on every resume, so favorite and contact request states changed on
		// other screens are shown.
		handleUI();
        hideKeyboardScrollToTop();
		// The screen is tracked under the screen name followed by " - " and the exhibitor's name.
		trackScreen(getString(R.string.Tracking_ExhibitorDetailFragment) + " - " + mExhibitor.getName());
	}

	/**
	 * Asks the package manager for default-category activities handling ACTION_VIEW for the MIME
	 * type "application/" plus the extension; "pdf" gives "application/pdf". Returns true when at
	 * least one activity is found.
	 */
	private boolean checkIntent(String extension, Context context){
		PackageManager manager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("application/"+extension);
		List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		return infos.size() > 0;
	}

	/**
	 * Toggles the favorite state of the exhibitor after a click on the favorite button.
	 */
	private void checkStates(View view) {
		// Only the favorite button toggles state, but trackFavorite below runs for any view passed
		// in.
		if (view.getId() == R.id.favoriteBtn) {
			boolean favorite;
			// Removing the favorite strikes the comment through, and adding it clears the strike.
			// onPause reads that flag to decide whether to save.
			if (FavoriteManager.getInstance().isFavorite(mExhibitor)) {
				FavoriteManager.getInstance().removeFavorite(mExhibitor);
				if (mComment != null) {
					mComment.setPaintFlags(mComment.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}
				favorite = false;
			}
			else {
				FavoriteManager.getInstance().addFavorite(mExhibitor);
				if (mComment != null) {
					mComment.setPaintFlags(mComment.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				}
				favorite = true;
			}
			// The selected state drives the icon tint. The label names the action the next click
			// will perform.
			view.setSelected(favorite);
			if (favorite) {
				favoriteText.setText(R.string.Remove_Favorites);
			}
			else {
				favoriteText.setText(R.string.Add_To_Favorites);
			}
		}
		trackFavorite(mExhibitor.getName());
	}

	@SuppressLint("ResourceType")
	private void contactPersonView() {
		// Shows at most two people. The button to the full list is hidden when two or fewer exist.
		// Example: 5 people give 2 rows with the button kept; 1 person gives 1 row and the button
		// hidden.
		List<ContactPersonData> contactPersons = mExhibitor.getContactPersons();
		if (contactPersons != null && contactPersons.size() > 0) {
			mContactsPersonGroup.setVisibility(View.VISIBLE);
			final ContactPersonAdapter adapter = new ContactPersonAdapter(getActivity(), contactPersons);

			if (adapter.getCount() > 2)
			{
				count = 2;
			}
			else {
				count = adapter.getCount();
				mContactPersonButton.setVisibility(View.GONE);
			}
			// Old rows are removed first, because handleUI calls this again on every resume.
			mContactPersonList.removeAllViews();
			for (int i = 0; i < count; i++) {
				View v = adapter.getView(i, null, null);
				// The row id and the position tag are what onClick uses to find the chosen person.
				v.setId(R.layout.exhibitor_contact_person_new_row);
				v.setOnClickListener(this);
				v.setTag(i);
				if (v != null) {
					// params2 must already exist; handleUI creates it before calling this method.
					mContactPersonList.addView(v,params2);
				}
			}

		}
		else {
			mContactsPersonGroup.setVisibility(View.GONE);
		}
	}

	@SuppressLint("ResourceType")
	private void eventView() {
		// Copying the events into a TreeMap orders the date sections by their natural ascending
		// order before the adapter is built.
		sections = mExhibitor.getEvents();
		if (sections != null && sections.size() > 0) {
			Map<Date, List<JSONObject>> sorted = new TreeMap<Date, List<JSONObject>>(sections);
			if (sorted != null && sorted.size() > 0) {
				// The adapter is kept in a field so onClick can resolve a clicked row's position.
				eventsAdapter = new EventsAdapter(getActivity(), sorted, mExhibitor);
				if (eventsAdapter.getCount() > 2)
				{
					count = 2;
				}
				else {
					count = eventsAdapter.getCount();
					mEventButton.setVisibility(View.GONE);
				}
				mEventsList.removeAllViews();
				mEventGroup.setVisibility(View.VISIBLE);
				for (int i = 0; i < count; i++) {
					View v = eventsAdapter.getView(i, null, null);
					v.setId(R.layout.exhibitor_events_new_row);
					v.setOnClickListener(this);
					v.setTag(i);
					if (v != null) {
						mEventsList.addView(v,params2);
					}
				}

			}
		}
		else {
			// The group is hidden only when no sections exist. handleUI has already hidden it
			// before this method runs.
			mEventGroup.setVisibility(View.GONE);
		}
	}

	private int getPixelsFromDp(int dp) {
		// Converts dp to pixels by multiplying by display density, adding 0.5 and truncating,
		// which rounds to the nearest pixel. Example: 1dp at density 1.5 gives 1.5 + 0.5 = 2.0, so
		// 2 px.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	@SuppressLint("ResourceType")
	private void handleUI() {
		//Set the name Text
		mNameText.setText(mExhibitor.getName());
		//Set the logo Image
		String logoUrl = MesseLeipzigApp.getFairUrl(mExhibitor.getLogoUrl());
		// The logo URL is resolved against the fair's URL. With no URL the image is hidden.
		if (!Utils.isNullOrEmpty(logoUrl)) {
			mLogoImage.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(logoUrl, mLogoImage);
		}
		else {
 			mLogoImage.setVisibility(View.GONE);
		}
		//Set the Location Text
		String city = "";
		if (mExhibitor.getCity() != null && mExhibitor.getCity().length() > 0) {
			// The comma is added only when a country follows. Example: city "Paris", country
			// "France" gives "Paris, France"; no city gives just "France".
			city += mExhibitor.getCity() + (TextUtils.isEmpty(mExhibitor.getCountryName()) ? "" : ", ");
		}
		String location = city + mExhibitor.getCountryName();
		mLocationText.setText(location);

		// hide events and news until their views are built below
        mEventGroup.setVisibility(View.GONE);
        mNewsGroup.setVisibility(View.GONE);
		// Before the details load, contact and address sections stay hidden. Halls are shown if
		// the exhibitor already lists any.
		if (!mExhibitor.isDetailLoaded()) {
			//Contact Header Text
			mContactHeaderText.setVisibility(View.GONE);
			//Contact Group LinearLayout
			mContactGroup.setVisibility(View.GONE);
			//Address Header Text
			mAddressHeaderText.setVisibility(View.GONE);
			//Address Group LinearLayout
			mAddress.setVisibility(View.GONE);
			mHallGroup.setVisibility(mExhibitor.getHalls().size() > 0 ? View.VISIBLE : View.GONE);
			mPdfGroup.setVisibility(View.GONE);
		}
		else {
			// The download group follows hasDownload here. pdfView, which runs later, may show it
			// again whenever a download array exists.
			mPdfGroup.setVisibility(mExhibitor.hasDownload() ? View.VISIBLE: View.GONE);
			// The address section is shown only for a non-empty address, and this branch never
			// hides it again.
			if (!TextUtils.isEmpty(mExhibitor.getAddress())) {
				mAddressText.setText(mExhibitor.getAddress());
				mAddressHeaderText.setVisibility(View.VISIBLE);
				mAddress.setVisibility(View.VISIBLE);

			}
			// Contact rows are rebuilt in this fixed order: phone 1, phone 2, fax 1, fax 2,
			// mobile, email, website. Empty values are skipped.
			mContactGroup.removeAllViews();
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPixelsFromDp(48));
			params.setMargins(0, getPixelsFromDp(1), 0, 0);
			if (!TextUtils.isEmpty(mExhibitor.getPhone1())) {
				mContactGroup.addView(UIHelper.createFonView(getActivity(), mExhibitor.getPhone1(), mExhibitor.isPhoneClickable(), getHighlightColor()), params);
			}
			if (!TextUtils.isEmpty(mExhibitor.getPhone2())) {
				mContactGroup.addView(UIHelper.createFonView(getActivity(), mExhibitor.getPhone2(), mExhibitor.isPhoneClickable(), getHighlightColor()), params);
			}
			if (!TextUtils.isEmpty(mExhibitor.getFax1())) {
				mContactGroup.addView(UIHelper.createView(getActivity(), mExhibitor.getFax1()), params);
			}
			if (!TextUtils.isEmpty(mExhibitor.getFax2())) {
				mContactGroup.addView(UIHelper.createView(getActivity(), mExhibitor.getFax2()), params);
			}
			if (!TextUtils.isEmpty(mExhibitor.getMobile())) {
				mContactGroup.addView(UIHelper.createFonView(getActivity(), mExhibitor.getMobile(), getHighlightColor()), params);
			}
			if (!TextUtils.isEmpty(mExhibitor.getEmail())) {
				mContactGroup.addView(UIHelper.createMailView(getActivity(), mExhibitor.getEmail(), mExhibitor.isEmailClickable(), getHighlightColor()), params);
			}
			if (!TextUtils.isEmpty(mExhibitor.getWebsite())) {
				mContactGroup.addView(UIHelper.createWebView(getActivity(), mExhibitor.getWebsite(), mExhibitor.isWebsiteClickable(), getHighlightColor()), params);
			}
			// The contact header and group appear only if at least one channel was added.
			if (mContactGroup.getChildCount() != 0 ) {
				mContactHeaderText.setVisibility(View.VISIBLE);
				mContactGroup.setVisibility(View.VISIBLE);
			}
		}
		// With a stored request the row opens it, otherwise the row opens the form.
		boolean requested = ContactRequestManager.getInstance().hasContactRequest(mExhibitor);
		mScrollView.findViewById(R.id.contactForm).setVisibility(requested ? View.GONE : View.VISIBLE);
		mScrollView.findViewById(R.id.contactRequestForm).setVisibility(requested ? View.VISIBLE : View.GONE);
		// The favorite state is read fresh so the button reflects changes made elsewhere.
		mFavorited = FavoriteManager.getInstance().isFavorite(mExhibitor);
		mFavoriteButton.setSelected(mFavorited);
		if (mFavorited) {
			favoriteText.setText(getString(R.string.Remove_Favorites));
		}
		else {
			favoriteText.setText(getString(R.string.Add_To_Favorites));
		}
		//Hall LinearLayout
		HallRowAdapter adapter = new HallRowAdapter(getActivity(), R.layout.exhibitor_hall_row, mExhibitor.getHalls());
		mHallGroup.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, null);
            TextView view = (TextView) v.findViewById(R.id.hallText);
			view.setTag(R.id.tracking, R.string.Tracking_ExhibitorDetail_HallGroup);
			v.setId(R.layout.exhibitor_hall_row);
            view.setTag(adapter.getItem(i));
			view.setTextColor(getHighlightColor());
			view.setOnClickListener(this);
			//Add the row to the hall group
			if (v != null) {
				mHallGroup.addView(v);
			}
		}


		// params2 is created here, before the list builders that add rows with it.
		params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.setMargins(0, getPixelsFromDp(1), 0, 0);

		// build the contact person, event, news and download lists
		contactPersonView();
		eventView();
		// News and downloads use cached arrays, so the first non-null array read stays in use for
		// this fragment.
		newsView();
		pdfView();

	}

    private void hideKeyboardScrollToTop() {
        // Hides the soft keyboard using the comment field's window token, then scrolls the detail
        // view back to the top.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
        mScrollView.scrollTo(0, 0);
    }

	private void loadExhibitorDetails() {
		// The first call starts the details request and shows the progress dialog. After
		// mExhibitorDone is set, calls start the download loader instead, which runs under the
		// dialog that is still open. An in-flight loader blocks a second one.
		if (mDataLoader == null && !mExhibitorDone) {
			final Request request = RequestFactory.getExhibitorDetailsRequest(mExhibitor.getIdentifier());
			mDataLoader = new AsyncJsonLoader(this);
			mDataLoader.execute(request);
			showProgressDialog();
		}
		// The downloads come with the details reply; the download loader reads them from it.
		else if (mDownloadLoader == null && mExhibitorDone) {
			mDownloadLoader = new AsyncJsonLoader(this);
			mDownloadLoader.execute(RequestFactory.getExhibitorDetailsRequest(mExhibitor.getIdentifier()));
		}
	}
	/**
	 * Load Exhibitor News
	 */
	@SuppressLint("ResourceType")
	private void newsView() {
		// Only the first non-null news array is read from the exhibitor; later calls reuse it.
		if (mNewsArray == null) {
			mNewsArray = mExhibitor.getNews();
		}
		//Check if the Array is there
		if (mNewsArray != null) {
			// data and indices are kept in parallel. indices holds the original array position of
			// each entry that parsed, so a skipped entry does not shift row tags. Example: entries
			// 0, 1 and 2 with entry 1 failing give indices [0, 2], and the second row is tagged 2.
			ArrayList<NewsData> data = new ArrayList<>();
			ArrayList<Integer> indices = new ArrayList<>();
			//Create a Data Object for every entry of the Array
			for (int i = 0; i < mNewsArray.length(); i++) {
				try {
					data.add(new NewsData(mNewsArray.getJSONObject(i)));
					indices.add(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			//Check the data Array to proceed
			if (!data.isEmpty()) {
				//Create a News Adapter
				final NewsAdapter adapter = new NewsAdapter(getActivity(), data);
				//Remove all views from News LinearLayout
				mExhibitorNews.removeAllViews();
				// At most two news rows are shown. The button to the full list is hidden when two
				// or fewer exist.
				if (adapter.getCount() > 2)
				{
					count = 2;

				}
				else {
					count = adapter.getCount();
					mNewsButton.setVisibility(View.GONE);
				}
				//News group to Visible
				mNewsGroup.setVisibility(View.VISIBLE);
				//Add the views to LinearLayout
				for (int i = 0; i < count; i++) {
					View v = adapter.getView(i, null, null);
					v.setOnClickListener(this);
					v.setId(R.layout.exhibitor_news_row);
					// The tag is the original array index, which onClick uses to re-read the
					// entry.
					v.setTag(indices.get(i));
					if (v != null) {
						mExhibitorNews.addView(v,params2);
					}
				}
			}
		}
		else {
			//News Group to GONE
			mNewsGroup.setVisibility(View.GONE);
		}
	}
	/**
	 * Load Exhibitor Pdf
	 */
	@SuppressLint("ResourceType")
	private void pdfView() {
		//Check if the Pdf Array is there
		if (mPdfArray == null) {
			// Only the first non-null download array is read from the exhibitor; later calls reuse
			// it.
			mPdfArray = mExhibitor.getDownloads();
		}
		//Check if the Array is there
		if (mPdfArray != null) {
			ArrayList<DownloadData> data = new ArrayList<>();
			// Records the original array position of each parsed entry, so row tags stay correct
			// when some entries fail to parse.
			ArrayList<Integer> indices = new ArrayList<>();
			//Create a Data Object for every entry of the Array
			for (int i = 0; i < mPdfArray.length(); i++) {
				try {
					data.add(new DownloadData(mPdfArray.getJSONObject(i)));
					indices.add(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			//Check the data Array to proceed
			if (data != null) {
				//Create a Download Adapter
				final DownloadAdapter adapter = new DownloadAdapter(getActivity(), data);
				//Remove all views from Download LinearLayout
				mExhibitorPdf.removeAllViews();
				// At most two download rows are shown. The button to the full list is hidden when
				// two or fewer exist.
				if (adapter.getCount() > 2)
				{
					count = 2;
				}
				else {
					count = adapter.getCount();
					mPdfButton.setVisibility(View.GONE);
				}
				//PDF group to Visible
				mPdfGroup.setVisibility(View.VISIBLE);
				//Add the views to LinearLayout
				for (int i = 0; i < count; i++) {
					View v = adapter.getView(i, null, null);
					v.setOnClickListener(this);
					v.setId(R.layout.exhibitor_download_row);
					v.setTag(indices.get(i));
					if (v != null) {
						mExhibitorPdf.addView(v,params2);
					}
				}

			}
		}
		else {
			//Pdf Group to GONE
			mPdfGroup.setVisibility(View.GONE);
		}
	}

	private void saveComment(final SaveCallback callback) {
		final String comment = mComment.getText().toString();
		// An empty comment, or an exhibitor that is already a favorite, is stored at once and the
		// callback runs synchronously.
		if (Utils.isNullOrEmpty(comment) || FavoriteManager.getInstance().isFavorite(mExhibitor)) {
			mExhibitor.setComment(comment);
			if (callback != null) {
				callback.onSaved();
			}
		}
		else {
			// Save stores the comment and adds the exhibitor as a favorite; Dismiss keeps neither.
			// Both buttons close the dialog and then run the callback.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						mExhibitor.setComment(comment);
						FavoriteManager.getInstance().addFavorite(mExhibitor);
					}
					dialog.dismiss();
					if (callback != null) {
						callback.onSaved();
					}
				}
			};
			// The dialog cannot be cancelled, so one of the two buttons must be pressed, and that
			// press runs the callback.
			new AlertDialog.Builder(getActivity())
				.setNegativeButton(R.string.Dismiss, listener)
				.setPositiveButton(R.string.Save, listener)
				.setCancelable(false)
				.setTitle(R.string.ExhibitorComment)
				.setMessage(R.string.ExhibitorCommentAddMessage)
				.create()
				.show();
		}
	}

	/**
	 * Continuation that saveComment runs once the comment decision is made; onClick uses it for
	 * its navigation.
	 */
	private interface SaveCallback {
		public void onSaved();
	}

}
