package com.dalnonix.commentmoviecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class XmlLoaderTest {
	private static final String XML = "<movie><title>Local</title></movie>";

	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();
	private HttpServer mServer;
	/** The Cookie header of each request, "" when none. */
	private final List<String> mCookies = new CopyOnWriteArrayList<>();
	/**
	 * The single thread on which finishAsync runs its callback; it is shut down in tearDown.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	@Before
	public void setUp() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			mCookies.add(cookie == null ? "" : cookie);
			// /bad still sets a cookie, so the cookie test can show that a failed status drops it.
			boolean bad = exchange.getRequestURI().getPath().equals("/bad");
			exchange.getResponseHeaders().add("Set-Cookie", bad ? "bad=1" : "sid=abc");
			byte[] body = XML.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(bad ? 403 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	private MovieInfoLoader loader(String url) {
		return new MovieInfoLoader(url, mDir.getRoot().getPath());
	}

	private String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	/** Loads and returns null on onFinished, or the error message. */
	static String load(MovieInfoLoaderInterface loader) throws InterruptedException {
		// Either callback counts down, so the wait ends on success or on error; a null error means
		// success.
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicReference<String> error = new AtomicReference<>();
		loader.setEventListener(new MovieInfoLoaderInterface.EventListener() {
			@Override
			public void onFinished(MovieInfoLoaderInterface l) {
				done.countDown();
			}

			@Override
			public void onOccurredError(MovieInfoLoaderInterface l, String message) {
				error.set(message);
				done.countDown();
			}
		});
		loader.startLoad();
		// Fails the test if neither callback arrives within 20 seconds.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return error.get();
	}

	@Test
	public void finishAsyncSignalsOnceStopped() throws Exception {
		// Nothing listens on this port: the loaders sit in their wait between tries.
		String closed = "http://127.0.0.1:" + ServerFixture.freePort() + "/x";
		MovieInfoLoader first = loader(closed);
		first.startLoad();
		CountDownLatch called = new CountDownLatch(1);
		AtomicBoolean startedInCallback = new AtomicBoolean(true);
		// The callback reads isStarted, which must already be false by the time it is called.
		first.finishAsync(mExecutor, result -> {
			startedInCallback.set(first.isStarted());
			called.countDown();
		});
		assertTrue(called.await(10, TimeUnit.SECONDS));
		assertFalse(startedInCallback.get());

		MovieInfoLoader second = loader(closed);
		second.startLoad();
		CountDownLatch latch = new CountDownLatch(1);
		// The overload taking a CountDownLatch counts it down instead of calling back.
		second.finishAsync(mExecutor, latch);
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		assertFalse(second.isStarted());
	}

	@Test
	public void retriesAfterNetworkError() throws Exception {
		int closedPort = ServerFixture.freePort();
		AtomicInteger tries = new AtomicInteger();
		ProxySelector original = ProxySelector.getDefault();
		// The first try goes through a proxy that is not listening, the next one goes direct.
		ProxySelector.setDefault(new ProxySelector() {
			// Only the first http lookup returns the unreachable proxy, and tries counts only http
			// lookups, so a count of 2 means exactly one retry.
			@Override
			public List<Proxy> select(URI uri) {
				// The sockets also ask, with socket:// URIs: those go direct.
				return Collections.singletonList(uri.getScheme().equals("http") && tries.getAndIncrement() == 0
						? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			MovieInfoLoader loader = loader(url("/retry"));
			assertEquals(null, load(loader));
			assertEquals("Local", loader.getTitle());
			assertEquals(2, tries.get());
			// The server saw one request, since the first try never reached it.
			assertEquals(1, mCookies.size());
		} finally {
			// The default selector is restored even if an assertion fails, so later tests connect
			// normally.
			ProxySelector.setDefault(original);
		}
	}

	@Test
	public void readsFilePagesLocally() throws Exception {
		File xml = mDir.newFile("movie.xml");
		Files.write(xml.toPath(), XML.getBytes(StandardCharsets.UTF_8));
		MovieInfoLoader loader = loader("file://" + xml.getAbsolutePath());
		assertEquals(null, load(loader));
		assertEquals("Local", loader.getTitle());

		String missing = load(loader("file://" + new File(mDir.getRoot(), "none.xml")));
		// A missing file is reported through onOccurredError, with the exception name in the
		// message.
		assertTrue(missing, missing.contains("FileNotFoundException"));
	}

	@Test
	public void keepsCookiesOfGoodLoadOnly() throws Exception {
		MovieInfoLoader bad = loader(url("/bad"));
		assertNotNull(load(bad));
		// The 403 load fails, and its Set-Cookie is not kept.
		assertEquals(null, bad.getCookie());

		MovieInfoLoader first = loader(url("/first"));
		assertEquals(null, load(first));
		// The sid=abc cookie from the 200 response is kept.
		assertEquals("abc", first.getCookie().getCookies().get(0).getValue());

		MovieInfoLoader second = loader(url("/second"));
		second.setCookie(first.getCookie());
		assertEquals(null, load(second));
		// Index 2 is the third request, after /bad and /first, and it carries the cookie handed
		// over with setCookie.
		assertEquals("sid=abc", mCookies.get(2));
	}

	@Test
	public void statusWithLocationIsAMove() throws Exception {
		try (SiteProxy sites = new SiteProxy()) {
			// The proxy answers with 302, an empty body and a Location header.
			sites.page("http://www.nosub.tv/lianyue/?/bokecc/42", 302, "", "Location", "http://cdn.test/42.mp4");
			NosubLianyueInfoLoader loader = new NosubLianyueInfoLoader();
			loader.setUrl("http://www.nosub.tv/lianyue/?/bokecc/42");
			CountDownLatch moved = new CountDownLatch(1);
			AtomicReference<String> movedTo = new AtomicReference<>();
			loader.setEventListener(new NosubLianyueInfoLoader.EventListener() {
				@Override
				public void onFinished(NosubLianyueInfoLoader l) {
				}

				@Override
				public void onOccurredError(NosubLianyueInfoLoader l, String errorMessage) {
				}

				@Override
				public void onMoved(NosubLianyueInfoLoader l, String newUrl) {
					movedTo.set(newUrl);
					moved.countDown();
				}
			});
			loader.startLoad();
			assertTrue(moved.await(20, TimeUnit.SECONDS));
			assertEquals("http://cdn.test/42.mp4", movedTo.get());
			// The loader also takes the new URL as its own.
			assertEquals("http://cdn.test/42.mp4", loader.getUrl());
		}
	}
}
