/*
 * Exercises WebServerService over real HTTP. setUp points ServerFixture at a temporary folder and
 * records the state of every WEBSERVER_STATE_ACTION broadcast into mStates; get() fetches a path
 * from the port the service reports. The serving test launches MainActivity, runs the service it
 * started, then checks the folder listing, player pages, whole and ranged movie downloads and the
 * /site page. The failure tests run the service's onHandleIntent on its own thread and expect
 * START, an error state, STOP, an error dialog and a disabled play button. WebServerService keeps
 * its intent statically, so it is cleared before and after every test.
 */
package com.dalnonix.commentmoviecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class WebServerTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private final List<Integer> mStates = new ArrayList<>();
	private int mStatus;

	@Before
	public void setUp() throws Exception {
		WebServerService.setIntent(null);
		ServerFixture.setUp(mFolder.getRoot().getAbsolutePath());
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// -1 marks a broadcast that carried no state extra.
				mStates.add(intent.getIntExtra("state", -1));
			}
		}, new IntentFilter("WEBSERVER_STATE_ACTION"));
	}

	@After
	public void tearDown() throws Exception {
		ServerFixture.stopServer();
		WebServerService.setIntent(null);
	}

	/** GETs path from the running server; sets mStatus and returns the body. */
	private byte[] get(String path, String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServerService.getPortNo() + path).openConnection();
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		mStatus = c.getResponseCode();
		// Error statuses carry their body on the error stream, which can be null; an empty array
		// is returned then.
		try (InputStream in = mStatus < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(out);
			}
			return out.toByteArray();
		}
	}

	private String page(String path) throws Exception {
		return new String(get(path, null), StandardCharsets.UTF_8);
	}

	/** Launches MainActivity, runs the service it starts to its end, checks the states and the dialog. */
	private void assertStartFails(int errorState, int messageId) throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The intent MainActivity started is captured and used to build the service by hand.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		WebServerService service = Robolectric.buildIntentService(WebServerService.class, intent).create().get();
		// onHandleIntent runs on a separate thread, joined for up to 10 seconds, before the states
		// and dialog are checked.
		Thread thread = new Thread(() -> service.onHandleIntent(intent));
		thread.start();
		thread.join(10000);
		ServerFixture.idle();
		assertEquals(Arrays.asList(WebServerService.WEBSERVER_STATE_START, errorState, WebServerService.WEBSERVER_STATE_STOP), mStates);
		assertEquals(activity.getString(messageId), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(activity.findViewById(R.id.button_play).isEnabled());
	}

	@Test
	public void servesListingPlayerPagesMoviesAndSite() throws Exception {
		new File(mFolder.getRoot(), "sub dir").mkdir();
		byte[] movie = new byte[5000];
		new Random(1).nextBytes(movie);
		Files.write(new File(mFolder.getRoot(), "one.mp4").toPath(), movie);
		Files.write(new File(mFolder.getRoot(), "two.mp4").toPath(), new byte[] {1, 2});
		Robolectric.buildActivity(MainActivity.class).setup();
		ServerFixture.runStartedService();
		assertEquals(Arrays.asList(WebServerService.WEBSERVER_STATE_START, WebServerService.WEBSERVER_STATE_RUNNING), mStates);

		String listing = page("/");
		// The directory link has its space percent-encoded and ends in ?dir, while movie links
		// drop the .mp4 extension.
		assertTrue(listing, listing.contains("href=\"/sub%20dir/?dir\""));
		assertTrue(listing, listing.contains("href=\"/one\">one<") && listing.contains("href=\"/two\">two<"));

		// port_no_ws is changed after the server started; the player page must show whatever
		// getPortNo_ws() returns at that point.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("port_no_ws", "1").commit();
		String player = page("/one");
		assertTrue(player, player.contains("src=\"/one.mp4\""));
		assertTrue(player, player.contains(":" + WebServerService.getPortNo_ws() + "'"));
		assertFalse(player, player.contains(" muted") || player.contains("display:none"));

		assertArrayEquals(movie, get("/one.mp4", null));
		assertEquals(200, mStatus);
		// The range 100-149 is inclusive, so 50 bytes come back, matching copyOfRange(100, 150),
		// with status 206.
		assertArrayEquals(Arrays.copyOfRange(movie, 100, 150), get("/one.mp4", "bytes=100-149"));
		assertEquals(206, mStatus);

		// These static switches change the next player page, which must then carry the muted
		// attribute and display:none.
		WebServerService.setMuteOn(true);
		WebServerService.setCommentOn(false);
		player = page("/two");
		assertTrue(player, player.contains(" muted") && player.contains("display:none"));

		// With no intent set, the /site page answers 404.
		page("/site?type=dalnonix&id=m1");
		assertEquals(404, mStatus);
		WebServerService.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://cdn.test/m1.mp4")).putExtra("movie_name", "Tom & Jerry"));
		String site = page("/site?type=dalnonix&id=m1");
		// The movie_name extra becomes the page title with & escaped, and the intent's data URL
		// becomes the video source.
		assertTrue(site, site.contains("<title>Tom &amp; Jerry</title>") && site.contains("src=\"http://cdn.test/m1.mp4\""));
	}

	@Test
	public void badOrBusyPortGivesStartError() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		String portNo = prefs.getString("port_no", null);
		// A port that is not a number makes the start fail.
		prefs.edit().putString("port_no", "abc").commit();
		assertStartFails(WebServerService.WEBSERVER_STATE_START_ERROR, R.string.message_server_start_error);

		// The receiver keeps recording across runs, so the states are cleared before the second
		// check.
		mStates.clear();
		prefs.edit().putString("port_no", portNo).commit();
		// The saved port is restored, and the port_no_ws port is held open by another socket so
		// the server's bind fails; port_no_ws must hold a number here for parseInt.
		try (ServerSocket busy = new ServerSocket(Integer.parseInt(prefs.getString("port_no_ws", null)), 50, InetAddress.getByName("127.0.0.1"))) {
			assertStartFails(WebServerService.WEBSERVER_STATE_START_ERROR, R.string.message_server_start_error);
		}
	}

	@Test
	public void wifiOffGivesWifiError() throws Exception {
		ServerFixture.setWifi(false);
		assertStartFails(WebServerService.WEBSERVER_STATE_WIFI_ERROR, R.string.message_wifi_no_connect_error);
	}
}
