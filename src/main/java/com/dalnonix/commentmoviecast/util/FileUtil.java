package com.dalnonix.commentmoviecast.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. Text files are read and written as UTF-8.
 */
public abstract class FileUtil {
	/**
	 * The default movie folder: the app's external files folder, else its files folder.
	 */
	public static String getWorkDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath();
	}

	public static void closeIgnoreException(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Replaces each character a file name can't hold with its full-width form.
	 */
	public static String fileNameEncode(String name) {
		final String from = "\\/:*?\"<>|";
		final String to = "＼／：＊？＂＜＞｜";
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			int index = from.indexOf(c);
			sb.append(index < 0 ? c : to.charAt(index));
		}
		return sb.toString();
	}

	public static void writeFile(String path, String text) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			closeIgnoreException(out);
		}
	}

	public static String readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, read);
			}
			return bytes.toString("UTF-8");
		} finally {
			closeIgnoreException(in);
		}
	}
}
