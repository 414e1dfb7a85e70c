/*
 * Holds app-wide display settings as static fields: three font sizes and a comment speed, each
 * with a plain getter and setter. Every caller shares the same values. The font sizes stay 0 until
 * they are set, and the speed starts at 400.
 */
package com.dalnonix.commentmoviecast;

import android.app.Application;

/**
 * Androidのカスタムアプリケーションを定義します。
 *
 */
public class ComApplication extends Application {
	private static int mFontSizeBig;
	private static int mFontSizeMedium;
	private static int mFontSizeSmall;
	private static int mCommentSpeed = 400;
	
	public static void setFontSizeBig(int fontSize){
		mFontSizeBig = fontSize;
	}
	public static int getFontSizeBig(){
		return mFontSizeBig;
	}
	public static void setFontSizeMedium(int fontSize){
		mFontSizeMedium = fontSize;
	}
	public static int getFontSizeMedium(){
		return mFontSizeMedium;
	}
	public static void setFontSizeSmall(int fontSize){
		mFontSizeSmall = fontSize;
	}
	public static int getFontSizeSmall(){
		return mFontSizeSmall;
	}
	public static void setCommentSpeed(int speed){
		mCommentSpeed = speed;
	}
	public static int getCommentSpeed(){
		return mCommentSpeed;
	}
}
