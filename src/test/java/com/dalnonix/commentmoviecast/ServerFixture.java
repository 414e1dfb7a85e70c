package com.dalnonix.commentmoviecast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Runs WebServerService as Android would under Robolectric: Wi-Fi at 127.0.0.1, the service that
 * MainActivity started run on its own worker thread, the main looper idled for its broadcasts.
 */
public class ServerFixture {
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Wi-Fi on at 127.0.0.1, the given folder and free ports in the preferences. */
	public static void setUp(String folder) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		if (folder != null) {
			editor.putString("filer_default_path", folder);
		}
		editor.putString("port_no", String.valueOf(freePort())).putString("port_no_ws", String.valueOf(freePort())).commit();
		setWifi(true);
	}

	/** setUp(folder), then MainActivity launched and the server it starts running. */
	public static ActivityController<MainActivity> launchMain(String folder) throws IOException, InterruptedException {
		setUp(folder);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		runStartedService();
		return controller;
	}

	public static void setWifi(boolean enabled) throws IOException {
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(enabled);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wm).setConnectionInfo(info);
	}

	/**
	 * Runs the service that was last started on its own worker thread, as an IntentService runs,
	 * and waits until it has left the START state.
	 */
	public static void runStartedService() throws InterruptedException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null || !WebServerService.class.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("WebServerService was not started");
		}
		final Intent serviceIntent = intent;
		final WebServerService service = Robolectric.buildIntentService(WebServerService.class, intent).create().get();
		new Thread(() -> service.onHandleIntent(serviceIntent), "WebServerService").start();
		for (int i = 0; i < 200 && (WebServerService.getState() == WebServerService.WEBSERVER_STATE_STOP
				|| WebServerService.getState() == WebServerService.WEBSERVER_STATE_START); i++) {
			Thread.sleep(25);
		}
		Thread.sleep(100);
		idle();
	}

	/** Stops the server, waits for STOP and idles the main looper. */
	public static void stopServer() throws InterruptedException {
		WebServerService.stop();
		for (int i = 0; i < 200 && WebServerService.getState() != WebServerService.WEBSERVER_STATE_STOP; i++) {
			Thread.sleep(25);
		}
		Thread.sleep(50);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Connects a receiver to the running server and waits until the server sees it. */
	public static Receiver connectReceiver() throws InterruptedException {
		Receiver receiver = new Receiver();
		if (!receiver.connectBlocking(10, TimeUnit.SECONDS)) {
			throw new AssertionError("no WebSocket connection");
		}
		for (int i = 0; i < 200 && !WebServerService.isEnabledSockets(); i++) {
			Thread.sleep(25);
		}
		return receiver;
	}

	/** A receiver page's WebSocket connection, keeping what the server sends it. */
	public static class Receiver extends WebSocketClient {
		private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<>();

		private Receiver() {
			super(URI.create("ws://127.0.0.1:" + WebServerService.getPortNo_ws()));
		}

		/** The next text sent, or null after 5 s. */
		public String next() throws InterruptedException {
			return mReceived.poll(5, TimeUnit.SECONDS);
		}

		@Override
		public void onMessage(String message) {
			mReceived.add(message);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}
	}
}
