/*
 * Runs the phone side of a remote player: it starts a local web server service, shows that
 * server's page in a WebView, and turns buttons, volume keys and link taps into command strings
 * sent through WebServerService.sendToAll. Server state arrives as broadcasts, which the receiver
 * turns into messages on mHandler, and handleMessage then enables or disables the controls and
 * loads or blanks the page. The seek dialog and image-link lookups report back through the same
 * handler. Picking a Cast route starts a chain: launchReceiver connects a GoogleApiClient,
 * ConnectionCallbacks launches the receiver app, registers the custom channel and sends the server
 * URL, and teardown stops the app and disconnects. The Cast fields mApiClient,
 * mApplicationStarted, mWaitingForReconnect and mCommentMovieCastChannel are shared by these
 * callbacks and read by teardown and sendMessage.
 */
package com.dalnonix.commentmoviecast;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.dalnonix.commentmoviecast.util.IconArrayAdapter;
import com.dalnonix.commentmoviecast.util.IconArrayItem;
import com.dalnonix.commentmoviecast.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements Handler.Callback and passes itself to HandlerWrapper, so messages posted to mHandler
 * come back to handleMessage on this activity.
 */
public class MainActivity extends AdViewActionBarActivity implements Handler.Callback {
	/**
	 * Carries server state changes, seek positions and image-link hrefs back to handleMessage. It
	 * is released and set to null in onDestroy.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);
	/**
	 * The link chosen by the last long press, read by onContextItemSelected. It is only set to a
	 * non-empty href that does not end in "?dir".
	 */
	private String mUrl;
	/**
	 * Flips only after a mute command is sent without error, and is copied to
	 * WebServerService.setMuteOn each time it flips.
	 */
	private boolean mMuteOn = false;
	/**
	 * Starts true to match the comment toggle, which onCreate checks.
	 */
	private boolean mCommentOn = true;
	private MediaRouter mMediaRouter;
	private MediaRouteSelector mMediaRouteSelector;
	private MediaRouter.Callback mMediaRouterCallback;
	private CastDevice mSelectedDevice;
	private GoogleApiClient mApiClient;
	private Cast.Listener mCastListener;
	private ConnectionCallbacks mConnectionCallbacks;
	private ConnectionFailedListener mConnectionFailedListener;
	private CommentMovieCastChannel mCommentMovieCastChannel;
	/**
	 * Set by onConnectionSuspended. The next onConnected reads and clears it, then re-registers
	 * the channel instead of launching the app again.
	 */
	private boolean mWaitingForReconnect;
	/**
	 * True only after launchApplication succeeds. teardown stops the receiver app only while it is
	 * true.
	 */
	private boolean mApplicationStarted;

	private ImageView mStateImage;
	private TextView mUrlText;
	private ImageButton mButtonRew;
	private ImageButton mButtonPlay;
	private ImageButton mButtonPause;
	private ImageButton mButtonStop;
	private ImageButton mButtonFf;
	private ImageButton mButtonGoToList;
	private ImageButton mButtonVolume;
	private ImageButton mButtonVolumeUp;
	private ImageButton mButtonVolumeDown;
	private ImageButton mButtonSeek;
	private ToggleButton mButtonCommentOnOff;
	private ToggleButton mServerButton;
	private WebView mWebView;
	private WebServerStateBroadcastReceiver mStateBroadcastReceiver;

