package com.misalia.connection;

import com.misalia.connection.CacheHandler.DataSourceType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The answer to a Request as DataLoader fills it in. Keep the constructor taking a Request the
 * only public one, here and in subclasses: DataLoader builds them with getConstructors()[0].
 */
public class Response {

	private final Request mRequest;

	/**
	 * Raw body: null when nothing arrived, "" for an error without a body.
	 */
	private String mData;

	/**
	 * Not 200 until a reply arrived; subclasses store their own negative codes here.
	 */
	private int mHTTPCode = -1;

	private Map<String, List<String>> mHeaders;

	private DataSourceType mDataSource = DataSourceType.NoSource;

	/**
	 * Name of the cache file the data came from (CacheHandler.getMD5).
	 */
	private String mCashHash;

	private JSONObject mJsonObject;

	private JSONArray mJsonArray;

	public Response(Request request) {
		mRequest = request;
	}

	public Request getRequest() {
		return mRequest;
	}

	public String getData() {
		return mData;
	}

	/**
	 * DataLoader may set data twice (error body, then the cache fallback), so parsed JSON is
	 * dropped with it.
	 */
	public void setData(String data) {
		mData = data;
		mJsonObject = null;
		mJsonArray = null;
	}

	public int getHTTPCode() {
		return mHTTPCode;
	}

	public void setHTTPCode(int code) {
		mHTTPCode = code;
	}

	public boolean hasError() {
		return mHTTPCode != 200 || mData == null;
	}

	public Map<String, List<String>> getHeaders() {
		return mHeaders;
	}

	public void setHeaders(Map<String, List<String>> headers) {
		mHeaders = headers;
	}

	public DataSourceType getDataSource() {
		return mDataSource;
	}

	public void setDataSource(DataSourceType dataSource) {
		mDataSource = dataSource;
	}

	public String getCashHash() {
		return mCashHash;
	}

	public void setCashHash(String cashHash) {
		mCashHash = cashHash;
	}

	/**
	 * Parsed once and kept; null when the data is missing or not a JSON object.
	 */
	public JSONObject getJsonObject() {
		if (mJsonObject == null && mData != null) {
			try {
				mJsonObject = new JSONObject(mData);
			} catch (JSONException e) {
				return null;
			}
		}
		return mJsonObject;
	}

	/**
	 * Parsed once and kept; null when the data is missing or not a JSON array.
	 */
	public JSONArray getJSONArray() {
		if (mJsonArray == null && mData != null) {
			try {
				mJsonArray = new JSONArray(mData);
			} catch (JSONException e) {
				return null;
			}
		}
		return mJsonArray;
	}
}
