/*
 * Shows one exhibitor's details in the tablet layout, using the exhibitor object that the
 * application holds. On first display it starts a details request, and a second request when the
 * reply says downloads exist. Both replies are written into that shared exhibitor and then
 * rendered through handleUI. Contact persons, events, news and downloads each show at most two
 * preview rows, with a button that opens the full list in the right container. Every click first
 * passes through saveComment, which may ask whether to keep the comment by adding the exhibitor to
 * favorites. Selections reach the next fragment through fields on the fair application, such as
 * hallData, newsData, contactPerson and downloadData.
 */
package com.misalia.messe.ui.tablet;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import com.misalia.messe.adapter.ContactPersonAdapter;
import com.misalia.messe.adapter.DownloadAdapter;
import com.misalia.messe.adapter.EventsAdapter;
import com.misalia.messe.adapter.HallRowAdapter;
import com.misalia.messe.adapter.NewsAdapter;
import com.misalia.messe.manager.DownloadManager;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.manager.NetworkManager;
import com.misalia.messe.manager.UIHelper;
import com.misalia.messe.model.ContactPersonData;
import com.misalia.messe.model.DownloadData;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.Hall;
import com.misalia.messe.model.HallData;
import com.misalia.messe.model.NewsData;
import com.misalia.messe.ui.BaseFragment;
import com.misalia.messe.ui.ContactPersonDetailsFragment;
import com.misalia.messe.ui.ExhibitorContactPersonFragment;
import com.misalia.messe.ui.ExhibitorDownloadFragment;
import com.misalia.messe.ui.ExhibitorEventsDetailsFragment;
import com.misalia.messe.ui.ExhibitorEventsFragment;
import com.misalia.messe.ui.ExhibitorNewsDetailsFragment;
import com.misalia.messe.ui.ExhibitorNewsFragment;
import com.misalia.messe.ui.MapHallFragment;
import com.misalia.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance receives both loader replies and all clicks: replies are told apart by which loader
 * field they come from, and clicks by view id, where preview rows carry their layout resource id
 * as their view id.
 */
public class ExhibitorDetailFragmentTablet extends BaseFragment implements AsyncDataLoader.AsyncDataLoadedListener, View.OnClickListener {
	
	/**
	 * Continuation that saveComment runs once the comment decision is made, either at once or
	 * after a dialog button is pressed.
	 */
	private interface SaveCallback {
		void onSaved();
	}

	/**
	 * One hour in milliseconds: 1 × 60 × 60 × 1000 = 3,600,000.
	 */
	private static long DEFAULT_EVENT_DURATION = 1 * 60 * 60 * 1000;

	private ScrollView mScrollView;
	private TextView mErrorInfo;
	private TextView mContactHeaderText;
	private TextView mAddressHeaderText;
	private TextView mAddressText;
	private TextView mMapsButton;

    private LinearLayout mAddress;
    private ViewGroup mHallGroup;
    private LinearLayout mContactGroup;
    private LinearLayout mEventGroup;
    private LinearLayout mEventsList;
    private TextView mEventButton;
    private LinearLayout mContactsPersonGroup;
    private LinearLayout mContactPersonList;
    private TextView mContactPersonButton;
    private LinearLayout mPdfGroup;
    private LinearLayout mExhibitorPdf;
    private TextView mPdfButton;
    private LinearLayout mNewsGroup;
    private LinearLayout mExhibitorNews;
    private TextView mNewsButton;
    private EditText mComment;
    
	/**
	 * Read from the application in onCreate; every load, render and click works on this shared
	 * object.
	 */
	private ExhibitorMainData mExhibitor;
	/**
	 * Cached on the first render and reused afterwards; news and download row clicks index into
	 * these arrays with the row's tag.
	 */
	private JSONArray mNewsArray;
	private JSONArray mPdfArray;
	/**
	 * Switches loadExhibitorDetails from the details request to the download request once the
	 * first reply has arrived.
	 */
	private boolean mExhibitorDone = false;


