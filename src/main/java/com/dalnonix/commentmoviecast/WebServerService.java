/*
 * Runs an HTTP server and a WebSocket server on the device's Wi-Fi address, using the ports set in
 * preferences. The worker thread is held in a polling loop until stop() is called. Server handles,
 * address, ports and state are static, so other components can read them through the static
 * getters. Every state change is broadcast with action WEBSERVER_STATE_ACTION and a "state" extra.
 * A run sends START, then WIFI_ERROR, RUNNING or START_ERROR, and its finally block always ends
 * with STOP.
 */
package com.dalnonix.commentmoviecast;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dalnonix.commentmoviecast.util.FileUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class WebServerService extends IntentService {
	public static final boolean DEBUG_MODE = false;
	public static final String TAG = "comment_movie_cast";
	public static final int WEBSERVER_STATE_STOP = 0;
	public static final int WEBSERVER_STATE_START = 1;
	public static final int WEBSERVER_STATE_RUNNING = 2;
	public static final int WEBSERVER_STATE_WIFI_ERROR = 3;
	public static final int WEBSERVER_STATE_START_ERROR = 4;

	private static int mState = WEBSERVER_STATE_STOP;
	/**
	 * volatile because stop() writes it from another thread while the worker loop polls it every
	 * 500 ms.
	 */
	private static volatile boolean mStop = false;
	
	private static String mDefaultPath;
	private static String mIpAddress = "0.0.0.0";
	private static int mPortNo;
	private static int mPortNo_ws;
	private static Intent mIntent;

	private static SimpleWebServer mWebServer = null;
	private static SimpleWebSocketServer mWebSocketServer = null;


	public WebServerService() {
		super("comment_movie_cast");
	}
	public static int getState() {
		return mState;
	}
	/**
	 * Only raises the flag. The worker notices within about 500 ms and its finally block then
	 * shuts both servers down.
	 */
	public static void stop() {
		mStop = true;
	}
	/**
	 * Does nothing while no server is running, and the value is not kept for a later start. The
	 * same holds for setCommentOn.
	 */
	public static void setMuteOn(boolean isMuteOn) {
		if ( mWebServer != null ) {
			mWebServer.setMuteOn(isMuteOn);
		}
	}
	public static void setCommentOn(boolean isCommentOn) {
		if ( mWebServer != null ) {
			mWebServer.setCommentOn(isCommentOn);
		}
	}
	/**
	 * Returns false when the WebSocket server is not running.
	 */
	public static boolean sendToAll(String json) {
		return mWebSocketServer != null && mWebSocketServer.sendToAll(json);
	}
	public static boolean isEnabledSockets() {
		return mWebSocketServer != null && mWebSocketServer.isEnabledSockets();
	}
	public static String getDefaultPath() {
		return mDefaultPath;
	}
	public static String getIpAddress() {
		return mIpAddress;
	}
	public static int getPortNo() {
		return mPortNo;
	}
	public static int getPortNo_ws() {
		return mPortNo_ws;
	}
	public static void setIntent(Intent intent) {
		mIntent = intent;
	}
	public static Intent getIntent() {
		return mIntent;
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		sendProgressBroadcast(WEBSERVER_STATE_START);
		// Clears any earlier stop request, so this run continues until stop() is called again.
		mStop = false;
		try {
			WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
			if ( !wm.isWifiEnabled() ) {
				sendProgressBroadcast(WEBSERVER_STATE_WIFI_ERROR);
				return;
			}
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			mDefaultPath = sp.getString("filer_default_path", FileUtil.getWorkDir(this));
			String portNo = sp.getString("port_no", "8000");
			// A port string that is not numeric throws NumberFormatException. The generic catch
			// below turns this into START_ERROR followed by STOP.
			mPortNo = Integer.parseInt(portNo);
			String portNo_ws = sp.getString("port_no_ws", "9000");
			mPortNo_ws = Integer.parseInt(portNo_ws);

			boolean quiet = true;
			List<File> rootDirs = new ArrayList<File>();
			final File rootFile = new File(mDefaultPath);
			rootDirs.add(rootFile);

			int ipAddress = wm.getConnectionInfo().getIpAddress();
			// Zero means Wi-Fi is on but has no address assigned yet.
			if ( ipAddress == 0 ) {
				sendProgressBroadcast(WEBSERVER_STATE_WIFI_ERROR);
				return;
			}
			mIpAddress = new StringBuilder(12)
				.append(ipAddress>>(0*8) & 0xFF ).append('.')
				.append(ipAddress>>(1*8) & 0xFF ).append('.')
				.append(ipAddress>>(2*8) & 0xFF ).append('.')
				.append(ipAddress>>(3*8) & 0xFF ).toString();
			mWebServer = new SimpleWebServer(mIpAddress, mPortNo, rootDirs, quiet, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
			mWebServer.start();
			// The WebSocket server binds to the same address on its own port.
			mWebSocketServer = new SimpleWebSocketServer(new InetSocketAddress(mIpAddress, mPortNo_ws));
			mWebSocketServer.start();
			sendProgressBroadcast(WEBSERVER_STATE_RUNNING);
			//通知領域に表示
			Notification notification = new Notification(
					R.drawable.ic_launcher,
					this.getText(R.string.app_name),
					System.currentTimeMillis()
			);
			// Below Eclair no notification is built with text, and the service is not put in the
			// foreground.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR ) {
				Intent startIntent = new Intent(this, MainActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						this,
						0,
						startIntent,
						0
					);
				// Called by reflection so the code compiles against SDKs that lack this method. A
				// failure is only printed, and the notification is still posted without its text.
				if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ) {
					try {
						Class<?> noticlass = notification.getClass();
						Method setLatestEventInfo = noticlass.getMethod("setLatestEventInfo",
								Context.class, CharSequence.class,
								CharSequence.class, PendingIntent.class);
						setLatestEventInfo.invoke(notification, this,
								this.getText(R.string.app_name),
								this.getText(R.string.message_webserver_loading),
								pendingIntent);
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				} else {
					// On newer versions the builder result replaces the bare Notification created
					// above.
					Notification.Builder builder = new Notification.Builder(this);
					builder.setContentIntent(pendingIntent)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(this.getText(R.string.app_name))
						.setContentText(this.getText(R.string.message_webserver_loading));
					notification = builder.build();
				}
				// The same id is used by cancel() in the finally block, which removes this
				// notification.
				startForeground(30368, notification);
			}
			// Only stop() or an interrupt ends this loop. An interrupt exits silently through the
			// catch below.
			while ( true ) {
				if ( mStop ) return;
				Thread.sleep(500);
			}
		} catch ( InterruptedException e ) {
		} catch ( Exception e ) {
			// Any start failure is broadcast as START_ERROR. The finally block then sends STOP, so
			// listeners see both, in that order.
			e.printStackTrace();
			sendProgressBroadcast(WEBSERVER_STATE_START_ERROR);
		} finally {
			// Runs on every exit path, including the early Wi-Fi returns where the servers are
			// still null. Errors while stopping are ignored and the fields are always cleared.
			if ( mWebServer != null ) {
				try {
					mWebServer.stop();
				} catch ( Exception e ) {
				} finally {
					mWebServer = null;
				}
			}
			if ( mWebSocketServer != null ) {
				try {
					mWebSocketServer.stop();
				} catch ( Exception e ) {
				} finally {
					mWebSocketServer = null;
				}
			}
			NotificationManager notiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notiManager.cancel(30368);
			sendProgressBroadcast(WEBSERVER_STATE_STOP);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	protected void sendProgressBroadcast(int state) {
		// mState is set before broadcasting, so getState() matches the last broadcast sent.
		mState = state;
		Intent intent = new Intent();
		intent.putExtra("state", state);
		intent.setAction("WEBSERVER_STATE_ACTION");
		getBaseContext().sendBroadcast(intent);
	}
}
