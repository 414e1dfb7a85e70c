/*
 * Drives MainActivity's remote controls against a running server and a WebSocket receiver from
 * ServerFixture. setUp launches the activity with a temporary folder as the file root, and tests
 * connect a receiver when they need one. The tests read the text commands forwarded from buttons,
 * volume keys, WebView links and the long-press context menu. tearDown closes the receiver, takes
 * the activity through finish, pause, stop and destroy, and then stops the server.
 */
package com.dalnonix.commentmoviecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.ToggleButton;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(AppTestRunner.class)
public class RemoteControlTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	/**
	 * Null until connect() runs, so tearDown only closes a receiver that exists.
	 */
	private ServerFixture.Receiver mClient;

	@Before
	public void setUp() throws Exception {
		mController = ServerFixture.launchMain(mFolder.getRoot().getAbsolutePath());
		mActivity = mController.get();
	}

	@After
	public void tearDown() throws Exception {
		if (mClient != null) {
			mClient.closeBlocking();
		}
		mActivity.finish();
		mController.pause().stop().destroy();
		ServerFixture.stopServer();
	}

	private void connect() throws Exception {
		mClient = ServerFixture.connectReceiver();
	}

	private String received() throws InterruptedException {
		// Null when nothing arrives within 5 s, which then fails the equality check.
		return mClient.next();
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
		// Idling runs what the click posted to the main looper before the result is read.
		ServerFixture.idle();
	}

	private String text(int id) {
		return mActivity.getString(id);
	}

	@Test
	public void buttonsSendCommandsToReceiver() throws Exception {
		connect();
		click(R.id.button_play);
		assertEquals("play", received());
		assertEquals(text(R.string.message_rimoco_play), ShadowToast.getTextOfLatestToast());

		click(R.id.button_seek);
		Dialog seek = ShadowDialog.getLatestDialog();
		((NumberPicker) seek.findViewById(R.id.numpicker_player_seek_minutes)).setValue(2);
		((NumberPicker) seek.findViewById(R.id.numpicker_player_seek_second)).setValue(30);
		seek.findViewById(R.id.button_ok).performClick();
		ServerFixture.idle();
		assertEquals("seek:150", received());

		ToggleButton comment = mActivity.findViewById(R.id.button_comment_onoff);
		// The toggle starts checked. With a receiver, a click unchecks it and sends comment_off.
		click(R.id.button_comment_onoff);
		assertEquals("comment_off", received());
		assertFalse(comment.isChecked());

		ImageButton volume = mActivity.findViewById(R.id.button_volume);
		click(R.id.button_volume);
		assertEquals("volume_mute_on", received());
		// Muting swaps the icon to the off drawable.
		assertEquals(R.drawable.ic_volume_off_small, shadowOf(volume.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void withoutReceiverNothingChanges() throws Exception {
		click(R.id.button_play);
		// Without a receiver, play only shows the error toast. The toggle stays checked and the
		// volume icon stays unmuted.
		assertEquals(text(R.string.message_rimoco_no_connect_error), ShadowToast.getTextOfLatestToast());
		ToggleButton comment = mActivity.findViewById(R.id.button_comment_onoff);
		click(R.id.button_comment_onoff);
		assertTrue(comment.isChecked());
		ImageButton volume = mActivity.findViewById(R.id.button_volume);
		click(R.id.button_volume);
		assertEquals(R.drawable.ic_volume_small, shadowOf(volume.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void volumeKeysSendVolumeCommands() throws Exception {
		connect();
		// True means the activity consumes the volume key and sends the command.
		assertTrue(mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals("volume_up", received());
		assertTrue(mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals("volume_down", received());
	}

	@Test
	public void webViewLinksGoToReceiver() throws Exception {
		connect();
		WebView webView = mActivity.findViewById(R.id.webView);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String base = "http://127.0.0.1:" + WebServerService.getPortNo();
		// A link to the server's /movie is consumed (true) and forwarded. After idling, a dialog
		// confirms that playback started.
		assertTrue(client.shouldOverrideUrlLoading(webView, base + "/movie"));
		assertEquals(base + "/movie", received());
		ServerFixture.idle();
		assertEquals(text(R.string.message_rimoco_start_play), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A folder link (/?dir) is forwarded too but returns false, so the WebView still loads it.
		assertFalse(client.shouldOverrideUrlLoading(webView, base + "/sub/?dir"));
		assertEquals(base + "/sub/?dir", received());
	}

	/** Long-presses a text link in the WebView as WebView.performLongClick() would, then picks a context menu item. */
	static void longPressAndChoose(MainActivity activity, String link, int item) {
		WebView webView = activity.findViewById(R.id.webView);
		// The long-click listener reads the hit test result to learn which link was pressed.
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
		// False for a text link leaves it to showContextMenu to open the menu.
		assertFalse(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
		assertTrue(webView.showContextMenu());
		choose(item);
	}

	/** Clicks the item of the context menu that is showing. */
	private static void choose(int item) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The items are MenuItems, so the wanted one is found by its id, not its position.
		Adapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getItemId() == item) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		ServerFixture.idle();
	}

	@Test
	public void longPressedLinkContextMenu() throws Exception {
		connect();
		String link = "http://127.0.0.1:" + WebServerService.getPortNo() + "/sub/movie";
		// An image link's href comes back as message 5, and opens the menu itself.
		WebView webView = mActivity.findViewById(R.id.webView);
		// This hit test has no URL, so the listener takes the long press (true) and the link comes
		// later in a message.
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, null));
		assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
		Message href = Message.obtain(null, 5);
		href.getData().putString("url", link);
		// Called on the test thread, with the link under the bundle key "url".
		mActivity.handleMessage(href);
		choose(R.string.menu_rimoco_start_play);
		assertEquals(link, received());

		// A text link reaches the same item, and the receiver again gets the link unchanged.
		longPressAndChoose(mActivity, link, R.string.menu_rimoco_start_play);
		assertEquals(link, received());

		longPressAndChoose(mActivity, link, R.string.menu_open_app);
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The server path /sub/movie maps onto the folder root with .mp4 added. This gives a file
		// URI with type video/mp4, wrapped in a chooser.
		assertEquals("file://" + mFolder.getRoot() + "/sub/movie.mp4", open.getDataString());
		assertEquals("video/mp4", open.getType());

		longPressAndChoose(mActivity, link, R.string.menu_open_browser);
		Intent web = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The browser gets the server URL unchanged.
		assertEquals(link, web.getDataString());

		// A folder link opens no menu.
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link + "/?dir"));
		// True consumes the long press on a folder link, so no menu is shown.
		assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
	}
}
