/*
 * Checks MainActivity against a live WebServerService under Robolectric. ServerFixture launches
 * the activity and runs the server it starts on a worker thread. The tests cover the URL shown and
 * loaded while the server runs, what stopping clears, back-key confirmation, and the first-launch
 * version dialog with its cache cleanup.
 */
package com.dalnonix.commentmoviecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class MainActivityServerTest {
	@After
	public void tearDown() throws Exception {
		// Runs even after a failed assertion, so a running server does not carry into the next
		// test.
		ServerFixture.stopServer();
	}

	@Test
	public void launchStartsServerAndShowsItsUrl() throws Exception {
		MainActivity activity = ServerFixture.launchMain(null).get();
		String url = "http://127.0.0.1:" + WebServerService.getPortNo();
		assertEquals(url, ((TextView) activity.findViewById(R.id.text_url)).getText().toString());
		assertTrue(activity.findViewById(R.id.button_play).isEnabled());
		assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());

		activity.findViewById(R.id.button_server).performClick();
		// The click only asks the server to stop. stopServer waits for STOP and idles the main
		// looper, so the activity's handling has run before the checks.
		ServerFixture.stopServer();
		assertFalse(activity.findViewById(R.id.button_play).isEnabled());
		assertEquals("about:blank", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void backWhileRunningAsksToStopAndClose() throws Exception {
		MainActivity activity = ServerFixture.launchMain(null).get();
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.message_confirm_stop_webserver), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming starts the stop, and this wait lets the worker reach STOP before the state
		// and isFinishing are read.
		ServerFixture.stopServer();
		assertEquals(WebServerService.WEBSERVER_STATE_STOP, WebServerService.getState());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstLaunchShowsVersionAndClearsCachedPages() throws Exception {
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		// Two files share the m1 stem with the endings the app caches, and the third has another
		// ending. Only the first two may be deleted.
		File page = new File(cache, "m1.hdp"), info = new File(cache, "m1.XML"), other = new File(cache, "keep.txt");
		for (File f : new File[] { page, info, other }) {
			assertTrue(f.createNewFile());
		}
		MainActivity activity = ServerFixture.launchMain(null).get();
		assertEquals(activity.getString(R.string.menu_version_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(page.exists() || info.exists());
		assertTrue(other.exists());
		// The launch stores 1 under "version". The read defaults to 0, so a missing key fails the
		// check.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("version", 0));

		ShadowAlertDialog.reset();
		// A hand-built MenuBuilder lets onCreateOptionsMenu inflate the real items so findItem can
		// return the version entry.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_version_info));
		assertEquals(activity.getString(R.string.menu_version_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
