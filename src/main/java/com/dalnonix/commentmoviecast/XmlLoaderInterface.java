/*
 * Lists what callers can do with a loader: start it, stop it blocking or on an executor with a
 * callback or latch, and swap cookies.
 */
package com.dalnonix.commentmoviecast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.apache.http.client.CookieStore;

public interface XmlLoaderInterface {
	void startLoad();
	void finish();
	void finishAsync(ExecutorService es, CallbackMessage<Void, Void> callback);
	void finishAsync(ExecutorService es, CountDownLatch latch);
	void setCookie(CookieStore cookie);
	CookieStore getCookie();
}
