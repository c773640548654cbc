package com.misalia.messe.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.misalia.messe.MesseLeipzigApp;

public class NetworkManager {

	/**
	 * Returns whether internet / network requests are possible with current 
	 * connection state of device
	 */
	public static boolean hasNetworkConnection() {
		// True while a network is connected or still connecting. Returns false when there is no
		// active network.
		Context context = MesseLeipzigApp.getInstance();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return (info != null && info.isConnectedOrConnecting());
	}
}
