/*
 * Shows one product's detail screen. It reads the selected product from the application object,
 * loads the product's detail JSON asynchronously and renders the name, logo, description and extra
 * images as HTML in a WebView. A one-row list shows the owning exhibitor and opens that
 * exhibitor's detail fragment when tapped. A button toggles the product in the favorites store,
 * and the share action sends the plain-text description. onCreateView needs productInfoData to be
 * set on the application; mDataLoader is created there, cleared when the result arrives and
 * cancelled in onDestroy.
 */
package com.misalia.messe.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.connection.AsyncDataLoader;
import com.misalia.connection.AsyncJsonLoader;
import com.misalia.connection.Request;
import com.misalia.connection.RequestFactory;
import com.misalia.connection.Response;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.ExhibitorInfoAdapter;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.ProductInfoData;
import com.misalia.messe.ui.tablet.ExhibitorsDetailRootFragmentTablet;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductInfoFragment extends BaseFragment implements AsyncDataLoader.AsyncDataLoadedListener {

	/**
	 * Taken from the application in onCreateView; the methods that run after a successful
	 * onCreateView use it without a null check.
	 */
	private ProductInfoData mProductInfo;
	/**
	 * mDescription is the description with its HTML markup stripped, used as the share text; it
	 * stays null until a response with a JSON body arrives.
	 */
	private String mDescription, mImage;
	private WebView mWebView;
	/**
	 * mBackButtonActive is read only in onCreateView, so setBackButton must be called before the
	 * view is created.
	 */
	private boolean mFavorited, mBackButtonActive;
	/**
	 * Non-null only while a request is in flight; onCreateView checks it so a recreated view does
	 * not start a second load.
	 */
	private AsyncJsonLoader mDataLoader;
	private ExhibitorMainData mExhibitor;

	private LinearLayout mLayoutButton;
	private LinearLayout mFavoriteButton;
	private TextView favoriteText;
	private ImageView mFavoriteImage;

	private ListView mExhibitorView;
	/**
	 * Holds only the single exhibitor looked up for this product, so the adapter shows one row.
	 */
	private ArrayList<ExhibitorMainData> mExhibitorList;
	private ExhibitorInfoAdapter mExAdapter;

	@Override
	public void onProgressUpdate(int progress) {
	}

	@Override
	public void onAsyncDataLoaded(AsyncDataLoader loader, Response response) {
		// On an error nothing is rendered, but the loader is still cleared and the progress dialog
		// dismissed below.
		if (!response.hasError()) {
			String description = "";
			String logoPath = "";
			JSONArray imgArray = null;
			JSONObject json = response.getJsonObject();

			if (json != null) {
				description = json.optString("description");
				logoPath = json.optString("logo_path");
				imgArray = json.optJSONArray("img_urls");
				// The raw description is kept for the WebView, and the stripped text is kept for
				// sharing.
				mDescription = Html.fromHtml(description).toString();
				mImage = MesseLeipzigApp.getFairUrl(logoPath);
			}

			List<String> imageArray = new ArrayList<>();
			if (imgArray != null) {
				for (int i = 0; i < imgArray.length(); i++) {
					// The comparison ignores case: with logo_path "a/logo.png" and img_urls
					// ["A/LOGO.png", "b.jpg"], only "b.jpg" is kept.
					String imagePath = imgArray.optString(i);
					// skip the logo, it is already shown above the description
					if (TextUtils.isEmpty(logoPath) || !imagePath.equalsIgnoreCase(logoPath)) {
						imageArray.add(imagePath);
					}
				}
			}

			StringBuilder html = new StringBuilder();
			if (isTablet()) {
				html.append(getString(R.string.html_start_tablet));
			} else {
				html.append(getString(R.string.html_start_phone));
			}
			String headline = mProductInfo.getName();
			if (headline != null) {
				// The name is HTML-encoded, while the description below is inserted as received so
				// that its markup renders.
				html.append(String.format("<b class=\"headline\">%s</b>", TextUtils.htmlEncode(headline)));
			}
			// optString gives "" for a missing key, and logoPath stays "" when there is no JSON,
			// so in either case no logo block is added.
			if (logoPath.length() > 0) {
				String imageUrl = MesseLeipzigApp.getFairUrl(logoPath);
				html.append(String.format("<div class=\"image\"><img src=\"%s\"></div>", TextUtils.htmlEncode(imageUrl)));
			}
			html.append(String.format("<p>%s<p/></div>", description));

			for (String imagePath : imageArray) {
				String imageUrl = MesseLeipzigApp.getFairUrl(imagePath);
				html.append(String.format("<div class=\"image\"><img src=\"%s\"></div>", TextUtils.htmlEncode(imageUrl)));
			}
			html.append("</body></html>");
			// Using the server URL as the base lets relative references inside the description
			// resolve against the server.
			String serverUrl = getFairApplication().getFairConfiguration().getServerUrl();
			mWebView.loadDataWithBaseURL(serverUrl, html.toString(), "text/html", "UTF-8", null);
		}

		mDataLoader = null;
		dismissProgressDialog();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The product is handed over through a field on the application object rather than
		// fragment arguments.
		mProductInfo = getFairApplication().productInfoData;

		if (mProductInfo == null) {
			Log.e("ExhibitorProductInfoActivity", "no productInfo set");
			// Without a product the screen cannot be built, so the fair is restarted and the host
			// activity finished; returning null leaves the fragment without a view.
			restartFair();
			getActivity().finish();
			return null;
		}

		mExhibitor = getDatabaseManager().getExhibitor(mProductInfo.getExhibitorIdentifier());
		mExhibitorList = new ArrayList<>();
		mExhibitorList.add(mExhibitor);
		mExAdapter = new ExhibitorInfoAdapter(getActivity(), mExhibitorList);
		mExAdapter.setShowFavorites(true);
		// setShowFavorites is applied after the adapter is built, so a refresh is requested for
		// the single row.
		mExAdapter.notifyDataSetChanged();

		View view;
		if (isTablet()) {
			view = inflater.inflate(R.layout.exhibitor_product_detail_activity_tablet, container, false);

			final ActionBar mActionBar = (ActionBar)view.findViewById(R.id.actionBar);
			ActionBar.init(mActionBar, mProductInfo.getName());
			mActionBar.addActionButton(R.drawable.ic_btn_share, R.id.action_share).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					shareTextUrl();
				}

			});

			// Tablet only: the back image forwards to the activity's back handling when hosted in
			// a TabletActivity.
			if(mBackButtonActive){
				mActionBar.setLeftImage(R.drawable.ic_ac_back);
				mActionBar.getLeftImageView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						if(getActivity() instanceof TabletActivity){
							((TabletActivity) getActivity()).onBackPressed();
						}
					}
				});
			}
		} else {
			view = inflater.inflate(R.layout.exhibitor_product_detail_activity, container, false);
			((DashboardActivity)getActivity()).changeTitle(mProductInfo.getName());
			((DashboardActivity) getActivity()).disableNavigationDrawer();
		}

		mExhibitorView = (ListView)view.findViewById(R.id.exhibitor);
		mExhibitorView.setAdapter(mExAdapter);
		mExhibitorView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Committing a transaction after the state has been saved throws an exception, so
				// taps are ignored unless the fragment is resumed.
				if (isResumed()) {
					if (mExhibitor != null) {
						// The exhibitor is stored on the application object, the same way this
						// fragment receives its product.
						getFairApplication().exhibitor = mExhibitor;

						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						if (isTablet()) {
							ExhibitorsDetailRootFragmentTablet exhibitorDetailFragment = new ExhibitorsDetailRootFragmentTablet(true);
							// On tablets the right pane is replaced, and on phones the main frame;
							// addToBackStack lets Back return to this product.
							ft.replace(R.id.rightContainer, exhibitorDetailFragment, exhibitorDetailFragment.getClass().getName());
						} else {
							ExhibitorsDetailRootFragment fragment = new ExhibitorsDetailRootFragment();
							ft.replace(R.id.frame_container, fragment, fragment.getClass().getName());
						}

						ft.addToBackStack(null);
						ft.commit();
					}
				}
			}

		});

		//favorite button
		mLayoutButton = (LinearLayout)view.findViewById(R.id.btnLayout);

		mFavoriteButton = (LinearLayout)mLayoutButton.findViewById(R.id.favoriteBtn);
		favoriteText = (TextView)mFavoriteButton.findViewById(R.id.favoriteButtonText);
		mFavoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkStates(v);
			}
		});

		// This is only the initial state; checkStates queries FavoriteManager again on every tap
		// instead of reading mFavorited.
		mFavorited = FavoriteManager.getInstance().isFavorite(mProductInfo);
		mFavoriteButton.setSelected(mFavorited);
		if(mFavorited){
			favoriteText.setText(getString(R.string.Remove_Favorites));
		}else{

			favoriteText.setText(getString(R.string.Add_To_Favorites));
		}

		/* Tint the favorite icon depending on its selection state */
		mFavoriteImage = (ImageView)mLayoutButton.findViewById(R.id.favoriteIcon);
		// Image tint lists need API 21, so older devices show the icon untinted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// Selected uses the highlight color, anything else a light gray; the selected entry
			// must come first because the first matching state set wins.
			ColorStateList mFavoriteButtonImage = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {-android.R.attr.state_selected}}, new int[]{getHighlightColor(), Color.parseColor("#efefef")});
			mFavoriteImage.setImageTintList(mFavoriteButtonImage);
		}

		((TextView)view.findViewById(R.id.headerText)).setText(mProductInfo.getExhibitorName());
		mWebView = (WebView)view.findViewById(R.id.webView);

		if (mDataLoader == null) {
			Request request = RequestFactory.getProductDetailRequest(mProductInfo.getIdentifier());
			mDataLoader = new AsyncJsonLoader(this);
			mDataLoader.execute(request);
			showProgressDialog();
		}

		// The share menu item is provided through the options menu callbacks below.
		setHasOptionsMenu(true);

		return view;
	}

	public void setBackButton(boolean backButtonActive){
		mBackButtonActive = backButtonActive;
	}

	@Override
	public void onDestroy() {
		// A pending load is cancelled, so its result never reaches a fragment that is gone.
		if (mDataLoader != null) {
			mDataLoader.cancel(true);
			mDataLoader = null;
		}
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		// Expects the menu to already contain action_share, since its icon is used directly.
		MenuItem mShareItem = menu.findItem(R.id.action_share);
		Drawable mShareIcon = mShareItem.getIcon();

		FairConfiguration fairConfig = MesseLeipzigApp.getInstance().getFairConfiguration();
		if(fairConfig != null){
			// SRC_ATOP recolors the icon's opaque pixels with the navigation foreground color.
			mShareIcon.setColorFilter(fairConfig.getNavigationForegroundColor(), PorterDuff.Mode.SRC_ATOP);
		}

		((DashboardActivity)getActivity()).setMenuIdVisibility(R.id.share_group, true);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_share) {
			shareTextUrl();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void shareTextUrl() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_product, MesseLeipzigApp.getInstance().getFairConfiguration().getTitle()));
		// Empty text is shared if the detail load has not completed or failed.
		share.putExtra(Intent.EXTRA_TEXT, mDescription);
		startActivity(Intent.createChooser(share, getString(R.string.share_product_title)));
	}

	public void onSwitchToExhibitor(View v){
		// Looks up the exhibitor afresh instead of using mExhibitor; on tablets the tablet root
		// fragment also goes into frame_container.
		ExhibitorMainData mExhibitor = getDatabaseManager().getExhibitor(mProductInfo.getExhibitorIdentifier());
		if (isResumed()) {
			if (mExhibitor != null) {
				getFairApplication().exhibitor = mExhibitor;
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				BaseFragment fragment;
				if(isTablet()){
					fragment = new ExhibitorsDetailRootFragmentTablet();
				}else{
					fragment = new ExhibitorsDetailRootFragment();
				}
				ft.replace(R.id.frame_container, fragment, fragment.getClass().getName());
				ft.addToBackStack(null);
				ft.commit();
			}
		}
	}

	private void checkStates(View v) {
		// Only the favorite button toggles state, but tracking below runs for any view passed in.
		if(v.getId() == R.id.favoriteBtn) {
			if (FavoriteManager.getInstance().isFavorite(mProductInfo)) {
				FavoriteManager.getInstance().removeFavorite(mProductInfo);
				v.setSelected(false);
			} else {
				FavoriteManager.getInstance().addFavorite(mProductInfo);
				v.setSelected(true);
			}
			// The label follows the selection state that was just set, so it always offers the
			// opposite action.
			if (v.isSelected()) {
				favoriteText.setText(getResources().getString(R.string.Remove_Favorites));
			} else {
				favoriteText.setText(getString(R.string.Add_To_Favorites));
			}
		}
		if (mProductInfo != null) {
			trackFavorite(mProductInfo.getName());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onCreateView may have returned early without a product, and onResume can still run then,
		// so tracking is skipped.
		if (mProductInfo == null) return;
		trackScreen(getString(R.string.Tracking_ProductInfoFragment) + " - " + mProductInfo.getName());
	}

}
