package com.dalnonix.commentmoviecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class MainActivityServerTest {
	@After
	public void tearDown() throws Exception {
		ServerFixture.stopServer();
	}

	@Test
	public void launchStartsServerAndShowsItsUrl() throws Exception {
		ServerFixture.setUp(null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServerFixture.runStartedService();
		String url = "http://127.0.0.1:" + WebServerService.getPortNo();
		assertEquals(url, ((TextView) activity.findViewById(R.id.text_url)).getText().toString());
		assertTrue(activity.findViewById(R.id.button_play).isEnabled());
		assertEquals(url, shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
