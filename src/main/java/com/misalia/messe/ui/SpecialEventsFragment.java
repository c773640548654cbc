/*
 * Shows a list of special events read from a bundled JSON asset and opens a detail fragment when
 * one is tapped. onCreateView picks a tablet or phone layout and takes the title from the fair
 * configuration. It then parses the asset through loadSpecialEvents and hands the result to the
 * adapter. On tablets a tap shows the details in the right pane, and while the dashboard is active
 * it also replaces the left pane with a new list fragment that carries the tapped position. On
 * phones the details replace the frame container and go on the back stack.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.adapter.SpecialEventsAdapter;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.SpecialEvent;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import com.misalia.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialEventsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Asset file name, which loadSpecialEvents places under a folder named after the fair's API id
     * when that id is not empty.
     */
    private static final String SPECIALS_FILE = "specials.json";

    private SpecialEventsAdapter mAdapter;
    private ListView mList;
    private String title;
    /**
     * Row to preselect on tablets; -1 means none, and onCreateView applies only values of 0 or
     * more.
     */
    private int mTabletItemPosition = -1;
    private ActionBar ab;

    public SpecialEventsFragment() {
        super();
    }

    /**
     * Used when the left pane is rebuilt after a tablet tap, so the tapped row stays highlighted
     * in the new list.
     */
    public SpecialEventsFragment(int itemPosition) {
        mTabletItemPosition = itemPosition;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final FairConfiguration fairConfiguration = MesseLeipzigApp.fromActivity(getActivity()).getFairConfiguration();
        title = fairConfiguration.getMenuTitleSpecials();
        final View view;
        if (isTablet()) {
            view = inflater.inflate(R.layout.exhibitor_news_activity_tablet, container, false);
            ab = (ActionBar) view.findViewById(R.id.actionBar);
            ActionBar.init(ab, title);
            if (!((TabletActivity) getActivity()).isDashboardActive()) {
                ab.showHomeButton(true);
            }
        } else {
            view = inflater.inflate(R.layout.exhibitor_news_activity, container, false);
            ((DashboardActivity) getActivity()).changeTitle(title);
        }
        final TextView header = (TextView) view.findViewById(R.id.headerText);
        header.setText(title);
        mList = (ListView) view.findViewById(R.id.list);
        mList.setOnItemClickListener(this);

        final List<SpecialEvent> specials = loadSpecialEvents(fairConfiguration.getApiFairId());
        mAdapter = new SpecialEventsAdapter(getActivity(), specials);
        mList.setAdapter(mAdapter);

        // Sets both the list's scroll position and the adapter's highlight; for example, position
        // 3 scrolls to row 3 and marks it as selected.
        if (isTablet() && mTabletItemPosition >= 0) {
            mList.setSelection(mTabletItemPosition);
            mAdapter.setSelection(mTabletItemPosition);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showNextAdvertisment();
        trackScreen(getString(R.string.Tracking_SpecialEvent));
    }

    @Override
    public void onDestroy() {
        getFairApplication().event = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Taps that arrive while the fragment is not resumed are ignored, so no transaction is
        // started from a paused fragment.
        if (!isResumed()) {
            return;
        }
        final SpecialEvent special = mAdapter.getItem(position);
        final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        final SpecialEventDetailsFragment fragment = new SpecialEventDetailsFragment(special);
        // Built on every tap but used only on tablets while the dashboard is active.
        final SpecialEventsFragment listFragment = new SpecialEventsFragment(position);
        if (isTablet()) {
            mAdapter.setSelection(position);
            ((TabletActivity) getActivity()).replaceRightFragment(fragment);
            // While the dashboard fills the left pane, the list takes its place beside the
            // details, and the home button is shown.
            if (((TabletActivity) getActivity()).isDashboardActive()) {
                ab.showHomeButton(true);
                ((TabletActivity) getActivity()).replaceLeftFragment(listFragment);
            }
        } else {
            ((DashboardActivity) getActivity()).setMenuIdVisibility(R.id.news_group, false);
            ft.replace(R.id.frame_container, fragment, fragment.getClass().getName());
            // The back stack entry lets Back return from the details to this list.
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    private List<SpecialEvent> loadSpecialEvents(final String apiFairId) {
        final List<SpecialEvent> events = new ArrayList<SpecialEvent>();
        try {
            // For example, an id of "ab" reads "ab/specials.json", while an empty or null id reads
            // "specials.json" from the asset root.
            final String prefix = TextUtils.isEmpty(apiFairId) ? "" : apiFairId + "/";
            final String assetPath = prefix + SPECIALS_FILE;
            final String json = Utils.convertStreamToString(getActivity().getAssets().open(assetPath));
            final JSONObject jsonObject = new JSONObject(json);
            // optString yields an empty string when base_url is absent, but getJSONArray throws if
            // "specials" is missing, and the method then returns an empty list.
            final String baseUrl = jsonObject.optString("base_url");
            final JSONArray specials = jsonObject.getJSONArray("specials");
            for (int i = 0; i < specials.length(); i++) {
                final SpecialEvent special = SpecialEvent.fromJson(specials.optJSONObject(i), baseUrl);
                // Entries for which fromJson returns null are skipped, including non-object
                // entries, for which optJSONObject returns null.
                if (special != null) {
                    events.add(special);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return events;
    }
}
