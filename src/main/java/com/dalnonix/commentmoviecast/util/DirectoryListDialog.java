/*
 * Shows a folder picker as a chain of dialogs: each call to show() lists one folder's parent as
 * ".." and its subfolders, and tapping a row calls show() again for that folder. The entries and
 * names lists are filled in the same order, so a tapped row's index picks its matching File. The
 * listener set beforehand gets the folder on OK, or null on cancel or back.
 */
package com.dalnonix.commentmoviecast.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders inside a folder, with ".." to go up. Tapping a folder opens it; the positive
 * button hands the folder shown to the listener, and cancelling hands null.
 */
public class DirectoryListDialog {
	public interface onFileListDialogListener {
		void onClickFileList(File file);
	}

	private final Context mContext;
	private onFileListDialogListener mListener;

	public DirectoryListDialog(Context context) {
		mContext = context;
	}

	public void setOnFileListDialogListener(onFileListDialogListener listener) {
		mListener = listener;
	}

	public void show(String path, String title) {
		final File dir = new File(path);
		// listFiles returns null when the path is not a readable folder; the list then holds at
		// most the ".." row.
		File[] folders = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		final List<File> entries = new ArrayList<File>();
		final List<String> names = new ArrayList<String>();
		// A root such as "/" has no parent, so no ".." row is added there.
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			names.add("..");
		}
		if (folders != null) {
			Arrays.sort(folders);
			for (File folder : folders) {
				entries.add(folder);
				names.add(folder.getName() + "/");
			}
		}
		new AlertDialog.Builder(mContext).setTitle(title)
			.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Tapping a row closes this dialog, so the next folder opens as a new dialog
					// titled with its absolute path; for example, ".." in /storage/movies opens
					// /storage.
					String next = entries.get(which).getAbsolutePath();
					show(next, next);
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// dir is the folder this dialog lists, not a tapped row.
					notifySelected(dir);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifySelected(null);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					notifySelected(null);
				}
			})
			.show();
	}

	private void notifySelected(File file) {
		if (mListener != null) {
			mListener.onClickFileList(file);
		}
	}
}
