/*
 * Shows one news entry from the app-wide news list, chosen by mPosition, as HTML in a WebView with
 * a date header and an optional author line. The position comes from the constructor or, after
 * recreation, from the saved Bundle, and onCreateView checks it against the list; with no list or
 * a position past its end it calls restartFair and finishes the activity. Tablets get their own
 * action bar with a share button, phones use the options menu and have the navigation drawer
 * disabled. showRSSData builds the page and resolves the author exhibitor, which showExhibitor
 * opens in a detail fragment.
 */
package com.misalia.messe.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.RSSData;
import com.misalia.messe.ui.tablet.ExhibitorsDetailRootFragmentTablet;
import com.misalia.messe.widget.ActionBar;
import com.misalia.utils.DateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NewsDetailsFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Bundle key under which mPosition survives recreation.
	 */
	public static final String KEY_POSITION = "position";

	private TextView mWebViewHeader;
	private WebView mWebView;
	private TextView mExhibitorText;
	private ArrayList<RSSData> mNewsList;
	private RSSData mNewsData;
	private int mPosition;
	private ExhibitorMainData mExhibitor;

	public NewsDetailsFragment() {
		super();
		mPosition = 0;
	}

	/**
	 * The position is not put into the arguments; a recreated fragment starts at 0 and gets the
	 * value back only through onSaveInstanceState and onCreate.
	 */
	public NewsDetailsFragment(int aPosition) {
		super();
		mPosition = aPosition;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated fragment shows the entry it showed before, not the first one.
		if (savedInstanceState != null) {
			mPosition = savedInstanceState.getInt(KEY_POSITION);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_POSITION, mPosition);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		// Read before the branch but used only by the tablet action bar.
		final String menuTitle = MesseLeipzigApp.fromActivity(getActivity()).getFairConfiguration().getMenuTitleNews();
		if (isTablet()) {
			view = inflater.inflate(R.layout.news_detail_activity_tablet, container, false);
			ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar);
			ActionBar.init(actionBar, menuTitle);
			actionBar.addActionButton(R.drawable.ic_btn_share, R.id.action_share)
					.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					shareTextUrl();
				}
			});
		} else {
			view = inflater.inflate(R.layout.news_detail_activity, container, false);
			((DashboardActivity) getActivity()).disableNavigationDrawer();
		}

		mWebViewHeader = (TextView) view.findViewById(R.id.webViewHeader);
		mWebView = (WebView) view.findViewById(R.id.webView);
		// DOM storage and JavaScript are enabled so the embedded news content can run its own
		// scripts.
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mExhibitorText = (TextView) view.findViewById(R.id.exhibitorText);

		// Shared list on the application object, filled elsewhere; this fragment only reads it.
		mNewsList = getFairApplication().newsList;

		if (mNewsList == null) {
			restartFair();
			Log.e("NewsDetailsActivity", "no news list set");
			getActivity().finish();
			return view;
		}

		// For a list of size 3, positions 0 to 2 pass and 3 aborts.
		if (mPosition >= mNewsList.size()) {
			restartFair();
			Log.e("NewsDetailsActivity", "bad list position");
			getActivity().finish();
			return view;
		}
		
		// The options menu, and with it the share item, is requested only when an entry is
		// actually shown.
		setHasOptionsMenu(true);
		mNewsData = mNewsList.get(mPosition);

		// The same object is passed and kept in mNewsData; showRSSData reads both.
		showRSSData(mNewsData);

		return view;
	}

	/**
	 * Tints the share icon with the fair's navigation color and shows the share group.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem shareItem = menu.findItem(R.id.action_share);
		Drawable shareIcon = shareItem.getIcon();
		FairConfiguration fc = MesseLeipzigApp.getInstance().getFairConfiguration();
		if (fc != null) {
			// Tinted only when a fair configuration exists; otherwise the icon keeps its own
			// colors.
			shareIcon.setColorFilter(fc.getNavigationForegroundColor(), PorterDuff.Mode.SRC_ATOP);
		}

		((DashboardActivity) getActivity()).setMenuIdVisibility(R.id.share_group, true);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * This is called when an item in the Action Bar is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_share) {
			shareTextUrl();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shares the actual news as a simple text containing the news link.
	 */
	private void shareTextUrl() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		// Lets the chooser's target open as its own document task.
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_news, MesseLeipzigApp.getInstance()
				.getFairConfiguration().getTitle()));
		// Only the entry's link is shared as body text; the subject carries the fair title.
		share.putExtra(Intent.EXTRA_TEXT, mNewsData.getLink());
		startActivity(Intent.createChooser(share, getString(R.string.share_news_title)));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Nothing is tracked when onCreateView aborted before setting mNewsData.
		if (mNewsData == null) return;
		trackScreen(getString(R.string.Tracking_NewsDetailsFragment) + " - " + mNewsData.getTitle());
	}

	private void showRSSData(RSSData data) {
		// The guard checks the field, not the parameter, so both must refer to the same entry.
		if (mNewsData == null || mNewsData.getOid() == null) {
			return;
		}

		// Only positive author ids are looked up; mExhibitor stays null otherwise or when the
		// database finds none, which hides the author line.
		if (mNewsData.getAuthorId() > 0) {
			mExhibitor = getDatabaseManager().getExhibitor(mNewsData.getAuthorId());
		}

		if (mExhibitor != null) {
			// An explicit author name wins over the exhibitor's name.
			String author = "";
			if (!TextUtils.isEmpty(mNewsData.getAuthor())) {
				author = mNewsData.getAuthor();
			} else {
				author = mExhibitor.getName();
			}
			mExhibitorText.setText(author);
			mExhibitorText.setVisibility(View.VISIBLE);
			mExhibitorText.setOnClickListener(this);
		} else {
			mExhibitorText.setVisibility(View.GONE);
		}
		Date pubDate = data.getPubDate();
		DateFormat dateFormat = DateTime.getDateFormat(DateFormat.MEDIUM);
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		// For a date at 14:05 this yields the medium date, then " | 14:05"; HH gives 24-hour time.
		String dateTimeString = dateFormat.format(pubDate) + " | " + sdfTime.format(pubDate.getTime());

		mWebViewHeader.setText(dateTimeString);

		String title = data.getTitle();
		String summery = data.getDescription();
		String logoUrl = data.getTeaserImage();
		String contentEncoded = data.getContentEncoded();

		StringBuilder html = new StringBuilder();

		// The page start comes from a device-specific string resource so tablet and phone can
		// differ in style.
		if (isTablet()) {
			html.append(getString(R.string.html_start_tablet));
		} else {
			html.append(getString(R.string.html_start_phone));
		}
		// An empty title skips the headline; a null title would throw here, as would a null teaser
		// image below.
		if (title.length() > 0) {
			html.append(String.format("<b class=\"headline\">%s</b><br/>", title));
		}
		if (logoUrl.length() > 0) {
			if (isTablet()) {
				// float left
				html.append(String.format(
						"<b class=\"headline\" style='overflow-wrap: break-word;'>%s</b><br><br>",
						summery));
				// %% is the String.format escape, so the page receives width: 30%.
				html.append(String.format("<img style='margin-right: 10px; margin-bottom: 10px; float: left; width: 30%%; height: auto;' src='%s' />",
						logoUrl));
			} else {
				// margin top
				html.append(String.format(
						"<b class=\"headline\" style='overflow-wrap: break-word;'>%s</b>",
						summery));
				html.append(String.format("<img style='margin-top: 10px; width: 100%%; height: auto' src='%s' />",
						logoUrl));
			}
		} else {
			html.append(String.format(
					"<b class=\"headline\" style='overflow-wrap: break-word;'>%s</b>",
					summery));
		}

		// The encoded content is inserted as is, and this string closes the body and html
		// elements.
		html.append(String.format(
				"<p style='margin-top:0px; overflow-wrap: break-word;'>%s</p></body></html>",
				contentEncoded));

		String url = data.getLink();
		String serverUrl = null;
		if(url != null && !url.isEmpty()){
			Uri uri = Uri.parse(url);
			if (uri.getHost() != null && uri.getScheme() != null) {
				serverUrl = uri.getScheme() + "://" + uri.getAuthority();
			}
		}

		// Links without host or scheme fall back to the fair's configured server URL.
		if (serverUrl == null || serverUrl.isEmpty()) {
			serverUrl = getFairApplication().getFairConfiguration().getServerUrl();
		}

		mWebView.loadDataWithBaseURL(serverUrl, html.toString(), "text/html", "UTF-8", null);
	}

	protected void showExhibitor() {
		// Only while resumed, so the transaction is never committed after the state has been
		// saved, which would throw.
		if (isResumed() && mExhibitor != null) {
			// The chosen exhibitor is handed over through a field on the application object, not
			// through fragment arguments.
			getFairApplication().exhibitor = mExhibitor;
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			BaseFragment fragment;
			if (isTablet()) {
				fragment = new ExhibitorsDetailRootFragmentTablet();
			} else {
				fragment = new ExhibitorsDetailRootFragment();
			}
			// Tablets replace the right pane, phones the main container.
			if (isTablet()) {
				ft.replace(R.id.rightContainer, fragment, fragment.getClass().getName());
			} else {
				ft.replace(R.id.frame_container, fragment, fragment.getClass().getName());
			}
			// Added to the back stack so Back returns to this news entry.
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	@Override
	public void onClick(View v) {
	}

}
