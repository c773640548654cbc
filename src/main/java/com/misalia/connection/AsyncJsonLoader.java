/*
 * Loads like AsyncDataLoader but calls getJsonObject on the worker thread before the response
 * reaches the listener.
 */
package com.misalia.connection;

public class AsyncJsonLoader extends AsyncDataLoader {

	public AsyncJsonLoader(AsyncDataLoadedListener listener) {
		super(listener);
	}
	
	@Override
	protected Response doInBackground(Request... params) {
		Response response = super.doInBackground(params);
		response.getJsonObject();
		return response;
	}
}
