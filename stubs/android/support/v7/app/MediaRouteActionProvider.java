// Stand-in for the support library's MediaRouteActionProvider: no chooser dialog. Its action view
// is a "Cast" button that selects MediaRouter's stand-in Cast route for the selector.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.Button;

public class MediaRouteActionProvider extends ActionProvider {
	private MediaRouteSelector mSelector;

	public MediaRouteActionProvider(Context context) {
		super(context);
	}

	public void setRouteSelector(MediaRouteSelector selector) {
		mSelector = selector;
	}

	public MediaRouteSelector getRouteSelector() {
		return mSelector;
	}

	@Override
	public View onCreateActionView() {
		Button button = new Button(getContext());
		button.setText("Cast");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a selector there is no route to offer.
				if (mSelector != null) {
					MediaRouter router = MediaRouter.getInstance(getContext());
					router.selectRoute(router.getCastRoute(mSelector));
				}
			}
		});
		return button;
	}
}
