/*
 * Loads like AsyncJsonLoader, then publishes progress 35, 70 and 105 with a 100 ms sleep after
 * each, adding about 300 ms; its empty onProgressUpdate keeps these values from the listener.
 */
package com.misalia.connection;

import android.os.SystemClock;

public class ConfigLoader extends AsyncDataLoader {

	private int progress_status = 0;
	
	public ConfigLoader(AsyncDataLoadedListener listener) {
		super(listener);
	}

	@Override
	protected Response doInBackground(Request... params) {
		Response response = super.doInBackground(params);
		response.getJsonObject();
		
		// Enforces a minimum loading time in steps of 35 percent
		while (progress_status < 100) {
			progress_status += 35;
			publishProgress(progress_status);
		   SystemClock.sleep(100);
        }
		
		return response;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
	}
}
