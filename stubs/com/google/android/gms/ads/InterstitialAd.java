// Stand-in for the Mobile Ads SDK's InterstitialAd: shows nothing and makes no network call. It
// counts and prints each request so a test can read how many were made.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private static int sRequestCount;

	public InterstitialAd(Context context) {
	}

	public void loadAd(AdRequest request) {
		int count;
		synchronized (InterstitialAd.class) {
			count = ++sRequestCount;
		}
		System.out.println("InterstitialAd: request " + count);
	}

	public static synchronized int getRequestCount() {
		return sRequestCount;
	}

	public static synchronized void resetRequestCount() {
		sRequestCount = 0;
	}
}
