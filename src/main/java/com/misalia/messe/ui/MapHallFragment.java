/*
 * Shows the floor plan of one exhibition hall in a scrollable map and reacts to taps on halls and
 * stands on that map. onCreateView reads the hall to show from the shared application object,
 * wires the views, and calls loadHall. loadHall either fetches the plan JSON in the background or,
 * with no plan URL, shows an empty map at once. onAsyncDataLoaded parses the plan, hands it to
 * MapHallView, and optionally starts loading exhibitor logos. MapHallView reports taps through
 * onHallChange and onStandChanged, which keep the hall and stand selections mutually exclusive and
 * show the matching popover. Tapping a popover or its button switches to the tapped hall, to the
 * stand's exhibitors, or back to the area overview; on tablets the exhibitor screens open in the
 * right pane.
 */
package com.misalia.messe.ui;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.connection.AsyncDataLoader;
import com.misalia.connection.CacheHandler;
import com.misalia.connection.RequestFactory;
import com.misalia.connection.Response;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.HallData;
import com.misalia.messe.model.map.MapExhibitorData;
import com.misalia.messe.model.map.MapHallData;
import com.misalia.messe.model.map.MapPolygonData;
import com.misalia.messe.model.map.MapStandData;
import com.misalia.messe.parser.HallMapParser;
import com.misalia.messe.ui.tablet.ExhibitorsDetailRootFragmentTablet;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import com.misalia.messe.widget.MapHallView;
import com.misalia.utils.ColorUtils;
import com.misalia.utils.ExhibitorLogoDbTask;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.misalia.utils.StandExhibitorDbTask;
import com.misalia.widget.MapPreview;
import com.misalia.widget.PopoverWithoutFrame;
import com.misalia.widget.TwoDScrollView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;

/**
 * The fragment is its own listener for the hall view, the plan loader and every clickable view.
 * All of these callbacks share the selection and load state held in the fields below, so they must
 * run on the UI thread.
 */
public class MapHallFragment extends BaseFragment implements MapHallView.ZoomListener, AsyncDataLoader.AsyncDataLoadedListener, MapHallView.HallListener, MapHallView.OnViewLoadedListener, View.OnClickListener {

    /**
     * Popovers for the tapped hall and the tapped stand; both start as GONE and only one is
     * visible at a time.
     */
    private View mHallPopOverView;
    private View mStandPopOverView;

    private TextView mHallTitleText;
    private TextView mHallDetailsText;

    private TextView mStandTitleText;
    private TextView mStandIdText;
    private TextView mStandMoreText;

    private FrameLayout mMapPreviewFrame;
    private MapPreview mMapPreview;
    private TwoDScrollView mMapScrollView;
    private ImageView mZoomView;
    private View switchToBoothView;

    private ActionBar mActionBar;
    
    private MapHallView mMapHallView;
    /**
     * Non-null only while a plan load is pending; onAsyncDataLoaded compares the finished loader
     * against it to ignore outdated loads.
     */
    private AsyncDataLoader mDataLoader;

    /**
     * Exhibitor taken from the application object. It is passed to the map once, after the first
     * plan has been applied, and then cleared.
     */
    private ExhibitorMainData mInitExhibitor;
    private PopoverWithoutFrame mPopover;

    /**
     * The current selections, compared by identity in onStandChanged and onHallChange, so a
     * repeated callback with the same object changes nothing.
     */
    private MapStandData mSelectedStand;
    private HallData mSelectedHall;
    /**
     * Holds the parsed plan only between parsing and handing it to the map view, where it is set
     * back to null.
     */
    private MapHallData mMapData;
    /**
     * The hall currently shown; loadHall and onSwitchToHall replace it.
     */
    private HallData mHallData;
    private ListView mListView;
    private TextView mCloseButton;
    private SlidingUpPanelLayout mSlideUp;
    private ArrayAdapter<HallData> mListAdapter;
    /**
     * True when the current hall has no plan URL; it hides the legend menu group and blocks the
     * icon tint in onCreateOptionsMenu.
     */
    private boolean mHideMapExplanation;
    /**
     * All halls, read once in onCreate; the hall chooser list is built only when this holds more
     * than one entry.
     */
    private ArrayList<HallData> mHallItems;
    private ExhibitorLogoDbTask mExhibitorLogoDbTask;

