/*
 * Stores web service response bodies as files under the app cache's UrlCache folder, one file per
 * MD5 key built from URL, header data and form parameters. A file's presence means the response is
 * cached, and its modification time decides freshness for ValidCacheOrWebservice. The constructor
 * trims the folder to about 20 MB, and DataLoader uses the lookup, key and write methods while
 * loading.
 */
package com.misalia.connection;

import android.content.Context;

import com.misalia.utils.Utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Kümmert sich um die Speicherung/Löschung der Servantworten von Webdiensten. Die Daten
 * werden verwaltet über den MD5-Hash von URL + HeaderData + FormParams
 */
public class CacheHandler {
	
	public enum DataSourceType {
		NoSource, Webservice, Cache
	}
	
	/**
	 * As DataLoader.load applies them: CacheOnly reads only the cache; CacheOrWebservice uses any
	 * entry before the web; ValidCacheOrWebservice uses only a same-day entry before the web;
	 * Webservice goes to the web first; every rule but WebserviceOnly falls back to the cache
	 * after a failed web load.
	 */
	public enum DataSourceRule {
		CacheOnly, CacheOrWebservice, ValidCacheOrWebservice, WebserviceOnly, Webservice
	}
	
	private Context mContext = null;
	
	private File cachePath;
	
	public CacheHandler(Context context) {
		mContext = context;
		cachePath = new File(mContext.getCacheDir().getAbsolutePath() + "/UrlCache");
		if (!cachePath.exists()) {
			cachePath.mkdirs();
		} else {
			final HashMap<File, Long> cachedFiles = new HashMap<File, Long>();
			if (cachePath != null) {
				for (File file : cachePath.listFiles()) {
					cachedFiles.put(file, file.lastModified());
				}
			}
			
			// Sorted by last-modified time, descending (newest first).
			ArrayList<File> fileList = new ArrayList<File>(cachedFiles.keySet());
			Collections.sort(fileList, new Comparator<File>() {

				@Override
				public int compare(File obj1, File obj2) {
					return cachedFiles.get(obj2).compareTo(cachedFiles.get(obj1));
				}
			});
			
			// The running total only grows, so once a file pushes it past 20 MB that file and
			// every older one are deleted; newest files of 15 MB, 6 MB and 1 MB keep only the
			// first.
			long fileSize = 0;
			long maxCacheSize = 1024 * 1024 * 20; // Max Size 20MB
			for (File file : fileList) {
				fileSize = fileSize + file.length();
				if (fileSize > maxCacheSize) {
					file.delete();
				}
			}
		}
	}
	
	public void clearCache() {
		File[] files = cachePath.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
	
	/**
	 * Deletes the file named by the response's cache hash, which DataLoader sets when it serves
	 * data from the cache; returns true only if that file existed and was deleted.
	 */
	public boolean clearCache(Response response) {
		boolean result = false;
		String cashHash = response.getCashHash();
		if (cashHash != null) {
			File cashFile = new File(cachePath, cashHash);
			if (cashFile.exists()) {
				result = cashFile.delete();
			}
		}
		
		return result;
	}	
	
	/**
	 * Lines are joined without separators, so line breaks in the stored body are dropped; returns
	 * null if nothing is cached or reading fails.
	 */
	public String getCachedResponse(Request r) {
		if (!isResponseCached(r))
			return null;
		
		FileInputStream fin = null;
		InputStreamReader in = null;
		BufferedReader br = null;
		try {			
			String md5 = getMD5(r);
			
			fin = new FileInputStream(new File(cachePath, md5));
			in = new InputStreamReader(fin);
			br = new BufferedReader(in);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fin);
			close(in);
			close(br);
		}
		
		return null;
	}
	
	/**
	 * Key is the URL, then the header data if non-empty, then each form key followed by its value
	 * in keySet order; URL U, header H and params {a=1} hash the string UHa1.
	 */
	public String getMD5(Request request) {
		String cacheKey = request.getUrlStr();
		String headerData = request.getHeaderData();
		if (headerData != null && headerData.length() > 0)
			cacheKey += headerData;
		for (String k : request.getFormParams().keySet())
			cacheKey += String.format("%s%s", k, request.getFormParams().get(k));
		
		return Utils.md5(cacheKey);
	}
	
	public Date getModificationDate(Request r) {
		if (isResponseCached(r)) {
			File dataFile = new File(cachePath, getMD5(r));
			
			return new Date(dataFile.lastModified());
		}
		
		return null;
	}
	
	/**
	 * Prüft, ob Datensatz gecachet ist und mit dem aktuellen Tag übereinstimmt
	 */
	public boolean isCachedResponseValid(Request r) {
		// Valid means written on the same calendar day in the default time zone, not within 24
		// hours; a file saved at 23:50 is stale ten minutes later.
		if (!isResponseCached(r))
			return false;
		
		Date cachedDate = getModificationDate(r);
		Calendar today = Calendar.getInstance();
		Calendar cachedCal = Calendar.getInstance();
		cachedCal.setTime(cachedDate);
		
		return (cachedCal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& cachedCal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR));
	}
	
	public boolean isResponseCached(Request r) {
		String md5 = getMD5(r);
		File dataFile = new File(cachePath, md5);
		if (dataFile.exists())
			return true;
		else
			return false;
	}
	
	/**
	 * Overwrites any existing entry for the same key; write errors are only printed.
	 */
	public void setCacheResponse(Request r, String response) {
		FileOutputStream fOut = null;
		OutputStreamWriter ow = null;
		try {
			File dataFile = new File(cachePath, getMD5(r));
			dataFile.createNewFile();
			fOut = new FileOutputStream(dataFile);
			ow = new OutputStreamWriter(fOut);
			ow.write(response);
			ow.flush();
			ow.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(ow);
			close(fOut);
		}
	}
	
	private void close(Closeable c) {
		if (c == null)
			return;
		
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
