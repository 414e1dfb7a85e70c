/*
 * Forwards each message to a Callback held only through a WeakReference, so queued messages do not
 * keep the callback's owner in memory. Once the callback has been collected, or release has run,
 * messages are dropped silently. The class also defines the message ids, numbered 0 to 11, used by
 * whoever posts to it.
 */
package com.dalnonix.commentmoviecast;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * ハンドラのラッパー機能を提供します。
 * Handlerをそのまま使用するとメモリ上からメインスレッドのコンテキスト（Activity等）が
 * 残り続けることになるのでWeakReference経由でCallbackのメソッドを呼び出すようにした
 * ラッパークラスを定義します。
 *
 */
public class HandlerWrapper extends Handler {
	/** アドビューを表示 */
	public static final int MSG_ID_ADVIEW_SHOW = 0;
	/** メッセージ受信完了 */
	public static final int MSG_ID_MESSAGE_FINISHED = 1;
	/** メッセージ受信エラー */
	public static final int MSG_ID_MESSAGE_OCCURRED_ERROR = 2;
	/** サーバー開始 */
	public static final int MSG_ID_SERVER_START = 3;
	/** サーバー停止 */
	public static final int MSG_ID_SERVER_STOP = 4;
	/** フォーカスノードを変更する **/
	public static final int MSG_ID_REQUEST_FOCUS_NODE_HREF = 5;
	/** 動画情報の取得が完了 **/
	public static final int MSG_ID_MOVIE_INFO_FINISHED = 6;
	/** 動画情報の取得でエラーが発生 **/
	public static final int MSG_ID_MOVIE_INFO_OCCURRED_ERROR = 7;
	/** 動画情報の取得において404エラー発生 **/
	public static final int MSG_ID_MOVIE_INFO_OCCURRED_ERROR_404 = 8;
	/** 動画の再生開始 **/
	public static final int MSG_ID_PLAY_START = 9;
	/** 動画の再生エラー **/
	public static final int MSG_ID_PLAY_ERROR = 10;
	/** 動画のシーク **/
	public static final int MSG_ID_PLAYER_SEEK = 11;
	/**
	 * Replaced by an empty reference in release; handleMessage reads it on every message.
	 */
	private WeakReference<Callback> mCallback;

	public HandlerWrapper(Callback cb){
		mCallback = new WeakReference<Callback>(cb);
	}
	public HandlerWrapper(Callback cb, Looper looper ){
		super(looper);
		mCallback = new WeakReference<Callback>(cb);
	}
	// オーバーライドします。
	@Override
	public void handleMessage(Message msg) {
		// Exceptions thrown by the callback are printed and swallowed, so one failing message does
		// not stop this handler from receiving later ones.
		try{
			Callback cb = mCallback.get();
			if(cb != null){
				cb.handleMessage(msg);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/** mCallbackへの参照を行わないようにします。 */
	public void release(){
		// The reference is cleared only while its target is still alive. Either way, later
		// handleMessage calls find null and do nothing.
		Callback cb = mCallback.get();
		if(cb != null){
			mCallback = new WeakReference<Callback>(null);
		}
	}
}
