/*
 * Shows a three-item menu for a video page URL received as intent data, loads that page's video
 * information on a tap, and then plays the chosen source by remote play, the built-in browser or a
 * standard app. onCreate picks a page loader by URL prefix and wires it and three stream-URL
 * loaders so that each reports back by sending a message ID to mHandler. handleMessage runs the
 * flow: on page-load success it either resolves the first source directly or asks the user to pick
 * one, and then it resolves the playable URL and launches the chosen operation. All loaders share
 * one wait dialog, and cancelling it stops every loader and closes the activity.
 */
package com.dalnonix.commentmoviecast;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dalnonix.commentmoviecast.util.Util;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements Handler.Callback so that loader callbacks can post message IDs and handleMessage can
 * react to them on the handler's thread.
 */
public class MovieInfoActivity_hub extends AdViewFragmentActivity implements Handler.Callback {
    /**
     * The four message IDs reuse HandlerWrapper's IDs, so they must stay distinct for the switch
     * in handleMessage to tell them apart.
     */
    private static final int MSG_FINISH_LOAD_MOVIE_INFO_SUCCESS  = HandlerWrapper.MSG_ID_MOVIE_INFO_FINISHED;
    private static final int MSG_FINISH_LOAD_MOVIE_INFO_FAIL     = HandlerWrapper.MSG_ID_MOVIE_INFO_OCCURRED_ERROR;
    private static final int MSG_START_PLAY                       = HandlerWrapper.MSG_ID_PLAY_START;
    private static final int MSG_START_PLAY_ERROR                 = HandlerWrapper.MSG_ID_PLAY_ERROR;

    /**
     * Page URL taken from the launching intent's data string; it must be non-null or the activity
     * finishes at once.
     */
    private String mUrl;
    /**
     * Page loader chosen by URL prefix in onCreate; if no prefix matches it stays null and the
     * activity finishes.
     */
    private MovieInfoLoaderInterface mMovieInfoLoader;
    /**
     * Stream-URL loaders that resolve a selected source's movieUrl into the URL that is finally
     * played.
     */
    private AnitubeInfoLoader mAnitubeInfoLoader;
    private YoutubeInfoLoader mYoutubeInfoLoader;
    private NosubLianyueInfoLoader mNosubLianyueInfoLoader;

    /**
     * Constructed with this activity as its callback; onDestroy releases it and sets it to null,
     * which is why every loader callback checks it for null before sending.
     */
    private HandlerWrapper mHandler = new HandlerWrapper(this);

    /**
     * The single wait dialog shared by every load step; it is null whenever no wait is shown.
     */
    private ProgressDialog mWaitDialog = null;

    /**
     * Index of the chosen source in getSourceInfo(); -1 means none yet, so the chooser opens with
     * nothing checked.
     */
    private int mSourceIndex = -1;
    /**
     * Site type sent as "movie_type" and in the remote URL: 1, 2, 4 or 6 by prefix, and left at 0
     * for the last prefix group.
     */
    private int mType = 0;
    /**
     * Menu position tapped (0 remote, 1 built-in browser, 2 standard app), read later when
     * MSG_START_PLAY arrives.
     */
    private int mOperation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // A launch without intent data cannot be handled, so the activity closes before any layout
        // is set.
        mUrl = intent.getDataString();
        if (mUrl == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_movie_hub);
        // The action bar's up button exists from Honeycomb onward, and onOptionsItemSelected
        // handles it by finishing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // タイプを決める
        if (mUrl.startsWith("http://dalnonix.in/")) {
            // Each page loader gets the app cache directory; onDestroy later deletes
            // "<movieId>.hdp" from that same directory.
            mMovieInfoLoader = new MovieInfoLoader(mUrl, getCacheDir().getAbsolutePath());
            mType = 1;
        }
        else if (mUrl.startsWith("http://www.nosub.tv/")) {
            mMovieInfoLoader = new MovieInfoLoader_nosub(mUrl, getCacheDir().getAbsolutePath());
            mType = 2;
        }
        else if (mUrl.startsWith("http://say-move.org/")) {
            mMovieInfoLoader = new MovieInfoLoader_saymove(mUrl, getCacheDir().getAbsolutePath());
            mType = 4;
        }
        else if (mUrl.startsWith("http://momovideo.net/")) {
            mMovieInfoLoader = new MovieInfoLoader_momoiro(mUrl, getCacheDir().getAbsolutePath());
            mType = 6;
        }
        else if (mUrl.startsWith("http://www.anitube.se/") || mUrl.startsWith("http://anitube.xpg.uol.com.br")) {
            // This branch does not set mType, so these pages keep type 0.
            mMovieInfoLoader = new MovieInfoLoader_anitube(mUrl, getCacheDir().getAbsolutePath());
        }

