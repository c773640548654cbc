/*
 * Builds the tablet detail screen for one exhibitor. The header shows the logo, name, location, a
 * favorite toggle and a contact row, and below it sits a tab host with a general tab plus optional
 * co-exhibitor, profile and product-category tabs. onCreateView resolves the exhibitor, wires the
 * action bar, header views and tabs, and ends with handleUi, which fills the header from the
 * exhibitor. The app-wide current exhibitor on MesseLeipzigApp is shared state: it sets the action
 * bar title and the optional tabs, and getExhibitor may overwrite it. onContinue lets callers
 * repeat the header refresh after contact or favorite state changes.
 */
package com.misalia.messe.ui.tablet;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.manager.ContactRequestManager;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.model.ContactRequest;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.ui.BaseFragment;
import com.misalia.messe.ui.CoExhibitorsFragment;
import com.misalia.messe.ui.ExhibitorProductCategoryFragment;
import com.misalia.messe.ui.ExhibitorProfileFragment;
import com.misalia.messe.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ExhibitorsDetailRootFragmentTablet extends BaseFragment implements IParentFragment, OnClickListener {

	private FragmentTabHost mTabHost;

	private ExhibitorMainData exhibitor;
	private ExhibitorMainData backExhibitor;
	
	private LinearLayout mFavoriteButton;
	
	private ImageView mLogoImage;
	
	private ImageView mFavoriteImage;
	
	private LinearLayout mLayoutButton;

	private TextView mNameText;
	private TextView mLocationText;

	private TextView favoriteText;

	private View mContactForm;
	private View mContactRequestForm;

	/**
	 * Favorite state read from FavoriteManager on the last handleUi pass; it drives the button's
	 * selected flag and its label.
	 */
	private boolean mFavorited;

	/**
	 * Kept across recreation through onSaveInstanceState and read back in onCreateView.
	 */
	private boolean showBackButton = false;

	private ActionBar ab;
	private Fragment mReceiver;

	public ExhibitorsDetailRootFragmentTablet() {

	}

	public ExhibitorsDetailRootFragmentTablet(Fragment receiver) {
		this.mReceiver = receiver;
	}

	public ExhibitorsDetailRootFragmentTablet(ExhibitorMainData backExhibitor) {
		this.backExhibitor = backExhibitor;
	}

	public ExhibitorsDetailRootFragmentTablet(boolean showBackButton) {
		this.showBackButton = showBackButton;
	}

	public ActionBar getActionBar() {
		return ab;
	}

	@Override
	public int getTabletItemPosition() {
		return -1;
	}

	@Override
	public int getPremiumExhibitor() {
		return 0;
	}

	/**
	 * Both contact rows route here, and their dialogs go on the child fragment manager tagged with
	 * the dialog class name. handleUi shows only one of the two rows at a time.
	 */
	@Override
	public void onClick(View v) {
		FragmentManager fm = null;
		switch (v.getId()) {
		case R.id.contactRequestForm:
			if (exhibitor != null) {
				// Reached only when handleUi found a stored request for this exhibitor, which is
				// why the result is dereferenced without a check.
				ContactRequest contactRequest = ContactRequestManager.getInstance().getContactRequest(exhibitor);
				fm = getChildFragmentManager();
				ExhibitorContactSentDialogFragment formDialogFragment = new ExhibitorContactSentDialogFragment(contactRequest.id, this);
				formDialogFragment.show(fm, formDialogFragment.getClass().getName());
			}
			break;

		case R.id.contactForm:
			fm = getChildFragmentManager();
			ExhibitorContactFormDialogFragment formDialogFragment = new ExhibitorContactFormDialogFragment(this);
			formDialogFragment.show(fm, formDialogFragment.getClass().getName());

			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Loading xml layout
		View theView = inflater.inflate(R.layout.fragment_detail_exhibitors, container, false);
		
		// Loading Exhibitor
		long id = (savedInstanceState != null) ? savedInstanceState.getLong("exhibitorId", 0) : 0;
		// With no saved state, or no "exhibitorId" key, id stays 0, so getExhibitor keeps the
		// current exhibitor instead of matching an id. A saved showBackButton overrides the
		// constructor value.
		if (savedInstanceState != null) {
			showBackButton = savedInstanceState.getBoolean("showBackButton", showBackButton);
		}
		exhibitor = getExhibitor(id);
		MesseLeipzigApp app = MesseLeipzigApp.getInstance();
		ExhibitorMainData exhibitortmp = app.exhibitor;

		// Init Action Bar
		ab = (ActionBar) theView.findViewById(R.id.actionBar);
		// The action bar is wired only when it exists in the layout and the app holds a current
		// exhibitor, whose name becomes the title.
		if (ab != null && exhibitortmp != null ) {
			ActionBar.init(ab, app.exhibitor.getName());

			ab.addActionButton(R.drawable.ic_btn_share, R.id.action_share).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareTextUrl();
				}
			});

			if (showBackButton) {
				ab.setLeftImage(R.drawable.ic_ac_back);
				ab.getLeftImageView().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						((TabletActivity) getActivity()).onBackPressed();
						// Cleared so a later save does not restore the back arrow.
						showBackButton = false;
					}
				});
			}
		}
		
		mLogoImage = (ImageView) theView.findViewById(R.id.logoImage);
		mNameText = (TextView) theView.findViewById(R.id.nameText);
		mLocationText = (TextView) theView.findViewById(R.id.locationText);
		mContactForm = theView.findViewById(R.id.contactForm);
		mContactForm.setOnClickListener(this);
		mContactRequestForm = theView.findViewById(R.id.contactRequestForm);
		mContactRequestForm.setOnClickListener(this);
		
		
		// Loading Layout Button
		mLayoutButton = (LinearLayout) theView.findViewById(R.id.btnLayout);
		// Dynamic loading favorite button
		mFavoriteButton = (LinearLayout) mLayoutButton.findViewById(R.id.favoriteBtn);
		// Dynamic loading favorite text
		favoriteText = (TextView) mFavoriteButton.findViewById(R.id.favoriteButtonText);

		// Handling click on favorite button
		mFavoriteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkStates(v);
			}

		});
		// Dynamic loading favorite icon (star)
		mFavoriteImage = (ImageView) mLayoutButton.findViewById(R.id.favoriteIcon);
		
		// setImageTintList exists only from API 21. The tint uses the highlight colour while the
		// star is selected and light gray otherwise.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mFavoriteImage.setImageTintList(new ColorStateList(new int[][] {
				    new int[] { android.R.attr.state_selected }, // selected
				    new int[] {-android.R.attr.state_selected }  // not selected
				},new int[] {
				    getHighlightColor(), 
				    Color.parseColor("#efefef")} 
				));
		}
		
		// Gray background on the favorite button for old Android versions
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			mFavoriteButton.setBackgroundColor(Color.parseColor("#808080"));
		}

		// Location text
		if (exhibitortmp != null) {
			String city = "";
			// The separator is added only when a country follows. "Leipzig" with "Germany" gives
			// "Leipzig, Germany", an empty city gives "Germany", and a null country gives
			// "Leipzig".
			if (!TextUtils.isEmpty(exhibitor.getCity())) {
				city = exhibitor.getCity() + (TextUtils.isEmpty(exhibitor.getCountryName()) ? "" : ", ");
			}
			String country = (exhibitor.getCountryName() != null) ? exhibitor.getCountryName() : "";

			mLocationText.setText(city + country);

		}

		mTabHost = (FragmentTabHost) theView.findViewById(android.R.id.tabhost);
		// setup must run before any addTab. Tab fragments live in R.id.realtabcontent under the
		// child fragment manager.
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

		// General Tab
		TabSpec spec1 = mTabHost.newTabSpec("general");
		spec1.setIndicator(getTabIndicator(mTabHost.getContext(), R.string.Exhibitors_Fragment_Tab_General));
		mTabHost.addTab(spec1, ExhibitorDetailFragmentTablet.class, null);

		// Co-exhibitors Tab
		if (hasSubExhibitors()) {
			TabSpec spec3 = mTabHost.newTabSpec("sub_exhibitors");
			spec3.setIndicator(getTabIndicator(mTabHost.getContext(), R.string.Exhibitors_Fragment_Tab_Co_Exhibitors));
			mTabHost.addTab(spec3, CoExhibitorsFragment.class, null);
		}

		// The profile tab is switched on by a boolean resource, not by exhibitor data.
		boolean hasProfile = this.getResources().getBoolean(R.bool.show_exhibitor_profile);

		// Profil Tab

		if (hasProfile) {
			TabSpec spec2 = mTabHost.newTabSpec("profile");
			spec2.setIndicator(getTabIndicator(mTabHost.getContext(), R.string.Exhibitors_Fragment_Tab_Company_Profile));
			mTabHost.addTab(spec2, ExhibitorProfileFragment.class, null);
		}

		if (hasProductCategories()) {
			// The tab title depends on the app flavour: thematic areas for the book fair,
			// categories otherwise.
			int titleId = (app.isBuchmesse()) ? R.string.Search_Item_Thematic_Areas : R.string.Search_Item_Category;
			TabSpec spec = mTabHost.newTabSpec("products").setIndicator(getTabIndicator(mTabHost.getContext(), titleId));

			mTabHost.addTab(spec, ExhibitorProductCategoryFragment.class, null);
		}

		// With only the general tab present the tab strip would show a single tab, so it is
		// hidden.
		if (mTabHost.getTabWidget().getTabCount() == 1) {
			mTabHost.getTabWidget().setVisibility(View.GONE);
		}

		handleUi();

		return theView;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the back-button flag is written here.
		outState.putBoolean("showBackButton", showBackButton);
	}

	/**
	 * Repeats the header refresh so the contact row and favorite label match the current managers.
	 */
	public void onContinue() {
		handleUi();
	}

	/**
	 * Toggles the favorite by asking FavoriteManager for the current state, not by trusting the
	 * view's selected flag. It then sets the label from the new state and records a tracking event
	 * with the exhibitor name.
	 */
	private void checkStates(View v) {
		
		switch (v.getId()) {

		// Adding to favorite
		case R.id.favoriteBtn:
			FavoriteManager fm = FavoriteManager.getInstance();
			if (fm != null && exhibitor != null) {
				if (fm.isFavorite(exhibitor)) {
					fm.removeFavorite(exhibitor);
					v.setSelected(false);
				} else {
					fm.addFavorite(exhibitor);
					v.setSelected(true);
				}
				if (v.isSelected()) {
					favoriteText.setText(getString(R.string.Remove_Favorites));
				}
				else {
					favoriteText.setText(getString(R.string.Add_To_Favorites));
				}
				trackFavorite(exhibitor.getName());
			}

			break;
		}
	}

	private ExhibitorMainData getExhibitor(long id) {
		MesseLeipzigApp app = MesseLeipzigApp.getInstance();
		DatabaseManager dbm = app.getDatabaseManager();
		
		// The current field is replaced only when it is null or a non-zero id names a different
		// exhibitor. With id 0 and a null field, this takes the app-wide exhibitor.
		if (exhibitor == null || (id != 0 && id != exhibitor.getIdentifier()) ) {
			exhibitor = app.exhibitor;
		}
		
		// Falls back to the database only if the app-wide exhibitor did not satisfy the same test.
		// The result also becomes the app-wide exhibitor, which the tab checks read next.
		if ((exhibitor == null || (id != 0 && id != exhibitor.getIdentifier()) ) && dbm != null) {
			exhibitor = dbm.getExhibitor(id);
			app.exhibitor = exhibitor;
		}

		
		return exhibitor;

	}

	private void handleUi() {
		if (exhibitor != null) {

			mNameText.setText(exhibitor.getName());
			
			// With no logo URL, a gray list logo for the exhibitor's fair is shown instead.
			String url = MesseLeipzigApp.getFairUrl(exhibitor.getLogoUrl());
			if (TextUtils.isEmpty(url)) {
				String fairId = exhibitor.getFairId();
				MesseLeipzigApp.getInstance().displayListLogoGray(mLogoImage, fairId);

			} else {
				ImageLoader.getInstance().displayImage(url, mLogoImage);

			}

			// With a stored request the row opens it, otherwise the row opens the form.
			boolean requested = ContactRequestManager.getInstance().hasContactRequest(exhibitor);
			mContactForm.setVisibility(requested ? View.GONE : View.VISIBLE);
			mContactRequestForm.setVisibility(requested ? View.VISIBLE : View.GONE);

			// Re-read on every call, so a favorite changed elsewhere shows up after onContinue.
			mFavorited = FavoriteManager.getInstance().isFavorite(exhibitor);
			mFavoriteButton.setSelected(mFavorited);
			
			
			if (mFavorited) {
				favoriteText.setText(getResources().getString(R.string.Remove_Favorites));
			} else {
				
				favoriteText.setText(getString(R.string.Add_To_Favorites));
			}
		}
	}

	private boolean hasProductCategories() {
		MesseLeipzigApp app = MesseLeipzigApp.getInstance();
		boolean hasProductCategories = false;

		// Uses the app-wide exhibitor rather than the field. A tab is added only when the query
		// returns at least one product category for its identifier.
		if (app != null && app.exhibitor != null) {

			SearchCriteria criteria = new SearchCriteria();
			criteria.setExhibitorIdentifier(app.exhibitor.getIdentifier());
			hasProductCategories = MesseLeipzigApp.getInstance().getDatabaseManager().selectProductCategoriesExhibitor(criteria).size() > 0;

		}

		return hasProductCategories;
	}

	private boolean hasSubExhibitors() {
		MesseLeipzigApp app = MesseLeipzigApp.getInstance();
		boolean hasSubExhibitors = false;

		// Co-exhibitors are exhibitors whose main-exhibitor identifier equals the app-wide
		// exhibitor's identifier. Any match adds the tab.
		if (app != null && app.exhibitor != null) {

			SearchCriteria criteria = new SearchCriteria();
			criteria.setMainExhibitorIdentifier(app.exhibitor.getIdentifier());
			hasSubExhibitors = MesseLeipzigApp.getInstance().getDatabaseManager().selectExhibitors(criteria).size() > 0;

		}

		return hasSubExhibitors;
	}

	private void shareTextUrl() {
		if (exhibitor == null) {
			return;
		}

		android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);

		share.setType("text/plain");
		share.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		// Add data to the intent, the receiving app will decide
		// what to do with it.

		share.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_exhibitor, MesseLeipzigApp.getInstance().getFairConfiguration()
				.getTitle()));


		// The text is built as HTML with <br> breaks, and Html.fromHtml(...).toString() turns it
		// into plain text with line breaks for the share chooser.
		String shareText = exhibitor.getName() + "<br><br>" + exhibitor.getPhone1() + "<br>"+ exhibitor.getEmail() + "<br><br>" + exhibitor.getAddress() + "<br><br>" + exhibitor.getWebsite();
		share.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(shareText).toString());

		startActivity(android.content.Intent.createChooser(share, getString(R.string.share_exhibitor_title)));
	}

}
