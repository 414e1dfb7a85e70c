package com.dalnonix.commentmoviecast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * The sites' hosts for a test: an HTTP proxy on 127.0.0.1, set as the JVM's http.proxyHost /
 * http.proxyPort, that answers each absolute URL with the page the test gave for it (404 else).
 */
public class SiteProxy implements AutoCloseable {
	private static class Page {
		int status;
		byte[] body;
		boolean gzip;
		String[] headers;
	}

	private final HttpServer mServer;
	private final Map<String, Page> mPages = new ConcurrentHashMap<>();
	/** The absolute URLs asked for, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	public SiteProxy() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
	}

	/** Answers url with status and body; headers are name, value pairs. */
	public SiteProxy page(String url, int status, String body, String... headers) {
		Page page = new Page();
		page.status = status;
		page.body = body.getBytes(StandardCharsets.UTF_8);
		page.headers = headers;
		mPages.put(url, page);
		return this;
	}

	/** Answers url with 200 and the body gzip-compressed (Content-Encoding: gzip). */
	public SiteProxy gzipPage(String url, String body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(body.getBytes(StandardCharsets.UTF_8));
		}
		page(url, 200, "").mPages.get(url).body = bytes.toByteArray();
		mPages.get(url).gzip = true;
		return this;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String url = exchange.getRequestURI().toString();
		requests.add(url);
		Page page = mPages.get(url);
		byte[] body = page == null ? new byte[0] : page.body;
		if (page != null) {
			for (int i = 0; i + 1 < page.headers.length; i += 2) {
				exchange.getResponseHeaders().add(page.headers[i], page.headers[i + 1]);
			}
			if (page.gzip) {
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			}
		}
		exchange.sendResponseHeaders(page == null ? 404 : page.status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		mServer.stop(0);
	}
}
