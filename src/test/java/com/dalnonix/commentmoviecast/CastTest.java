/*
 * Robolectric tests of MainActivity's cast button and its interstitial ads, each run on a fresh
 * MainActivity that ServerFixture launches over a temporary movie folder. Choosing the cast route
 * should launch the receiver, open the namespace channel and send the URL shown on screen, and
 * returning to the default route should undo both. Casting while the server is stopped should
 * start WebServerService. Returning from a browser should request exactly one ad, and none while
 * the disable time lies ahead.
 */
package com.dalnonix.commentmoviecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouter;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class CastTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private MediaRouter mRouter;
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		// A fresh router, at its default route, without the callbacks of earlier tests' screens.
		ReflectionHelpers.setStaticField(MediaRouter.class, "sInstance", null);
		mRouter = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
		// The request count is static, so it is zeroed before each test to keep the exact counts
		// below.
		InterstitialAd.resetRequestCount();
		mController = ServerFixture.launchMain(mFolder.getRoot().getAbsolutePath());
		mActivity = mController.get();
	}

	@After
	public void tearDown() throws Exception {
		mActivity.finish();
		mController.pause().stop().destroy();
		ServerFixture.stopServer();
	}

	private MediaRouteActionProvider routeButton() {
		MenuBuilder menu = new MenuBuilder(mActivity);
		// The media route item's action provider is the cast button the tests click.
		assertTrue(mActivity.onCreateOptionsMenu(menu));
		return (MediaRouteActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.media_route_menu_item));
	}

	@Test
	public void castRouteLaunchesReceiverAndSendsUrl() throws Exception {
		MediaRouteActionProvider provider = routeButton();
		String appId = mActivity.getString(R.string.app_id);
		// The button only offers routes that can run the receiver app named by R.string.app_id.
		assertEquals(CastMediaControlIntent.categoryForCast(appId), provider.getRouteSelector().getControlCategories().get(0));
		provider.onCreateActionView().performClick();
		ServerFixture.idle();

		CastDevice device = CastDevice.getFromBundle(mRouter.getCastRoute(provider.getRouteSelector()).getExtras());
		String namespace = mActivity.getString(R.string.namespace);
		assertEquals(appId, device.getRunningAppId());
		assertTrue(device.hasChannel(namespace));
		String url = ((TextView) mActivity.findViewById(R.id.text_url)).getText().toString();
		assertEquals("http://127.0.0.1:" + WebServerService.getPortNo(), url);
		assertEquals(Arrays.asList(url), device.getMessages());

		// Selecting the default route leaves the cast route, which should stop the receiver app
		// and close its channel.
		mRouter.selectRoute(mRouter.getDefaultRoute());
		ServerFixture.idle();
		assertNull(device.getRunningAppId());
		assertFalse(device.hasChannel(namespace));
	}

	@Test
	public void castStartsStoppedServer() throws Exception {
		// The server launchMain started is stopped first, so the click itself must start
		// WebServerService.
		ServerFixture.stopServer();
		routeButton().onCreateActionView().performClick();
		ServerFixture.idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(WebServerService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void comingBackFromBrowserRequestsOneInterstitial() throws Exception {
		String link = "http://127.0.0.1:" + WebServerService.getPortNo() + "/movie";
		RemoteControlTest.longPressAndChoose(mActivity, link, R.string.menu_open_browser);
		assertEquals(Intent.ACTION_VIEW, shadowOf(mActivity).getNextStartedActivity().getAction());
		// The browser link sets the flag, so the first resume requests one ad and clears it; the
		// second resume requests none.
		mController.pause().resume();
		assertEquals(1, InterstitialAd.getRequestCount());
		mController.pause().resume();
		assertEquals(1, InterstitialAd.getRequestCount());

		// An hour past now is stored under MainActivity's key, so the request returns before
		// loading and the count stays 1.
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
				.putLong("ad_disable_time_MainActivity", System.currentTimeMillis() + 3600000).commit();
		RemoteControlTest.longPressAndChoose(mActivity, link, R.string.menu_open_browser);
		mController.pause().resume();
		assertEquals(1, InterstitialAd.getRequestCount());
	}
}
