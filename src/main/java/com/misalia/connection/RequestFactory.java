package com.misalia.connection;

import com.leipzigermesse.therapie.R;
import com.misalia.connection.CacheHandler.DataSourceRule;
import com.misalia.messe.MesseLeipzigApp;

/**
 * Builds the requests of the app. Every address except the configuration file's comes from the
 * active fair configuration; the configuration file's address is a string resource.
 */
public final class RequestFactory {

	private RequestFactory() {
	}

	/**
	 * @param url the configuration file's address, or null for the one the resources give
	 * @param production true for the production endpoint, false for the test one
	 */
	public static Request getConfigRequest(String url, boolean production) {
		if (url == null) {
			url = MesseLeipzigApp.getInstance().getString(production ? R.string.config_url : R.string.config_url_test);
		}
		// Fresh from the web, the last copy when offline.
		return new Request(url, DataSourceRule.Webservice);
	}

	/**
	 * Offline this must fail, so the versions count as unknown.
	 */
	public static Request createGetLastestUpdatesRequest() {
		return new Request(MesseLeipzigApp.getLatestUpdatesURL(), DataSourceRule.WebserviceOnly);
	}

	public static Request createGetCatalogueRequest() {
		return new Request(MesseLeipzigApp.getCatalogueURL(), DataSourceRule.WebserviceOnly);
	}

	public static Request createGetHallsListRequest() {
		return new Request(MesseLeipzigApp.getHallsListURL(), DataSourceRule.Webservice);
	}

	public static Request getAgendaRequest() {
		return new Request(MesseLeipzigApp.getAgendaURL(), DataSourceRule.WebserviceOnly);
	}

	public static Request getCongressRequest() {
		return new Request(MesseLeipzigApp.getCongressURL(), DataSourceRule.WebserviceOnly);
	}

	public static Request getFairNewsRequest() {
		return new Request(MesseLeipzigApp.getNewsURL(), DataSourceRule.Webservice);
	}

	public static Request getExhibitorDetailsRequest(long exhibitorId) {
		return new Request(MesseLeipzigApp.getApiUrl("exhibitors/" + exhibitorId + ".json"), DataSourceRule.Webservice);
	}

	public static Request getProductDetailRequest(long productId) {
		return new Request(MesseLeipzigApp.getApiUrl("products/" + productId + ".json"), DataSourceRule.Webservice);
	}

	/**
	 * A relative URL is resolved against the fair's server, so a raw and a resolved address give
	 * the same cache entry.
	 */
	public static Request getRequest(String url, DataSourceRule rule) {
		return new Request(MesseLeipzigApp.getFairUrl(url), rule);
	}
}
