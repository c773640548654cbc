/*
 * Fetches a request's body either from the CacheHandler or over HttpURLConnection, following the
 * request's DataSourceRule. load fills a Response: it may answer from the cache, then tries the
 * web and caches any 200 body, and finally falls back to the cache. open performs the same HTTP
 * exchange but returns the decoded body stream, recording the status and error text in fields read
 * through getResponseCode and getError. The current connection is kept in a field so cancel can
 * disconnect it.
 */
package com.misalia.connection;

import com.misalia.connection.CacheHandler.DataSourceRule;
import com.misalia.connection.CacheHandler.DataSourceType;
import com.misalia.messe.MesseLeipzigApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Klasse mit der ein Datenobjekt aus dem Web oder dem Cache geladen werden kann
 */
public class DataLoader {
	
	private String errString;

	private int responseCode;
	
	private HttpURLConnection mUrlConnection = null;
	
	/**
	 * Reads the stream to its end and decodes it with the platform default charset; the input
	 * stream is not closed here.
	 */
	public static String convertStreamToString(InputStream is) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		copyStream(is, bo);
		final String str = bo.toString();
		try {
			bo.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	/**
	 * Any exception stops the copy silently, leaving whatever was copied so far.
	 */
	private static void copyStream(InputStream is, OutputStream os) {
		try {
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = is.read(buffer, 0, buffer.length)) != -1) {
				os.write(buffer, 0, length);
			}
		} catch (Exception ex) {
		}
	}
	
	private static String readStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = is.read(buffer, 0, buffer.length)) != -1) {
			bo.write(buffer, 0, length);
		}
		return bo.toString();
	}
	
	/**
	 * Disconnects whichever connection load or open most recently opened; does nothing before the
	 * first one.
	 */
	public void cancel() {
		if (mUrlConnection != null) {
			mUrlConnection.disconnect();
		}
	}
	
	public HttpURLConnection getConnection() {
		return mUrlConnection;
	}
	
	public String getError() {
		return errString;
	}
	
	public int getResponseCode() {
		return responseCode;
	}
	
	public Response load(Request request) {
		return load(request, Response.class);
	}
	
	/**
	 * Builds the result by reflection: the first public constructor is called with the request,
	 * otherwise Class.newInstance is tried; any failure, such as a constructor with other
	 * parameters, falls back to a plain Response. getConstructors has no defined order, so
	 * response classes are safest with a single public constructor taking a Request.
	 */
	@SuppressWarnings("unchecked")
	public Response load(Request request, Class<? extends Response> dataClass) {
		// Leeres Datenobjekt anlegen
		Response result;
		try {
			Constructor<Response>[] constructors = (Constructor<Response>[]) dataClass
					.getConstructors();
			if (constructors.length != 0) {
				result = constructors[0].newInstance(request);
			} else {
				result = dataClass.newInstance();
			}
		} catch (Exception e) {
			result = new Response(request);
			e.printStackTrace();
		}
		
		// Comes from the app singleton and may be null, in which case every cache step is skipped.
		CacheHandler cacheHandler = MesseLeipzigApp.getInstance().getCacheHandler();
		
		// Antwort aus dem Cache lesen bei CacheOnly, CacheOrWebservice oder ValidCacheOrWebservice
		if (cacheHandler != null && (request.getDataSourceRule() == DataSourceRule.CacheOnly || 
				request.getDataSourceRule() == DataSourceRule.CacheOrWebservice || 
				request.getDataSourceRule() == DataSourceRule.ValidCacheOrWebservice)) {
			// Antwort aus dem Cache lesen
			String response = cacheHandler.getCachedResponse(request);
			// Wenn eine Antwort im Cache vorhanden ist
			if (response != null) {
				// Bei DataSourceRule.ValidCacheOrWebservice wird geprüft, ob der Cache vom heutigen Tag stammt
				if (request.getDataSourceRule() == DataSourceRule.ValidCacheOrWebservice
						&& !cacheHandler.isCachedResponseValid(request)) { 
					// Cache veraltet, Daten werden aus dem Web geladen
				} else {
					// A cached body counts as HTTP 200 and carries its cache key so
					// CacheHandler.clearCache(Response) can delete it later.
					result.setData(response);
					result.setCashHash(cacheHandler.getMD5(request));
					result.setHTTPCode(HttpURLConnection.HTTP_OK);
					result.setDataSource(DataSourceType.Cache);
					
					return result;
				}
			}
		}

		// Daten aus dem Web laden
		if (request.getDataSourceRule() == DataSourceRule.CacheOrWebservice
				|| request.getDataSourceRule() == DataSourceRule.ValidCacheOrWebservice
				|| request.getDataSourceRule() == DataSourceRule.Webservice
				|| request.getDataSourceRule() == DataSourceRule.WebserviceOnly) {
			// Every rule but CacheOnly reaches this point, including the cache-first rules when no
			// usable entry was returned above.
			try {
				URL url;				
				// The Content-Type carrying this boundary is stored on the request before any
				// connection opens, and setConnectionProperties runs on every attempt.
				final String boundary = Long.toHexString(System.currentTimeMillis());
				
				// Wenn die Anfrage Formparameter hat
				if (request.hasFormParams()) {					
					request.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				}
				url = new URL(request.getUrlStr());														
				int redirectCount = 0;
				// Follows 301 and 302 itself, reopening a connection to the Location and resending
				// method, properties and body each time. The loop ends at the first non-redirect
				// status or after the fifth redirect; then the connection still holds that fifth
				// redirect response, whose code goes out through the non-200 branch below.
				do {
					if (redirectCount > 0) {
						mUrlConnection.disconnect();
					}
					mUrlConnection = (HttpURLConnection) url.openConnection();
					mUrlConnection.setRequestMethod(request.getMethod());
					request.setConnectionProperties(mUrlConnection);
					mUrlConnection.setUseCaches(false);
					mUrlConnection.setDoInput(true);					
					if (request.getMethod().equals("POST")) {				
						mUrlConnection.setDoOutput(true);
					}					
					// setFollowRedirects is static and applies to every HttpURLConnection created
					// later in the process.
					mUrlConnection.setConnectTimeout(5000);
					mUrlConnection.setReadTimeout(30000);
					mUrlConnection.setInstanceFollowRedirects(true);
					HttpURLConnection.setFollowRedirects(true);
					mUrlConnection.connect();
					// Body is the header data followed by one multipart part per form parameter,
					// each as boundary line, Content-Disposition line, blank line and value, then
					// the closing --boundary-- line.
					if (request.getMethod().equals("POST")) {
						final OutputStream output = mUrlConnection.getOutputStream();
						final PrintWriter writer = new PrintWriter(output, true);		
																		
						writer.write(request.getHeaderData());
	
						// Formparameter in Request übernehmen
						if (request.hasFormParams()) {
							for (String param : request.getFormParams().keySet()) {
								writer.append("--" + boundary).append("\r\n");
								writer.append(String.format("Content-Disposition: form-data; name=\"%s\"", param)).append("\r\n");
								writer.append("\r\n");
								writer.append(request.getFormParams().get(param)).append("\r\n").flush();
							}
							writer.append("--" + boundary + "--").append("\r\n");
						}
	
						writer.flush();
						writer.close();
					}
	
					if (mUrlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || mUrlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
						url = new URL(mUrlConnection.getHeaderField("Location"));
						redirectCount++;
					}
					
					if (redirectCount >= 5 || url == null || (mUrlConnection.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP && mUrlConnection.getResponseCode() != HttpURLConnection.HTTP_MOVED_PERM)) {
						break;
					}
				} while (true);
	
				
				// The error body and status go into the result, but the data source is not set and
				// nothing is cached; the cache fallback below may still replace both with a cached
				// body.
				if (mUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					InputStream is = mUrlConnection.getErrorStream();
					String data = "";
					if (is != null) {					
						data = DataLoader.convertStreamToString(is);
					}
					result.setHTTPCode(mUrlConnection.getResponseCode());
					result.setData(data);
				} else {
					String encoding = mUrlConnection.getContentEncoding();
					InputStream is = null;
					// Inflater(true) reads raw deflate data without a zlib header.
					if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
						is = (new GZIPInputStream(mUrlConnection.getInputStream()));						
					} else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
						is = (new InflaterInputStream(mUrlConnection.getInputStream(),	new Inflater(true)));						
					} else {
						is = mUrlConnection.getInputStream();
					}
					if (is != null) {
						// Response lesen
						String data = DataLoader.readStreamToString(is);
						result.setHTTPCode(mUrlConnection.getResponseCode());
						result.setHeaders(mUrlConnection.getHeaderFields());
						is.close();
						if (data != null) {
							result.setData(data);
							result.setDataSource(DataSourceType.Webservice);
							
							// Response cachen
							if (result.getHTTPCode() == HttpURLConnection.HTTP_OK) {
								if (cacheHandler != null) cacheHandler.setCacheResponse(request, data);
								return result;
							}
						}
					}				
				}
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {				
				if (mUrlConnection != null)
					mUrlConnection.disconnect();
			}
						
		}
		// Die Antwort aus dem Cache lesen
		if (request.getDataSourceRule() != DataSourceRule.WebserviceOnly && cacheHandler != null) {
			String response = cacheHandler.getCachedResponse(request);
			if (response != null) {
				result.setHTTPCode(HttpURLConnection.HTTP_OK);
				result.setDataSource(DataSourceType.Cache);
				result.setData(response);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the live response stream for the caller to read and close; the connection stays open
	 * so cancel can still disconnect it. CacheOnly, a non-200 status or an exception yields null;
	 * after a completed exchange the status is in getResponseCode and any error body in getError.
	 */
	public InputStream open(Request request) {
		if (request.getDataSourceRule() == DataSourceRule.CacheOrWebservice
				|| request.getDataSourceRule() == DataSourceRule.ValidCacheOrWebservice
				|| request.getDataSourceRule() == DataSourceRule.Webservice
				|| request.getDataSourceRule() == DataSourceRule.WebserviceOnly) {
			try {
								
				final String boundary = Long.toHexString(System.currentTimeMillis());
				if (request.hasFormParams()) {
					request.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				}
				URL url = new URL(request.getUrlStr());				
				int redirectCount = 0;
				do {
					if (redirectCount > 0) {
						mUrlConnection.disconnect();
					}
					mUrlConnection = (HttpURLConnection) url.openConnection();
					mUrlConnection.setRequestMethod(request.getMethod());
					request.setConnectionProperties(mUrlConnection);
					mUrlConnection.setUseCaches(false);
					mUrlConnection.setDoInput(true);
					if (request.getMethod().equals("POST")) {
						mUrlConnection.setDoOutput(true);
					}
					mUrlConnection.setConnectTimeout(5000);
					mUrlConnection.setReadTimeout(30000);
					mUrlConnection.setInstanceFollowRedirects(true);
					HttpURLConnection.setFollowRedirects(true);
					mUrlConnection.connect();
					if (request.getMethod().equals("POST")) {
						final OutputStream output = mUrlConnection.getOutputStream();
						final PrintWriter writer = new PrintWriter(output, true);		
																		
						writer.write(request.getHeaderData());
	
						// Formparameter in Request übernehmen
						if (request.hasFormParams()) {
							for (String param : request.getFormParams().keySet()) {
								writer.append("--" + boundary).append("\r\n");
								writer.append(String.format("Content-Disposition: form-data; name=\"%s\"", param)).append("\r\n");
								writer.append("\r\n");
								writer.append(request.getFormParams().get(param)).append("\r\n").flush();
							}
							writer.append("--" + boundary + "--").append("\r\n");
						}
	
						writer.flush();
						writer.close();
					}
	
					if (mUrlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || mUrlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
						url = new URL(mUrlConnection.getHeaderField("Location"));
						redirectCount++;
					}
					
					if (redirectCount >= 5 || url == null || (mUrlConnection.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP && mUrlConnection.getResponseCode() != HttpURLConnection.HTTP_MOVED_PERM)) {
						break;
					}
				} while (true);
	
				responseCode = mUrlConnection.getResponseCode();
				
				if (mUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					final InputStream is = mUrlConnection.getErrorStream();
					errString = "";
					if (is != null) {					
						errString = DataLoader.convertStreamToString(is);
					}					
				} else {
					final String encoding = mUrlConnection.getContentEncoding();
					if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
						return new GZIPInputStream(mUrlConnection.getInputStream());						
					} else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
						return new InflaterInputStream(mUrlConnection.getInputStream(),	new Inflater(true));						
					} else {
						return mUrlConnection.getInputStream();
					}
				}
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
