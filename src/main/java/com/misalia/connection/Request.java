package com.misalia.connection;

import com.misalia.connection.CacheHandler.DataSourceRule;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to a web service: URL, method, headers, raw header data and form params, and the rule
 * whether the answer comes from the cache or the web. URL, header data and form params together
 * form the cache key (CacheHandler.getMD5).
 */
public class Request {

	private final String mUrlStr;

	private final DataSourceRule mDataSourceRule;

	private String mMethod = "GET";

	/**
	 * Written raw before any multipart part of a POST body; never null.
	 */
	private final String mHeaderData = "";

	/**
	 * Insertion order is kept, since it forms both the cache key and the body.
	 */
	private final Map<String, String> mFormParams = new LinkedHashMap<String, String>();

	private final Map<String, String> mRequestProperties = new LinkedHashMap<String, String>();

	public Request(String url, DataSourceRule rule) {
		mUrlStr = url;
		mDataSourceRule = rule;
	}

	public String getUrlStr() {
		return mUrlStr;
	}

	public DataSourceRule getDataSourceRule() {
		return mDataSourceRule;
	}

	public String getMethod() {
		return mMethod;
	}

	/**
	 * "GET" or "POST"; a POST writes header data and form params as body.
	 */
	public void setMethod(String method) {
		mMethod = method;
	}

	public String getHeaderData() {
		return mHeaderData;
	}

	public Map<String, String> getFormParams() {
		return mFormParams;
	}

	public boolean hasFormParams() {
		return !mFormParams.isEmpty();
	}

	public void addFormParam(String name, String value) {
		mFormParams.put(name, value != null ? value : "");
	}

	/**
	 * Unlike URLConnection.addRequestProperty this replaces an earlier value of the same name, so
	 * the multipart boundary set on every load is never appended twice.
	 */
	public void addRequestProperty(String name, String value) {
		mRequestProperties.put(name, value);
	}

	/**
	 * Copies the stored headers onto the connection; called before connect on every redirect.
	 */
	public void setConnectionProperties(HttpURLConnection connection) {
		for (Map.Entry<String, String> property : mRequestProperties.entrySet()) {
			connection.setRequestProperty(property.getKey(), property.getValue());
		}
	}
}
