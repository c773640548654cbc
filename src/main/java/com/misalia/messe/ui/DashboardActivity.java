package com.misalia.messe.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.NavDrawerAdapter;
import com.misalia.messe.model.DashboardItem;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.NavDrawerItem;
import com.misalia.messe.ui.tablet.DashboardFragment;
import com.misalia.utils.DateTime;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Phone host: every screen is shown in frame_container, a detail screen on the back stack above
 * the drawer item's screen. The drawer lists the items of the tablet dashboard.
 */
public class DashboardActivity extends AppCompatActivity {

	private DrawerLayout mDrawerLayout;
	private View mDrawer;
	private StickyListHeadersListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private List<DashboardItem> mDashItems;
	private Menu mMenu;
	/**
	 * Text of the checked drawer item, the title of every top-level screen.
	 */
	private String mDrawerTitle;
	private int mTitleColor;
	/**
	 * Time of the last back press that showed the exit toast; see onBackPressed.
	 */
	private long lastPress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MesseLeipzigApp app = MesseLeipzigApp.getInstance();
		FairConfiguration config = app.getFairConfiguration();
		// Without a fair configuration nothing can be built, so the fair is restarted.
		if (config == null) {
			restartFair();
			finish();
			return;
		}
		setContentView(R.layout.dashboard_activity);
		config.chooseTextColor();
		mTitleColor = config.getNavigationForegroundColor();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(config.getNavigationBackgroundColor()));

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawer = findViewById(R.id.drawer);
		getLayoutInflater().inflate(R.layout.drawer_main, (ViewGroup) mDrawer, true);
		setUpDrawerHeader(config);

		mDashItems = DashboardFragment.getDashboardItems(this);
		ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<>();
		for (DashboardItem item : mDashItems) {
			navDrawerItems.add(new NavDrawerItem(item.getText(), item.getHeaderCaption(), item.getDrawableId(), false, "0"));
		}
		NavDrawerAdapter adapter = new NavDrawerAdapter(getApplicationContext(), navDrawerItems);
		adapter.setGroupBy(NavDrawerAdapter.GROUP_BY_DRAWER);
		mDrawerList = (StickyListHeadersListView) findViewById(R.id.list_slidermenu);
		mDrawerList.setAreHeadersSticky(false);
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				displayView(position);
				mDrawerLayout.closeDrawer(mDrawer);
			}
		});

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.Menu_Open, R.string.Menu_Close);
		mDrawerToggle.getDrawerArrowDrawable().setColor(mTitleColor);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Detail screens set no title or drawer mode back, so that is done when the drawer
		// item's screen is on top again.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					enableNavigationDrawer();
					changeTitle(mDrawerTitle);
				}
			}
		});

		if (mDashItems.isEmpty()) {
			return;
		}
		if (savedInstanceState != null) {
			// The screens come back by themselves; only the drawer's choice is restored.
			int position = savedInstanceState.getInt("drawer_position");
			mDrawerList.setItemChecked(position, true);
			mDrawerTitle = mDashItems.get(position).getText();
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				changeTitle(mDrawerTitle);
			}
		} else {
			// A pending advertised exhibitor (start banner) opens the exhibitors item.
			int position = app.advertiseExhibitor != null ? getExhibitorsPosition() : 0;
			displayView(Math.max(position, 0));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("drawer_position", mDrawerList.getCheckedItemPosition());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Fair logo, title and dates above the drawer list, as on the tablet dashboard.
	 */
	private void setUpDrawerHeader(FairConfiguration config) {
		int menuTextColor = config.getMenuForeColor();
		findViewById(R.id.header_layout).setBackgroundColor(config.getMenuBackgroundColor());
		ImageLoader.getInstance().displayImage(config.getMenuLogoUrl(), (ImageView) findViewById(R.id.logo));
		TextView text = (TextView) findViewById(R.id.name);
		text.setText(config.getTitle());
		text.setTextColor(menuTextColor);

		text = (TextView) findViewById(R.id.date);
		text.setTextColor(menuTextColor);
		if (Locale.getDefault().getLanguage().equals(Locale.GERMANY.getLanguage())) {
			SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			// "dd.MM. - dd.MM.yyyy": the year only once, after the end date
			text.setText(formatter.format(config.getStartDate()).substring(0, 6) + " - " + formatter.format(config.getEndDate()));
		} else {
			text.setText(DateTime.toString(config.getStartDate(), DateTime.DATE_STYLE_DATE_ONLY_NO_YEAR) + " - "
					+ DateTime.toString(config.getEndDate(), DateTime.DATE_STYLE_DATE_ONLY));
		}
	}

	/**
	 * Shows the screen of a drawer item; the detail screens of the previous item are dropped.
	 */
	protected void displayView(int position) {
		DashboardItem item = mDashItems.get(position);
		Fragment fragment = Fragment.instantiate(this, item.getFragment());
		mDrawerList.setItemChecked(position, true);
		mDrawerList.setSelection(position);
		mDrawerTitle = item.getText();

		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.frame_container, fragment, fragment.getClass().getName()).commit();
		enableNavigationDrawer();
		changeTitle(mDrawerTitle);
	}

	/**
	 * Position of the first item that opens ExhibitorsFragment, or -1. Notes opens it too but
	 * comes after the configured items.
	 */
	private int getExhibitorsPosition() {
		String className = ExhibitorsFragment.class.getName();
		for (int i = 0; i < mDashItems.size(); i++) {
			if (className.equals(mDashItems.get(i).getFragment())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens the exhibitors item, which shows the stored exhibitor (ExhibitorsAllFragment).
	 */
	public void showExhibitor(ExhibitorMainData exhibitor) {
		MesseLeipzigApp.getInstance().advertiseExhibitor = exhibitor;
		int position = getExhibitorsPosition();
		if (position >= 0) {
			displayView(position);
		}
	}

	public String getCurrentItemName() {
		return mDashItems.get(mDrawerList.getCheckedItemPosition()).getFragment();
	}

	public void changeTitle(String title) {
		if (title != null) {
			SpannableString text = new SpannableString(title);
			text.setSpan(new ForegroundColorSpan(mTitleColor), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			getSupportActionBar().setTitle(text);
		}
	}

	/**
	 * Detail screens: the drawer stays closed and home shows an up arrow that goes back.
	 */
	public void disableNavigationDrawer() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerToggle.setDrawerIndicatorEnabled(false);
	}

	public void enableNavigationDrawer() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerToggle.syncState();
	}

	/**
	 * Shows or hides a group of the options menu; nothing happens before the menu exists.
	 */
	public void setMenuIdVisibility(int groupId, boolean visible) {
		if (mMenu != null) {
			mMenu.setGroupVisible(groupId, visible);
		}
	}

	/**
	 * All groups start hidden. The fragments' own callbacks run after this one and show theirs.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		menu.setGroupVisible(R.id.share_group, false);
		menu.setGroupVisible(R.id.news_group, false);
		menu.setGroupVisible(R.id.map_group, false);
		mMenu = menu;
		return true;
	}

	/**
	 * Only home is handled here; share, refresh and the legend are the fragments' items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (!mDrawerToggle.onOptionsItemSelected(item)) {
				onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Closes the drawer, else lets the screen handle it, else goes back one screen. On a drawer
	 * item's screen a second press within 3.5 seconds exits.
	 */
	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(mDrawer)) {
			mDrawerLayout.closeDrawer(mDrawer);
			return;
		}
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.frame_container);
		if (current instanceof BaseFragment && ((BaseFragment) current).onBackPressed()) {
			return;
		}
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			try {
				super.onBackPressed();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastPress > 3500) {
				Toast.makeText(getBaseContext(), R.string.Exit_Confirmation, Toast.LENGTH_LONG).show();
				lastPress = currentTime;
			} else {
				finish();
			}
		}
	}

	/**
	 * Restarts at the splash screen when the display language changed or after two hours, as
	 * TabletActivity does.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MesseLeipzigApp instance = MesseLeipzigApp.getInstance();
		if (!instance.getDefaultPreferences().getString("messe_locale", "").equals(
				getResources().getConfiguration().locale.getDisplayLanguage()) || instance.isTimeForRestart()) {
			restartFair();
			System.exit(0);
		}
	}

	@Override
	protected void onPause() {
		MesseLeipzigApp.getInstance().resetRestartTime();
		super.onPause();
	}

	protected void restartFair() {
		MesseLeipzigApp.getInstance().resetFairData();
		startActivity(new Intent(this, SplashActivity.class));
	}
}
