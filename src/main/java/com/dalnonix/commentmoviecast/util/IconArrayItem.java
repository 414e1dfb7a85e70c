package com.dalnonix.commentmoviecast.util;

/**
 * One row of an IconArrayAdapter: an icon and its text.
 */
public class IconArrayItem {
	private final int mIconResId;
	private final String mText;

	public IconArrayItem(int iconResId, String text) {
		mIconResId = iconResId;
		mText = text;
	}

	public int getIconResId() {
		return mIconResId;
	}

	public String getText() {
		return mText;
	}
}
