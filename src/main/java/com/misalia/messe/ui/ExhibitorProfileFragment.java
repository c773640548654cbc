/*
 * Shows an exhibitor's company profile and business figures as an HTML page in a WebView, or an
 * empty-state panel when the profile is incomplete. All the work happens in onCreateView. It reads
 * the exhibitor from the application object and copies six business values into fields. It then
 * builds an inline stylesheet with colors from resources, appends the profile title, image and
 * text, and adds one table row per non-empty business value. Finally it chooses between loading
 * the page and showing the empty panel. Throughout, a value equal to the literal text "null" is
 * treated like a real null.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.utils.ColorUtils;

public class ExhibitorProfileFragment extends BaseFragment {

	private ExhibitorMainData mExhibitor;

	private WebView mWebView;

	private TextView header;

	/**
	 * These stay null when the exhibitor has no profile, and a null here later selects the empty
	 * panel.
	 */
	private String img;

	private String text;

	private String title;

	private View mEmptyProfil;

	private TextView mEmptyText;

	/**
	 * All six remain null unless the exhibitor carries business data.
	 */
	private String employeeCount = null;
	private String salesVolume = null;
	private String export = null;
	private String foundation = null;
	private String businessAreas = null;
	private String targetGroups = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View rootV = inflater.inflate(R.layout.exhibitor_profile_activity, container, false);

		mExhibitor = getFairApplication().exhibitor;

		// Unlike the product fragment, this returns the inflated view rather than null after
		// finishing the activity.
		if(mExhibitor == null) {
			restartFair();
			Log.e("ExhibitorNewsDetailsActivity", "no exhibitor set");
			getActivity().finish();
			return rootV;
		}

		this.mEmptyProfil = rootV.findViewById(R.id.profileContainerEmpty);
		mEmptyProfil.setVisibility(View.GONE);
		mWebView = (WebView) rootV.findViewById(R.id.webView);
		header = (TextView) rootV.findViewById(R.id.headerText);
		header.setText(getString(R.string.Exhibitors_Fragment_About_Us));

		
		if(mExhibitor.getBusinessData() != null) {
			employeeCount = mExhibitor.getBusinessData().employeeCount;
			salesVolume = mExhibitor.getBusinessData().salesVolume;
			export = mExhibitor.getBusinessData().export;
			foundation = mExhibitor.getBusinessData().foundation;
			businessAreas = mExhibitor.getBusinessData().businessAreas;
			targetGroups = mExhibitor.getBusinessData().targetGroups;
		}

		StringBuilder html = new StringBuilder();

		html.append("<html><head><style media='screen' type='text/css'>\n");
		
		// Text and highlight colors come from color resources, turned into CSS color strings by
		// ColorUtils.getRGBString.
		html.append(String.format(
				"body {font-family:Helvetica,arial; font-size:13px; font-weight:800; marginheight=0; marginwidth=0; color:%s; }", 
				ColorUtils.getRGBString(getResources().getColor(R.color.cell_text))));
		
		html.append(String.format("b.blue {color:%s; }", 
				ColorUtils.getRGBString(getResources().getColor(R.color.text_blue))));
		
		html.append(".companyDataTableHeader {padding:5px 10px; background-image: -webkit-gradient(linear, left top, left bottom, color-stop(0.00, #505155), color-stop(1.0, #2d2d2d));\n" + 
				"	border-top:1px solid #2b2b2b; border-bottom:1px solid #cfcece; color:#ffffff; font-family:Helvetica, sans-serif; font-size:12px; font-weight:bold; text-shadow: 0px -1px 0 #212123;}\n");
		
		html.append("table.companyDataTable tr {background-image: -webkit-gradient(linear, left top, left bottom, color-stop(0.00, #ffffff), color-stop(0.01, #ffffff), color-stop(0.01, #f7fafa), color-stop(1.0, #edeff0));\n" + 
				"	color:#333333; font-family:Helvetica, sans-serif; font-size:13px; font-weight:bold; text-shadow: 0px 1px 0 #ffffff;}\n");
		
		html.append("table.companyDataTable td {padding:10px 10px; border-bottom:1px solid #cfcece; vertical-align:top;}\n");
		
		html.append("table.companyDataTable td:first-child {border-right:1px solid #cfcece;}\n");

		html.append("</style></head><body>\n<div style=\"padding:5;\">");

		ExhibitorMainData.Profile profile = mExhibitor.getProfile();
		if (profile != null) {
			 img = profile.image;
			 text = profile.text;
			 title = profile.title;
			// A part is written only when it is non-empty and not the text "null".
			if(title.length() > 0 && !title.equals("null")){
				html.append(String.format("<b class=\"blue\">%s</b><br/><br/>\n", title));
			}

			if(img.length() > 0 && !img.equals("null")){
				// In String.format, "%%" yields a literal percent sign, so the CSS reads
				// max-width:100%.
				html.append(String.format("<div style=\"text-align:center; max-width:100%%;\"><img src=\"%s\" style=\"max-width:100%%;\"></div><br/>\n", img));
			}
			
			if(text.length() > 0 && !text.equals("null")){
				html.append(String.format("%s<br/>\n", text));
			}

		}
		html.append("</div>\n");
		
		// The business table is written only when some value is present and non-empty. Inside it,
		// each row appears only for a non-empty value, paired with its localized label.
		if((employeeCount != null || salesVolume != null || export != null || foundation != null || businessAreas != null || targetGroups != null) && 
				(employeeCount.length() > 0 || salesVolume.length() > 0 || export.length() > 0 || foundation.length() > 0 || businessAreas.length() > 0 || targetGroups.length() > 0)) {
			html.append(String.format("<div class=\"companyDataTableHeader\">%s</div>\n<table width=\"100%%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"companyDataTable\">\n", getString(R.string.Exhibitor_BusinessData)));
			if(employeeCount.length() > 0) {
				html.append(String.format("<tr><td>%s</td><td>%s</td></tr>\n", getString(R.string.Exhibitor_EmployerCnt), employeeCount));
			}
			if(salesVolume.length() > 0) {
				html.append(String.format("<tr><td>%s</td><td>%s</td></tr>\n", getString(R.string.Exhibitor_SalesVol), salesVolume));
			}
			if(export.length() > 0) {
				html.append(String.format("<tr><td>%s</td><td>%s</td></tr>\n", getString(R.string.Exhibitor_Export), export));
			}
			if(foundation.length() > 0) {
				html.append(String.format("<tr><td>%s</td><td>%s</td></tr>\n", getString(R.string.Exhibitor_Foundation), foundation));
			}
			if(businessAreas.length() > 0) {
				html.append(String.format("<tr><td>%s</td><td>%s</td></tr>\n", getString(R.string.Exhibitor_BusinessAreas), businessAreas));
			}
			if(targetGroups.length() > 0) {
				html.append(String.format("<tr><td>%s</td><td>%s</td></tr>\n", getString(R.string.Exhibitor_TargetGroups), targetGroups));
			}
			html.append("</table>\n");
		}

		html.append("</body></html>");

		// The empty panel is chosen when any of image, title or text is null or "null", even if
		// business data would fill the table. Empty strings do not trigger it.
		if (img == null || title == null || text == null || img.equals("null") || title.equals("null")
				|| text.equals("null")) {
			header.setVisibility(View.GONE);
			mWebView.setVisibility(View.GONE);
			mEmptyProfil.setVisibility(View.VISIBLE);
			mEmptyText = (TextView) mEmptyProfil
					.findViewById(R.id.emptyText);
			mEmptyText.setText(R.string.ExhibitorProfile);

		} else {
			// The server URL serves as the base, so relative image sources resolve against the
			// fair server.
			mWebView.loadDataWithBaseURL(getFairApplication()
					.getFairConfiguration().getServerUrl(), html.toString(),
					"text/html", "UTF-8", null);
		}
		
		return rootV;

	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Covers the case where onCreateView stopped early without an exhibitor.
        if (mExhibitor == null) return;
        
        this.trackScreen(getString(R.string.Tracking_ExhibitorDetail_ProfileGroup) + " - " + this.mExhibitor.getName());
    }

	
}