    @Override
    public void onAsyncDataLoaded(AsyncDataLoader loader, Response response) {
        // If loadHall started a newer load before this one finished, the loaders differ and the
        // response is dropped. Because the newer loader is still pending, the check below then
        // applies nothing.
        if (loader == mDataLoader) {
            mDataLoader = null;
            if (!response.hasError()) {
                try {
                    // A JSON error is only printed, so mMapData stays as it was and the map is not
                    // updated.
                    mMapData = HallMapParser.parseJson(response.getJsonObject(), mHallData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The data is applied only when no load is still pending, so a stale response cannot
        // overwrite the map.
        if (mDataLoader == null) {
            if (mMapData!=null) {
                // Before the plan reaches the view, the hall's X and Y offsets are copied onto it
                // as the ground offset.
                mMapData.setGroundOffset(mHallData.getOffsetX(), mHallData.getOffsetY());
                mMapHallView.setHallData(mMapData, mHallData);
                setTitle(mHallData.getName());

                FairConfiguration config = MesseLeipzigApp.getInstance().getFairConfiguration();
                if(config != null) {
                    if(config.isHallLogosEnabled()) {
                        // This call must come before mMapData is cleared below, because the logo
                        // task is built from the field rather than from its parameter.
                        loadExhibitorLogos(mMapData, mHallData.getIdentifier());
                    }
                }
                mMapData = null;

                // The overview preview is updated only after a successful parse, so it marks the
                // hall whose plan is actually shown.
                mMapPreview.setHallNumber(mHallData.getHallNumber());
                if (mInitExhibitor!=null) {
                    mMapHallView.setExhibitor(mInitExhibitor);
                    mInitExhibitor = null;
                }
            }
            // Runs whenever no load is pending, even after an error, so the progress dialog from
            // loadHall never stays open.
            dismissProgressDialog();
        }
    }


    private void loadExhibitorLogos(MapHallData mapData, String hallIdentifier) {
        // Plans whose logos are already loaded are skipped, so the database task runs at most once
        // per loaded plan.
        if(mapData != null && !mapData.isLogosLoaded()) {
            mExhibitorLogoDbTask = new ExhibitorLogoDbTask(mMapData, hallIdentifier){
                @Override
                protected void onPostExecute(LinkedHashMap<String, List<MapStandData>> standsPerLogos) {
                    // loadLogos receives the stands grouped by logo, and the listener fires once
                    // every logo has been fetched.
                    loadLogos(standsPerLogos, new LogoLoaderListener() {
                        @Override
                        public void onAllLogosLoaded() {
                            // The fragment may have been detached while logos were loading; the
                            // redraw then happens only if it is still added and the map view
                            // exists.
                            if(isAdded() && mMapHallView != null) {
                                mMapHallView.updateView();
                            }
                            dismissProgressDialog();
                        }
                    });
                }
            };
            mExhibitorLogoDbTask.execute();
        }
    }


    public void onChangeZoom(View view) {
        mMapHallView.changeZoom();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every click is tracked by view id before it is dispatched, so untracked views still
        // reach their handler.
        trackClick("MapHallFragment", id);

        if (id == R.id.mapPreview) {
            onSwitchToArea(v);

        } else if (id == R.id.switchToHall || id == R.id.hallPopOver) {
            onSwitchToHall(v);

        } else if (id == R.id.switchToBooth || id == R.id.standPopOver) {
            onSwitchToStand(v);

        } else if (id == R.id.zoomView) {
            onChangeZoom(v);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes that arrive while the fragment is not resumed are ignored.
        if (!isResumed()) return;
        // The legend popover is anchored to the old action bar, so it is closed before the views
        // are rebuilt.
        if(mPopover!=null){
            mPopover.dismiss();
        }
        // Detaching and re-attaching runs onCreateView again, so the layout matching the new
        // configuration is inflated.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hall list is read before onCreateView, which uses its size to decide whether to show
        // the hall chooser.
        mHallItems = getDatabaseManager().selectAllHalls(false);

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With no plan URL, the legend group is left hidden and the icon is not tinted.
        if (!mHideMapExplanation) {
            MenuItem item = menu.findItem(R.id.map_explanation);
            Drawable drawable = item.getIcon();
            FairConfiguration fairConfig = MesseLeipzigApp.getInstance().getFairConfiguration();
            if (fairConfig!=null) {
                int color = Color.parseColor(fairConfig.getTextColor());
                // MULTIPLY scales the icon's pixels by the fair's text colour. Color.parseColor
                // throws IllegalArgumentException if the configured string is not a valid colour.
                drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
            setMenuIdVisibility(R.id.map_group, true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_hall_activity, container, false);
        // A fragment that is not attached gets the bare layout and no listeners or data.
        if (!isAdded()) return view;

        // Tablets use the custom action bar from the layout with a back arrow; phones use the
        // activity title, and their navigation drawer is disabled.
        if (isTablet()) {
            mActionBar = (ActionBar) view.findViewById(R.id.actionBar);
            if(mActionBar != null) {
                mActionBar.setVisibility(View.VISIBLE);
                ActionBar.init(mActionBar, R.string.Hallmap_Menu_Item_Name);
                mActionBar.setLeftImage(R.drawable.ic_ac_back);
                mActionBar.getLeftImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() instanceof TabletActivity) {
                            getActivity().onBackPressed();
                        }
                    }
                });
            }
        }
        else {
            disableNavigationDrawer();
            setTitle(getString(R.string.Hallmap_Menu_Item_Name));
        }

        // The exhibitor and hall to show are passed in through the application object rather than
        // fragment arguments.
        mInitExhibitor = getFairApplication().exhibitor;

        mHallData = getFairApplication().hallData;
        // Without a hall there is nothing to draw, so the whole activity is closed.
        if (mHallData == null) {
            Log.d("MapHallActivity", "no halldata set");
            getActivity().finish();
            return view;
        }

        mMapPreviewFrame = (FrameLayout) view.findViewById(R.id.mapPreviewFrame);
        mMapPreview = (MapPreview) view.findViewById(R.id.mapPreview);
        // Each map-related view is switched to a software layer on API 11 and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mMapPreview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        if (mHallData!=null) {
            mMapPreview.setHallNumber(mHallData.getHallNumber());
        }
        mMapPreview.setTag(R.id.tracking, R.string.Tracking_Click_MapOverview);
        mMapPreview.setOnClickListener(this);

        mMapScrollView = (TwoDScrollView) view.findViewById(R.id.mapScrollView);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mMapScrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mMapHallView = (MapHallView) view.findViewById(R.id.mapHallView);
        mMapHallView.setHallListener(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mMapHallView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mMapHallView.setOnViewLoadedListener(this);
        mMapHallView.setZoomListener(this);
        // Pinch gestures on the scroll view are forwarded to the hall view, which does the
        // zooming.
        mMapScrollView.setOnScaleGestureListener(mMapHallView);

        mZoomView = (ImageView) view.findViewById(R.id.zoomView);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mZoomView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mZoomView.setTag(R.id.tracking, R.string.Tracking_Click_ZoomView);
        mZoomView.setOnClickListener(this);

        mHallPopOverView = view.findViewById(R.id.hallPopOver);
        mHallTitleText = (TextView) view.findViewById(R.id.hallTitleText);
        mHallDetailsText = (TextView) view.findViewById(R.id.hallDetailsText);

        mStandPopOverView = view.findViewById(R.id.standPopOver);
        mStandTitleText = (TextView) view.findViewById(R.id.standTitleText);
        mStandIdText = (TextView) view.findViewById(R.id.standIdText);
        mStandMoreText = (TextView) view.findViewById(R.id.standMoreText);

        // Both popovers stay hidden until onHallChange or onStandChanged shows one.
        mHallPopOverView.setVisibility(View.GONE);
        mStandPopOverView.setVisibility(View.GONE);

        switchToBoothView = view.findViewById(R.id.switchToBooth);
        switchToBoothView.setTag(R.id.tracking, R.string.Tracking_Click_SwitchToBooth);
        switchToBoothView.setOnClickListener(this);
        mStandPopOverView.setTag(R.id.tracking, R.string.Tracking_Click_SwitchToBooth);
        mStandPopOverView.setOnClickListener(this);

        View switchToHallView = view.findViewById(R.id.switchToHall);
        if (switchToHallView != null) {
            switchToHallView.setTag(R.id.tracking, R.string.Tracking_Click_SwitchToHall);
            switchToHallView.setOnClickListener(this);
        }
        mHallPopOverView.setTag(R.id.tracking, R.string.Tracking_Click_SwitchToHall);
        mHallPopOverView.setOnClickListener(this);

        mSlideUp = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
        if (mSlideUp!=null) {
            mSlideUp.setDragView(view.findViewById(R.id.close_SlidingUpPanel));
        }

        // The chooser is filled only when there is more than one hall to pick from.
        if (mHallItems.size() > 1) {
            mListView = (ListView) view.findViewById(R.id.hallList);
            if (mListView != null) {
                mListAdapter = new ArrayAdapter<HallData>(getActivity(), android.R.layout.simple_list_item_1, mHallItems) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View result = super.getView(position, convertView, parent);
                        TextView text = (TextView) result.findViewById(android.R.id.text1);
                        text.setTextColor(Color.parseColor("#333333"));
                        text.setGravity(Gravity.CENTER);
                        return result;
                    }
                };
                mListView.setAdapter(mListAdapter);

                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                        // ArrayAdapter returns the position as the item id, so id is used directly
                        // as an index into mHallItems.
                        HallData data = mHallItems.get((int)id);
                        // Picking the hall already shown does nothing; any other pick becomes both
                        // the selection and the shared application hall, and is then loaded.
                        if (HallData.isEqualIdentifier(mHallData, data)) {
                            return;
                        }
                        mSelectedHall = data;
                        getFairApplication().hallData = data;
                        onSwitchToHall(view);
                    }
                });
            }
        } else if (mSlideUp != null) {
            // with a single hall there is nothing to choose from, so the panel is hidden
            mSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            mSlideUp.setPanelHeight(0);
        }


        mCloseButton = (TextView) view.findViewById(R.id.close_SlidingUpPanel);
        if (mHallData!=null) {
            if (mCloseButton!=null) {
                mCloseButton.setText(mHallData.getName());
            }
        }
        if (mSlideUp!= null) {
            // The arrow on the panel handle points up while collapsed and down while expanded; the
            // other panel states leave it unchanged.
            mSlideUp.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

                public void onPanelCollapsed(View panel) {
                    mCloseButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tab_arrow_up, 0);
                }

                public void onPanelExpanded(View panel) {
                    mCloseButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tab_arrow_down, 0);
                }

                public void onPanelAnchored(View panel) {}
                public void onPanelHidden(View view) {}
                public void onPanelSlide(View view, float arg1) {}
            });
        }

        if (mHallData!=null) {
            // mHallData cannot be null here, because the null case already returned above.
            loadHall(mHallData);
        }

        // The options menu is requested last, after loadHall has set mHideMapExplanation for
        // onCreateOptionsMenu.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onHallChange(HallData hallData) {
        // The identity checks here and in onStandChanged end the mutual calls: selecting in one
        // method clears the other selection, and a clearing call does not clear back.
        if (mSelectedHall == hallData) return;
        mSelectedHall = hallData;

        if (hallData == null) {
            mHallPopOverView.setVisibility(View.GONE);
        }
        else {
            mHallTitleText.setText(hallData.getName());
            mHallDetailsText.setText(hallData.getBranch());
            // The tracking label is the click prefix string followed by the hall name.
            trackClick("MapHallFragment", getString(R.string.Tracking_Click) + hallData.getName());
            mHallPopOverView.setVisibility(View.VISIBLE);
        }
        if (hallData != null) onStandChanged(null, null);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.map_explanation) {
            // The legend popover is anchored to the support action bar view and stored, so
            // onConfigurationChanged can dismiss it.
            View anchor = getActivity().findViewById(android.support.design.R.id.action_bar);
            mPopover = new PopoverWithoutFrame(anchor);
            mPopover.setContentView(R.layout.legend);

            TextView legendFavorite = (TextView)mPopover.getContentView().findViewById(R.id.textLegendFavorite);
            if(legendFavorite != null) {
                // getCompoundDrawables returns left, top, right and bottom in that order, so index
                // 0 is the icon left of the favourite legend text.
                Drawable[] sideImageViewDrawable = legendFavorite.getCompoundDrawables();
                int tintColor = (getResources().getColor(R.color.customFloorplanFavoritBoothFillColor));
                ColorUtils.setTintColor(sideImageViewDrawable[0], tintColor);
            }

            mPopover.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopover.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressUpdate(int progress) {
    }

    @Override
    public void onResume() {
        // The screen name sent for tracking includes the hall name, for example the fragment
        // label, then " - ", then the hall name.
        if (mHallData!=null) {
            trackScreen(getString(R.string.Tracking_MapHallFragment)+" - "+mHallData.getName());
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStandChanged(MapStandData standData, MapExhibitorData exhibitorData) {
        // Tapping the same stand again returns here, so the popover and its database task are not
        // refreshed.
        if (mSelectedStand==standData) return;
        mSelectedStand = standData;

        if (mSelectedStand == null) {
            trackClick("MapHallFragment", R.string.Tracking_Click_BoothNone);
            if (mStandPopOverView != null) mStandPopOverView.setVisibility(View.GONE);
            if (mMapPreviewFrame != null) mMapPreviewFrame.setVisibility(View.VISIBLE);
            mZoomView.setVisibility(View.VISIBLE);
        }
        else {
            // The title falls back in three steps: the name of the tapped exhibitor if it is
            // non-empty, then the stand's main exhibitor name, then a generic stand label.
            if (exhibitorData != null && exhibitorData.getExhibitorName() != null && exhibitorData.getExhibitorName().length() > 0) {
                mStandTitleText.setText(exhibitorData.getExhibitorName());
            } else if (mSelectedStand.getMainExhibitor() != null && mSelectedStand.getMainExhibitor().getExhibitorName() != null && mSelectedStand.getMainExhibitor().getExhibitorName().length() > 0) {
                mStandTitleText.setText(mSelectedStand.getMainExhibitor().getExhibitorName());
            } else {
                mStandTitleText.setText(R.string.Map_CommonStand);
            }

            // The booth button stays hidden until the exhibitor lookup below finishes, and
            // reappears only if exhibitors were found.
            switchToBoothView.setVisibility(View.GONE);
            mStandIdText.setText(mSelectedStand.getMainDescription());
            // Each new selection replaces dbTask, so onSwitchToStand always works with the lookup
            // for the most recently selected stand.
            dbTask = new StandExhibitorDbTask(mSelectedStand) {
                @Override
                protected void onPostExecute(ArrayList<ExhibitorMainData>[] result) {
                    super.onPostExecute(result);
                    switchToBoothView.setVisibility(hasExhibitors() ? View.VISIBLE : View.GONE);
                }
            };
            dbTask.execute();
            // The "more" text is shown when the stand has at least one main or sub exhibitor.
            mStandMoreText.setVisibility(mSelectedStand.getMainExhibitors().size()==0 && mSelectedStand.getSubExhibitors().size()==0 ? View.GONE : View.VISIBLE);

            trackClick("MapHallFragment", getString(R.string.Tracking_Click_Booth) + mSelectedStand.getMainDescription());

            // The overview preview and the zoom button are hidden while the stand popover covers
            // the map.
            mMapPreviewFrame.setVisibility(View.GONE);
            mZoomView.setVisibility(View.GONE);

            mStandPopOverView.setVisibility(View.VISIBLE);

            scrollToStand(mSelectedStand);
        }
        // Selecting a stand also clears the hall selection.
        if (standData != null) onHallChange(null);
    }

    /**
     * Last stand-exhibitor lookup, started in onStandChanged and read by onSwitchToStand.
     */
    private StandExhibitorDbTask dbTask;

    public void onSwitchToArea(View view) {
        // Ignored unless resumed, so a click that arrives during a transition does not trigger
        // navigation.
        if (!isResumed()) return;
        setMenuIdVisibility(R.id.map_group, !mHideMapExplanation);
        if (isTablet()) {
            if (getActivity() instanceof TabletActivity) {
                getActivity().onBackPressed();
            }
        }else {
            showMainFragment(new MapAreaFragment());
        }
    }

    public void onSwitchToHall(View view) {
        // The tapped hall becomes the shown hall. mSelectedHall must be non-null here, because
        // loadHall reads from it.
        mHallData = mSelectedHall;

        mSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        // loadHall must run before onHallChange(null), which sets mSelectedHall to null.
        loadHall(mSelectedHall);


        // this clears the selection
        onHallChange(null);
        // onHallChange(null) does not clear the stand, so the stand selection is cleared here
        // explicitly.
        onStandChanged(null, null);
    }

    public void onSwitchToStand(View view) {
        if (!isResumed()) return;

        // Nothing happens until a stand lookup exists and has found exhibitors.
        if (dbTask != null) {
            if (dbTask.hasExhibitors()) {
                // The selected stand is shared through the application object for the next screen.
                getFairApplication().mapStandData = mSelectedStand;
                setMenuIdVisibility(R.id.map_group, !mHideMapExplanation);

                // Several exhibitors open a list to choose from; otherwise the single exhibitor's
                // details open directly.
                if (dbTask.getExhibitorList().size() > 1) {
                    StandExhibitorFragment standExhibitorFragment = new StandExhibitorFragment(dbTask.getExhibitorList());
                    if (isTablet()) {
                        if (getActivity() instanceof TabletActivity) {
                            TabletActivity activity = (TabletActivity) getActivity();
                            activity.replaceRightFragmentWithBackstack(standExhibitorFragment);
                        }
                    } else {
                        showMainFragment(standExhibitorFragment);
                    }
                } else {
                    if (isTablet()) {
                        if (getActivity() instanceof TabletActivity) {
                            // save selected exhibitor
                            getFairApplication().exhibitor = dbTask.getExhibitor();
                            // show fragment
                            TabletActivity activity = (TabletActivity) getActivity();
                            // The detail fragment is created without arguments; the exhibitor set
                            // just above on the application object is the one it is meant to show.
                            ExhibitorsDetailRootFragmentTablet exhibitorsDetailFragment = new ExhibitorsDetailRootFragmentTablet();
                            activity.replaceRightFragmentWithBackstack(exhibitorsDetailFragment);
                        }
                    } else {
                        showExhibitorDetails(dbTask.getExhibitor());
                    }
                }
            }
        }
    }

    @Override
    public void onViewLoaded(View view) {
        if (mMapHallView==view) {
            // The hall view may report loading before layout, when its width is still 0, and then
            // it is not scrolled.
            if (view.getWidth()>0) {
                if (mSelectedStand!=null) {
                    scrollToStand(mSelectedStand);
                }
                else {
                    Point point = mMapHallView.getHallCenterPos();
                    if (point!=null) {
                        // The scroll offset centres the hall in the viewport. For example, a
                        // centre at (1200, 800) in a 1000 by 600 scroll view gives scrollTo(700,
                        // 500).
                        int x = point.x - mMapScrollView.getWidth()/2;
                        int y = point.y - mMapScrollView.getHeight()/2;
                        mMapScrollView.scrollTo(x, y);
                    }
                }
            }
        }
    }

    @Override
    public void onZoomChanged(boolean isZoomIn) {
    }

    private void loadHall(HallData hallData) {
        // The shown hall is replaced first, so the later callbacks in onAsyncDataLoaded refer to
        // the new hall.
        mHallData = hallData;
        // With no plan URL an empty map is shown at once, the overview preview is hidden and the
        // legend menu is turned off; otherwise both are shown and the plan is loaded asynchronously.
        String url = mHallData.getPlanURL();
        if (!TextUtils.isEmpty(url)) {
            if (mMapPreviewFrame!=null) mMapPreviewFrame.setVisibility(View.VISIBLE);
            mHideMapExplanation = false;
            setMenuIdVisibility(R.id.map_group, !mHideMapExplanation);
            showProgressDialog(R.string.progressHallplan);
            // A new loader replaces any pending one, which makes the older response stale in
            // onAsyncDataLoaded.
            mDataLoader = new AsyncDataLoader(this);
            mDataLoader.execute(RequestFactory.getRequest(url, CacheHandler.DataSourceRule.ValidCacheOrWebservice));
        }
        else {
            // The empty plan is set directly; no loader is started, no progress dialog is shown
            // and no logos are loaded.
            mMapData = new MapHallData();
            mMapHallView.setHallData(mMapData, mHallData);
            setTitle(mHallData.getName());
            if (mMapPreviewFrame!=null) mMapPreviewFrame.setVisibility(View.GONE);
            mHideMapExplanation = true;
            setMenuIdVisibility(R.id.map_group, !mHideMapExplanation);
        }
        // The panel handle always shows the name of the hall just loaded.
        if (mCloseButton!=null) {
            mCloseButton.setText(hallData.getName());
        }
    }

    private void scrollToStand(MapStandData standData) {
        // Only the first polygon of a stand is used, and stands without polygons are not scrolled
        // to.
        if (standData!=null && standData.getPolygons().size()>0) {
            MapPolygonData polyData = standData.getPolygons().get(0);
            Point point = mMapHallView.getPolyCenterPos(polyData);
            int x = point.x - mMapScrollView.getWidth()/2;
            // Horizontally the stand is centred; vertically its centre is placed 230 pixels below
            // the top edge. For example, a centre at (900, 700) in a 1000 pixel wide view gives
            // smoothScrollTo(400, 470).
            int y = point.y - 230;
            mMapScrollView.smoothScrollTo(x, y);
        }
    }
}
