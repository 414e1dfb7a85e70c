package com.dalnonix.commentmoviecast;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the AppCompat screens (with an action bar) that show an interstitial ad when the user
 * comes back from another app. It behaves as AdViewFragmentActivity and uses its
 * requestInterstitialAd(Context, String) for the request itself.
 */
public class AdViewActionBarActivity extends AppCompatActivity {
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
		AdViewFragmentActivity.requestInterstitialAd(this, mPrefAdDisableTimeKey);
	}
}
