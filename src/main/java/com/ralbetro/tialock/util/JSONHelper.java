/*
 * Wraps org.json access so that missing keys, wrong types and malformed text give null (or 0 for
 * getInt) instead of a thrown JSONException. Callers can chain the getters because each object
 * getter returns null when given a null object. trace walks an object recursively and logs each
 * leaf key and its value.
 */
package com.ralbetro.tialock.util;

import com.syvalin.mxlock.tLog;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
	private static final String LOG_TAG = "JSONHelper";
	
	
	/**
	 * Returns null for null input and for text that does not parse as a JSON object.
	 */
	public static JSONObject convertJSONObject(String data){
		JSONObject ret = null;
		if (data == null) return ret;
		// BOM 문자에 따른 파싱 에러 대책.
		if (data != null && data.startsWith("\uFEFF"))
			data = data.substring(1);

		try{
			ret = new JSONObject(data);
		}catch(JSONException e ){
		}
		
		return ret;
	}
	
	/**
	 * Returns null when obj is null, the key is absent, or the value is not an array.
	 */
	public static JSONArray getJSONArray(JSONObject obj,String key){
		JSONArray ret = null;
		if(obj != null){
			try {
				ret = obj.getJSONArray(key);
			} catch (JSONException e) {
			}
		}
		return ret;
	}
	
	public static JSONObject getJSONObject(JSONObject obj,String key){
		JSONObject ret = null;
		if(obj != null){
			try {
				ret = obj.getJSONObject(key);
			} catch (JSONException e) {
			}
		}
		return ret;
	}
	
	public static JSONObject getJSONObject(JSONArray obj,int idx){
		JSONObject ret = null;
		if(obj != null){
			try {
				ret = obj.getJSONObject(idx);
			} catch (JSONException e) {
			}
		}
		return ret;
	}
	
	public static String getString(JSONObject obj,String key){
		String ret = null;
		if(obj != null){
			try {
				ret = obj.getString(key);
			} catch (JSONException e) {
			}
		}
		return ret;
	}
	
	/**
	 * Returns 0 when the key is absent or not numeric, so a missing key and a real 0 look the
	 * same.
	 */
	public static int getInt(JSONObject obj,String key){
		int ret = 0;
		try {
			ret = obj.getInt(key);
		} catch (JSONException e) {
		}
		return ret;
	}
	
	/**
	 * Nested objects are descended into, and their keys are logged without the parent key, so
	 * identical keys at different depths produce the same log prefix. Values that are not objects
	 * are logged through getString.
	 */
	public static void trace(JSONObject jobj){
		if(jobj != null){
			Iterator<String> it = jobj.keys();
			while(it.hasNext()){
				String element = it.next();
				JSONObject lower = getJSONObject(jobj, element);
				if(lower != null)
					trace(getJSONObject(jobj, element));
				else{
					String val = getString(jobj,element);
					if(val == null)
						tLog.e(element + " :: is not String");
					else
						tLog.e(element + " :: "+ val);
				}
			}
		}
	}

}