	/**
	 * Each loader is non-null only while its request runs; onAsyncDataLoaded compares by identity
	 * to see which reply came in, and onDestroy cancels whichever is still set.
	 */
	private AsyncJsonLoader mDownloadLoader;
	private AsyncJsonLoader mDataLoader;
	/**
	 * Kept as a field so a click on an event row can read that event's content.
	 */
	private EventsAdapter eventsAdapter;
	private Map<Date, List<JSONObject>> sections;
	/**
	 * Shared scratch value for the number of preview rows; each list helper overwrites it before
	 * its loop.
	 */
	private int count;
	
	/**
	 * params is for 48dp contact rows; params2 is for the preview list rows and is built in
	 * handleUI before the list helpers that use it run.
	 */
	private LinearLayout.LayoutParams params;
	private LinearLayout.LayoutParams params2;
	
	/**
	 * Set true in onCreateView; a hall click only opens the map while this is set.
	 */
	private boolean mShowHall;

	/**
	 * An error reply only reveals the error text, which doubles as a retry button; the flow still
	 * goes on, so the exhibitor can be marked loaded without fresh data.
	 */
	public void onAsyncDataLoaded(AsyncDataLoader dataLoader, Response response) {
		if (dataLoader == mDataLoader) {
			if (response.hasError()) {
				mErrorInfo.setVisibility(View.VISIBLE);
			} else {
				mErrorInfo.setVisibility(View.GONE);
                mExhibitor.setDetails(response.getJsonObject());
                mExhibitor.setNews(response.getJsonObject());
			}
        	// With no downloads a single reply is enough: mark the exhibitor loaded, render it and
        	// close the progress dialog.
        	if (!mExhibitor.hasDownload()) {
        		mExhibitor.setDetailLoaded(true);
        		// Cleared so onDestroy does not cancel a request that has finished and a later
        		// retry can start a new one.
        		mDataLoader = null;
        		
        		handleUI();
        		
        		dismissProgressDialog();
        		hideKeyboardScrollToTop();
        	} else {
        		// With mExhibitorDone set, loadExhibitorDetails starts the download loader instead
        		// of a further detail request.
        		mExhibitorDone = true;
        		loadExhibitorDetails();
        		mDataLoader = null;
        	}
        } else if (dataLoader == mDownloadLoader) {
        	if (response.hasError()) {
				mErrorInfo.setVisibility(View.VISIBLE);
			} else {
				mErrorInfo.setVisibility(View.GONE);
          
                mExhibitor.setDownloads(response.getJsonObject());

			}
			// Marks the details as loaded so handleUI shows the contact, address and download
			// sections.
			if (!mExhibitor.isDetailLoaded()) {
				mExhibitor.setDetailLoaded(true);
			}
			mDownloadLoader = null;
			
			handleUI();
			
			dismissProgressDialog();
			hideKeyboardScrollToTop();
        } 
	}

