/*
 * Shows the downloads of the exhibitor held in the app-wide fair state and opens a chosen one as a
 * PDF. onCreate reads the shared exhibitor, and if there is none it restarts the fair and finishes
 * the host activity. onCreateView picks a tablet or phone layout, writes the exhibitor name into
 * the header and fills the list through loadPdfData. loadPdfData parses the exhibitor's download
 * JSON into sorted DownloadData rows. onAsyncDataLoaded builds the same rows from an
 * "exh_downloads" array in a loader response. A tap stores the row in the shared downloadData
 * field and runs a DownloadManager, and onDestroy clears that field again.
 */
package com.misalia.messe.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.leipzigermesse.therapie.R;
import com.misalia.connection.AsyncDataLoader;
import com.misalia.connection.AsyncJsonLoader;
import com.misalia.connection.Response;
import com.misalia.messe.adapter.DownloadAdapter;
import com.misalia.messe.manager.DownloadManager;
import com.misalia.messe.manager.NetworkManager;
import com.misalia.messe.model.DownloadData;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ExhibitorDownloadFragment extends BaseFragment implements
        AdapterView.OnItemClickListener,
        AsyncDataLoader.AsyncDataLoadedListener
{

    private ListView mList;
    /**
     * Download rows backing the list, rebuilt from scratch each time JSON is parsed and sorted
     * before use.
     */
    private ArrayList<DownloadData> mPdfs;
    private ExhibitorMainData mExhibitor;
    /**
     * Set to null once a loader response has been handled.
     */
    private AsyncJsonLoader mLoader;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When no exhibitor is in the shared state, this screen has nothing to show, so the fair
        // is restarted and the host activity finished.
        mExhibitor = getFairApplication().exhibitor;
        if (mExhibitor == null)
        {
            restartFair();
            getActivity().finish();
            Log.e("ExhibitorWordmarkActivity", "no exhibitor set");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;
        if (isTablet())
        {
            view = inflater.inflate(R.layout.exhibitor_download_activity_tablet, container, false);
            ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar);
            ActionBar.init(actionBar, R.string.Exhibitor_Pdf);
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
            view = inflater.inflate(R.layout.exhibitor_download_activity, container, false);
            ((DashboardActivity) getActivity()).changeTitle(getActivity().getString(R.string.Exhibitor_Pdf));
            ((DashboardActivity) getActivity()).disableNavigationDrawer();
        }

        // onCreate may already have found no exhibitor and finished the activity; returning the
        // bare view here keeps the code below from reading the null exhibitor.
        if (mExhibitor == null)
        {
            return view;
        }
        TextView name = (TextView) view.findViewById(R.id.headerText);
        name.setText(mExhibitor.getName());
        mList = (ListView) view.findViewById(R.id.list);
        mList.setOnItemClickListener(this);
        // The dialog is dismissed again at the end of loadPdfData, which parses in-memory data on
        // this same call.
        showProgressDialog();
        loadPdfData();
        return view;
    }


    @Override
    public void onDestroy()
    {
        // Clears the download chosen in onItemClick so it does not outlive this screen.
        getFairApplication().downloadData = null;
        super.onDestroy();
    }

    @Override
    public void onAsyncDataLoaded(AsyncDataLoader loader, Response response)
    {
        // On an error the list keeps its current adapter; the loader reference is still cleared
        // and the dialog dismissed.
        if (!response.hasError())
        {
            JSONArray jsonDownloads = response.getJsonObject().optJSONArray("exh_downloads");

            mPdfs = new ArrayList<DownloadData>();
            for (int i = 0; i < jsonDownloads.length(); i++)
            {
                // An entry that fails to parse is printed and skipped, so five JSON entries with
                // one bad one give four rows.
                try
                {
                    mPdfs.add(new DownloadData(jsonDownloads.getJSONObject(i)));
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            // Orders rows by DownloadData's own compareTo.
            Collections.sort(mPdfs);
            DownloadAdapter downloadAdapter = new DownloadAdapter(getActivity(), mPdfs);
            mList.setAdapter(downloadAdapter);
        }

        mLoader = null;
        dismissProgressDialog();
    }

    @Override
    public void onProgressUpdate(int progress)
    {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
    {
        // The row comes from the adapter, so the position refers to the sorted order.
        DownloadData dData = (DownloadData) parent.getAdapter().getItem(position);
        // Kept app-wide so other code can reach the selected download; onDestroy resets it.
        getFairApplication().downloadData = dData;
        Context appContext = getActivity().getApplicationContext();
        // The viewer check runs before the network check; either failure shows its own toast and
        // no download starts.
        if (checkIntent("pdf", appContext))
        {
            if (NetworkManager.hasNetworkConnection())
            {
                showProgressDialog();
                DownloadManager dManager = new DownloadManager(getFairApplication().getFairConfiguration().getServerUrl(), dData, "pdf", getActivity().getApplicationContext());
                dManager.execute();
                dismissProgressDialog();
            } else Toast.makeText(getActivity().getApplicationContext(), R.string.NoConnection, Toast.LENGTH_SHORT).show();
        } else Toast.makeText(getActivity().getApplicationContext(), R.string.NoPdfViewer, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds an ACTION_VIEW intent with MIME type "application/" plus type, so "pdf" gives
     * "application/pdf", and returns true when the package manager finds at least one
     * default-category activity for it.
     */
    private boolean checkIntent(String type, Context context)
    {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("application/" + type);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mExhibitor != null)
        {
            // Tracking label is the PDF group string, " - ", then the exhibitor name; skipped when
            // no exhibitor was found.
            trackScreen(getString(R.string.Tracking_ExhibitorDetail_PdfGroup) + " - " + mExhibitor.getName());
        }

    }

    private void loadPdfData()
    {
        // Reads the download array already held by the exhibitor, so no request is made here; bad
        // entries are skipped as in onAsyncDataLoaded.
        JSONArray jsonDownloads = mExhibitor.getDownloads();

        mPdfs = new ArrayList<DownloadData>();
        for (int i = 0; i < jsonDownloads.length(); i++)
        {
            try
            {
                mPdfs.add(new DownloadData(jsonDownloads.getJSONObject(i)));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        Collections.sort(mPdfs);
        DownloadAdapter downloadAdapter = new DownloadAdapter(getActivity(), mPdfs);
        mList.setAdapter(downloadAdapter);
        dismissProgressDialog();
    }
}
