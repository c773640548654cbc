/*
 * Runs SyncManager against a LocalServer that answers fixed replies by path. setUp points the
 * app's fair configuration at that server. synchronize sets credentials and this test as listener,
 * starts the sync and pumps the main looper until onSyncCompleted arrives. The three listener
 * callbacks record what they get in fields the tests assert on. One test checks the login ticket,
 * the empty favorites upload and that the server's list replaces the local favorites; the other
 * checks that a 401 login reaches onSyncError and sets no sync date.
 */
package com.misalia.messe.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.misalia.connection.LocalServer;
import com.misalia.connection.Response;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.connection.FavoriteSyncResponse;
import com.misalia.messe.model.FairConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A sync logs in, uploads the changed favorites with the ticket and takes the server's list; a
 * refused login reaches the login screen as 401.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest implements SyncManager.SynchronizationListener {

	private LocalServer server;
	/**
	 * completed counts onSyncCompleted calls and must end at exactly 1; error keeps the last error
	 * code, 0 if none came.
	 */
	private int completed, error;
	/**
	 * Set by onSyncSuccess; it stays null when the sync fails.
	 */
	private FavoriteSyncResponse success;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer();
		// The watchlist URL gets the /watchlist/demo/ prefix, to which login and sync are appended
		// in the replies registered by the tests.
		JSONObject config = new JSONObject().put("application_fair_id", "sync_test").put("server_url", server.url(""))
				.put("watchlist_url", server.url("/watchlist/demo/")).put("style", new JSONObject()).put("menu", new JSONArray());
		MesseLeipzigApp.getInstance().setFairConfiguration(new FairConfiguration(config, 0, 0));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void synchronize() {
		SyncManager sync = SyncManager.getInstance();
		sync.setUserName("anna");
		sync.setPassword("secret");
		sync.setListener(this);
		sync.synchronize();
		// At most 500 rounds of idling the main looper and sleeping 10 ms, about 5 s, ending as
		// soon as a completion arrives; idling delivers the callbacks posted to the main thread.
		for (int i = 0; i < 500 && completed == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException ignored) {
			}
		}
		// Exactly one completion and a cleared synchronizing flag are required on both the success
		// and the refused-login path.
		assertEquals(1, completed);
		assertFalse(sync.isSynchronizing());
	}

	@Test
	public void serverListReplacesLocalFavorites() throws Exception {
		// The login reply supplies ticket t1, which the sync request must then carry.
		server.reply("/watchlist/demo/login", 200, "{\"ticket\":\"t1\"}");
		server.reply("/watchlist/demo/sync", 200, "[{\"id\":\"7\",\"type\":\"AUSSTELLER\",\"label\":\"Seven\"}]");

		synchronize();

		assertNotNull(success);
		assertTrue(server.body.contains("t1"));
		// The upload sends a multipart field named favorites holding an empty JSON array, since
		// the test adds no local favorite.
		assertTrue(server.body.contains("name=\"favorites\"\r\n\r\n[]"));
		JSONArray favorites = FavoriteManager.getInstance().getFavoritesArray();
		assertEquals(1, favorites.length());
		// The single server entry, id 7, is now the only favorite.
		assertEquals("7", favorites.getJSONObject(0).getString("id"));
		assertNotNull(SyncManager.getInstance().getSyncDate());
	}

	@Test
	public void refusedLoginIsAnAuthenticationError() {
		server.reply("/watchlist/demo/login", 401, "{\"error\":\"wrong password\"}");

		synchronize();

		// The login's HTTP status arrives as the error code.
		assertEquals(401, error);
		// A failed login must not record a sync date.
		assertEquals(null, SyncManager.getInstance().getSyncDate());
	}

	@Override
	public void onSyncCompleted(int code) {
		completed++;
	}

	@Override
	public void onSyncError(int errorCode, Response response) {
		error = errorCode;
	}

	@Override
	public void onSyncSuccess(FavoriteSyncResponse response) {
		success = response;
	}
}
