/*
 * Renders the products one exhibitor offers in one product category as an HTML page inside a
 * WebView. onCreateView takes the selected category and exhibitor from the application object and
 * stops early if either is missing. It then inflates the tablet or phone layout, queries the
 * database for the matching product infos and hands them to showProducts, which builds and loads
 * the markup. onAsyncDataLoaded builds a similar page from the "product_info" object of a server
 * response, also filling mProducts, and then always dismisses the progress dialog. Both paths open
 * with a device-specific HTML prologue from string resources and load the page against the fair
 * server URL, so relative image paths resolve there.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.connection.AsyncDataLoader;
import com.misalia.connection.Response;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.ProductCategoryData;
import com.misalia.messe.model.ProductInfoData;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import com.misalia.utils.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Listens for AsyncDataLoader results so a server response can replace the page built from the
 * database.
 */
public class ExhibitorProductInfoFragment extends BaseFragment implements
		AsyncDataLoader.AsyncDataLoadedListener {

	/**
	 * Filled only by onAsyncDataLoaded, with one entry per key of the "product_info" object,
	 * holding just the identifier and the title.
	 */
	private ArrayList<ProductInfoData> mProducts;

	private ProductCategoryData mProductCategory;

	private ExhibitorMainData mExhibitor;

	private LinearLayout mButtonLayout;

	private WebView mWebView;

	public ExhibitorProductInfoFragment() {
		super();
	}

	@Override
	public void onAsyncDataLoaded(AsyncDataLoader loader, Response response) {

		// On an error no page is built, but the progress dialog is still dismissed below.
		if (!response.hasError()) {
			JSONObject products = response.getJsonObject().optJSONObject(
					"product_info");
			mProducts = new ArrayList<ProductInfoData>();
			StringBuilder html = new StringBuilder();

			if (isTablet()) {
				html.append(getString(R.string.html_start_tablet));
			} else {
				html.append(getString(R.string.html_start_phone));
			}

			// The breadcrumb is the parent path, then the category name after a U+3009 angle
			// bracket, and every "> " separator becomes that bracket too. For example, a parent
			// path "A> B" with the name "C" becomes "A> B 〉C" and then "A〉B 〉C".
			html.append(String
					.format("<b class=\"gray\">%s</b>",
							String.format(
									"%s \u3009%s",
									mProductCategory.getParentPath(),
									mProductCategory.getName()).replace("> ",
									"\u3009")));

			// Each key is a product identifier, and products come out in the JSONObject's own key
			// order.
			Iterator<String> keyit = products.keys();

			while (keyit.hasNext()) {
				String key = keyit.next();
				JSONObject object = products.optJSONObject(key);

				String imgUrl = JSON.getString(object, "img_url");
				String text = JSON.getString(object, "text");
				String title = JSON.getString(object, "title");
				String keyString = String.format("%s", key);

				ProductInfoData product = new ProductInfoData();
				// Keys must be decimal numbers, because Long.valueOf throws NumberFormatException
				// on any other text.
				product.setIdentifier(Long.valueOf(keyString));
				product.setName(title);

				mProducts.add(product);

				// An empty title or image URL leaves out that element, while the text paragraph
				// below is written for every product.
				if (title.length() > 0) {
					html.append(String.format("<b class=\"headline\">%s</b><br/><br/>", title));
				}

				if (imgUrl.length() > 0) {
					html.append(String.format("<div class=\"image\"><img src=\"%s\"></div>", imgUrl));
				}

				html.append(String.format("<p>%s</p></div>", text));
			}

			html.append("</body></html>");
			mWebView.loadDataWithBaseURL(getFairApplication()
					.getFairConfiguration().getServerUrl(), html.toString(),
					"text/html", "UTF-8", null);
			

		}
		// Runs on both success and error, so the dialog never stays open after a response.
		dismissProgressDialog();
		
	}
	

	@Override
	public void onProgressUpdate(int progress) {
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The category is checked before the exhibitor. Either one missing restarts the fair,
		// finishes the host activity and returns null, so no view is created.
		mProductCategory = getFairApplication().productCategory;

		if (mProductCategory == null) {
			Log.e("ExhibitorProductInfoActivity", "no product category set");
			restartFair();
			getActivity().finish();
			return null;
		}

		mExhibitor = getFairApplication().exhibitor;

		if (mExhibitor == null) {
			Log.e("ExhibitorProductInfoActivity", "no exhibitor set");
			restartFair();
			getActivity().finish();
			return null;
		}
		
		View rootV;
		
		// Only the tablet layout has its own ActionBar. Its left image acts as a back button and
		// casts the host to TabletActivity.
		if (isTablet()) {
			rootV = inflater.inflate(R.layout.exhibitor_product_detail_activity_tablet, container, false);
			
			ActionBar actionBar = (ActionBar)rootV.findViewById(R.id.actionBar);
			ActionBar.init(actionBar, R.string.Exhibitor_Products);
			actionBar.setLeftImage(R.drawable.ic_ac_back);
			actionBar.getLeftImageView().setOnClickListener(new View.OnClickListener() {							
				public void onClick(View v) {
					((TabletActivity)getActivity()).onBackPressed();
				}
			});
		} else {
			rootV = inflater.inflate(R.layout.exhibitor_product_detail_activity, container, false);
		}

		this.mButtonLayout = (LinearLayout) rootV.findViewById(R.id.btnLayout);
		// The button row in the shared layout is hidden on this screen.
		mButtonLayout.setVisibility(View.GONE);

		TextView heading = (TextView) rootV.findViewById(R.id.headerText);
		heading.setText(mExhibitor.getName());

		mWebView = (WebView) rootV.findViewById(R.id.webView);

		SearchCriteria criteria = new SearchCriteria();
		// Both values are non-null here because of the early returns above.
		if (mExhibitor != null && mProductCategory != null) {
			criteria.setExhibitorIdentifier(mExhibitor.getIdentifier());
			criteria.setProductCategory(mProductCategory);
			criteria.setSearchType(SearchCriteria.TYPE_PRODUCTS);
			Collection<ProductInfoData> products = this.getDatabaseManager()
					.selectProductInfos(criteria).values();
			showProducts(products);
		}
		
		return rootV;
		
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Covers the case where onCreateView stopped early and left the exhibitor unset.
        if (mExhibitor == null) return;
        
        this.trackScreen(getString(R.string.Tracking_ProductInfoFragment) + " - " + this.mExhibitor.getName());
    }


	/**
	 * Writes only each product's name and thumbnail, without body text. The breadcrumb is followed
	 * by two line breaks, unlike the response-based page.
	 */
	private void showProducts(Collection<ProductInfoData> products) {

		StringBuilder html = new StringBuilder();

		if (isTablet()) {
			html.append(getString(R.string.html_start_tablet));
		} else {
			html.append(getString(R.string.html_start_phone));
		}

		html.append(String.format("<b class=\"gray\">%s</b></br></br>",
				String.format(
						"%s \u3009%s",
						mProductCategory.getParentPath(),
						mProductCategory.getName()).replace("> ",
						"\u3009")));

		for (ProductInfoData product : products) {

			String image = product.getThumbnailUrl();
			String productName = product.getName();

			if (productName != null && productName.length() > 0) {
				html.append(String.format(
						"<b class=\"headline\">%s</b><br/><br/>", productName));
			}

			if (image != null  && image.length() > 0) {
				html.append(String.format(
						"<div class=\"image\"><img src=\"%s\"></div>", image));
			}

		}

		html.append("</body></html>");
		mWebView.loadDataWithBaseURL(getFairApplication()
				.getFairConfiguration().getServerUrl(), html.toString(),
				"text/html", "UTF-8", null);
		
	}

}