        // Any other URL prefix leaves no loader, and the activity cannot continue.
        if (mMovieInfoLoader == null) {
            finish();
            return;
        }

        // 動画情報読み込みの結果取得
        mMovieInfoLoader.setEventListener(new MovieInfoLoaderInterface.EventListener() {
            @Override
            public void onFinished(MovieInfoLoaderInterface movieInfoLoader) {
                // The page loader's success or failure is forwarded as a message so that the
                // dialogs and the next steps run in handleMessage.
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_FINISH_LOAD_MOVIE_INFO_SUCCESS);
                }
            }
            
            @Override
            public void onOccurredError(MovieInfoLoaderInterface movieInfoLoader, String error_message) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_FINISH_LOAD_MOVIE_INFO_FAIL);
                }
            }
        });

        // アニチューブの動画情報を読み込む
        mAnitubeInfoLoader = new AnitubeInfoLoader();
        // A finished load still counts as a play error when getUrl() is empty, so MSG_START_PLAY
        // is only sent when a stream URL exists.
        mAnitubeInfoLoader.setEventListener(new AnitubeInfoLoader.EventListener() {
            @Override
            public void onFinished(AnitubeInfoLoader loader) {
                if (mHandler != null) {
                    if (TextUtils.isEmpty(mAnitubeInfoLoader.getUrl())) {
                        mHandler.sendEmptyMessage(MSG_START_PLAY_ERROR);
                    }
                    else {
                        mHandler.sendEmptyMessage(MSG_START_PLAY);
                    }
                }
            }
            
            @Override
            public void onOccurredError(AnitubeInfoLoader loader, String error_message) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_START_PLAY_ERROR);
                }
            }
        });

        // YouTubeの動画情報を読み込む
        mYoutubeInfoLoader = new YoutubeInfoLoader();
        // Same rule as the loader above: an empty resolved URL turns a finished load into
        // MSG_START_PLAY_ERROR.
        mYoutubeInfoLoader.setEventListener(new YoutubeInfoLoader.EventListener() {
            @Override
            public void onFinished(YoutubeInfoLoader loader) {
                if (mHandler != null) {
                    if (TextUtils.isEmpty(mYoutubeInfoLoader.getUrl())) {
                        mHandler.sendEmptyMessage(MSG_START_PLAY_ERROR);
                    }
                    else {
                        mHandler.sendEmptyMessage(MSG_START_PLAY);
                    }
                }
            }
            
            @Override
            public void onOccurredError(YoutubeInfoLoader loader, String error_message) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_START_PLAY_ERROR);
                }
            }
        });

        // NOsub琉悦の動画情報を読み込む
        mNosubLianyueInfoLoader = new NosubLianyueInfoLoader();
        // This loader also reports redirects via onMoved, and each of its callbacks checks
        // getUrl() the same way.
        mNosubLianyueInfoLoader.setEventListener(new NosubLianyueInfoLoader.EventListener() {
            @Override
            public void onFinished(NosubLianyueInfoLoader loader) {
                if (mHandler != null) {
                    if (TextUtils.isEmpty(mNosubLianyueInfoLoader.getUrl())) {
                        mHandler.sendEmptyMessage(MSG_START_PLAY_ERROR);
                    }
                    else {
                        mHandler.sendEmptyMessage(MSG_START_PLAY);
                    }
                }
            }
            
            @Override
            public void onOccurredError(NosubLianyueInfoLoader loader, String error_message) {
            	if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_START_PLAY_ERROR);
                }
            }

            @Override
            public void onMoved(NosubLianyueInfoLoader loader, String location_url) {
                // After a redirect, play proceeds only if the loader already holds a non-empty
                // URL.
                if (mHandler != null) {
                	if (TextUtils.isEmpty(mNosubLianyueInfoLoader.getUrl())) {
                        mHandler.sendEmptyMessage(MSG_START_PLAY_ERROR);
                	}
                	else {
                        mHandler.sendEmptyMessage(MSG_START_PLAY);
                	}
                }
            }
        });

        // Always true here, because a null loader has already caused a return above.
        if(mMovieInfoLoader != null){
            ListView listview = findViewById(R.id.list_view_menu);
            ArrayAdapter<String> list_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            list_adapter.add(getString(R.string.menu_rimoco_start_play));
            list_adapter.add(getString(R.string.menu_open_browser));
            list_adapter.add(getString(R.string.menu_open_app));
            listview.setAdapter(list_adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                    // Case 0 falls through into cases 1 and 2 when sockets are enabled, so all
                    // three share one load path that differs only in mOperation.
                    switch(position){
                    case 0:
                        // リモコン再生
                        if (!WebServerService.isEnabledSockets()) {
                            // Remote play needs a connected remote; without one the toast is shown
                            // and nothing is loaded.
                            Toast.makeText(MovieInfoActivity_hub.this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
                            break;
                        }
                    // The cases from here on have no break of their own, so remote play, browser
                    // and standard app run the same load code.
                    case 1:
                        // 内部ブラウザ
                    case 2:
                        // 標準アプリ
                        mOperation = position;
                        // The page loader is finished and restarted on every tap, with the wait
                        // dialog shown until a message arrives.
                        setWait(getString(R.string.message_download_movie_info), false);
                        mMovieInfoLoader.finish();
                        mMovieInfoLoader.startLoad();
                        break;
                    default:
                        // Only three items are added, so positions beyond 2 are not expected.
                        v.setEnabled(false);
                    }
                }
            });
        }
        else{
            finish();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns true for every message, handled or not.
        switch (msg.what) {
        // 動画情報更新完了
        case MSG_FINISH_LOAD_MOVIE_INFO_SUCCESS:
            // Each case dismisses the wait dialog first; a failing dismiss is ignored, and the
            // field is cleared in finally so setWait can build a new one.
            if (mWaitDialog != null) {
                try {
                    mWaitDialog.dismiss();
                } catch (Exception e2) {
                } finally {
                    mWaitDialog = null;
                }
            }
            try {
                // A deleted video or one with zero sources ends the activity after a toast, since
                // there is nothing to play.
                if (mMovieInfoLoader.isDelete()) {
                    Toast.makeText(MovieInfoActivity_hub.this, mMovieInfoLoader.getDeleteReason(), Toast.LENGTH_LONG).show();
                    finish();
                    break;
                }
                else {
                    if (mMovieInfoLoader.getSourceInfoSize() == 0) {
                        Toast.makeText(this, R.string.message_cache_no_source, Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    }
                }
                
                // For these prefixes no chooser is shown: the first source is used and its
                // movieUrl is resolved by mAnitubeInfoLoader.
                if (mUrl.startsWith("http://www.anitube.se/") || mUrl.startsWith("http://anitube.xpg.uol.com.br")) {
                    mSourceIndex = 0;
                    MovieInfoLoaderInterface.SourceInfo source = mMovieInfoLoader.getSourceInfo().get(0);
                    setWait(getString(R.string.message_download_movie_info), false);
                    mAnitubeInfoLoader.finish();
                    mAnitubeInfoLoader.setUrl(source.movieUrl);
                    mAnitubeInfoLoader.setCache(false);
                    mAnitubeInfoLoader.startLoad();
                }
                else {
                    // Each chooser row is the source's size-and-memo detail, a line break, then
                    // its movieUrl; for example, "1280×720 (HD)" above the URL.
                    String[] item_list = new String[mMovieInfoLoader.getSourceInfoSize()];
                    List<MovieInfoLoaderInterface.SourceInfo> sources = mMovieInfoLoader.getSourceInfo();
                    for (int cnt = 0; cnt < sources.size(); cnt++) {
                        MovieInfoLoaderInterface.SourceInfo source = sources.get(cnt);
                        item_list[cnt] = source.getDetail() + "\r\n" + source.movieUrl;
                    }
                    // The dialog is not cancelable, so the user must pick a source or press
                    // cancel, and cancel closes the activity.
                    new AlertDialog.Builder(this).setTitle(getText(R.string.category_source))
                    .setSingleChoiceItems(item_list, mSourceIndex, 
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton){
                            // The choice is stored before dispatch because MSG_START_PLAY reads
                            // the source again through mSourceIndex.
                            mSourceIndex = whichButton;
                            dialog.cancel();
                            
                            MovieInfoLoaderInterface.SourceInfo source = mMovieInfoLoader.getSourceInfo().get(mSourceIndex);
                            // indexOf(...) > 0 needs the marker after position 0, which is
                            // normally true because the scheme comes first.
                            if (source.movieUrl.indexOf("youtube.com") > 0) {
                                setWait(getString(R.string.message_download_movie_info), false);
                                mYoutubeInfoLoader.finish();
                                mYoutubeInfoLoader.setUrl(source.movieUrl);
                                mYoutubeInfoLoader.setCache(false);
                                mYoutubeInfoLoader.startLoad();
                            }
                            else if (source.movieUrl.indexOf("www.nosub.tv/wp-content/plugins/mukiopress/lianyue") > 0) {
                                // Sources under this plugin path are resolved through
                                // mNosubLianyueInfoLoader before play.
                                setWait(getString(R.string.message_download_movie_info), false);
                                mNosubLianyueInfoLoader.finish();
                                mNosubLianyueInfoLoader.setUrl(source.movieUrl);
                                mNosubLianyueInfoLoader.setCache(false);
                                mNosubLianyueInfoLoader.startLoad();
                            }
                            else {
                                // Any other source skips resolving and goes straight to play with
                                // its own movieUrl.
                                mHandler.sendEmptyMessage(MSG_START_PLAY);
                            }
                        }
                      })
                    .setNegativeButton(android.R.string.cancel
                      ,new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which){
                              dialog.cancel();
                              finish();
                          }
                      })
                    .setCancelable(false)
                    .show();
                }
            }
            catch (Exception e) {
                // Any exception while building the chooser, such as an empty source list on the
                // direct path, is treated like having no source.
                e.printStackTrace();
                Toast.makeText(this, R.string.message_cache_no_source, Toast.LENGTH_LONG).show();
                finish();
            }
            break;

        // 動画情報更新失敗
        case MSG_FINISH_LOAD_MOVIE_INFO_FAIL:
            if (mWaitDialog != null) {
                try {
                    mWaitDialog.dismiss();
                } catch (Exception e2) {
                } finally {
                    mWaitDialog = null;
                }
            }
            // Util.showErrorDialog receives true as its last argument here and for play errors;
            // what it does with it is decided inside Util.
            Util.showErrorDialog(this, getString(R.string.message_fail_movie_info), true);
            break;

        // 動画再生
        case MSG_START_PLAY:
            if (mWaitDialog != null) {
                try {
                    mWaitDialog.dismiss();
                } catch (Exception e2) {
                } finally {
                    mWaitDialog = null;
                }
            }

            Intent intent = null;
            Bundle bundle = new Bundle();

            Uri uri;
            String url;
            
            // Picks the URL to play in the same order as the chooser dispatch: YouTube, then the
            // direct-path prefixes, then plugin or plain http sources.
            MovieInfoLoaderInterface.SourceInfo source = mMovieInfoLoader.getSourceInfo().get(mSourceIndex);
            if (source.movieUrl.indexOf("youtube.com") > 0) {
                url = mYoutubeInfoLoader.getUrl();
            }
            else {
                // Page URLs with these prefixes always resolve through mAnitubeInfoLoader with
                // source 0, matching the direct path above.
                if (mUrl.startsWith("http://www.anitube.se/") || mUrl.startsWith("http://anitube.xpg.uol.com.br")) {
                    url = mAnitubeInfoLoader.getUrl();
                }
                else {
                    // Only http URLs whose text does not contain "fc2.com" can be played; for
                    // example, a URL with no http scheme is rejected here.
                    if (source.movieUrl.startsWith("http") && !source.movieUrl.contains("fc2.com")) {
                        if (source.movieUrl.indexOf("www.nosub.tv/wp-content/plugins/mukiopress/lianyue") > 0) {
                            url = mNosubLianyueInfoLoader.getUrl();
                        }
                        else {
                            url = source.movieUrl;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.message_play_invalid_source, Toast.LENGTH_LONG).show();
                        // Rejecting a source re-sends the success message, which reopens the
                        // chooser so another source can be picked.
                        mHandler.sendEmptyMessage(MSG_FINISH_LOAD_MOVIE_INFO_SUCCESS);
                        break;
                    }
                }
            }
            
            // The same type, ID and title are added as extras for operations 0 and 1; operation 2
            // adds them one by one.
            bundle.putInt("movie_type", mType);
            bundle.putString("movie_id", mMovieInfoLoader.getMovieId());
            bundle.putString("movie_name", mMovieInfoLoader.getTitle());
            
            
            // The remote and browser cases point at this app's WebServerService page built from
            // IP, port, mType and the movie ID, not at the resolved url.
            switch (mOperation) {
            // リモート再生
            case 0:
                // Intentの生成
                uri = Uri.parse("http://" + WebServerService.getIpAddress() + ":" + WebServerService.getPortNo() + "/site?type=" + mType + "&id=" + mMovieInfoLoader.getMovieId());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setDataAndType(uri, "video/mp4");
                intent.putExtras(bundle);

                // sendToAll returning false is reported as no remote connection, and no dialog is
                // shown.
                if (!WebServerService.sendToAll(uri.toString())) {
                    Toast.makeText(this, R.string.message_rimoco_no_connect_error, Toast.LENGTH_LONG).show();
                }
                else {
                    // Closing the confirmation dialog, by OK or cancel, sets mInterstitialAdFlg
                    // and requests an interstitial ad.
                    Util.showCloseDialog(this
                            ,R.string.info, R.string.message_rimoco_start_play, false);
                    Util.createCloseDialog(MovieInfoActivity_hub.this // Contextの指定
                               , getString(R.string.info)
                               , getString(R.string.message_rimoco_start_play)                     
                               // OKボタンのリスナ
                               , new DialogInterface.OnClickListener() {
                                     @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                         dialog.dismiss();
                                         mInterstitialAdFlg = true;
                                         requestInterstitialAd();
                                     }
                               }
                               // キャンセル時のリスナ
                               , new DialogInterface.OnCancelListener() {
                                   @Override
                                   public void onCancel(DialogInterface dialog) {
                                       dialog.dismiss();
                                       mInterstitialAdFlg = true;
                                       requestInterstitialAd();
                                   }
                               });
                }
                break;

            // ビルトインブラウザで再生
            case 1:
                // ドキュメントの生成
                uri = Uri.parse("http://" + WebServerService.getIpAddress() + ":" + WebServerService.getPortNo() + "/site?type=" + mType + "&id=" + mMovieInfoLoader.getMovieId());

                // Intentの生成
                intent = new Intent(Intent.ACTION_VIEW, uri);
                // Served as text/html so that the browser page, not a video player, handles it.
                intent.setDataAndType(uri, "text/html");
                intent.putExtras(bundle);

                // Operations 1 and 2 start an activity at once and set mInterstitialAdFlg without
                // requesting the ad here.
                startActivity(intent);
                mInterstitialAdFlg = true;
                break;

            // 標準アプリで再生
            case 2:
                // ドキュメントの生成
                uri = Uri.parse(url);

                // Intentの生成
                intent = new Intent(Intent.ACTION_VIEW, uri);
                // The resolved stream URL is opened as video/mp4 by whatever app handles that
                // type.
                intent.setDataAndType(uri, "video/mp4");
                intent.putExtra("movie_type", mType);
                intent.putExtra("movie_id", mMovieInfoLoader.getMovieId());
                intent.putExtra("movie_name", mMovieInfoLoader.getTitle());
                
                startActivity(intent);
                mInterstitialAdFlg = true;
                break;
            }


            // ドキュメントの生成
            uri = Uri.parse(url);
            // After the chosen operation, the intent's data is replaced by the resolved url and
            // the intent is handed to WebServerService.
            intent.setData(uri);
            WebServerService.setIntent(intent);

            break;

        // 動画再生失敗
        case MSG_START_PLAY_ERROR:
            if (mWaitDialog != null) {
                try {
                    mWaitDialog.dismiss();
                } catch (Exception e2) {
                } finally {
                    mWaitDialog = null;
                }
            }
            // A stream-URL loader failed or returned an empty URL.
            Util.showErrorDialog(this, getString(R.string.message_fail_play), true);
            break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only the action bar's home item is handled, and it closes the activity.
        switch(item.getItemId()){
        case android.R.id.home:
            finish();
            break;
        }
        return true;
    }
    
    @Override
    public void onResume(){
        super.onResume();
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Teardown detaches every listener and releases the handler so that no late loader
        // callback can post to a finished activity.
        try{
            ListView listview = findViewById(R.id.list_view_menu);
            if(listview != null){
                listview.setAdapter(null);        
            }
            if (mMovieInfoLoader != null) {
                if (mMovieInfoLoader.getMovieId() != null) {
                    // Removes the cached "<movieId>.hdp" file from the cache directory if it
                    // exists; if there is no movie ID, nothing is deleted.
                    File xml_file = new File(getCacheDir() + "/" + mMovieInfoLoader.getMovieId() + ".hdp");
                    if (xml_file.exists()) {
                        xml_file.delete();
                    }
                }

                mMovieInfoLoader.setEventListener(null);
                mMovieInfoLoader = null;
            }
            if (mYoutubeInfoLoader != null) {
                mYoutubeInfoLoader.setEventListener(null);
                mYoutubeInfoLoader = null;
            }
            if (mAnitubeInfoLoader != null) {
                mAnitubeInfoLoader.setEventListener(null);
                mAnitubeInfoLoader = null;
            }
            if (mNosubLianyueInfoLoader != null) {
                mNosubLianyueInfoLoader.setEventListener(null);
                mNosubLianyueInfoLoader = null;
            }
            // mHandler becomes null only after release; the listener null checks rely on this
            // order.
            mHandler.release();
            mHandler = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the shared wait dialog only if none is already showing; otherwise the existing dialog
     * keeps its message.
     */
    private void setWait(String message, boolean cancel_flg) {
        if (mWaitDialog == null) {
            mWaitDialog = new ProgressDialog(this);
            mWaitDialog.setMessage(message);
            mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // With cancel_flg true the dialog is just cancelable; every call in this class passes
            // false, which takes the else branch.
            if (cancel_flg) {
                mWaitDialog.setCancelable(cancel_flg);
            }
            else {
                // The back key can cancel but a touch outside cannot, and cancelling stops every
                // load and closes the activity.
                mWaitDialog.setCancelable(true);
                mWaitDialog.setCanceledOnTouchOutside(false);
                mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // All four loaders are stopped in parallel on a cached thread pool and
                        // share one latch set to four.
                        ExecutorService executor = Executors.newCachedThreadPool();
                        CountDownLatch endSignal = new CountDownLatch(4);
                        mMovieInfoLoader.finishAsync(executor, endSignal);
                        mAnitubeInfoLoader.finishAsync(executor, endSignal);
                        mYoutubeInfoLoader.finishAsync(executor, endSignal);
                        mNosubLianyueInfoLoader.finishAsync(executor, endSignal);
                        
                        // 全ローダーの終了を待つ
                        for (;;) {
                            // Blocks until the latch reaches zero; interruptions are ignored and
                            // the wait is retried.
                            try {
                                endSignal.await();
                                break;
                            }
                            catch (InterruptedException e){
                            }
                        }
                        // Shut down only after the wait, so no new tasks are accepted once the
                        // loaders have ended.
                        executor.shutdown();

                        try {
                            mWaitDialog.dismiss();
                        } catch (Exception e2) {
                        } finally {
                            mWaitDialog = null;
                        }
                        // Cancelling any wait ends the activity rather than returning to the menu.
                        finish();
                    }
                });
            }
            // Shown only when a new dialog has just been built.
            mWaitDialog.show();
        }
    }
}
