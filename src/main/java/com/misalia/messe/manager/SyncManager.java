package com.misalia.messe.manager;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.misalia.connection.AsyncDataLoader;
import com.misalia.connection.CacheHandler.DataSourceRule;
import com.misalia.connection.Request;
import com.misalia.connection.Response;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.connection.FavoriteSyncResponse;
import com.misalia.messe.connection.LoginSyncResponse;
import com.misalia.messe.model.FairConfiguration;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * Singleton that synchronizes the active fair's favorites with the fair's watch list service
 * (watchlist_url). A sync is two POST requests: "login" with the form params username and
 * password gives a ticket, then "sync" with the params ticket and favorites (the JSON array of
 * FavoriteManager.getFavoritesForSync) answers the server's merged list, which replaces the local
 * favorites. Like UserManager, the credentials and the date of the last sync are stored in the
 * default SharedPreferences under keys scoped to the fair's content id.
 */
public class SyncManager implements AsyncDataLoader.AsyncDataLoadedListener {

	private static final String KEY_USER_NAME = "com.misalia.messe.manager.SyncManager.%1$s.sUserName";
	private static final String KEY_PASSWORD = "com.misalia.messe.manager.SyncManager.%1$s.sPassword";
	private static final String KEY_SYNC_DATE = "com.misalia.messe.manager.SyncManager.%1$s.lSyncDate";

	private static SyncManager sInstance;

	private final String mKeyUserName;
	private final String mKeyPassword;
	private final String mKeySyncDate;

	private String mUserName;
	private String mPassword;
	private Date mSyncDate;

	private SynchronizationListener mListener;

	/**
	 * The running login or sync request, null when idle. Held here because AsyncDataLoader
	 * cancels itself when it is collected, and it keeps its listener only weakly.
	 */
	private AsyncDataLoader mLoader;

	public static SyncManager getInstance() {
		if (sInstance == null) {
			sInstance = new SyncManager();
		}
		return sInstance;
	}

	/**
	 * Drops the instance and cancels a running sync, so the next getInstance() reads the
	 * credentials of the then active fair.
	 */
	public static void reset() {
		if (sInstance != null) {
			if (sInstance.mLoader != null) {
				sInstance.mLoader.cancel(true);
			}
			sInstance = null;
		}
	}

	private SyncManager() {
		FairConfiguration configuration = MesseLeipzigApp.getInstance().getFairConfiguration();

		mKeyUserName = String.format(Locale.ENGLISH, KEY_USER_NAME, configuration.getContentId());
		mKeyPassword = String.format(Locale.ENGLISH, KEY_PASSWORD, configuration.getContentId());
		mKeySyncDate = String.format(Locale.ENGLISH, KEY_SYNC_DATE, configuration.getContentId());

		SharedPreferences preferences = MesseLeipzigApp.getInstance().getDefaultPreferences();
		mUserName = preferences.getString(mKeyUserName, null);
		mPassword = preferences.getString(mKeyPassword, null);
		long syncDate = preferences.getLong(mKeySyncDate, 0);
		mSyncDate = syncDate != 0 ? new Date(syncDate) : null;
	}

	/**
	 * Writes user name, password and sync date; the setters change memory only.
	 */
	public void commit() {
		SharedPreferences.Editor editor = MesseLeipzigApp.getInstance().editDefaultPreferences();
		editor.putString(mKeyUserName, mUserName);
		editor.putString(mKeyPassword, mPassword);
		editor.putLong(mKeySyncDate, mSyncDate != null ? mSyncDate.getTime() : 0);
		editor.commit();
	}

	/**
	 * True with a watch list service and stored credentials.
	 */
	public boolean canSynchronize() {
		return !TextUtils.isEmpty(MesseLeipzigApp.getWatchlistURL()) && !TextUtils.isEmpty(mUserName)
				&& !TextUtils.isEmpty(mPassword);
	}

	public String getPassword() {
		return mPassword;
	}

	/**
	 * The last successful sync, null before the first one.
	 */
	public Date getSyncDate() {
		return mSyncDate;
	}

	/**
	 * 0: sync when a fair is chosen and after every change of a favorite; 1: after every change
	 * only; 2: only on the login screen. The app offers no choice, so it is always 0.
	 */
	public int getSyncMode() {
		return 0;
	}

	public String getUserName() {
		return mUserName;
	}

	public boolean isSynchronizing() {
		return mLoader != null;
	}

	/**
	 * Callbacks run on the UI thread; null stops them.
	 */
	public void setListener(SynchronizationListener listener) {
		mListener = listener;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	/**
	 * Starts a sync unless one is running or canSynchronize() is false; callers call it after
	 * every change.
	 */
	public void synchronize() {
		if (!canSynchronize() || isSynchronizing()) {
			return;
		}

		Request request = createRequest("login");
		request.addFormParam("username", mUserName);
		request.addFormParam("password", mPassword);
		mLoader = new AsyncDataLoader(this, LoginSyncResponse.class);
		mLoader.execute(request);
	}

	@Override
	public void onAsyncDataLoaded(AsyncDataLoader loader, Response response) {
		if (response.hasError()) {
			// The server's error text (-410) means the login was refused and EACCESS (-420) that
			// the ticket was; the login screen tells the user so for 401 and 403.
			int code = response.getHTTPCode();
			finish(code == -410 ? 401 : code == -420 ? 403 : code, response);
		} else if (response instanceof LoginSyncResponse) {
			Request request = createRequest("sync");
			request.addFormParam("ticket", ((LoginSyncResponse) response).getSessionId());
			try {
				request.addFormParam("favorites", FavoriteManager.getInstance().getFavoritesForSync().toString());
			} catch (JSONException e) {
				e.printStackTrace();
				finish(-1, response);
				return;
			}
			mLoader = new AsyncDataLoader(this, FavoriteSyncResponse.class);
			mLoader.execute(request);
		} else {
			FavoriteManager.getInstance().updateFromSync((FavoriteSyncResponse) response);
			mSyncDate = new Date();
			commit();
			finish(200, response);
		}
	}

	@Override
	public void onProgressUpdate(int progress) {
	}

	private Request createRequest(String action) {
		Uri url = Uri.withAppendedPath(Uri.parse(MesseLeipzigApp.getWatchlistURL()), action);
		// Never from the cache: a cached reply would skip the parsing of the response classes.
		Request request = new Request(url.toString(), DataSourceRule.WebserviceOnly);
		request.setMethod("POST");
		return request;
	}

	/**
	 * Ends the sync with code 200 (success) or an error code, then always reports completion.
	 */
	private void finish(int code, Response response) {
		mLoader = null;
		if (mListener != null) {
			if (code == 200) {
				mListener.onSyncSuccess((FavoriteSyncResponse) response);
			} else {
				mListener.onSyncError(code, response);
			}
		}
		// Read again: a successful login screen closes itself, and the screen below takes over.
		if (mListener != null) {
			mListener.onSyncCompleted(code);
		}
	}

	public interface SynchronizationListener {
		void onSyncCompleted(int code);
		void onSyncError(int errorCode, Response response);
		void onSyncSuccess(FavoriteSyncResponse response);
	}
}
