/*
 * Base class for loaders whose run() either executes on a dedicated thread or is posted to a
 * Handler. startLoad starts it once, and finish stops it. Stopping sets mIsFinish under mSync and
 * notifies waiters, so the read loop and the retry waits end early. finish joins the thread for up
 * to three seconds, then calls shutdownNetwork and joins until the thread ends. The finishAsync
 * variants do the same on an executor and signal through a callback or a latch.
 */
package com.dalnonix.commentmoviecast;

import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.apache.http.client.CookieStore;

public abstract class XmlLoader implements Runnable, XmlLoaderInterface {
	protected static final int NETWORK_IO_RETRY_COUNT = 3;
	private static final int WAIT_FOR_NETWORK_ERROR = 3000;
	private static final long WAIT_FINISH_WITHOUT_SHUTDOWN_MS = 3000;
	/**
	 * Held weakly; if the handler has been collected, startLoad falls back to a new thread.
	 */
	private WeakReference<Handler> mRefHandler;
	private Thread mThread = null;
	protected boolean mIsStarted = false;
	protected volatile boolean mIsFinish = false;
	protected final Object mSync = new Object();
	protected int mNetworkIORetryCount;
	protected XmlLoader(Handler handler) {
		mRefHandler = new WeakReference<Handler>(handler);
	}
	protected XmlLoader() {
		mRefHandler = null;
	}
	@Override
	public void startLoad() {
		// A second call is ignored until finish() resets mIsStarted.
		if ( mIsStarted ) return;
		mIsStarted = true;
		mIsFinish = false;
		Handler handler = mRefHandler == null ? null : mRefHandler.get();
		if ( handler == null ) {
			String tag = this.getClass().getSimpleName();
			if ( TextUtils.isEmpty(tag) ) {
				mThread = new Thread(this);
			} else {
				mThread = new Thread(this, tag);
			}
			mThread.start();
		} else {
			// When posted to a handler, mThread stays null, so finish() has no thread to join.
			handler.post(this);
		}
	}
	public boolean isStarted() {
		return mIsStarted;
	}
	@Override
	public void finish() {
		setFinish();
		Thread th = mThread;
		if ( th != null ) {
			try {
				th.join(WAIT_FINISH_WITHOUT_SHUTDOWN_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The thread is still alive after the three-second wait, so network I/O is shut down
			// to unblock it before joining without a timeout.
			if ( th.isAlive() ) {
				// 万一スレッドから抜けられなかったら、処理中のhttpリクエストを停止
				shutdownNetwork();
				// Rejoins after each interrupt, so this only returns once the thread has ended.
				while ( th.isAlive() ) {
					try {
						th.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			mThread = null;
		}
		mIsStarted = false;
	}
	@Override
	public void finishAsync(ExecutorService es, final CallbackMessage<Void, Void> callback) {
		// If finishing has already been requested, the callback fires at once without waiting for
		// the thread.
		if ( mIsFinish ) {
			if ( callback != null ) {
				callback.sendMessageSuccess(null);
			}
		} else {
			// The flag is set before queuing, so the worker starts winding down while the join
			// task waits on the executor.
			setFinish();
			es.execute(
				new Runnable() {
					@Override
					public void run() {
						finish();
						if ( callback != null ) {
							callback.sendMessageSuccess(null);
						}
					}
				}
			);
		}
	}
	@Override
	public void finishAsync(ExecutorService es, final CountDownLatch latch) {
		if ( mIsFinish ) {
			latch.countDown();
		} else {
			setFinish();
			es.execute(
				new Runnable() {
					@Override
					public void run() {
						finish();
						latch.countDown();
					}
				}
			);
		}
	}
	protected String readEntityAndDecode(InputStream in) throws IOException {
		return readEntityAndDecodeDefault(in);
	}
	private String readEntityAndDecodeDefault(InputStream in) throws IOException {
		InputStreamReader reader = null;
		String data;
		try {
			reader = new InputStreamReader(in, "UTF-8");
			StringBuilder builder = new StringBuilder();
			char[] cb = new char[4096];
			while ( true ) {
				// Checked only between reads, so a blocked read() does not see it. When stopped,
				// the partial text read so far is returned.
				if ( mIsFinish ) break;
				int readed = reader.read(cb, 0, cb.length);
				if ( readed < 0 ) break;
				builder.append(cb, 0, readed);
			}
			data = builder.toString();
		} catch (OutOfMemoryError e) {
			throw new IOException(e.getMessage());
		} finally {
			if ( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}
	private void setFinish() {
		synchronized(mSync) {
			mIsFinish = true;
			mSync.notifyAll();
		}
	}
	/**
	 * Pauses up to 3000 ms before a retry. It returns at once if finishing was already requested,
	 * or early when setFinish notifies.
	 */
	protected void waitForNetworkError() {
		synchronized(mSync) {
			if ( mIsFinish ) return;
			try {
				mSync.wait(WAIT_FOR_NETWORK_ERROR);
			} catch ( InterruptedException e ) {
			}
		}
	}
	protected abstract void dispatchOnOccurredError(String message);
	protected abstract void dispatchOnFinished();
	protected abstract boolean createDataFromXml(String res);
	protected abstract boolean readAndCreateData(InputStream in) throws IOException;
	protected abstract CookieStore getCookieStore();
	protected abstract void setCookieStore(CookieStore cookie);
	protected abstract void shutdownNetwork();
	protected abstract void dispatchOnMoved(String newUrl);
}
