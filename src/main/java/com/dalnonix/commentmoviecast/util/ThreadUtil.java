/*
 * Tells whether the calling thread is the main thread by comparing it with the thread that owns
 * the main Looper.
 */
package com.dalnonix.commentmoviecast.util;

import android.content.Context;
import android.os.Looper;

public abstract class ThreadUtil {
	public static boolean isInMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();

	}
	/**
	 * Reads the main looper through the given context rather than statically, so the context must
	 * not be null.
	 */
	public static boolean isInMainThread(Context context) {
		return Thread.currentThread() == context.getMainLooper().getThread();

	}
}
