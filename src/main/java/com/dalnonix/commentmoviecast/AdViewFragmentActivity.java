package com.dalnonix.commentmoviecast;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Base of the FragmentActivity screens that show an interstitial ad when the user comes back from
 * another app. A screen sets mInterstitialAdFlg when it hands the user to another app, and
 * onResume() then requests the ad. AdViewActionBarActivity shares requestInterstitialAd(Context,
 * String) for its AppCompat screens.
 */
public class AdViewFragmentActivity extends FragmentActivity {
	/**
	 * Set when the screen hands the user to another app. Cleared by requestInterstitialAd().
	 */
	protected boolean mInterstitialAdFlg = false;
	/**
	 * Preference key whose long value is the time in milliseconds until which ads are off. Null
	 * means no disable time.
	 */
	private String mPrefAdDisableTimeKey;

	@Override
	protected void onResume() {
		super.onResume();
		if (mInterstitialAdFlg) {
			requestInterstitialAd();
		}
	}

	/**
	 * @param key preference key whose long value is the time in milliseconds until which ads are
	 *            off, e.g. "ad_disable_time_MainActivity"
	 */
	protected void setPrefAdDiableTimeKey(String key) {
		mPrefAdDisableTimeKey = key;
	}

	/**
	 * Clears mInterstitialAdFlg and requests one interstitial ad unless ads are off.
	 */
	protected void requestInterstitialAd() {
		mInterstitialAdFlg = false;
		requestInterstitialAd(this, mPrefAdDisableTimeKey);
	}

	/**
	 * Requests one interstitial ad unless the time stored under prefKey in the default shared
	 * preferences is still ahead of now. A null key or no stored value means ads are on.
	 */
	static void requestInterstitialAd(Context context, String prefKey) {
		if (prefKey != null) {
			long disableUntil = PreferenceManager.getDefaultSharedPreferences(context).getLong(prefKey, 0);
			if (disableUntil > System.currentTimeMillis()) {
				return;
			}
		}
		InterstitialAd interstitialAd = new InterstitialAd(context);
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}
}
