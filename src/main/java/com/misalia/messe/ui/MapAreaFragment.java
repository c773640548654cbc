/*
 * Shows the fair's hall overview map inside a two-dimensional scroll view and lets the user pick a
 * hall by tapping the map, from a sliding-up list, or from a second list of halls whose
 * identifiers start with "GK". Halls are loaded from the database in onCreate, before onCreateView
 * builds the list adapter on that same list. The chosen hall goes into the application's shared
 * hallData field, and onSwitchToHall then replaces the main fragment with MapHallFragment, but
 * only while this fragment is resumed. Configuration changes dismiss the legend popover and
 * rebuild the view by detaching and reattaching the fragment.
 */
package com.misalia.messe.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.HallAdapter;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.HallData;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import com.misalia.messe.widget.MapAreaView;
import com.misalia.utils.ColorUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.misalia.widget.PopoverWithoutFrame;
import com.misalia.widget.TwoDScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Zeigt die allgemeine Hallen-Uebersicht als Bauplan
 */
public class MapAreaFragment extends BaseFragment implements MapAreaView.ZoomListener,
        MapAreaView.OnHallChangedListener, MapAreaView.OnViewLoadedListener, View.OnClickListener,
        AdapterView.OnItemClickListener {

    public void onChangeZoom(View v) {
        // The map view keeps the zoom state, so this only forwards the zoom button's click to it.
        this.mMapAreaView.changeZoom();
    }

	@Override
    public void onClick(View v) {
        final int id = v.getId();
        // Every click is tracked before dispatch, including ids the switch below ignores.
        trackClick("MapAreaFragment", id);

        switch (id) {
            case R.id.zoomView:
                onChangeZoom(v);
                break;
            // The switch button and the hall popover both open the hall detail; other ids are only
            // tracked.
            case R.id.switchToHall:
            case R.id.hallPopOver:
            	onSwitchToHall(v);
            	break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration aConfig) {
        super.onConfigurationChanged(aConfig);

        // Returns early unless resumed, so no transaction is committed and any popover is left
        // open.
        if (!isResumed()) {
            return;
        }

        // The popover is anchored to a view of the old layout, so it is closed before the view is
        // rebuilt.
        if (this.mPopover != null) {
            this.mPopover.dismiss();
        }
        // Detaching and reattaching the same fragment destroys and re-creates its view, so
        // onCreateView inflates the layout again for the new configuration.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    @Override
    public void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once per fragment instance rather than per view, so the list survives the
        // detach/attach rebuild; mHallItems backs the sliding list adapter and the id lookup in
        // onItemClick.
        this.mHallItems = getDatabaseManager().selectAllHalls(false);
    }
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {	
        // The menu must already hold map_explanation; its icon is tinted by multiplying with the
        // fair's text color, and Color.parseColor throws on a string it cannot parse.
        MenuItem leg = menu.findItem(R.id.map_explanation);
        Drawable legDrawable = leg.getIcon();
        FairConfiguration c = MesseLeipzigApp.getInstance().getFairConfiguration();
        if (c != null)
        legDrawable.setColorFilter(Color.parseColor(c.getTextColor()), PorterDuff.Mode.MULTIPLY);
        setMenuIdVisibility(R.id.map_group, true);

        super.onCreateOptionsMenu(menu, inflater);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewMain = inflater.inflate(R.layout.map_area_activity, container, false);

        // On tablets the layout's own ActionBar widget is shown and titled; on phones the title is
        // set through setTitle instead.
        if (isTablet()) {
            mActionBar = (ActionBar) viewMain.findViewById(R.id.actionBar);
            if (mActionBar != null) {
                mActionBar.setVisibility(View.VISIBLE);
                ActionBar.init(mActionBar, R.string.Hallmap_Menu_Item_Name);
            }
        } else {
            setTitle(getString(R.string.Hallmap_Menu_Item_Name));
        }

        this.mMapScrollView = (TwoDScrollView) viewMain.findViewById(R.id.mapScrollView);
        this.mMapAreaView = (MapAreaView) viewMain.findViewById(R.id.mapAreaView);
        this.mMapAreaView.setOnHallChangedListener(this);
        this.mMapAreaView.setOnViewLoadedListener(this);
        this.mMapAreaView.setZoomListener(this);
        // Pinch gestures on the scroll view are handed to the map view, which does the scaling.
        this.mMapScrollView.setOnScaleGestureListener(this.mMapAreaView);

        this.mHallSelectListView = (ListView) viewMain.findViewById(R.id.hallSelectList);
        this.mHallSelectListView.setOnItemClickListener(this);
        // The GK hall selector stays hidden until onHallChanged finds more than one matching hall.
        this.mHallSelectListView.setVisibility(View.GONE);

        this.mCloseButton = (TextView) viewMain.findViewById(R.id.close_SlidingUpPanel);
        this.mSlideUp = (SlidingUpPanelLayout) viewMain.findViewById(R.id.sliding_layout);
        this.mListView = (ListView) viewMain.findViewById(R.id.hallList);

        if (this.mListView != null) {
            // The adapter wraps mHallItems directly, so a row's position equals its index there;
            // getView centers each row's text and paints it dark gray.
            mListAdapter = new ArrayAdapter<HallData>(getActivity(), android.R.layout.simple_list_item_1, this.mHallItems) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v.findViewById(android.R.id.text1);
                    tv.setTextColor(Color.parseColor("#333333"));
                    tv.setGravity(Gravity.CENTER);
                    return v;
                }
            };
            this.mListView.setAdapter(this.mListAdapter);
            this.mListView.setOnItemClickListener(this);
        }

        if (this.mSlideUp != null) {
            View dragView = viewMain.findViewById(R.id.close_SlidingUpPanel);
            this.mSlideUp.setDragView(dragView);
            // Only collapse and expand matter: they flip the close button's arrow to point the way
            // the panel can move next.
            this.mSlideUp.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {

                }

                @Override
                public void onPanelCollapsed(View panel) {
                    mCloseButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tab_arrow_up, 0);
                }

                @Override
                public void onPanelExpanded(View panel) {
                    mCloseButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tab_arrow_down, 0);
                }

                @Override
                public void onPanelAnchored(View panel) {

                }

                @Override
                public void onPanelHidden(View panel) {

                }
            });
        }
        setHasOptionsMenu(true);
        return viewMain;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onHallChanged(HallData aHallData) {
        // glasshalls stays null unless the tapped hall is a GK hall.
        List<HallData> glasshalls = null;
        if (aHallData == null) {
            // A tap on no hall is tracked and hides the selector.
            trackClick("MapAreaFragment", R.string.Tracking_Click_HallNone);
            this.mHallSelectListView.setVisibility(View.GONE);
        } else {
            String identifier = aHallData.getIdentifier();
            if (identifier != null && identifier.startsWith("GK")) {
                glasshalls = getGlasshalls();
            }
        }
        // Stored even when null, so a tap on empty map clears the previous selection.
        getFairApplication().hallData = aHallData;

        // Example: tapping a GK hall while three GK halls exist shows those three for the user to
        // choose from; with only one, or for any other hall, the hall opens at once.
        if (glasshalls != null && glasshalls.size() > 1) {
            HallAdapter adapt = new HallAdapter(getActivity(), glasshalls);
            this.mHallSelectListView.setAdapter(adapt);
            this.mHallSelectListView.setVisibility(View.VISIBLE);
        } else if (aHallData != null) {
            onSwitchToHall(null);
        }
	}

    /**
     * Keeps the halls whose identifier starts with "GK", in list order; the result is empty, not
     * null, when none match or no halls were loaded.
     */
    private List<HallData> getGlasshalls() {
        List<HallData> glasshalls = new ArrayList<>();
        if (this.mHallItems != null) {
            for (HallData hallData : this.mHallItems) {
                String identifier = hallData.getIdentifier();
                if (identifier != null && identifier.startsWith("GK")) {
                    glasshalls.add(hallData);
                }
            }
        }
        return glasshalls;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final HallData hallData;
        // ArrayAdapter reports a row's position as its id, so the id indexes mHallItems directly;
        // selector rows come from the HallAdapter set in onHallChanged.
        if (parent == this.mListView) {
            hallData = this.mHallItems.get((int) id);
        } else if (parent == this.mHallSelectListView) {
            hallData = (HallData) parent.getAdapter().getItem(position);
        } else {
            hallData = null;
        }
        // Clicks from any other list clear the shared selection and do not navigate.
        getFairApplication().hallData = hallData;
        if (hallData != null) {
            onSwitchToHall(view);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.map_explanation)
        {
        	// The legend popover is anchored to the support library action bar view in the
        	// activity and stretched to full width.
        	View anchorView  = getActivity().findViewById(android.support.design.R.id.action_bar);
            this.mPopover = new PopoverWithoutFrame(anchorView);
            this.mPopover.setContentView(R.layout.legend);
            TextView textLegendFavoriten = (TextView) this.mPopover.getContentView().findViewById(R.id.textLegendFavorite);
            if (textLegendFavoriten != null) {
                int c = getResources().getColor(R.color.customFloorplanFavoritBoothFillColor);
                // The left compound drawable is tinted with the favourite booth fill color,
                // matching how favourites are drawn on the floor plan.
                ColorUtils.setTintColor(textLegendFavoriten.getCompoundDrawables()[0], c);
            }
            this.mPopover.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
            this.mPopover.show();

            return true;
            
        }
        else {
            return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public void onResume() {
        if (this.mSlideUp != null) {
            // Each resume starts with the sliding panel collapsed.
            this.mSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }

        if (getActivity() instanceof TabletActivity) {
            ((TabletActivity)getActivity()).setValidBackPress(false);
        }

        // Screen tracking runs before super.onResume, so it is recorded on every resume.
        trackScreen(getString(R.string.Tracking_MapAreaFragment));
        super.onResume();
    }

    @Override
    public void onZoomChanged(boolean performTransition) {

    }

	public void onSwitchToHall(View v) {
        // Callbacks can arrive while the fragment is not resumed; navigation is then dropped.
        if (!isResumed()) {
            return;
        }
        // Clears the shared exhibitor selection so only hallData is carried over to
        // MapHallFragment.
        getFairApplication().exhibitor = null;
       	showMainFragment(new MapHallFragment());
	}

	//region MapAreaView listeners

    @Override
    public void onViewLoaded(View view) {
        if (this.mMapAreaView == view) {
            // A zero width means the map is not laid out yet, so no scroll is done. Example: map
            // 2000x1200 in an 800x600 scroll view scrolls to (600, 300), centering the map.
            if (view.getWidth() > 0) {
                int mapCenterX = this.mMapAreaView.getWidth() / 2;
                int mapCenterY = this.mMapAreaView.getHeight() / 2;
                int scrollX = mapCenterX - this.mMapScrollView.getWidth() / 2;
                int scrollY = mapCenterY - this.mMapScrollView.getHeight() / 2;
                this.mMapScrollView.scrollTo(scrollX, scrollY);
            }
        }
    }

	@Override
	public void getDrawingRect(Rect aOut) {
		// Fills aOut with the fragment root view's drawing rectangle; aOut stays unchanged when it
		// is null or the view does not exist yet.
		if (aOut != null && getView() != null) {
            getView().getDrawingRect(aOut);
        }
	}

    //endregion

    private TextView mCloseButton;
	private TwoDScrollView mMapScrollView;
	private MapAreaView mMapAreaView;
    private ListView mHallSelectListView;
    private ListView mListView;
    private SlidingUpPanelLayout mSlideUp;
    private ActionBar mActionBar;
    /**
     * Loaded in onCreate; also filtered by getGlasshalls.
     */
    private ArrayList<HallData> mHallItems;
    /**
     * Last legend popover, kept so a configuration change can dismiss it.
     */
    private PopoverWithoutFrame mPopover;
    private ArrayAdapter<HallData> mListAdapter;
}
