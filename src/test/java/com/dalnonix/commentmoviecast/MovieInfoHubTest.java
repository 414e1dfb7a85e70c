/*
 * Runs MovieInfoActivity_hub end to end. Each test registers canned pages with a SiteProxy,
 * launches the hub with a VIEW intent for a page URL, clicks a menu row and then drives the source
 * chooser that appears once loading ends. Loading runs off the main thread, so waitUntil polls
 * while idling the main looper. Results are read from the started player intent and the mp4
 * monitor, toasts, the latest dialog and the intent WebServerService stores. The remote-play test
 * also uses a WebSocket receiver.
 */
package com.dalnonix.commentmoviecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class MovieInfoHubTest {
	/**
	 * Row positions in the hub's menu list; no test here clicks row 1.
	 */
	private static final int REMOTE = 0, APP = 2;

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	/**
	 * Set only by the remote-play test, which launches MainActivity and so leaves a server running
	 * that tearDown must stop.
	 */
	private boolean mServerStarted;
	/**
	 * Counts http video/mp4 VIEW intents as they are started: the hub sets the intent's data again
	 * afterwards, which clears the type of the intent Robolectric records.
	 */
	private Instrumentation.ActivityMonitor mMp4Started;

	@Before
	public void setUp() throws Exception {
		// WebServerService keeps the played intent in static state. Clearing it keeps one test's
		// playback out of the next test's checks.
		WebServerService.setIntent(null);
		IntentFilter mp4 = new IntentFilter(Intent.ACTION_VIEW, "video/mp4");
		mp4.addDataScheme("http");
		// A non-blocking monitor with a null result only counts matching starts, and the started
		// intent is still recorded for getNextStartedActivity.
		mMp4Started = ShadowInstrumentation.getInstrumentation().addMonitor(mp4, null, false);
	}

	@After
	public void tearDown() throws Exception {
		// The instrumentation outlives the test, so without removal each test would leave another
		// monitor attached.
		ShadowInstrumentation.getInstrumentation().removeMonitor(mMp4Started);
		if (mServerStarted) {
			ServerFixture.stopServer();
		}
	}

	/** Polls, idling the main looper, until cond holds (20 s at most). */
	private static void waitUntil(BooleanSupplier cond) throws InterruptedException {
		// 800 rounds of 25 ms give the 20 s ceiling. Idling each round runs the callbacks that
		// background loading posts to the main thread.
		for (int i = 0; i < 800 && !cond.getAsBoolean(); i++) {
			Thread.sleep(25);
			ServerFixture.idle();
		}
		// Checks once more after the loop so a timeout fails here instead of letting the test
		// continue.
		assertTrue(cond.getAsBoolean());
	}

	private static MovieInfoActivity_hub launch(String url) {
		// setup() takes the hub through create, start and resume, so its menu list exists before a
		// row is clicked.
		return Robolectric.buildActivity(MovieInfoActivity_hub.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
	}

	/** Launches the hub for url and clicks the menu row. */
	private static MovieInfoActivity_hub launch(String url, int row) {
		MovieInfoActivity_hub hub = launch(url);
		click(hub, row);
		return hub;
	}

	private static void click(MovieInfoActivity_hub hub, int row) {
		ListView list = hub.findViewById(R.id.list_view_menu);
		// Position and id are both passed as the row index, and the row's child view must already
		// be laid out.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	/** The source chooser once it is showing. */
	private static AlertDialog chooser() throws InterruptedException {
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Requiring a list view tells the chooser apart from a dialog that only shows a
			// message, such as the error dialog.
			return d != null && d.isShowing() && d.getListView() != null;
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks the chooser's item and returns the activity the hub starts. */
	private static Intent choose(MovieInfoActivity_hub hub, int item) throws InterruptedException {
		shadowOf(chooser()).clickOnItem(item);
		// Some sources are resolved over the network after the pick (the YouTube and redirect
		// cases), so the started activity is awaited, not read at once.
		waitUntil(() -> shadowOf(hub).peekNextStartedActivity() != null);
		return shadowOf(hub).getNextStartedActivity();
	}

	private void assertPlayer(Intent intent, String url, int type, String id, String name) {
		// Exactly one hit shows a single start with type video/mp4 and an http URL, which the
		// recorded intent no longer carries.
		assertEquals(1, mMp4Started.getHits());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
		// The -1 default makes a missing movie_type fail, since every expected type is 0 or more.
		assertEquals(type, intent.getIntExtra("movie_type", -1));
		assertEquals(id, intent.getStringExtra("movie_id"));
		assertEquals(name, intent.getStringExtra("movie_name"));
	}

	/** The dalnonix.in info XML for id. */
	private static void info(SiteProxy sites, String id, String body) {
		// A page path such as /m1 is fetched from this query URL, as MovieInfoLoaderTest also
		// shows.
		sites.page("http://dalnonix.in/?id=" + id + "&mode=movie", 200,
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<movie>\n<title>Movie " + id + "</title>\n" + body + "\n</movie>");
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void waitFinishing(MovieInfoActivity_hub hub) throws InterruptedException {
		waitUntil(hub::isFinishing);
	}

	@Test
	public void playerAppPlaysChosenSourceAndRejectsFc2() throws Exception {
		try (SiteProxy sites = new SiteProxy()) {
			// The first URL is scheme-relative and is expected back with http: added. The second
			// source is the one the hub refuses.
			info(sites, "m1", "<movie_url>//cdn.test/default.mp4</movie_url>\n"
					+ "<add_source><movie_url>http://video.fc2.com/content/X1</movie_url><memo>FC2</memo></add_source>\n"
					+ "<add_source><movie_url>http://cdn.test/hd.mp4</movie_url><movie_width>1280</movie_width>"
					+ "<movie_height>720</movie_height><memo>HD</memo></add_source>");
			MovieInfoActivity_hub hub = launch("http://dalnonix.in/m1", APP);
			AlertDialog first = chooser();
			// Each item is width×height, the memo in parentheses, CRLF, then the URL. Sources
			// without a size show 0×0, and the main source gets a fixed memo.
			assertArrayEquals(new CharSequence[] {"0×0 (デフォルト)\r\nhttp://cdn.test/default.mp4",
					"0×0 (FC2)\r\nhttp://video.fc2.com/content/X1", "1280×720 (HD)\r\nhttp://cdn.test/hd.mp4"},
					shadowOf(first).getItems());

			// fc2: refused, and the chooser comes back
			shadowOf(first).clickOnItem(1);
			// Refusing closes the chooser and opens a new one, so the wait is for a different
			// dialog object that is showing.
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals(string(R.string.message_play_invalid_source), ShadowToast.getTextOfLatestToast());
			assertEquals(null, shadowOf(hub).getNextStartedActivity());
			assertEquals(3, shadowOf(chooser()).getItems().length);

			// Type 1 follows the page's site and not the source's host. The YouTube test below
			// expects the same 1.
			assertPlayer(choose(hub, 2), "http://cdn.test/hd.mp4", 1, "m1", "Movie m1");
			assertEquals("http://cdn.test/hd.mp4", WebServerService.getIntent().getDataString());
		}
	}

	@Test
	public void youtubeSourceResolvesToItsMp4Format() throws Exception {
		try (SiteProxy sites = new SiteProxy()) {
			info(sites, "y1", "<movie_url>http://www.youtube.com/watch?v=yt1</movie_url>");
			sites.page("http://www.youtube.com/watch?v=yt1", 200, "<html><script>var ytInitialPlayerResponse = "
					+ "{\"streamingData\":{\"formats\":[{\"itag\":43,\"mimeType\":\"video/webm; codecs=\\\"vp8\\\"\",\"url\":\"http://v.test/a.webm\"},"
					+ "{\"itag\":18,\"mimeType\":\"video/mp4; codecs=\\\"avc1\\\"\",\"url\":\"http://v.test/a.mp4?x=1\\u0026y=2\"}]}};</script></html>");
			MovieInfoActivity_hub hub = launch("http://dalnonix.in/y1", APP);
			assertPlayer(choose(hub, 0), "http://v.test/a.mp4?x=1&y=2", 1, "y1", "Movie y1");
		}
	}

	@Test
	public void nosubLianyueSourceResolvesThroughItsRedirect() throws Exception {
		// The chooser lists this URL as is, but the player gets the target of its 302.
		String lianyue = "http://www.nosub.tv/wp-content/plugins/mukiopress/lianyue/?/v/1";
		try (SiteProxy sites = new SiteProxy()) {
			sites.page("http://www.nosub.tv/watch/123.html", 200, "<html><h1 class=\"title\">Nosub</h1>\n"
					+ "<script>addVideo(\"type=video&file=" + lianyue + "&cid=7\",\"Lianyue\");</script></html>");
			// Expected playback: the Location target, type 2, id 123 from the page name, and the
			// h1 text as the title.
			sites.page(lianyue, 302, "", "Location", "http://v.test/lianyue.mp4");
			MovieInfoActivity_hub hub = launch("http://www.nosub.tv/watch/123.html", APP);
			assertEquals("0×0 (Lianyue)\r\n" + lianyue, shadowOf(chooser()).getItems()[0]);
			assertPlayer(choose(hub, 0), "http://v.test/lianyue.mp4", 2, "123", "Nosub");
		}
	}

	@Test
	public void sayMovePageGivesItsSources() throws Exception {
		try (SiteProxy sites = new SiteProxy()) {
			// The default source is the read-only input's value, extra sources come from numbered
			// add_* keys in the embed's flashvars, and the h2 gives the title.
			sites.page("http://say-move.org/comeplay.php?comeid=55", 200, "<html><h2>Say</h2>\n"
					+ "<input readonly=\"readonly\" value=\"http://s.test/default.mp4\" />\n"
					+ "<embed flashvars=\"add_memo0=HQ&add_movie_width0=640&add_movie_height0=360&add_flvlink0=http://s.test/hq.mp4&end=1\"></html>");
			MovieInfoActivity_hub hub = launch("http://say-move.org/comeplay.php?comeid=55", APP);
			assertArrayEquals(new CharSequence[] {"0×0 (デフォルト)\r\nhttp://s.test/default.mp4", "640×360 (HQ)\r\nhttp://s.test/hq.mp4"},
					shadowOf(chooser()).getItems());
			// Item 1 is the flashvars source. The id 55 comes from the comeid parameter and the
			// type is 4.
			assertPlayer(choose(hub, 1), "http://s.test/hq.mp4", 4, "55", "Say");
		}
	}

	@Test
	public void momovideoPageGivesItsSources() throws Exception {
		try (SiteProxy sites = new SiteProxy()) {
			// Each option becomes a source labelled by its text. The selected option gets the
			// percent-decoded mediaSrc URL, and Alt shows an empty URL.
			sites.page("http://momovideo.net/mediaview/playback/abc12", 200, "<html><h2>Momo</h2>\n<select>"
					+ "<option value=\"1\" selected=\"selected\">Main</option><option value=\"2\">Alt</option></select>\n"
					+ "<script>mediaSrc:       'http%3A%2F%2Fm.test%2Fmain.mp4',</script></html>");
			MovieInfoActivity_hub hub = launch("http://momovideo.net/mediaview/playback/abc12", APP);
			assertArrayEquals(new CharSequence[] {"0×0 (Main)\r\nhttp://m.test/main.mp4", "0×0 (Alt)\r\n"},
					shadowOf(chooser()).getItems());
			// The id is the last path segment and the type is 6.
			assertPlayer(choose(hub, 0), "http://m.test/main.mp4", 6, "abc12", "Momo");
		}
	}

	@Test
	public void anitubePlaysItsConfigHdFileWithoutChooser() throws Exception {
		try (SiteProxy sites = new SiteProxy()) {
			sites.page("http://www.anitube.se/video/777/name", 200, "<html><h1 class=\"mainBoxHeader\">Ani</h1>\n"
					+ "<script>var player = 'http://www.anitube.se/player/config.php?key=K1';</script></html>");
			// The page names config.php under /player/, but only the /nuevo/ path with the same
			// key is registered, so that is the path the hub must fetch.
			sites.page("http://www.anitube.se/nuevo/config.php?key=K1", 200, "<?xml version=\"1.0\"?>\n<config>"
					+ "<filehd>http://a.test/hd.mp4</filehd><file>http://a.test/sd.mp4</file></config>");
			MovieInfoActivity_hub hub = launch("http://www.anitube.se/video/777/name", APP);
			waitUntil(() -> shadowOf(hub).peekNextStartedActivity() != null);
			// filehd is chosen over file. The type is 0 and the id is 777 from the /video/777/
			// path.
			assertPlayer(shadowOf(hub).getNextStartedActivity(), "http://a.test/hd.mp4", 0, "777", "Ani");
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// Any dialog left must not be a list, which shows no chooser was opened.
			assertTrue(latest == null || latest.getListView() == null);
		}
	}

	@Test
	public void remotePlaySendsSitePageToReceiverOrToastsWithoutOne() throws Exception {
		// MainActivity starts the server that remote play needs, with a temporary folder as its
		// root.
		ServerFixture.launchMain(mFolder.getRoot().getAbsolutePath());
		mServerStarted = true;
		try (SiteProxy sites = new SiteProxy()) {
			info(sites, "r1", "<movie_url>http://cdn.test/r.mp4</movie_url>");
			MovieInfoActivity_hub hub = launch("http://dalnonix.in/r1", REMOTE);
			assertEquals(string(R.string.message_rimoco_no_connect_error), ShadowToast.getTextOfLatestToast());
			// No request reached the proxy, so the hub checks for a receiver before it loads movie
			// info.
			assertTrue(sites.requests.isEmpty());

			ServerFixture.Receiver receiver = ServerFixture.connectReceiver();
			try {
				click(hub, REMOTE);
				shadowOf(chooser()).clickOnItem(0);
				ServerFixture.idle();
				// The receiver gets a /site page on the local server carrying the type and id, not
				// the movie URL.
				String site = "http://127.0.0.1:" + WebServerService.getPortNo() + "/site?type=1&id=r1";
				assertEquals(site, receiver.next());
				assertEquals("http://cdn.test/r.mp4", WebServerService.getIntent().getDataString());
				// NO_PROXY bypasses any proxy set for the JVM, so the request goes straight to the
				// local server.
				HttpURLConnection conn = (HttpURLConnection) new URL(site).openConnection(Proxy.NO_PROXY);
				try (InputStream in = conn.getInputStream()) {
					String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					// The page is passed as the assert message so a failure shows what was served.
					assertTrue(page, page.contains("<video id=\"video\" src=\"http://cdn.test/r.mp4\""));
				}
			} finally {
				// In finally so a failed check does not leave the socket open for later tests.
				receiver.closeBlocking();
			}
		}
	}

	@Test
	public void failedInfoLoadShowsErrorDialogThenCloses() throws Exception {
		try (SiteProxy sites = new SiteProxy()) {
			// No page is registered for this id, so the info fetch fails.
			MovieInfoActivity_hub hub = launch("http://dalnonix.in/gone", APP);
			waitUntil(() -> {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && string(R.string.message_fail_movie_info).equals(String.valueOf(shadowOf(d).getMessage()));
			});
			assertTrue(sites.requests.contains("http://dalnonix.in/?id=gone&mode=movie"));
			// The hub stays open until the error dialog is dismissed.
			assertFalse(hub.isFinishing());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			waitFinishing(hub);
		}
	}

	@Test
	public void deletedOrSourcelessMovieToastsAndCloses() throws Exception {
		try (SiteProxy sites = new SiteProxy()) {
			// d1 is flagged deleted with a reason, and e1 has no source at all. Each should toast
			// and close without starting a player.
			info(sites, "d1", "<movie_url>http://cdn.test/d.mp4</movie_url>\n<isdelete>1</isdelete>\n<delete_reson>Removed by owner</delete_reson>");
			info(sites, "e1", "");
			for (String id : new String[] {"d1", "e1"}) {
				MovieInfoActivity_hub hub = launch("http://dalnonix.in/" + id, APP);
				waitFinishing(hub);
				assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
				assertEquals(null, shadowOf(hub).getNextStartedActivity());
			}
			// One toast per movie: d1's reason as is, then the no-source message for e1.
			assertEquals(2, ShadowToast.shownToastCount());
			assertTrue(ShadowToast.showedToast("Removed by owner"));
			assertEquals(string(R.string.message_cache_no_source), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void urlOfNoSiteCloses() {
		assertTrue(launch("http://example.com/x").isFinishing());
	}
}
