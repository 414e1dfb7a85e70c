// Stand-in for the support library's MediaRouteSelector: only a list of control categories, which
// MediaRouter.RouteInfo matches against.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps only a list of control categories with no duplicates; unlike the support library, a null
 * category is accepted.
 */
public final class MediaRouteSelector {
	private final List<String> mControlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		mControlCategories = Collections.unmodifiableList(new ArrayList<String>(controlCategories));
	}

	public List<String> getControlCategories() {
		return mControlCategories;
	}

	public static final class Builder {
		private final List<String> mControlCategories = new ArrayList<String>();

		public Builder addControlCategory(String category) {
			if (!mControlCategories.contains(category)) {
				mControlCategories.add(category);
			}
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(mControlCategories);
		}
	}
}
