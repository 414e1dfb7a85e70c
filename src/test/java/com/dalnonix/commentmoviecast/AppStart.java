package com.dalnonix.commentmoviecast;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, with Robolectric as the host (kept out of the normal test run):
 * mvn -B test -Dtest=AppStart -Dseconds=600 -Dfolder=/path/to/movies
 * Launches MainActivity with Wi-Fi at 127.0.0.1, runs the WebServerService it starts, prints the
 * server's URL and keeps the servers up for the given seconds.
 */
@RunWith(AppTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		String folder = System.getProperty("folder", "");
		if (!folder.isEmpty()) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("filer_default_path", folder).commit();
		}
		ServerFixture.setWifi(true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServerFixture.runStartedService();
		System.out.println(((TextView) activity.findViewById(R.id.text_url)).getText());
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "0"));
		while (System.currentTimeMillis() < end) {
			Thread.sleep(200);
			ServerFixture.idle();
		}
		ServerFixture.stopServer();
	}
}