	/**
	 * Handles what ends up posted to mHandler: the server started or stopped, a long-pressed
	 * link's href, or a seek position from PlayerSeekDialog.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
            case HandlerWrapper.MSG_ID_SERVER_START: // サーバー起動完了
                // Even when the server reports that it is running, no Wi-Fi means the controls
                // stay disabled and the server is stopped again.
                WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                if (wm.isWifiEnabled()) {
                    String ip = WebServerService.getIpAddress();
                    int port = WebServerService.getPortNo();

                    mUrlText.setText("http://" + ip + ":" + port);
                    setEnableControls(true);
                    mWebView.loadUrl("http://" + ip + ":" + port);
                } else {
                    setEnableControls(false);
                    Util.showErrorDialog(MainActivity.this, R.string.message_wifi_no_connect_error, false);
                    WebServerService.stop();
                }

                break;
            case HandlerWrapper.MSG_ID_SERVER_STOP: // サーバー停止
                setEnableControls(false);
                break;
            case HandlerWrapper.MSG_ID_REQUEST_FOCUS_NODE_HREF: // リンクのURL取得結果
                Bundle data = msg.getData();
                String url = data.getString("url");
                // For image links, as for text links in the long-click listener, only hrefs that do
                // not end in "?dir" open the context menu.
                if (!TextUtils.isEmpty(url) && !url.endsWith("?dir")) {
                    mUrl = url;
                    mWebView.showContextMenu();
                }
                break;
            case HandlerWrapper.MSG_ID_PLAYER_SEEK: // シーク位置の指定
                Bundle dataSeek = msg.getData();
                int progress = dataSeek.getInt(PlayerSeekDialog.KEY_SEEK);
                // The position is sent as text after "seek:", so a dialog value of 90 becomes the
                // command "seek:90".
                if (!WebServerService.sendToAll("seek:" + progress)) {
                    Toast.makeText(this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.message_rimoco_seek, Toast.LENGTH_SHORT).show();
                }
                break;
		}
		// Returning false means the Handler does not treat the message as consumed, so its own
		// handleMessage also receives it.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The list holds a single settings item, so only position 0 opens anything. Any other
		// position just disables the row that was tapped.
		List<IconArrayItem> values = new ArrayList<IconArrayItem>();
		mStateImage = findViewById(R.id.image_state);
		mUrlText = findViewById(R.id.text_url);
		values.add(new IconArrayItem(android.R.drawable.ic_menu_preferences, getString(R.string.setting)));
		ListView listView = findViewById(R.id.list_view_main);
		ListAdapter adapter = new IconArrayAdapter(this, R.layout.icon_view, values);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				switch (position) {
				case 0:
					Intent intentSetiing = new Intent(getApplicationContext(), SettingsActivity.class);
					startActivity(intentSetiing);
					break;
				default:
					view.setEnabled(false);
					break;
				}
			}
		});
		// A long press does the same as a tap.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				switch (position) {
				case 0:
					Intent intentSetiing = new Intent(getApplicationContext(), SettingsActivity.class);
					startActivity(intentSetiing);
					break;
				default:
					view.setEnabled(false);
					break;
				}
				return false;
			}
		});

		mServerButton = findViewById(R.id.button_server);
		mServerButton.setChecked(false);
		// setEnableControls calls setChecked on this toggle, which fires the listener whenever the
		// value changes. Disabling therefore also runs WebServerService.stop() and teardown().
		// Enabling finds the server already running and starts nothing.
		mServerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Starts the service only when it is stopped, so re-checking the
					// toggle while the server runs starts nothing.
					if (WebServerService.getState() == WebServerService.WEBSERVER_STATE_STOP) {
						Intent intent = new Intent(getApplicationContext(), WebServerService.class);
						startService(intent);
					}
				} else {
					WebServerService.stop();
					teardown();
				}
			}
		});

		mWebView = findViewById(R.id.webView);
		registerForContextMenu(mWebView);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		// Sets the private field mBuiltInZoomControls to false through reflection. If the lookup
		// or the write throws, it falls back to setDisplayZoomControls(false), which exists only
		// from Honeycomb on.
		try {
			Field f = mWebView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
			f.setAccessible(true);
			f.set(mWebView.getSettings(), false);
		} catch (Exception e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mWebView.getSettings().setDisplayZoomControls(false);
			}
		}
		// Overview mode, a wide viewport and an initial scale of 1 percent together make the page
		// load zoomed out to its full width.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			mWebView.getSettings().setLoadWithOverviewMode(true);
		}
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setInitialScale(1);
		// Tapping a link whose URL does not end in "?dir" sends that URL to the clients and keeps
		// the WebView on the current page by returning true. A "?dir" link is also sent, with its
		// result ignored, and the WebView then follows it by returning false.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.endsWith("?dir")) {
					if (!WebServerService.sendToAll(url)) {
						Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
					} else {
						Util.showCloseDialog(MainActivity.this, R.string.info, R.string.message_rimoco_start_play, false);
					}
					return true;
				} else {
					WebServerService.sendToAll(url);
				}
				return false;
			}
		});

		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				WebView sv = (WebView) v;
				WebView.HitTestResult hr = sv.getHitTestResult();
				String url = "";
				// Image links carry no href in the hit test result, so it is fetched
				// asynchronously and comes back as MSG_ID_REQUEST_FOCUS_NODE_HREF.
				if (hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOCUS_NODE_HREF);
					sv.requestFocusNodeHref(msg);
				} else {
					// For text links, getExtra holds the href. Returning false lets the context
					// menu registered on mWebView open for mUrl.
					url = hr.getExtra();
					if (!TextUtils.isEmpty(url) && !url.endsWith("?dir")) {
						mUrl = url;
						return false;
					}
				}
				// Consuming the press keeps the context menu closed. For image links, that message
				// opens it later if it applies.
				return true;
			}
		});

		// Each transport button sends one fixed command word. If sendToAll returns false, a long
		// error toast appears; otherwise a short confirmation appears.
		mButtonRew = findViewById(R.id.button_rew);
		mButtonRew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (!WebServerService.sendToAll("rew")) {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_rew, Toast.LENGTH_SHORT).show();
				}
			}
		});

		mButtonPlay = findViewById(R.id.button_play);
		mButtonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (!WebServerService.sendToAll("play")) {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_play, Toast.LENGTH_SHORT).show();
				}
			}
		});

		mButtonPause = findViewById(R.id.button_pause);
		mButtonPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (!WebServerService.sendToAll("pause")) {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_pause, Toast.LENGTH_SHORT).show();
				}
			}
		});

		mButtonStop = findViewById(R.id.button_stop);
		mButtonStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (!WebServerService.sendToAll("stop")) {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_stop, Toast.LENGTH_SHORT).show();
				}
			}
		});

		mButtonFf = findViewById(R.id.button_ff);
		mButtonFf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (!WebServerService.sendToAll("ff")) {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_ff, Toast.LENGTH_SHORT).show();
				}
			}
		});

		mButtonGoToList = findViewById(R.id.button_go_to_list);
		mButtonGoToList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The go-to-list command is sent only after the user confirms it in a dialog.
				setConfirmGoToListDialog();
			}
		});

		mButtonVolume = findViewById(R.id.button_volume);
		mButtonVolume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The icon, mMuteOn and the service flag change only when the send succeeds, so
				// after a failed send the button still offers the same action.
				if (!mMuteOn) {
					if (!WebServerService.sendToAll("volume_mute_on")) {
						Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
					} else {
						mButtonVolume.setImageResource(R.drawable.ic_volume_off_small);
						Toast.makeText(MainActivity.this, R.string.message_rimoco_volume_mute_on, Toast.LENGTH_SHORT).show();
						mMuteOn = true;
						WebServerService.setMuteOn(mMuteOn);
					}
				} else {
					if (!WebServerService.sendToAll("volume_mute_off")) {
						Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
					} else {
						mButtonVolume.setImageResource(R.drawable.ic_volume_small);
						Toast.makeText(MainActivity.this, R.string.message_rimoco_volume_mute_off, Toast.LENGTH_SHORT).show();
						mMuteOn = false;
						WebServerService.setMuteOn(mMuteOn);
					}
				}
			}
		});

		mButtonVolumeUp = findViewById(R.id.button_volume_up);
		mButtonVolumeUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (!WebServerService.sendToAll("volume_up")) {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_volume_up, Toast.LENGTH_SHORT).show();
				}
			}
		});

		mButtonVolumeDown = findViewById(R.id.button_volume_down);
		mButtonVolumeDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (!WebServerService.sendToAll("volume_down")) {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_volume_down, Toast.LENGTH_SHORT).show();
				}
			}
		});

		mButtonSeek = findViewById(R.id.button_seek);
		mButtonSeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The dialog gets mHandler, and the chosen position comes back as
				// MSG_ID_PLAYER_SEEK.
				PlayerSeekDialog psd = new PlayerSeekDialog(MainActivity.this);
				psd.setHandler(mHandler);
				psd.show();
			}
		});

		mButtonCommentOnOff = findViewById(R.id.button_comment_onoff);
		mButtonCommentOnOff.setChecked(true);
		// mCommentOn and the service flag follow a change only when its command is sent. If the
		// send fails, the toggle is set back to its previous state.
		mButtonCommentOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (!WebServerService.sendToAll("comment_on")) {
						Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
						mButtonCommentOnOff.setChecked(false);
					} else {
						Toast.makeText(MainActivity.this, R.string.message_rimoco_comment_on, Toast.LENGTH_SHORT).show();
						mCommentOn = isChecked;
						WebServerService.setCommentOn(mCommentOn);
					}
				} else {
					if (!WebServerService.sendToAll("comment_off")) {
						Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
						mButtonCommentOnOff.setChecked(true);
					} else {
						Toast.makeText(MainActivity.this, R.string.message_rimoco_comment_off, Toast.LENGTH_SHORT).show();
						mCommentOn = isChecked;
						WebServerService.setCommentOn(mCommentOn);
					}
				}
			}
		});

		// バージョンコードの判別
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The last seen version code is kept under "version" and defaults to 0. If getPackageInfo
		// throws, currentVersionCode stays 0. On any mismatch, including a first launch with a
		// nonzero version code, the version dialog is shown, the stored value is updated and the
		// cache is cleaned.
		int prefVersionCode = sp.getInt("version", 0);
		PackageManager pm = this.getPackageManager();
		int currentVersionCode = 0;
		try {
			currentVersionCode = pm.getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (prefVersionCode != currentVersionCode) {
			showVersionInfoDialog();
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("version", currentVersionCode);
			editor.commit();

			// キャッシュフォルダのクリア
			try {
				// Only regular files directly in the cache directory are checked, and those whose
				// lower-cased name ends in ".hdp" or ".xml" are deleted. listFiles returns null if
				// the directory cannot be listed, and that case is skipped.
				File[] files = getCacheDir().listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.isFile() && (file.getName().toLowerCase(Locale.getDefault()).endsWith(".hdp") || file.getName().toLowerCase(Locale.getDefault()).endsWith(".xml"))) {
							// hdp及びxmlの削除
							file.delete();
						}
					}
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		// The receiver is registered before the service state is read, so state changes after this
		// point still reach the screen. A running server is replayed as MSG_ID_SERVER_START to fill
		// in the URL. Any state other than stopped or running is shown as stopped.
		registerDownloadBroadcastReceiver();

		// 通信ステータスが停止中なら開始する
		if (WebServerService.getState() == WebServerService.WEBSERVER_STATE_STOP) {
			Intent intent = new Intent(getApplicationContext(), WebServerService.class);
			startService(intent);
		} else if (WebServerService.getState() == WebServerService.WEBSERVER_STATE_RUNNING) {
			mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_SERVER_START);
		} else {
			mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_SERVER_STOP);
		}

        try {
            // The selector matches routes that can run the receiver app identified by
            // R.string.app_id. The same selector is used for the menu button and for discovery in
            // onResume.
            mMediaRouter = MediaRouter.getInstance(getApplicationContext());
            mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(getString(R.string.app_id))).build();
            mMediaRouterCallback = new MyMediaRouterCallback();
        } catch (Exception e) {
            e.printStackTrace();
        }

		// The key is built from the class name, which gives "ad_disable_time_MainActivity" here.
		setPrefAdDiableTimeKey("ad_disable_time_" + getClass().getSimpleName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_main, menu);
		MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
		// Giving the action provider the selector makes the Cast button list only routes that
		// match it.
		MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
		mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_version_info:
			showVersionInfoDialog();
			break;
		default:
			break;
		}
		// Returns true for every item, including those not handled.
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Each string resource id doubles as the menu item id, and onContextItemSelected switches
		// on the same ids.
		menu.add(0, R.string.menu_rimoco_start_play, 0, getString(R.string.menu_rimoco_start_play));
		menu.add(0, R.string.menu_open_browser, 0, getString(R.string.menu_open_browser));
		menu.add(0, R.string.menu_open_app, 0, getString(R.string.menu_open_app));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.menu_rimoco_start_play:
			// Plays the link from the last long press by sending mUrl to all clients.
			if (!WebServerService.sendToAll(mUrl)) {
				Toast.makeText(this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
			} else {
				Util.showCloseDialog(this, R.string.info, R.string.message_rimoco_start_play, false);
			}
			break;
		case R.string.menu_open_browser:
			Uri webpage = Uri.parse(mUrl);
			Intent web = new Intent(Intent.ACTION_VIEW, webpage);
			startActivity(web);
			// The inherited mInterstitialAdFlg is set when either external-app choice hands
			// control to another activity.
			mInterstitialAdFlg = true;
			break;
		case R.string.menu_open_app:
			String filePath = "file://" + WebServerService.getDefaultPath() + mUrl.substring(mUrl.lastIndexOf(":" + WebServerService.getPortNo() + "/") + String.valueOf(":" + WebServerService.getPortNo()).length()) + ".mp4";
			Uri file = Uri.parse(filePath);
			Intent openApp = new Intent(Intent.ACTION_VIEW, file);
			openApp.setDataAndType(file, "video/mp4");
			startActivity(Intent.createChooser(openApp, getString(R.string.menu_open_app)));
			mInterstitialAdFlg = true;
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * バージョンアップ時の選択に関する情報表示ダイアログ
	 */
	private void showVersionInfoDialog() {
		final TextView message = new TextView(this);
		String versionInfo = getString(R.string.version_info) + "\n\n" + getString(R.string.history_title) + "\n" + getString(R.string.history_info);
		// Newlines become "<br>" before Html.fromHtml, which would otherwise collapse them.
		// LinkMovementMethod makes links in the text tappable.
		message.setText(Html.fromHtml(versionInfo.replace("\n", "<br>")));
		message.setMovementMethod(LinkMovementMethod.getInstance());
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.menu_version_info);
		alertDialog.setView(message);
		// The dialog cannot be cancelled, so only its OK button closes it.
		alertDialog.setCancelable(false);
		alertDialog.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	@Override
	public void onPause() {
		// The discovery callback is removed only when the activity is finishing. onResume adds it
		// again with a request for active discovery.
		if (isFinishing()) {
			mMediaRouter.removeCallback(mMediaRouterCallback);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}

	@Override
	public void onDestroy() {
		// The Cast session is torn down before super.onDestroy. In the try block, an exception
		// skips every step after the one that threw.
		teardown();
		super.onDestroy();
		try {
			if (mStateBroadcastReceiver != null) {
				unregisterReceiver(mStateBroadcastReceiver);
				mStateBroadcastReceiver = null;
			}
			DestroyWebView(mWebView);
			mHandler.release();
			mHandler = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unregisters the context menu, blanks the page and clears the history. clearCache(false)
	 * clears the in-memory cache but leaves disk files in place.
	 */
	private void DestroyWebView(WebView wv) {
		if (wv != null) {
			try {
				unregisterForContextMenu(wv);
				wv.loadUrl("about:blank");
				wv.clearCache(false);
				wv.clearHistory();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events are handled here. Volume keys are consumed and sent as remote
		// volume commands, so the phone's own volume does not change from those presses.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (!WebServerService.sendToAll("volume_up")) {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_volume_up, Toast.LENGTH_SHORT).show();
				}
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (!WebServerService.sendToAll("volume_down")) {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_volume_down, Toast.LENGTH_SHORT).show();
				}
				return true;
			case KeyEvent.KEYCODE_BACK:
				// While the server runs, Back asks to stop it first. In every other
				// state Back behaves as usual.
				if (WebServerService.getState() == WebServerService.WEBSERVER_STATE_RUNNING) {
					setConfirmStopWebserver();
					return true;
				}
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * リスト表示にもどる。
	 */
	private void setConfirmGoToListDialog() {
		// OK sends "go_to_list" to all clients; Cancel and a back press only close the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_rimoco_confirm_go_to_list);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!WebServerService.sendToAll("go_to_list")) {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MainActivity.this, R.string.message_rimoco_go_to_list, Toast.LENGTH_SHORT).show();
				}
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * ウェブサーバーを停止する。
	 */
	private void setConfirmStopWebserver() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_stop_webserver);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The Cast session is stopped, then the server, then the activity finishes, so no
				// session is left after the screen closes.
				teardown();
				WebServerService.stop();
				MainActivity.this.finish();
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Sets every remote control, the server toggle, the URL color and the state icon together.
	 * Because setChecked fires the server toggle's listener, disabling also stops the server.
	 */
	private void setEnableControls(boolean enable) {
		if (enable) {
			mUrlText.setTextColor(Color.parseColor("#FF00BFFF"));
			mStateImage.setImageResource(R.drawable.ic_notification_cast_on);
		} else {
			mUrlText.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
			mStateImage.setImageResource(R.drawable.ic_notification_cast_0);
			// Blanking the page drops links that point at a server that is no longer running.
			mWebView.loadUrl("about:blank");
		}
		mServerButton.setChecked(enable);
		mButtonRew.setEnabled(enable);
		mButtonPlay.setEnabled(enable);
		mButtonPause.setEnabled(enable);
		mButtonStop.setEnabled(enable);
		mButtonFf.setEnabled(enable);
		mButtonGoToList.setEnabled(enable);
		mButtonVolume.setEnabled(enable);
		mButtonVolumeUp.setEnabled(enable);
		mButtonVolumeDown.setEnabled(enable);
		mButtonSeek.setEnabled(enable);
		mButtonCommentOnOff.setEnabled(enable);
	}

	/**
	 * Selecting a route reads the CastDevice from the route extras and starts connecting.
	 * Unselecting tears the session down and forgets the device.
	 */
	private class MyMediaRouterCallback extends MediaRouter.Callback {
		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
			mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
			launchReceiver();
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
			teardown();
			mSelectedDevice = null;
		}
	}

	/**
	 * Listens for broadcasts with the action "WEBSERVER_STATE_ACTION". The receiver is kept in
	 * mStateBroadcastReceiver so onDestroy can unregister it.
	 */
	protected void registerDownloadBroadcastReceiver() {
		mStateBroadcastReceiver = new WebServerStateBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("WEBSERVER_STATE_ACTION");
		registerReceiver(mStateBroadcastReceiver, filter);
	}

	/**
	 * WebServerService からの状態通知を受け取って、処理を振り分けるクラス
	 */
	class WebServerStateBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Stopped and running are routed through mHandler as MSG_ID_SERVER_STOP and
		 * MSG_ID_SERVER_START. No Wi-Fi and a failed start show an error dialog.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The int extra "state" chooses the branch, and values not listed are ignored.
			int state = intent.getExtras().getInt("state");
			switch (state) {
			case WebServerService.WEBSERVER_STATE_STOP:
				mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_SERVER_STOP);
				break;
			case WebServerService.WEBSERVER_STATE_RUNNING:
				// サービスが成功して、まだ終了処理がきていないとき
				mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_SERVER_START);
				break;
			case WebServerService.WEBSERVER_STATE_WIFI_ERROR:
				Util.showErrorDialog(MainActivity.this, R.string.message_wifi_no_connect_error, false);
				break;
			case WebServerService.WEBSERVER_STATE_START_ERROR:
				Util.showErrorDialog(MainActivity.this, R.string.message_server_start_error, false);
				break;
			}
		}
	}

	// Chromecast
	private void launchReceiver() {
		try {
			// Builds a GoogleApiClient bound to mSelectedDevice, with a listener that tears the
			// session down when the receiver app disconnects. connect() is asynchronous: the work
			// continues in ConnectionCallbacks.onConnected or ConnectionFailedListener. An
			// exception here is only printed.
			mCastListener = new Cast.Listener() {

				@Override
				public void onApplicationDisconnected(int errorCode) {
					teardown();
				}

			};

			mConnectionCallbacks = new ConnectionCallbacks();
			mConnectionFailedListener = new ConnectionFailedListener();
			Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastListener);

			mApiClient = new GoogleApiClient.Builder(this).addApi(Cast.API, apiOptionsBuilder.build()).addConnectionCallbacks(mConnectionCallbacks).addOnConnectionFailedListener(mConnectionFailedListener).build();

			mApiClient.connect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless a client exists and the app was started. The stop request and its
	 * cleanup run asynchronously, while mApplicationStarted is cleared at once so a second call
	 * does not stop the app again. If the client is neither connected nor connecting, only the
	 * flag is cleared and the client is kept.
	 */
	private void teardown() {
		if (mApiClient != null) {
			if (mApplicationStarted) {
				if (mApiClient.isConnected() || mApiClient.isConnecting()) {
					Cast.CastApi.stopApplication(mApiClient).setResultCallback(new ResultCallback<Status>() {
						@Override
						public void onResult(Status result) {
							try {
                                if (mCommentMovieCastChannel != null) {
                                    Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mCommentMovieCastChannel.getNamespace());
                                    mCommentMovieCastChannel = null;
                                }
							} catch (IOException e) {
								e.printStackTrace();
							}
							mApiClient.disconnect();
							// Selecting the default route puts the Cast button back into its
							// unconnected state.
							mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
							mApiClient = null;
							mSelectedDevice = null;
							mWaitingForReconnect = false;
						}
					});
				}
				mApplicationStarted = false;
			}
		}
	}

	/**
	 * Needs both a client and a registered channel; without them it only shows the error toast.
	 * The send result arrives later, and a failure also shows the toast.
	 */
	private void sendMessage(String message) {
		if (mApiClient != null && mCommentMovieCastChannel != null) {
			try {
				Cast.CastApi.sendMessage(mApiClient, mCommentMovieCastChannel.getNamespace(), message).setResultCallback(new ResultCallback<Status>() {

					@Override
					public void onResult(Status result) {
						if (!result.isSuccess()) {
							Toast.makeText(MainActivity.this, R.string.message_chromecast_message_send_error, Toast.LENGTH_LONG).show();
						}
					}

				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, R.string.message_chromecast_message_send_error, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * カスタムチャネルのCallback。受信メッセージは処理しない
	 */
	final class CommentMovieCastChannel implements Cast.MessageReceivedCallback {

		/**
		 * @return カスタムチャネルの名前空間
		 */
		public String getNamespace() {
			// The namespace comes from R.string.namespace and is used both to register the channel
			// and to send on it.
			return getString(R.string.namespace);
		}

		/**
		 * Receiverからのメッセージを受け取る（何もしない）
		 *
		 * @see Cast.MessageReceivedCallback
		 */
		@Override
		public void onMessageReceived(CastDevice castDevice, String namespace, String message) {

		}

	}

	private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle connectionHint) {
            // A reconnect after a suspension only re-registers the channel. A first connection
            // launches the receiver app.
            if (mApiClient != null) {
                try {
                    if (mWaitingForReconnect) {
                        mWaitingForReconnect = false;

                        // Check if the receiver app is still running
                        if ((connectionHint != null) && connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                            teardown();
                        } else {
                            // Re-create the custom message channel
                            try {
                                Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mCommentMovieCastChannel.getNamespace(), mCommentMovieCastChannel);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // The false argument asks Cast not to relaunch the app if it is already
                        // running on the device.
                        Cast.CastApi.launchApplication(mApiClient, getString(R.string.app_id), false).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                            @Override
                            public void onResult(Cast.ApplicationConnectionResult result) {
                                Status status = result.getStatus();
                                if (status.isSuccess()) {
                                    mApplicationStarted = true;

                                    // The channel exists only after a successful launch, which
                                    // sendMessage checks before sending.
                                    mCommentMovieCastChannel = new CommentMovieCastChannel();
                                    try {
                                        Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mCommentMovieCastChannel.getNamespace(), mCommentMovieCastChannel);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // 通信ステータスが停止中なら開始する
                                    if (WebServerService.getState() == WebServerService.WEBSERVER_STATE_STOP) {
                                        Intent intent = new Intent(getApplicationContext(), WebServerService.class);
                                        startService(intent);
                                    }
                                    // Sends whatever mUrlText shows at this moment, which is the
                                    // server URL once handleMessage has processed
                                    // MSG_ID_SERVER_START.
                                    sendMessage(mUrlText.getText().toString());
                                } else {
                                    teardown();
                                    // No app was launched, so teardown() leaves the client to be
                                    // disconnected here.
                                    mApiClient.disconnect();
                                    mApiClient = null;
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // The flag makes the next onConnected restore the channel rather than launch the app
            // again.
            mWaitingForReconnect = true;
        }
    }

	private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// teardown only acts after the app has started, so a failure before the launch leaves
			// mApiClient unchanged.
			teardown();
		}

	}
}
