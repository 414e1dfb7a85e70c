package com.dalnonix.commentmoviecast.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalnonix.commentmoviecast.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Dialogs, the HTTP client and text helpers shared by the screens and the loaders.
 */
public abstract class Util {
	private static final int HTTP_TIMEOUT_MS = 30000;
	private static final Pattern HTML_ESCAPE = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);");

	public static void showErrorDialog(Context context, int messageId, boolean finishActivity) {
		showErrorDialog(context, context.getString(messageId), finishActivity);
	}

	public static void showErrorDialog(Context context, String message, boolean finishActivity) {
		showDialog(context, context.getString(R.string.error), message, finishActivity);
	}

	public static void showCloseDialog(Context context, int titleId, int messageId, boolean finishActivity) {
		showDialog(context, context.getString(titleId), context.getString(messageId), finishActivity);
	}

	/**
	 * An OK dialog. With finishActivity true, the calling Activity finishes once the dialog is
	 * closed, however it is closed.
	 */
	private static void showDialog(final Context context, String title, String message, boolean finishActivity) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
		if (finishActivity && context instanceof Activity) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					((Activity) context).finish();
				}
			});
		}
		dialog.show();
	}

	/**
	 * Shows a dialog whose OK button calls okListener and whose cancel calls cancelListener.
	 */
	public static AlertDialog createCloseDialog(Context context, String title, String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();
		dialog.show();
		return dialog;
	}

	/**
	 * The client follows the JVM's proxy settings (http.proxyHost / http.proxyPort), which
	 * Android sets from the device's proxy.
	 */
	public static DefaultHttpClient createHttpClient() {
		DefaultHttpClient client = new SystemDefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), HTTP_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(client.getParams(), HTTP_TIMEOUT_MS);
		return client;
	}

	/**
	 * "//host/x" gets "http:" in front; any other URL comes back as it is.
	 */
	public static String completionUrl(String url) {
		if (url != null && url.startsWith("//")) {
			return "http:" + url;
		}
		return url;
	}

	/**
	 * Decodes HTML character references in one pass; everything else, tags included, stays.
	 */
	public static String convertHtmlEscapedCharacter(String text) {
		Matcher m = HTML_ESCAPE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String c;
			if (name.startsWith("#x") || name.startsWith("#X")) {
				c = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
			} else if (name.startsWith("#")) {
				c = new String(Character.toChars(Integer.parseInt(name.substring(1))));
			} else if (name.equals("amp")) {
				c = "&";
			} else if (name.equals("lt")) {
				c = "<";
			} else if (name.equals("gt")) {
				c = ">";
			} else if (name.equals("quot")) {
				c = "\"";
			} else if (name.equals("apos")) {
				c = "'";
			} else {
				c = "\u00a0";
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(c));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
