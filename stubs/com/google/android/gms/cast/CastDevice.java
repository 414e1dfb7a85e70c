// Stand-in for the Cast SDK's CastDevice: no real device here. It records what Cast.CastApi does to
// it (running app, registered channels, messages) and prints each event for a run to read.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CastDevice implements Parcelable {
	private static final String KEY_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

	private String mRunningAppId;
	private final Set<String> mChannels = new LinkedHashSet<String>();
	private final List<String> mMessages = new ArrayList<String>();

	/**
	 * @return the device kept in the bundle by putInBundle(), or null
	 */
	@SuppressWarnings("deprecation")
	public static CastDevice getFromBundle(Bundle extras) {
		if (extras == null) {
			return null;
		}
		Object device = extras.getParcelable(KEY_CAST_DEVICE);
		return device instanceof CastDevice ? (CastDevice) device : null;
	}

	public void putInBundle(Bundle extras) {
		extras.putParcelable(KEY_CAST_DEVICE, this);
	}

	/**
	 * @return the app id the device runs, or null when it runs none
	 */
	public synchronized String getRunningAppId() {
		return mRunningAppId;
	}

	public synchronized boolean hasChannel(String namespace) {
		return mChannels.contains(namespace);
	}

	/**
	 * @return a copy of the texts sent to the device, oldest first
	 */
	public synchronized List<String> getMessages() {
		return Collections.unmodifiableList(new ArrayList<String>(mMessages));
	}

	synchronized void launch(String appId) {
		mRunningAppId = appId;
		System.out.println("CastDevice: launched " + appId);
	}

	synchronized void addChannel(String namespace) {
		mChannels.add(namespace);
		System.out.println("CastDevice: channel " + namespace);
	}

	synchronized void removeChannel(String namespace) {
		mChannels.remove(namespace);
		System.out.println("CastDevice: channel removed " + namespace);
	}

	synchronized void receive(String namespace, String message) {
		mMessages.add(message);
		System.out.println("CastDevice: message " + namespace + " " + message);
	}

	synchronized void stop() {
		System.out.println("CastDevice: stopped " + mRunningAppId);
		mRunningAppId = null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes nothing: the device is only passed within the process.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
