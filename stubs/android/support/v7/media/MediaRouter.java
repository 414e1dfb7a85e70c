// Stand-in for the support library's MediaRouter: there is no route discovery here. It knows the
// default route and, per selector, one stand-in Cast route that MediaRouteActionProvider selects.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
	/** Accepted and ignored: there is nothing to discover. */
	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

	private static MediaRouter sInstance;

	private final List<MediaRouteSelector> mSelectors = new ArrayList<MediaRouteSelector>();
	private final List<Callback> mCallbacks = new ArrayList<Callback>();
	private final Map<List<String>, RouteInfo> mCastRoutes = new HashMap<List<String>, RouteInfo>();
	private final RouteInfo mDefaultRoute = new RouteInfo(Collections.<String>emptyList(), new Bundle());
	private RouteInfo mSelectedRoute = mDefaultRoute;

	private MediaRouter() {
	}

	/**
	 * One router per process; the context is not kept.
	 */
	public static synchronized MediaRouter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MediaRouter();
		}
		return sInstance;
	}

	/**
	 * Registers the callback, or replaces its selector if it is already registered.
	 */
	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		int index = mCallbacks.indexOf(callback);
		if (index >= 0) {
			mSelectors.set(index, selector);
		} else {
			mCallbacks.add(callback);
			mSelectors.add(selector);
		}
	}

	public void removeCallback(Callback callback) {
		int index = mCallbacks.indexOf(callback);
		if (index >= 0) {
			mCallbacks.remove(index);
			mSelectors.remove(index);
		}
	}

	public RouteInfo getDefaultRoute() {
		return mDefaultRoute;
	}

	public RouteInfo getSelectedRoute() {
		return mSelectedRoute;
	}

	/**
	 * The stand-in Cast route for the selector: the same route (and device) each time for the same
	 * control categories.
	 */
	public RouteInfo getCastRoute(MediaRouteSelector selector) {
		List<String> categories = selector.getControlCategories();
		RouteInfo route = mCastRoutes.get(categories);
		if (route == null) {
			Bundle extras = new Bundle();
			new CastDevice().putInBundle(extras);
			route = new RouteInfo(categories, extras);
			mCastRoutes.put(categories, route);
		}
		return route;
	}

	/**
	 * Does nothing if the route is already selected. Otherwise callbacks whose selector matches the
	 * old route get onRouteUnselected, then those whose selector matches the new one get
	 * onRouteSelected.
	 */
	public void selectRoute(RouteInfo route) {
		RouteInfo old = mSelectedRoute;
		if (route == old) {
			return;
		}
		mSelectedRoute = route;
		// Copies, since a callback may add or remove callbacks.
		List<Callback> callbacks = new ArrayList<Callback>(mCallbacks);
		List<MediaRouteSelector> selectors = new ArrayList<MediaRouteSelector>(mSelectors);
		for (int i = 0; i < callbacks.size(); i++) {
			if (old.matchesSelector(selectors.get(i))) {
				callbacks.get(i).onRouteUnselected(this, old);
			}
		}
		for (int i = 0; i < callbacks.size(); i++) {
			if (route.matchesSelector(selectors.get(i))) {
				callbacks.get(i).onRouteSelected(this, route);
			}
		}
	}

	public abstract static class Callback {
		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}
	}

	public static final class RouteInfo {
		private final List<String> mControlCategories;
		private final Bundle mExtras;

		RouteInfo(List<String> controlCategories, Bundle extras) {
			mControlCategories = controlCategories;
			mExtras = extras;
		}

		public Bundle getExtras() {
			return mExtras;
		}

		/**
		 * True when the route has at least one of the selector's control categories.
		 */
		public boolean matchesSelector(MediaRouteSelector selector) {
			if (selector == null) {
				return false;
			}
			for (String category : mControlCategories) {
				if (selector.getControlCategories().contains(category)) {
					return true;
				}
			}
			return false;
		}
	}
}
