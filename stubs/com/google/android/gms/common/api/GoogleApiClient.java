// Stand-in for Play services' GoogleApiClient: no Play services here; connect() succeeds at once
// and the client only keeps the options it was built with, where Cast finds its device.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
	private final Map<Object, Object> mApiOptions;
	private final List<ConnectionCallbacks> mConnectionCallbacks;
	private boolean mConnected;

	private GoogleApiClient(Builder builder) {
		mApiOptions = new HashMap<Object, Object>(builder.mApiOptions);
		mConnectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.mConnectionCallbacks);
	}

	/**
	 * @return the options given to addApi() for the api, or null
	 */
	public Object getApiOptions(Object api) {
		return mApiOptions.get(api);
	}

	/**
	 * Connects at once and calls each ConnectionCallbacks.onConnected(null) before returning.
	 */
	public void connect() {
		if (mConnected) {
			return;
		}
		mConnected = true;
		for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
			callbacks.onConnected(null);
		}
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnecting() {
		return false;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Map<Object, Object> mApiOptions = new HashMap<Object, Object>();
		private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
		}

		public Builder addApi(Object api, Object options) {
			mApiOptions.put(api, options);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mConnectionCallbacks.add(callbacks);
			return this;
		}

		/**
		 * Kept nowhere: the stand-in never fails to connect.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
