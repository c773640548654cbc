/*
 * Tests how DataLoader loads against a LocalServer on loopback, with a fresh server for each test,
 * started in setUp and stopped in tearDown. cacheRules sends one URL through the DataSourceRule
 * values while the server's reply changes between loads, and checks which copy each rule returns,
 * server or cache. The second test checks the wire form of a POST with form params. Most requests
 * come from RequestFactory through load; a Request is built directly where a method and params
 * must be set.
 */
package com.misalia.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misalia.connection.CacheHandler.DataSourceRule;
import com.misalia.connection.CacheHandler.DataSourceType;
import com.misalia.messe.MesseLeipzigApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {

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
	 * Each call uses a new DataLoader, so only the cache on disk links one load to the next.
	 */
	private Response load(String url, DataSourceRule rule) {
		return new DataLoader().load(RequestFactory.getRequest(url, rule));
	}

	@Test
	public void cacheRules() {
		final String url = server.url("/halls/H1.json");
		server.reply("/halls/H1.json", 200, "{\"v\":1}");
		// This first load from the server is what puts v1 into the cache.
		final Response web = load(url, DataSourceRule.WebserviceOnly);
		assertFalse(web.hasError());
		assertEquals(1, web.getJsonObject().optInt("v"));
		assertEquals(DataSourceType.Webservice, web.getDataSource());

		// The server's copy changes; the cache-first rules keep the cached body of today.
		server.reply("/halls/H1.json", 200, "{\"v\":2}");
		// The server now answers v2, but CacheOnly still returns v1, so this body comes from the
		// cache.
		final Response cached = load(url, DataSourceRule.CacheOnly);
		assertEquals("{\"v\":1}", cached.getData());
		assertEquals(DataSourceType.Cache, cached.getDataSource());
		assertEquals("{\"v\":1}", load(url, DataSourceRule.ValidCacheOrWebservice).getData());

		// A cache entry from another day is still good for CacheOrWebservice, not for ValidCache...
		final CacheHandler cacheHandler = MesseLeipzigApp.getInstance().getCacheHandler();
		// Finds the cache file under UrlCache, named by the handler's MD5 for a request with the
		// same URL.
		final File entry = new File(MesseLeipzigApp.getInstance().getCacheDir(),
				"UrlCache/" + cacheHandler.getMD5(new Request(url, DataSourceRule.CacheOnly)));
		// Moving the date back 2 × 24 × 3600 × 1000 = 172,800,000 ms puts the entry on another
		// day.
		assertTrue(entry.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
		assertEquals("{\"v\":1}", load(url, DataSourceRule.CacheOrWebservice).getData());
		// ValidCacheOrWebservice refetches from the server, and the cache then holds v2, which the
		// fallback below returns.
		assertEquals("{\"v\":2}", load(url, DataSourceRule.ValidCacheOrWebservice).getData());

		// On a failing server Webservice falls back to the cache, WebserviceOnly reports the error.
		server.reply("/halls/H1.json", 500, "down");
		final Response fallback = load(url, DataSourceRule.Webservice);
		assertFalse(fallback.hasError());
		assertEquals("{\"v\":2}", fallback.getData());
		// The fallback body is reported as coming from the cache, not from the server.
		assertEquals(DataSourceType.Cache, fallback.getDataSource());
		// A reply cut short is an error too: the cache keeps its copy and serves it.
		server.reply("/halls/H1.json", 200, "{\"v\":3}");
		// With cut set, the server sends v3 and then breaks off the reply, so the client sees an
		// error.
		server.cut = true;
		assertEquals("{\"v\":2}", load(url, DataSourceRule.Webservice).getData());
		// v2 is still cached, so the broken v3 reply was never stored.
		assertEquals("{\"v\":2}", load(url, DataSourceRule.CacheOnly).getData());
		server.cut = false;
		server.reply("/halls/H1.json", 500, "down");
		final Response failed = load(url, DataSourceRule.WebserviceOnly);
		assertTrue(failed.hasError());
		// A failed WebserviceOnly load still carries the server's HTTP code and body.
		assertEquals(500, failed.getHTTPCode());
		assertEquals("down", failed.getData());

		// Nothing cached, nothing loaded.
		final Response none = load(server.url("/other.json"), DataSourceRule.CacheOnly);
		// No load of this path came first, so CacheOnly has nothing and returns an error with null
		// data.
		assertTrue(none.hasError());
		assertNull(none.getData());
	}

	@Test
	public void postSendsFormParamsAsMultipart() {
		server.reply("/watchlist/login", 200, "{}");
		final Request request = new Request(server.url("/watchlist/login"), DataSourceRule.WebserviceOnly);
		request.setMethod("POST");
		request.addFormParam("username", "anna");
		request.addFormParam("password", "s3cret");
		assertFalse(new DataLoader().load(request).hasError());

		assertEquals("POST", server.method);
		final String prefix = "multipart/form-data; boundary=";
		assertTrue(server.contentType, server.contentType.startsWith(prefix));
		// The boundary comes from the Content-Type header; each part starts with "--" plus the
		// boundary.
		final String b = "--" + server.contentType.substring(prefix.length());
		// The parts keep the order in which the params were added, lines end in CRLF, and the
		// closing boundary ends in "--".
		assertEquals(b + "\r\nContent-Disposition: form-data; name=\"username\"\r\n\r\nanna\r\n"
				+ b + "\r\nContent-Disposition: form-data; name=\"password\"\r\n\r\ns3cret\r\n"
				+ b + "--\r\n", server.body);
	}
}
