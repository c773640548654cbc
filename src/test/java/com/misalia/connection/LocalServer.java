package com.misalia.connection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A tiny HTTP server on loopback for the tests: answers each path with the code and body set by
 * reply(), and keeps the method, content type and body of the last request. With cut set, a reply
 * breaks off after its body, before its end.
 */
public class LocalServer implements HttpHandler {

	private final HttpServer mServer;

	private final Map<String, Object[]> mReplies = new HashMap<String, Object[]>();

	public volatile String method, contentType, body;

	public volatile boolean cut;

	public LocalServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	public void reply(String path, int code, String body) {
		mReplies.put(path, new Object[] { code, body });
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		method = exchange.getRequestMethod();
		contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		body = DataLoader.convertStreamToString(exchange.getRequestBody());
		final Object[] reply = mReplies.containsKey(exchange.getRequestURI().getPath())
				? mReplies.get(exchange.getRequestURI().getPath()) : new Object[] { 404, "" };
		final byte[] bytes = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders((Integer) reply[0], cut ? 0 : bytes.length > 0 ? bytes.length : -1);
		final OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		if (cut) {
			os.flush();
			throw new IOException("reply cut short");
		}
		os.close();
	}
}
