/*
 * Drives the settings screen end to end. Each test opens SettingsActivity by clicking the first
 * row of MainActivity's list, then clicks preference rows and answers the dialogs they open. It
 * then checks both the stored preference and the row's summary. setUp builds a temporary root with
 * folders a and b, where only b holds a movie, and hands it to ServerFixture; tearDown stops the
 * server. The main test also sets a free port, runs the started web service and fetches its root
 * page, so a listing that names movie_b proves the chosen folder and port both reached the server.
 */
package com.dalnonix.commentmoviecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private String mRoot;
	private SettingsActivity mSettings;

	@Before
	public void setUp() throws Exception {
		// The root path is kept because the folder preference starts at it and several assertions
		// compare against it.
		mRoot = mFolder.getRoot().getAbsolutePath();
		mFolder.newFolder("a");
		mFolder.newFolder("b");
		// Only b gets a file, so a listing containing movie_b can only come from serving b.
		mFolder.newFile("b/movie_b.mp4");
		ServerFixture.setUp(mRoot);
	}

	@After
	public void tearDown() throws Exception {
		ServerFixture.stopServer();
	}

	/** Opens SettingsActivity through the settings row of MainActivity, which shows its icon and text. */
	private void openSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.list_view_main);
		// Row 0 is the settings row; getView builds it so its text and icon can be checked before
		// the click.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(main.getString(R.string.setting), ((TextView) row.findViewById(R.id.icon_view_text)).getText().toString());
		assertEquals(android.R.drawable.ic_menu_preferences, shadowOf(((ImageView) row.findViewById(R.id.icon_view_image)).getDrawable()).getCreatedFromResId());
		list.performItemClick(row, 0, 0);
		// Robolectric records the started intent instead of launching the activity, so it is taken
		// here and used to build SettingsActivity by hand.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		mSettings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		ServerFixture.idle();
	}

	/** Clicks the preference's row in the settings list and returns the dialog it opens. */
	private AlertDialog clickRow(String key) {
		ListView list = mSettings.getListView();
		// Every row whose key matches is clicked, since the loop does not stop at the first match;
		// the returned dialog is whichever one was shown last.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		ServerFixture.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The summary the folder row shows once bound. */
	private CharSequence folderSummary() {
		ListView list = mSettings.getListView();
		// Index 0 is the folder row, as the screen order checked in chosenFolderAndPortAreServed
		// shows, with the port rows at 1 and 2.
		list.getAdapter().getView(0, null, list);
		return mSettings.findPreference("filer_default_path").getSummary();
	}

	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void chosenFolderAndPortAreServed() throws Exception {
		openSettings();
		assertEquals(mRoot, folderSummary());
		PreferenceScreen screen = mSettings.getPreferenceScreen();
		// Three preferences: the folder row at index 0 and the two port rows after it.
		assertEquals(3, screen.getPreferenceCount());
		assertEquals("port_no", screen.getPreference(1).getKey());
		assertEquals("port_no_ws", screen.getPreference(2).getKey());

		AlertDialog folders = clickRow("filer_default_path");
		// The dialog lists ".." first and then the subfolders with a trailing slash, so item 2 is
		// b/.
		assertEquals(Arrays.asList("..", "a/", "b/"), Arrays.asList(shadowOf(folders).getItems()));
		// Picking a folder opens a further dialog, fetched as the latest one, whose positive
		// button commits the choice.
		shadowOf(folders).clickOnItem(2);
		ServerFixture.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerFixture.idle();
		// The stored value is the absolute path of b, not the relative "b/" text of the item.
		String chosen = new File(mRoot, "b").getAbsolutePath();
		assertEquals(chosen, PreferenceManager.getDefaultSharedPreferences(mSettings).getString("filer_default_path", null));
		assertEquals(chosen, folderSummary());

		// A free port is picked so the server can bind to it without clashing with other sockets.
		int port = ServerFixture.freePort();
		clickRow("port_no");
		((EditTextPreference) mSettings.findPreference("port_no")).getEditText().setText(String.valueOf(port));
		// The port text was typed into the preference's EditText after its dialog opened; only
		// this positive click saves it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerFixture.idle();

		// Runs the service that the settings changes started; the port it reports must be the one
		// entered.
		ServerFixture.runStartedService();
		assertEquals(port, WebServerService.getPortNo());
		assertTrue(get("http://127.0.0.1:" + port + "/").contains("movie_b"));
	}

	@Test
	public void cancellingFolderDialogKeepsFolder() throws Exception {
		openSettings();
		AlertDialog folders = clickRow("filer_default_path");
		// Item 1 is a/; the negative button then discards it, so both the preference and the
		// summary stay at the root.
		shadowOf(folders).clickOnItem(1);
		ServerFixture.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ServerFixture.idle();
		assertEquals(mRoot, PreferenceManager.getDefaultSharedPreferences(mSettings).getString("filer_default_path", null));
		assertEquals(mRoot, folderSummary());
	}
}
