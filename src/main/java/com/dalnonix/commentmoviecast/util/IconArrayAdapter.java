/*
 * Binds IconArrayItem objects to rows of a layout the caller chooses, setting each row's image
 * from the item's resource id and its label from the item's text.
 */
package com.dalnonix.commentmoviecast.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonix.commentmoviecast.R;

import java.util.List;

/**
 * Fills each row's R.id.icon_view_image and R.id.icon_view_text from its IconArrayItem.
 */
public class IconArrayAdapter extends ArrayAdapter<IconArrayItem> {
	/**
	 * Each new row is inflated from this layout, which needs an ImageView icon_view_image and a
	 * TextView icon_view_text, or getView's casts fail.
	 */
	private final int mLayoutResId;

	public IconArrayAdapter(Context context, int layoutResId, List<IconArrayItem> items) {
		super(context, layoutResId, items);
		mLayoutResId = layoutResId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as it is and only refilled.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(mLayoutResId, parent, false);
		}
		IconArrayItem item = getItem(position);
		((ImageView) view.findViewById(R.id.icon_view_image)).setImageResource(item.getIconResId());
		((TextView) view.findViewById(R.id.icon_view_text)).setText(item.getText());
		return view;
	}
}
