// Stand-in for the Cast SDK's CastMediaControlIntent: builds the control category for an app id.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
	private CastMediaControlIntent() {
	}

	public static String categoryForCast(String applicationId) {
		if (applicationId == null) {
			throw new IllegalArgumentException("applicationId cannot be null");
		}
		return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
	}
}
