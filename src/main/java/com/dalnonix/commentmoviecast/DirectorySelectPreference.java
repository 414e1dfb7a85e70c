/*
 * Offers a preference entry whose value is a directory path picked in a DirectoryListDialog. The
 * starting path comes from the defaultValue attribute, or FileUtil.getWorkDir when that attribute
 * is empty. onBindView replaces it with the saved value and shows it as the summary. The dialog
 * calls back onClickFileList, which commits the chosen absolute path and calls notifyChanged so
 * the entry rebinds and the summary updates.
 */
package com.dalnonix.commentmoviecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.dalnonix.commentmoviecast.util.DirectoryListDialog;
import com.dalnonix.commentmoviecast.util.FileUtil;

import java.io.File;

/**
 * プリファレンスからツリー状のディレクトリを選択する機能を提供します。
 *
 */
public class DirectorySelectPreference extends DialogPreference implements DirectoryListDialog.onFileListDialogListener {

	private String _defaultPath = "";
	
	public DirectorySelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		String default_value = attrs.getAttributeValue(null, "defaultValue");
		if(TextUtils.isEmpty(default_value)){
			_defaultPath = FileUtil.getWorkDir(context);
		}else{
			_defaultPath = default_value;
		}
	}

	@Override
	protected void onBindView(View view) {
		SharedPreferences pref = getSharedPreferences();
		if(pref != null){
			_defaultPath = pref.getString(getKey(), _defaultPath);
		}
		setSummary(_defaultPath);
		super.onBindView(view);
	}

	@Override
	protected void onClick() {
		DirectoryListDialog dlg = new DirectoryListDialog(getContext());
		dlg.setOnFileListDialogListener(this);
		// Passes the current path as both arguments to dlg.show, so the dialog opens at the last
		// saved or default directory.
		dlg.show(_defaultPath, _defaultPath);
	}

	@Override
	public void onClickFileList(File selectedFile) {
		// A null selection changes nothing and stores nothing.
		if(selectedFile != null){
			SharedPreferences.Editor editor = getEditor();
			editor.putString(getKey(), 
					selectedFile.getAbsolutePath());
			editor.commit();
			notifyChanged();
		}
	}
}
