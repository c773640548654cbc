/*
 * Lists the current exhibitor's news sorted by NewsData's ordering and opens a chosen item in
 * ExhibitorNewsDetailsFragment. onCreateView reads the exhibitor from the shared fair state, and
 * loadNewsData parses its news JSON into NewsData rows for a NewsAdapter. onAsyncDataLoaded does
 * the same with an "exh_news" array from a loader response. A tap stores the item in the shared
 * newsData field, which the details fragment reads when it builds its view, and onDestroy clears
 * that field.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.connection.AsyncDataLoader;
import com.misalia.connection.AsyncJsonLoader;
import com.misalia.connection.Response;
import com.misalia.messe.adapter.NewsAdapter;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.NewsData;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class ExhibitorNewsFragment extends BaseFragment implements AdapterView.OnItemClickListener,
                                                                   AsyncDataLoader.AsyncDataLoadedListener
{

    private ListView mList;
    /**
     * News rows backing the list, rebuilt on each parse.
     */
    private ArrayList<NewsData> mNews;
    private ExhibitorMainData mExhibitor;
    /**
     * Set to null once a loader response has been handled.
     */
    private AsyncJsonLoader mLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mExhibitor = getFairApplication().exhibitor;
        // A missing exhibitor means no view is returned; mExhibitor stays null, so onResume skips
        // tracking.
        if (mExhibitor == null)
        {
            restartFair();
            Log.e("ExhibitorWordmarkActivity", "no exhibitor set");
            getActivity().finish();
            return null;
        }

        View view = null;
        if (isTablet())
        {
            view = inflater.inflate(R.layout.exhibitor_news_activity_tablet, container, false);
            ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar);
            ActionBar.init(actionBar, R.string.Exhibitor_News);
            actionBar.setLeftImage(R.drawable.ic_ac_back);
            actionBar.getLeftImageView().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((TabletActivity) getActivity()).backPress();
                }
            });
        } else
        {
            view = inflater.inflate(R.layout.exhibitor_news_activity, container, false);
            ((DashboardActivity) getActivity()).changeTitle(getString(R.string.Exhibitor_News));
        }

        TextView name = (TextView) view.findViewById(R.id.headerText);
        name.setText(mExhibitor.getName());
        mList = (ListView) view.findViewById(R.id.list);
        mList.setOnItemClickListener(this);
        // The dialog is dismissed at the end of loadNewsData, which parses in-memory data on this
        // same call.
        showProgressDialog();
        loadNewsData();
        return view;
    }

    @Override
    public void onDestroy()
    {
        // Clears the item handed to the details screen in onItemClick.
        getFairApplication().newsData = null;
        super.onDestroy();
    }

    @Override
    public void onAsyncDataLoaded(AsyncDataLoader loader, Response response)
    {
        // On an error the current adapter stays; the loader reference is still cleared and the
        // dialog dismissed.
        if (!response.hasError())
        {
            JSONArray jsonNews = response.getJsonObject().optJSONArray("exh_news");

            mNews = new ArrayList<NewsData>();
            for (int i = 0; i < jsonNews.length(); i++)
            {
                // A news entry that fails to parse is printed and skipped, so the list can be
                // shorter than the JSON array.
                try
                {
                    mNews.add(new NewsData(jsonNews.getJSONObject(i)));
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            Collections.sort(mNews);
            NewsAdapter mNewsAdapter = new NewsAdapter(getActivity(), mNews);
            mList.setAdapter(mNewsAdapter);
        }

        mLoader = null;
        dismissProgressDialog();
    }


    @Override
    public void onProgressUpdate(int progress)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mExhibitor == null) return;
        trackScreen(getString(R.string.Tracking_ExhibitorDetail_NewsGroup) + " - " + mExhibitor.getName());

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
    {
        // Taps on a screen that is not resumed are ignored, so no transaction is committed after
        // the state may have been saved.
        if(!isResumed())return;
        NewsData nData = (NewsData) parent.getAdapter().getItem(position);
        // This must be set before the commit, because the details fragment reads it in
        // onCreateView and restarts the fair if it is null.
        getFairApplication().newsData = nData;

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Created with no argument; unlike the events details screen, its data travels only
        // through the shared newsData field.
        ExhibitorNewsDetailsFragment detailsFragment = new ExhibitorNewsDetailsFragment();
        if (isTablet())
        {
            fragmentTransaction.replace(R.id.rightContainer, detailsFragment, detailsFragment
                    .getClass()
                    .getName());
        } else
        {
            fragmentTransaction.replace(R.id.frame_container, detailsFragment, detailsFragment
                    .getClass()
                    .getName());
        }
        // The back stack entry lets Back return to this list.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    private void loadNewsData()
    {
        // Uses the news array already held by the exhibitor, so no request is made here.
        JSONArray jsonNews = mExhibitor.getNews();

        mNews = new ArrayList<NewsData>();
        for (int i = 0; i < jsonNews.length(); i++)
        {
            try
            {
                mNews.add(new NewsData(jsonNews.getJSONObject(i)));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Orders rows by NewsData's own compareTo.
        Collections.sort(mNews);
        NewsAdapter mNewsAdapter = new NewsAdapter(getActivity(), mNews);
        mList.setAdapter(mNewsAdapter);
        dismissProgressDialog();
    }
}