	/**
	 * The id is copied into a final local because it is read inside the callback, which may run
	 * later when a dialog button is pressed.
	 */
	public void onClick(View view) {
		final int id = view.getId();
		saveComment(new SaveCallback() {
			public void onSaved() {
				// The dialog can outlive the screen, so nothing is opened once the fragment is no
				// longer resumed.
				if (!isResumed()) {
					return;
				}
				
				ExhibitorDetailFragmentTablet fragment = ExhibitorDetailFragmentTablet.this;
				if (id == R.id.MapsButton) {
					// The address shown on screen is the query handed to the maps helper.
					UIHelper.doOpenMaps(fragment.getActivity(), mAddressText.getText().toString());
				} else if (id == R.id.hallText) {
                    if(mShowHall){
					Hall hall = (Hall) view.getTag();
					HallData hallData = fragment.getFairApplication().getActiveFairData().getCompleteHallData().get(hall.id);
					fragment.getFairApplication().hallData = hallData;
					fragment.getFairApplication().standId = hall.stand;
					fragment.getFairApplication().exhibitor = mExhibitor;
					
					// open map fragment
					Fragment nextFragment = new MapHallFragment();
					// Needs a TabletActivity as host, because the map replaces the right-hand pane
					// through that activity.
					TabletActivity activity = (TabletActivity) getActivity();
					activity.replaceRightFragmentWithBackstack(nextFragment);
				}
				} else if (id == R.id.contactPersonButton) {
					FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
				    Fragment newFragment = new ExhibitorContactPersonFragment();
				    transaction.replace(R.id.rightContainer, newFragment, newFragment.getClass().getName());
				    transaction.addToBackStack(null);
				    transaction.commit();
				} else if (id == R.id.eventButton) {
					FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
				    Fragment newFragment = new ExhibitorEventsFragment();
				    transaction.replace(R.id.rightContainer, newFragment, newFragment.getClass().getName());
				    transaction.addToBackStack(null);
				    transaction.commit();
				} else if (id == R.id.pdfButton) {
					FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
				    Fragment newFragment = new ExhibitorDownloadFragment();
				    transaction.replace(R.id.rightContainer, newFragment, newFragment.getClass().getName());
				    transaction.addToBackStack(null);
				    transaction.commit();
				} else if (id == R.id.newsButton) {
					FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
				    Fragment newFragment = new ExhibitorNewsFragment();
				    transaction.replace(R.id.rightContainer, newFragment, newFragment.getClass().getName());
				    transaction.addToBackStack(null);
				    transaction.commit();
                }else if (id == R.id.error_connection) {
					loadExhibitorDetails();
				}else if (id == R.layout.exhibitor_news_row) {
					NewsData newsData = null;
					try {
						newsData = new NewsData(mNewsArray.getJSONObject((Integer) view.getTag()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					getFairApplication().newsData = newsData;
					
					FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
				    Fragment newFragment = new ExhibitorNewsDetailsFragment();
				    transaction.replace(R.id.rightContainer, newFragment, newFragment.getClass().getName());
				    transaction.addToBackStack(null);
				    transaction.commit();

				} else if (id == R.layout.exhibitor_events_new_row) {
					// For events the tag is the adapter position, which EventsAdapter turns back
					// into that event's content.
					String eventContent = eventsAdapter.getContent((Integer) view.getTag());
					
					FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
				    Fragment newFragment = new ExhibitorEventsDetailsFragment(eventContent);
				    transaction.replace(R.id.rightContainer, newFragment, newFragment.getClass().getName());
				    transaction.addToBackStack(null);
				    transaction.commit();

				  
				} else if (id == R.layout.exhibitor_contact_person_new_row) {
					// The tag is the position in the exhibitor's contact person list, stored on
					// the application for the details fragment.
					ContactPersonData contactPerson = mExhibitor.getContactPersons().get((Integer) view.getTag());
					getFairApplication().contactPerson = contactPerson;
					
					ContactPersonDetailsFragment contactPersonDetailsFragment = new ContactPersonDetailsFragment();
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.rightContainer, contactPersonDetailsFragment, contactPersonDetailsFragment.getClass().getName());
					transaction.addToBackStack(null);
					transaction.commit();
				} else if (id == R.layout.exhibitor_download_row) {
					DownloadData downloadData = null;
					try {
						downloadData = new DownloadData(mPdfArray.getJSONObject((Integer) view.getTag()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					getFairApplication().downloadData = downloadData;
					if(checkIntent("pdf",fragment.getActivity().getApplicationContext())){
						if (NetworkManager.hasNetworkConnection()) {
							showProgressDialog();
							DownloadManager mDownloadManager = new DownloadManager(getFairApplication().getFairConfiguration().getServerUrl(),downloadData, "pdf",fragment.getActivity().getApplicationContext());
							mDownloadManager.execute() ;
							dismissProgressDialog();
						} else {
							Toast.makeText(fragment.getActivity().getApplicationContext(), R.string.NoConnection, Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(fragment.getActivity().getApplicationContext(), R.string.NoPdfViewer, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	/**
	 * Without an exhibitor on the application, the fair is restarted and the activity finished;
	 * the other lifecycle methods check mExhibitor for null for this reason.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mExhibitor = getFairApplication().exhibitor;
		
		if (mExhibitor == null) {
			// Sanity check
			restartFair();
			getActivity().finish();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When detached or without an exhibitor, the bare layout is returned and none of the view
		// fields are set.
		View view = inflater.inflate(R.layout.exhibitor_details_activity, container, false);
		if (!isAdded() || mExhibitor == null) {
            return view;
        }
		mShowHall = true;

		mScrollView = (ScrollView) view.findViewById(R.id.scrollView);
		mErrorInfo = (TextView) view.findViewById(R.id.error_connection);
		mErrorInfo.setOnClickListener(this);
		mHallGroup = (ViewGroup) view.findViewById(R.id.hallGroup);
		mContactHeaderText = (TextView) view.findViewById(R.id.contactHeaderText);
        mContactGroup = (LinearLayout) view.findViewById(R.id.contactGroup);
		mAddressHeaderText = (TextView) view.findViewById(R.id.addressHeaderText);
		mAddressText = (TextView) view.findViewById(R.id.addressText);
        mAddress = (LinearLayout) view.findViewById(R.id.Address);
		mMapsButton = (TextView) view.findViewById(R.id.MapsButton);
        
        // The action texts take the highlight color so they read as links.
        mMapsButton.setTextColor(getHighlightColor());
        
        mContactsPersonGroup = (LinearLayout) view.findViewById(R.id.contactPersonGroup);
        mContactPersonList = (LinearLayout) view.findViewById(R.id.contactPersons);
        mContactPersonButton = (TextView) view.findViewById(R.id.contactPersonButton);
        
        mContactPersonButton.setTextColor(getHighlightColor());
     
        mEventGroup= (LinearLayout) view.findViewById(R.id.eventGroup);
        mEventsList = (LinearLayout) view.findViewById(R.id.exhibitorEvents);
        mEventButton = (TextView) view.findViewById(R.id.eventButton);
        
        mEventButton.setTextColor(getHighlightColor());
        
        mPdfGroup= (LinearLayout) view.findViewById(R.id.pdfGroup);
        mExhibitorPdf = (LinearLayout) view.findViewById(R.id.exhibitorPdf);
        mPdfButton = (TextView) view.findViewById(R.id.pdfButton);
        
        mPdfButton.setTextColor(getHighlightColor());
        
        mNewsGroup= (LinearLayout) view.findViewById(R.id.newsGroup);
        mExhibitorNews = (LinearLayout) view.findViewById(R.id.exhibitorNews);
        mNewsButton = (TextView) view.findViewById(R.id.newsButton);
        
        mComment = (EditText) view.findViewById(R.id.exhibitorComment);
        mComment.setText(mExhibitor.getComment());

        mMapsButton.setOnClickListener(this);
        mContactPersonButton.setOnClickListener(this);
        mEventButton.setOnClickListener(this);
        mPdfButton.setOnClickListener(this);
        mNewsButton.setOnClickListener(this);
        
        // Tracking ids are stored under the R.id.tracking key, which leaves the plain tag free for
        // other data.
        mMapsButton.setTag(R.id.tracking, R.string.Tracking_Click_AddressGroup);
        mContactPersonButton.setTag(R.id.tracking, R.string.Tracking_ExhibitorDetail_ContactPersonGroup);
        mEventButton.setTag(R.id.tracking, R.string.Tracking_ExhibitorDetail_EventGroup);
        mPdfButton.setTag(R.id.tracking, R.string.Tracking_ExhibitorDetail_PdfGroup);
              
        if(isAdded()){
        	hideKeyboardScrollToTop();
		}
        
        // Starts loading only for an exhibitor not yet loaded; otherwise any leftover progress
        // dialog is closed.
        if (!mExhibitor.isDetailLoaded()) {
			loadExhibitorDetails();
		} else {
			dismissProgressDialog();
		}
        
        // Runs at once, so before the reply arrives only the partial state (halls, comment) is
        // visible.
        handleUI();
				
		return view;
	}

	/**
	 * Cancels any loader still running and clears its reference, then closes the progress dialog
	 * before the base teardown.
	 */
	@Override
	public void onDestroy() {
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

	/**
	 * Unlike saveComment, a non-empty comment here adds the exhibitor to favorites directly,
	 * without asking.
	 */
	@Override
	public void onPause() {
		if (mExhibitor == null) {
			super.onPause();
			return;
		}
		// Stored even when empty, so clearing the field also clears the comment on the exhibitor.
		String comment = mComment.getText().toString();
        mExhibitor.setComment(comment);
        
        if (!TextUtils.isEmpty(comment)) {
        	if (!FavoriteManager.getInstance().isFavorite(mExhibitor)) {
        		FavoriteManager.getInstance().addFavorite(mExhibitor);
        	}
        }
		super.onPause();
	}

	/**
	 * Rebuilds the whole view on every resume, for example when coming back from a list fragment
	 * on the back stack.
	 */
	@Override
	public void onResume() {
        super.onResume();
        if (mExhibitor == null) {
            return;
        }
        
        
        handleUI();  
        hideKeyboardScrollToTop();
        
        // The screen name for tracking is the fixed label plus " - " and the exhibitor's name.
        trackScreen(getString(R.string.Tracking_ExhibitorDetailFragment) + " - " + mExhibitor.getName());
		
	}
	/**
	 * Builds an ACTION_VIEW intent with MIME type "application/" + the type, e.g. "pdf" gives
	 * "application/pdf", and returns true if at least one activity matches with the default
	 * category.
	 */
	private boolean checkIntent(String requestedFileType, Context context){
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        String type = "application/" + requestedFileType;
        testIntent.setType(type);
        final List<ResolveInfo> listCheck = packageManager.queryIntentActivities(testIntent,PackageManager.MATCH_DEFAULT_ONLY);
        return listCheck.size() > 0;
    }
	/**
	 * Shows at most two contact rows: with 5 persons count is 2 and the more button stays; with 1
	 * person count is 1 and the button is hidden.
	 */
	private void contactPersonView(){
        List<ContactPersonData> contactPersons = mExhibitor.getContactPersons();
        if(contactPersons != null && contactPersons.size() > 0){
           
        	mContactsPersonGroup.setVisibility(View.VISIBLE);
        	ContactPersonAdapter contactPersonAdapter = new ContactPersonAdapter(getActivity(),contactPersons);
                       
            
            if (contactPersonAdapter.getCount() > 2) {
                count = 2;
            } else {
                count = contactPersonAdapter.getCount();
                mContactPersonButton.setVisibility(View.GONE);
            }
			mContactPersonList.removeAllViews();
            for ( int i = 0; i < count; i++) {
                View rowView = contactPersonAdapter.getView(i, null, null);
                // The layout id is reused as the view id so onClick can send the row to the
                // contact branch; the tag is its position.
                rowView.setId(R.layout.exhibitor_contact_person_new_row);
                rowView.setOnClickListener(this);
                rowView.setTag(i);

                if (rowView != null){
                    // Depends on params2, which handleUI sets just before calling this method.
                    mContactPersonList.addView(rowView, params2);
                }
            }
        } else {
            mContactsPersonGroup.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Copying the sections into a TreeMap orders them by Date, earliest first, before they reach
	 * the adapter.
	 */
	private void eventView(){	
        
        sections = mExhibitor.getEvents();
        
        if(sections != null && sections.size() > 0){
            Map<Date, List<JSONObject>> sorted = null;
            sorted = new TreeMap<Date, List<JSONObject>>(sections);
            if(sorted!=null && sorted.size()>0){
                
            	eventsAdapter = new EventsAdapter(getActivity(),sorted,mExhibitor);  
            	
            	// Same two-row limit as the contact persons; the more button is hidden when every
            	// event already fits.
            	if (eventsAdapter.getCount() > 2) {
                    count = 2;
                } else {
                    count = eventsAdapter.getCount();
                    mEventButton.setVisibility(View.GONE);
                }
				mEventsList.removeAllViews();
                mEventGroup.setVisibility(View.VISIBLE);
                for (int i = 0; i < count; i++) {
                    View rowView = eventsAdapter.getView(i, null, null);
                    rowView.setId(R.layout.exhibitor_events_new_row);
                    rowView.setOnClickListener(this);
                    rowView.setTag(i);
                    
                    if (rowView != null){
                        mEventsList.addView(rowView, params2);
                    }
                }
            }
        } else {
            // A null or empty event map keeps the group hidden.
            mEventGroup.setVisibility(View.GONE);
        }
    }
	
	
	/**
	 * Rounds to the nearest pixel: at density 1.5, 48dp gives 48 × 1.5 + 0.5 = 72.5, which casts
	 * to 72.
	 */
	private int getPixelsFromDp(int dp) {
	    final float scale = getResources().getDisplayMetrics().density;
	    return (int) (dp * scale + 0.5f);
	}	
	
	/**
	 * Event and news groups start hidden and only the list helpers show them again, so a section
	 * with no data stays hidden after a rebuild.
	 */
	private void handleUI(){
		mEventGroup.setVisibility(View.GONE);
		mNewsGroup.setVisibility(View.GONE);
		
		// Before the details arrive, only the hall group may be visible; contact, address and
		// download sections are hidden.
		if (!mExhibitor.isDetailLoaded()) {
			mContactHeaderText.setVisibility(View.GONE);          
			mContactGroup.setVisibility(View.GONE);
			mAddressHeaderText.setVisibility(View.GONE);
			mAddress.setVisibility(View.GONE);
            // only show the hall group if the exhibitor has at least one hall
			mHallGroup.setVisibility(mExhibitor.getHalls().size() > 0 ? View.VISIBLE : View.GONE);
			mPdfGroup.setVisibility(View.GONE);
		} else {
			mPdfGroup.setVisibility(
					mExhibitor.hasDownload() ? View.VISIBLE : View.GONE);

			// The address section is shown only for a non-empty address; otherwise its visibility
			// is left as it was.
			if (!TextUtils.isEmpty(mExhibitor.getAddress())) {
				mAddressText.setText(mExhibitor.getAddress());
                mAddressHeaderText.setVisibility(View.VISIBLE);
                mAddress.setVisibility(View.VISIBLE);
			}

			// Cleared first because handleUI runs again on each resume and each reply, and rows
			// would otherwise pile up.
			mContactGroup.removeAllViews();
			// Each contact row is 48dp tall with a 1dp top margin.
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPixelsFromDp(48));
			params.setMargins(0, getPixelsFromDp(1), 0, 0);

            // Phone, second phone and mobile are built as dialable rows, faxes as plain text, then
            // mail and web rows; each gets its clickable flag from the exhibitor.
            if (!TextUtils.isEmpty(mExhibitor.getPhone1())) {
            	mContactGroup.addView(UIHelper.createFonView(getActivity(), mExhibitor.getPhone1(),mExhibitor.isPhoneClickable(),getHighlightColor()),params);
            }
            if (!TextUtils.isEmpty(mExhibitor.getPhone2())) {
            	mContactGroup.addView(UIHelper.createFonView(getActivity(), mExhibitor.getPhone2(),mExhibitor.isPhoneClickable(),getHighlightColor()),params);
			}
			if (!TextUtils.isEmpty(mExhibitor.getFax1())) {
				mContactGroup.addView(UIHelper.createView(getActivity(), mExhibitor.getFax1()),params);
			}
			if (!TextUtils.isEmpty(mExhibitor.getFax2())) {
				mContactGroup.addView(UIHelper.createView(getActivity(), mExhibitor.getFax2()),params);
			}
			if (!TextUtils.isEmpty(mExhibitor.getMobile())) {
				mContactGroup.addView(UIHelper.createFonView(getActivity(), mExhibitor.getMobile(),mExhibitor.isPhoneClickable(),getHighlightColor()),params);
			}
			if (!TextUtils.isEmpty(mExhibitor.getEmail())) {
				mContactGroup.addView(UIHelper.createMailView(getActivity(), mExhibitor.getEmail(),mExhibitor.isEmailClickable(),getHighlightColor()),params);
			}
			if (!TextUtils.isEmpty(mExhibitor.getWebsite())) {
				mContactGroup.addView(UIHelper.createWebView(getActivity(), mExhibitor.getWebsite(),mExhibitor.isWebsiteClickable(),getHighlightColor()),params);
			}
			// The contact header and group are shown only when at least one row was added.
			if (mContactGroup.getChildCount() != 0) {
	            mContactHeaderText.setVisibility(View.VISIBLE);
	            mContactGroup.setVisibility(View.VISIBLE);
			}
		}
		

        // HallGroup
        HallRowAdapter adapter = new HallRowAdapter(getActivity(),  R.layout.exhibitor_hall_row, mExhibitor.getHalls());
        // Hall rows come from the exhibitor's basic data, so they are rebuilt in both the loading
        // and the loaded state.
        mHallGroup.removeAllViews();
        //For Each Row
        for (int j = 0; j < adapter.getCount(); j++) {
	        // set click listeners
	        View rowView = adapter.getView(j, null, null);
	        // The click target is the hall text, not the row, so the Hall item and the listener go
	        // on that text view.
	        TextView hallText = (TextView)rowView.findViewById(R.id.hallText);
	        hallText.setTag(R.id.tracking, R.string.Tracking_ExhibitorDetail_HallGroup);
	        rowView.setId(R.layout.exhibitor_hall_row);
	        // The untagged slot holds the Hall item that onClick reads back.
	        hallText.setTag(adapter.getItem(j));
	        hallText.setTextColor(getHighlightColor());
	        hallText.setOnClickListener(this);

	        if (rowView != null){
	            mHallGroup.addView(rowView);
	        }
        }
        
        // Built here because the four list helpers below read it.
        params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.setMargins(0, getPixelsFromDp(1), 0, 0);
		
		
        contactPersonView();
        eventView();
        newsView();
        pdfView();
	}
	
	/**
	 * Hides the soft keyboard opened from the comment field and scrolls to the top; it uses
	 * getActivity, so the fragment must be attached.
	 */
	private void hideKeyboardScrollToTop() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
		mScrollView.scrollTo(0, 0);
	}

	/**
	 * Two phases chosen by mExhibitorDone; a call while that phase's loader is still running does
	 * nothing.
	 */
	private void loadExhibitorDetails() {
		if (mDataLoader == null && !mExhibitorDone) {
			Request request = RequestFactory.getExhibitorDetailsRequest(mExhibitor.getIdentifier());
			// If no request can be built, nothing starts and no progress dialog appears.
			if (request != null) {			
				mDataLoader = new AsyncJsonLoader(this);
				mDataLoader.execute(request);		
				// The progress dialog is shown only for the first phase and closed in
				// onAsyncDataLoaded.
				showProgressDialog();
			}
		} else if (mDownloadLoader == null && mExhibitorDone) {
			// The downloads come with the details reply; the download loader reads them from it.
			mDownloadLoader = new AsyncJsonLoader(this);
			mDownloadLoader.execute(RequestFactory.getExhibitorDetailsRequest(mExhibitor.getIdentifier()));
		}
	}
	
	/**
	 * Entries that fail to parse are skipped, and newsIndices keeps each kept entry's index in the
	 * array: [ok, bad, ok] gives two rows tagged 0 and 2, so a click finds the right entry.
	 */
	private void newsView(){
		if(mNewsArray == null){
            mNewsArray = mExhibitor.getNews();
        }
		if (mNewsArray != null) {
			List<NewsData> newsList = new ArrayList<NewsData>();
			List<Integer> newsIndices = new ArrayList<Integer>();
			for (int i = 0; i < mNewsArray.length(); i++) {
				try {
					newsList.add(new NewsData(mNewsArray.getJSONObject(i)));
					newsIndices.add(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// With nothing parsed, the group stays hidden as handleUI left it.
			if (!newsList.isEmpty()) {
				NewsAdapter exhibitorNewsAdapter = new NewsAdapter(getActivity(), newsList);
				mExhibitorNews.removeAllViews();
				
				// At most two preview rows; the more button is hidden when all news items fit.
				if (exhibitorNewsAdapter.getCount() > 2) {
	                count = 2;
	            } else {
	                count = exhibitorNewsAdapter.getCount();
	                mNewsButton.setVisibility(View.GONE);
	            }
				mNewsGroup.setVisibility(View.VISIBLE);
				
				for (int i = 0; i < count; i++) {
					View rowView = exhibitorNewsAdapter.getView(i, null, null);
                    rowView.setOnClickListener(this);
					rowView.setId(R.layout.exhibitor_news_row);
					rowView.setTag(newsIndices.get(i));
                    
                    if (rowView != null) {
	                    mExhibitorNews.addView(rowView, params2);
					}
				}
			}
		} else {
			mNewsGroup.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same caching, parsing and index tagging as newsView, applied to the exhibitor's downloads.
	 */
	private void pdfView(){
        if(mPdfArray == null){
            mPdfArray = mExhibitor.getDownloads();
        }
		if (mPdfArray != null) {
			List<DownloadData> pdfList = new ArrayList<DownloadData>();
			List<Integer> pdfIndices = new ArrayList<Integer>();
			for (int i = 0; i < mPdfArray.length(); i++) {
				try {
					pdfList.add(new DownloadData(mPdfArray.getJSONObject(i)));
					pdfIndices.add(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (pdfList != null) {
				DownloadAdapter exhibitorPdfAdapter = new DownloadAdapter(getActivity(), pdfList);
				mExhibitorPdf.removeAllViews();
				
				// At most two preview rows; the more button is hidden when every download fits.
				if (exhibitorPdfAdapter.getCount() > 2) {
                    count = 2;
                } else {
                    count = exhibitorPdfAdapter.getCount();
                    mPdfButton.setVisibility(View.GONE);
                }
				mPdfGroup.setVisibility(View.VISIBLE);
				
				for (int i = 0; i < count; i++) {
					View rowView = exhibitorPdfAdapter.getView(i, null, null);
                    rowView.setOnClickListener(this);
                    rowView.setId(R.layout.exhibitor_download_row);
                    rowView.setTag(pdfIndices.get(i));
                    
                    if (rowView != null){
                        mExhibitorPdf.addView(rowView, params2);
                    }
				}
			}
		} else {
			mPdfGroup.setVisibility(View.GONE);
		}
	}
	
	

	/**
	 * Progress reports are ignored; only completion in onAsyncDataLoaded is handled.
	 */
	public void onProgressUpdate(int percent) {

	}
	
	/**
	 * The callback runs on every path: an empty comment or a favorite exhibitor stores the comment
	 * at once, while any other exhibitor gets a Save/Dismiss dialog first.
	 */
	private void saveComment(final SaveCallback callback) {
		final String comment = mComment.getText().toString();
		
		if (Utils.isNullOrEmpty(comment)) {
			mExhibitor.setComment(comment);
			if (callback != null) {
				callback.onSaved();
			}
			return;
		}
		
		if (FavoriteManager.getInstance().isFavorite(mExhibitor)) {
			mExhibitor.setComment(comment);
			if (callback != null) {
				callback.onSaved();
			}
			return;
		}
		
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Save stores the comment and adds the exhibitor to favorites; Dismiss stores
				// neither, but the callback still runs.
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
		
		// The dialog cannot be cancelled, so only one of its two buttons can close it, and the
		// pending click action always runs after the choice.
		new AlertDialog.Builder(getActivity())
			.setNegativeButton(R.string.Dismiss, onClickListener)
			.setPositiveButton(R.string.Save, onClickListener)
			.setCancelable(false)
			.setTitle(R.string.ExhibitorComment)
			.setMessage(R.string.ExhibitorCommentAddMessage)
			.create().show();
		
	}
}
