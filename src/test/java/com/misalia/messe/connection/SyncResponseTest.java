/*
 * Each test sets one reply on a fresh local server at /watchlist, loads it through DataLoader as a
 * POST form request that goes only to the web service, and checks the code the resulting response
 * reports. setUp and tearDown give every test its own LocalServer and stop it afterwards, so a
 * reply set in one test is not seen by the next.
 */
package com.misalia.messe.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.misalia.connection.CacheHandler.DataSourceRule;
import com.misalia.connection.DataLoader;
import com.misalia.connection.LocalServer;
import com.misalia.connection.Request;
import com.misalia.connection.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The watchlist replies, loaded through DataLoader as SyncManager loads them, give the codes the
 * login screen tells apart.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncResponseTest {

	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The reply is registered before the request is built, since the request's address comes from
	 * server.url. The responseClass argument picks the type DataLoader builds, and the assertion
	 * checks that an object of exactly that class comes back.
	 */
	private Response load(int code, String body, Class<? extends Response> responseClass) {
		server.reply("/watchlist", code, body);
		final Request request = new Request(server.url("/watchlist"), DataSourceRule.WebserviceOnly);
		request.setMethod("POST");
		request.addFormParam("username", "anna");
		final Response response = new DataLoader().load(request, responseClass);
		assertEquals(responseClass, response.getClass());
		return response;
	}

	@Test
	public void loginReplies() {
		final LoginSyncResponse ok = (LoginSyncResponse) load(200, "{\"ticket\":\"t1\",\"fullname\":\"Anna\"}", LoginSyncResponse.class);
		assertFalse(ok.hasError());
		assertEquals("t1", ok.getSessionId());
		// A 401 carrying an error body yields -410, a 200 whose body is not JSON yields -411, and
		// a 200 JSON body without a ticket yields -412.
		assertEquals(-410, load(401, "{\"error\":\"wrong password\"}", LoginSyncResponse.class).getHTTPCode());
		assertEquals(-411, load(200, "<html>busy</html>", LoginSyncResponse.class).getHTTPCode());
		assertEquals(-412, load(200, "{\"fullname\":\"Anna\"}", LoginSyncResponse.class).getHTTPCode());
	}

	@Test
	public void favoritesSyncReplies() {
		assertFalse(load(200, "[]", FavoriteSyncResponse.class).hasError());
		// For favourites, an empty array is no error, a string inside the array gives -420 and an
		// object with an error key gives -421.
		assertEquals(-420, load(200, "[\"EACCESS\"]", FavoriteSyncResponse.class).getHTTPCode());
		assertEquals(-421, load(200, "{\"error\":\"EACCESS\"}", FavoriteSyncResponse.class).getHTTPCode());
	}
}
