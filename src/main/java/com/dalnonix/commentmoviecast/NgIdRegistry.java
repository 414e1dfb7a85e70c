/*
 * Keeps one process-wide, ordered list of NG ID strings. getInstance builds it once and loads it
 * from default SharedPreferences, where it is stored as JSON of the form {"registory": [...]}. The
 * edit methods change only the in-memory list until save() writes it back. importFile merges a
 * file in the same shape and saves at once, while exportFile writes the list to a file without
 * saving preferences. The auto-add flag lives only in memory and is never saved.
 */
package com.dalnonix.commentmoviecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalnonix.commentmoviecast.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NG IDとして登録した文字列をシングルトンとして抱えておくクラス
 */
public class NgIdRegistry {

	private static final String PREFERENCE_KEY = "ng_id_list";

	private static volatile NgIdRegistry instance = null;

	/**
	 * setList and getList share this list object directly, so outside changes to it show up here
	 * too.
	 */
	private ArrayList<String> mImputs;
	private Context mContext;

	private boolean mAutoAdd = false;

	private NgIdRegistry(Context context){
		mImputs = new ArrayList<String>();
		mContext = context;
	}

	/**
	 * Duplicates are accepted and the result is always true. Callers use checkDuplicateData to
	 * avoid adding twice.
	 */
	public boolean addData(String input){
		mImputs.add(input);
		return true;
	}

	public void removeData(int position){
		// An out-of-range index throws inside the try, and the exception is only printed.
		try{
			mImputs.remove(position);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void removeData(String input){
		try{
			// Removes only the first equal entry, and does nothing if there is none.
			mImputs.remove(input);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void insertData(String str, int pos){
		try{
			mImputs.add(pos, str);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void setData(String str, int pos){
		try{
			mImputs.set(pos, str);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean checkDuplicateData(String input){
		if(mImputs == null) return false;
		if(mImputs.contains(input)){
			return true;
		}
		return false;
	}

	public void clearData(){
		mImputs.clear();
	}

	public int getSize(){
		return mImputs.size();
	}

	public void setList(ArrayList<String> list){
		mImputs = list;
	}

	public ArrayList<String> getList(){
		return mImputs;
	}

	public void setAutoAdd(boolean flg){
		mAutoAdd = flg;
	}

	public boolean getAutoAdd(){
		return mAutoAdd;
	}

	/**
	* 本クラスのインスタンスを返す
	*
	* @return
	*/
	static public NgIdRegistry getInstance(Context context) {
		// Double-checked locking: the second null check stops two threads from both creating the
		// registry. The registry is loaded before being published to the volatile field. Only the
		// first caller's Context is kept.
		if(instance == null){
			//synchronized で排他
			synchronized(NgIdRegistry.class){
				if(instance == null){
					NgIdRegistry registry = new NgIdRegistry(context);
					registry.load();
					instance = registry;
				}
			}
		}
		return instance;
	}

	private void load() {
		// The "no_file" default is not valid JSON, so on first run the JSONException leaves the
		// list empty. The list is cleared only after the array has been read, so stored data that
		// fails to parse leaves the current entries in place.
		String json = PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREFERENCE_KEY, "no_file");
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(json);
			JSONArray jsonArray = jsonObj.getJSONArray("registory");
			final int len = jsonArray.length();
			mImputs.clear();
			for (int i = 0; i < len ; i++){
				mImputs.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {}
	}

	public void save() {
		JSONArray jsArray = new JSONArray(mImputs);
		HashMap<String, JSONArray> map = new HashMap<String,JSONArray>();
		map.put("registory", jsArray);
		JSONObject json = new JSONObject(map);

		SharedPreferences sharedprefarence = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedprefarence.edit();
		// commit writes the value synchronously.
		editor.putString(PREFERENCE_KEY, json.toString()).commit();
	}


	public boolean exportFile(String path){
		JSONArray jsArray;
		HashMap<String, JSONArray> map;
		JSONObject json;
		try{
			jsArray = new JSONArray(mImputs);
			map = new HashMap<String,JSONArray>();
			map.put("registory", jsArray);
			json= new JSONObject(map);

			FileUtil.writeFile(path, json.toString());

			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public boolean importFile(String path){
		String readJson;
		JSONObject jsonObj;
		try{
			readJson = FileUtil.readFile(path);
			jsonObj = new JSONObject(readJson);

			JSONArray jsonArray = jsonObj.getJSONArray("registory");
			final int len = jsonArray.length();
			for (int i = 0; i < len ; i++){
				// Entries already present are skipped, so an import merges without duplicates.
				// Entries added before a failure stay in memory, but the method then returns
				// false.
				if(!mImputs.contains(jsonArray.getString(i))){
					mImputs.add(jsonArray.getString(i));
				}
			}
			save();
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}
}
