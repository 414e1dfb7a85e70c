// Stand-in for the Cast SDK's Cast entry points: no Play services here. CastApi acts at once on the
// CastDevice the client's CastOptions name, and every result is a success.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * Cast.API is a plain Object used as the key under which the client keeps its options. Unlike the
 * Cast SDK, launchApplication ignores relaunchIfRunning, the MessageReceivedCallback is never
 * stored or called so no message ever comes back from the device, and the CastOptions Listener is
 * never told of a disconnect.
 */
public final class Cast {
	public static final Object API = new Object();
	public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";
	public static final CastApi CastApi = new CastApi();

	private Cast() {
	}

	public abstract static class Listener {
		public void onApplicationDisconnected(int statusCode) {
		}
	}

	public interface MessageReceivedCallback {
		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	public interface ApplicationConnectionResult {
		Status getStatus();
	}

	public static final class CastOptions {
		final CastDevice mDevice;
		final Listener mListener;

		private CastOptions(CastDevice device, Listener listener) {
			mDevice = device;
			mListener = listener;
		}

		public static Builder builder(CastDevice device, Listener listener) {
			return new Builder(device, listener);
		}

		public static final class Builder {
			private final CastDevice mDevice;
			private final Listener mListener;

			private Builder(CastDevice device, Listener listener) {
				mDevice = device;
				mListener = listener;
			}

			public CastOptions build() {
				return new CastOptions(mDevice, mListener);
			}
		}
	}

	public static final class CastApi {
		private CastApi() {
		}

		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
			deviceOf(client).launch(applicationId);
			final Status status = new Status(0);
			return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
				@Override
				public Status getStatus() {
					return status;
				}
			});
		}

		public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
			deviceOf(client).addChannel(namespace);
		}

		public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
			deviceOf(client).removeChannel(namespace);
		}

		public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
			deviceOf(client).receive(namespace, message);
			return new PendingResult<Status>(new Status(0));
		}

		public PendingResult<Status> stopApplication(GoogleApiClient client) {
			deviceOf(client).stop();
			return new PendingResult<Status>(new Status(0));
		}

		/**
		 * Like the real API, a client that is not connected is refused.
		 */
		private static CastDevice deviceOf(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("GoogleApiClient is not connected yet.");
			}
			return ((CastOptions) client.getApiOptions(API)).mDevice;
		}
	}
}
