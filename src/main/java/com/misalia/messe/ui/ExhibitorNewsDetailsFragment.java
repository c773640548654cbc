/*
 * Renders one exhibitor news item as HTML in a WebView. Both the news item and the exhibitor come
 * from the shared fair state. The news item is put there by ExhibitorNewsFragment's tap handler
 * before this fragment is shown. If either one is missing, the fair restarts, the activity
 * finishes and no view is returned. The page is a device-specific HTML opening from string
 * resources, then the formatted date, an optional headline and image, and the news text. It is
 * loaded with the server URL as base, so relative links resolve against that server.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.NewsData;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import com.misalia.utils.DateTime;

import java.text.DateFormat;
import java.util.Date;

public class ExhibitorNewsDetailsFragment extends BaseFragment
{

    private NewsData mNewsData;
    private ExhibitorMainData mExhibitor;
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mNewsData = getFairApplication().newsData;
        if (mNewsData == null)
        {
            restartFair();
            getActivity().finish();
            Log.e("ExhibitorNewsDetailsActivity", "no news set");
            return null;
        }
        mExhibitor = getFairApplication().exhibitor;
        if (mExhibitor == null)
        {
            restartFair();
            getActivity().finish();
            Log.e("ExhibitorNewsDetailsActivity", "no exhibitor set");
            return null;
        }
        // Tracking happens here in onCreateView rather than onResume; the label is group,
        // exhibitor name and news title joined by " - ".
        trackScreen(getString(R.string.Tracking_ExhibitorDetail_NewsGroup) + " - " + mExhibitor.getName() + " - " + mNewsData.getTitle());

        View view = null;
        if (isTablet())
        {
            view = inflater.inflate(R.layout.exhibitor_news_detail_activity_tablet, container, false);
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
            view = inflater.inflate(R.layout.exhibitor_news_detail_activity, container, false);
            ((DashboardActivity) getActivity()).changeTitle(getString(R.string.Exhibitor_News));
        }

        TextView name = (TextView) view.findViewById(R.id.headerText);
        name.setText(mExhibitor.getName());
        mWebView = (WebView) view.findViewById(R.id.webView);
        String imgUrl = mNewsData.getImgUrl();
        String newsText = mNewsData.getText();
        String title = mNewsData.getTitle();
        // Without this, String.format would print the word "null" into the final paragraph.
        if (newsText == null)
        {
            newsText = "";
        }
        Date date = mNewsData.getDate();
        DateFormat dformat = DateTime.getDateFormat(2);

        StringBuilder html = new StringBuilder();
        if (isTablet())
        {
            html.append(getString(R.string.html_start_tablet));
        } else
        {
            html.append(getString(R.string.html_start_phone));
        }
        html.append(String.format("<b class=\"gray\">%s</b><br/>", dformat.format(date)));
        // An empty title skips the headline; the title is HTML-encoded so its characters show as
        // text.
        if (title.length() > 0)
        {
            html.append(String.format("<b class=\"headline\">%s</b><br/><br/>", TextUtils.htmlEncode(title)));
        }
        // The image block appears only for a non-empty URL, encoded so quotes cannot end the src
        // attribute.
        if (imgUrl.length() > 0)
        {
            html.append(String.format("<div class=\"image\"><img src=\"%s\"></div>", TextUtils.htmlEncode(imgUrl)));
        }
        // The news text is inserted as is, so any markup it contains is rendered, and the body and
        // html tags are closed here.
        html.append(String.format("<p>%s<p/></body></html>", newsText));
        // With the server URL as base, relative image or link paths in the news HTML resolve
        // against the fair server; content is declared as UTF-8 HTML.
        mWebView.loadDataWithBaseURL(getFairApplication().getFairConfiguration().getServerUrl(),
                html.toString(), "text/html", "UTF-8", null);
        return view;
    }
}
