/*
 * Wraps one named private SharedPreferences file, opened lazily on first access, with string get,
 * set and delete, plus JSONArray values stored as their string form. Writes use commit, so they
 * are saved synchronously before the method returns.
 */
package com.valbedex.arnage.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class PersistentSettings {
	
	private android.content.SharedPreferences mSettings = null;
	private String mName = null;
	private Context mContext = null;
	
	public PersistentSettings(Context context, String name) {
		mContext = context;
		mName = name;
	}
	protected android.content.SharedPreferences getSettings() {
		if (mSettings == null) {
			mSettings = mContext.getSharedPreferences(mName, Context.MODE_PRIVATE);
		}
		return mSettings;
	}
	public void setObjects(String name, JSONArray objects) {
		this.setString(name, objects.toString());
	}
	public JSONArray getObjects(String name) {
		// A missing key and text that fails to parse as a JSON array both yield an empty array, so
		// callers never receive null.
		String objectsStr = this.getString(name, null);
		JSONArray objects = null;
		try {
			objects = (objectsStr != null) ? new JSONArray(objectsStr) : new JSONArray();
		} catch (JSONException e) {
			objects = new JSONArray();
		}
		
		return objects;
	}
	public synchronized void setString(String key, String value) {
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString(key, value);
		editor.commit();
	}
	public synchronized String getString(String key, String defValue){
		return getSettings().getString(key, defValue);
	}
	public synchronized void delete(String key){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.remove(key);
		editor.commit();
	}
}
