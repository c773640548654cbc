/*
 * Runs one Request through a DataLoader on an AsyncTask worker thread and hands the resulting
 * Response to a listener on the UI thread. onPreExecute creates the loader, doInBackground uses
 * it, and onCancelled reaches the same instance to disconnect it. The listener is held through a
 * weak reference, so it is notified only if it is still reachable when the task finishes or
 * reports progress.
 */
package com.misalia.connection;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class AsyncDataLoader extends AsyncTask<Request, Integer, Response> {
	
	/**
	 * Created in onPreExecute and null before it runs, which is why onCancelled checks it.
	 */
	private DataLoader mDataLoader;

	private final WeakReference<AsyncDataLoadedListener> mListenerRef;
	
	private Response mResponse;
	
	/**
	 * When null, doInBackground loads into a plain Response.
	 */
	private Class<? extends Response> mResponseClass;
	
	public AsyncDataLoader(AsyncDataLoadedListener listener) {
		mListenerRef = new WeakReference<AsyncDataLoadedListener>(listener);
	}
	
	public AsyncDataLoader(AsyncDataLoadedListener listener, Class<? extends Response> responseClass) {
		this(listener);
		mResponseClass = responseClass;
	}

	@Override
	protected void onCancelled() {
		if (mDataLoader != null)
			mDataLoader.cancel();
		super.onCancelled();
	}

	@Override
	protected void finalize() throws Throwable {
		// Makes sure any running tasks are cancelled when the object is GCed
		cancel(true);
		super.finalize();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mDataLoader = new DataLoader();
	}
	
	@Override
	protected Response doInBackground(Request... params) {
		// Only the first request is used; any further params are ignored.
		Request request = params[0];
		if (mResponseClass == null)
			return mDataLoader.load(request);
		else
			return mDataLoader.load(request, mResponseClass);
	}
	
	@Override
	protected void onPostExecute(Response result) {
		super.onPostExecute(result);
		mResponse = result;
		final AsyncDataLoadedListener listener = mListenerRef.get();
		if (listener != null) {
			listener.onAsyncDataLoaded(this, result);
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		final AsyncDataLoadedListener listener = mListenerRef.get();
		if (listener != null) {
			listener.onProgressUpdate(values[0]);
		}
	}
	
	public Response getResponse() {
		return mResponse;
	}

	public interface AsyncDataLoadedListener {
		void onAsyncDataLoaded(AsyncDataLoader loader, Response response);
		void onProgressUpdate(int progress);
	}
}
