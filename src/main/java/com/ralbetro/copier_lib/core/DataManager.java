/*
 * Wraps Android SharedPreferences for the lock screen and its theme. It opens private stores by a
 * fixed or caller-given name, seeds theme defaults once from three parallel runs of string
 * resources, copies one key or a whole store into another, and compares the keys two stores share.
 * Typed getters and setters accept a null store: getters then return the default, and setters
 * return false. Every write here uses commit(), so it is synchronous and reports success.
 */
package com.ralbetro.copier_lib.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 기본 DataManager Class
 *
 */
public class DataManager{
    public static final String LOG_TAG = "TiaThemeDataManager";

	/**
	 * 기본 값 체크용입니다.
	 */
	public static final String ThemeSharedPreferencesExits = "exist";
	/**
	 * 테마 SharedPreferences 이름입니다.
	 */
	public static final String ThemeSharedPreferencesName = "TiaPref";
    
    /**
     * 잠금화면에서 사용하는 환경 설정 정보
     */
    public static final String SharedPreferencesName = "TiaLockBasePref";
	
	/**
	 * SharedPreferences 가져옴
	 * @param mActivity
	 * @return
	 */
	public static SharedPreferences getSharedPreferences(Context mActivity){
		// Null is returned only for a null context; otherwise Android returns the private store
		// with this name, creating it if needed.
		SharedPreferences sharedPreferences = null;
		
		if(mActivity == null) return sharedPreferences;		
		sharedPreferences = mActivity.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
		
		return sharedPreferences;
	}
	
	/**
	 * 사용자 지정 SharedPreferences 실행
	 * @param mActivity
	 * @param name
	 * @return
	 */
	public static SharedPreferences getSharedPreferences(Context mActivity, String name){
		SharedPreferences sharedPreferences = null;
		
		if(mActivity == null || name == null) return sharedPreferences;		
		sharedPreferences = mActivity.getSharedPreferences(name, Context.MODE_PRIVATE);
		
		return sharedPreferences;
	}	
	
	/**
	 * getSharedPreferences ThemeSharedPreferencesName값으로
	 * 기본동작을 합니다.
	 * @param mActivity
	 * @return
	 */
	public static SharedPreferences getThemeSharedPreferences(Context mActivity){
		SharedPreferences sp = null;
		
		if( mActivity == null ) return sp;
		sp = mActivity.getSharedPreferences(ThemeSharedPreferencesName, Context.MODE_PRIVATE);
		
		return sp;
	}
	
	/**
	 * 기본 값으로 값 설정 함수
	 */
	public static void setDefaultValue(Context mContext, int count, int keys, int defaultvalues, int types){
		
		//Context nullcheck
		if( mContext == null ) return ;
        
        // This cannot be null here, because the context was checked above, but the check below
        // still guards it.
        SharedPreferences sharedPreferences = getThemeSharedPreferences(mContext);
        
		//기본값 생성됬는지 체크
		if( sharedPreferences == null || sharedPreferences.getBoolean(ThemeSharedPreferencesExits, false) == true )
			return ;
		
		//초기값 초기화 및 기본값 설정
		SharedPreferences.Editor ed = sharedPreferences.edit();
		
		// The stored flag makes this overload run once per theme store: later calls return before
		// reading any resources.
		String key = null;
		String defaultvalue = null;
		String type = null;
		
		//기본값 생성되었는지 체크용
		ed.putBoolean(ThemeSharedPreferencesExits, true);
		
		// The keys, defaultvalues and types arguments are ids of string resources whose ids must
		// run on consecutively in matching order; with count 3, entry i reads ids keys+i,
		// defaultvalues+i and types+i for i = 0, 1, 2.
		for(int i = 0; i < count; i++){	
			key = mContext.getString(keys+i);
			defaultvalue = mContext.getString(defaultvalues+i);
			type = mContext.getString(types+i);
			
			// The type text is matched ignoring case. "String" stores the text, "int" parses it (a
			// non-numeric value throws NumberFormatException), and any other type stores a
			// boolean, which Boolean.parseBoolean makes true only for "true" in any case, so "1"
			// is stored as false.
			if(type.equalsIgnoreCase("String"))
				ed.putString(key, defaultvalue);
			else if(type.equalsIgnoreCase("int"))
				ed.putInt(key, Integer.parseInt(defaultvalue));
			else
				ed.putBoolean(key, Boolean.parseBoolean(defaultvalue));
		}
		
		// The flag and all defaults go out in one commit, so if the loop throws, nothing is saved,
		// the flag included, and the next call tries again.
		ed.commit();	
	}
	
	/**
     * 기본 값으로 값 설정 함수
	 * @param mContext
	 * @param sharedPreferences
	 * @param count
	 * @param keys
	 * @param defaultvalues
	 * @param types
	 */
	public static void setDefaultValue(Context mContext, SharedPreferences sharedPreferences, int count, int keys, int defaultvalues, int types){
		
		//Context nullcheck
		if( mContext == null || sharedPreferences == null ) return ;
		
		// Unlike the overload above, this one has no flag check and overwrites existing values on
		// every call, and each key is committed on its own through the setPreference helpers,
		// using the same type rules.
		String key = null;
		String defaultvalue = null;
		String type = null;
		
		// Writes each key's default into the given preferences.
		for(int i = 0; i < count; i++){	
			key = mContext.getString(keys+i);
			defaultvalue = mContext.getString(defaultvalues+i);
			type = mContext.getString(types+i);
			
			if(type.equalsIgnoreCase("String"))
				setPreferenceValue(sharedPreferences, key, defaultvalue);
			else if(type.equalsIgnoreCase("int"))
				setPreferenceValue(sharedPreferences, key, Integer.parseInt(defaultvalue));
			else
				setPreferenceValueBoolean(sharedPreferences, key, Boolean.parseBoolean(defaultvalue));
		}
		
	}
	
	/**
	 * @param src
	 * @param des
	 * @param key
	 */
	public static void copyPreference(SharedPreferences src, SharedPreferences des, String key){
	    
	    if( src == null || des == null )
	        return ;
	    
	    // The whole map is scanned for an exact key match; if the key is missing from src, nothing
	    // is committed and des is left untouched.
	    Map<String, ?> prefs = src.getAll();
	    
	    SharedPreferences.Editor ed = des.edit();
	    
	    for( Map.Entry<String, ?> entry : prefs.entrySet() ){
	        
	        if( !entry.getKey().equals(key) )
	            continue;
	        
            // Only these five value types are copied; any other value, such as a string set, is
            // skipped, but the commit below still runs.
            Object v = entry.getValue();
            if( v instanceof String ){
                ed.putString(key, (String) v);
            }else if( v instanceof Integer ){
                ed.putInt(key, (Integer) v);
            }else if( v instanceof Boolean ){
                ed.putBoolean(key, (Boolean) v);
            }else if( v instanceof Long ){
                ed.putLong(key, (Long) v);
            }else if( v instanceof Float ){
                ed.putFloat(key, (Float) v);
            }
            // The method returns after the first match, because keys in a map are unique.
            ed.commit();
            return;
	    }
	}
	
	/**
	 * Returns true unless a key present in both stores holds unequal values; keys found on only
	 * one side are ignored, so src {a:1, b:2} and des {a:1, c:3} compare true, as do disjoint or
	 * empty stores. It returns false for a null store.
	 */
	public static boolean comparePreference(SharedPreferences src, SharedPreferences des){
	    boolean state = false;
	    
	    if( src == null || des == null )
	        return state;
	    
	    Map<String, ?> srcprefs = src.getAll();
	    Map<String, ?> desprefs = des.getAll();
	    
	    for( Map.Entry<String, ?> entry : srcprefs.entrySet() ){
	        
	        // Values are compared with equals, so an Integer 1 and a Long 1 under the same key
	        // count as different.
	        if( !desprefs.containsKey(entry.getKey()) )
	            continue;
	        
	        //같지 않으면 false
	        if( !entry.getValue().equals(desprefs.get(entry.getKey())) )
	            return false;
	    }
	    state = true;
	    return state;
	}
	
	/**
	 * Preference 전체 copy 함수
	 * @param src
	 * @param des
	 */
	public static void copyPreference(SharedPreferences src, SharedPreferences des){
		
	    if( src == null || des == null )
	        return ;
		
		Map<String, ?> prefs = src.getAll();
		
        SharedPreferences.Editor ed = des.edit();
        
        // Android applies clear() before the puts of the same editor at commit time, so keys that
        // exist only in des are removed and des ends up a copy of src.
        ed.clear();
        
        // As in the single-key copy, only boolean, float, int, long and string values are written,
        // so other value types in des are lost to the clear.
        for( Map.Entry<String, ?> entry : prefs.entrySet() ){
            Object v = entry.getValue();
            String key = entry.getKey();

            if (v instanceof Boolean){
                ed.putBoolean(key, (Boolean) v);
            }else if (v instanceof Float){
                ed.putFloat(key, (Float) v);
            }else if (v instanceof Integer){
                ed.putInt(key, (Integer) v);
            }else if (v instanceof Long){
                ed.putLong(key, (Long) v);
            }else if (v instanceof String){
                ed.putString(key, ((String) v));
            }
            
        }
        
        ed.commit();
	}
	
	/**
	 * Each entry is written at error level through cLog with this class's tag.
	 */
	public static void tracePreferenceValue(SharedPreferences src){
		if( src != null ){
			Map<String, ?> prefs = src.getAll();
			
			for( Map.Entry<String, ?> entry : prefs.entrySet() ){
				cLog.e(LOG_TAG, entry.getKey() + " : " + entry.getValue().toString());
			}
		}
	}
	
	/**
	 * A stored value of another type under the same key makes getString throw ClassCastException
	 * rather than return the default; the int and boolean getters behave the same way.
	 */
	public static String getPreferenceValue(SharedPreferences prefs, String key, String defaultvalue){
		if( prefs != null )
			return prefs.getString(key, defaultvalue);
		return defaultvalue;
	}
	
	public static int getPreferenceValue(SharedPreferences prefs, String key, int defaultvalue){
		if( prefs != null )
			return prefs.getInt(key, defaultvalue);
		return defaultvalue;
		
	}
	
	public static Boolean getPreferenceValueBoolean(SharedPreferences prefs, String key, Boolean defaultvalue){
		if( prefs != null )
			return prefs.getBoolean(key,  defaultvalue);
		return defaultvalue;
	}
	
    /**
     * The return value is commit()'s result: false when the store is null or the write fails.
     */
    public static Boolean setPreferenceValue(SharedPreferences prefs, String key, String value){
        
        if( prefs == null )
            return false;
        
        return prefs.edit().putString(key, value).commit();
    }
    
    public static Boolean setPreferenceValue(SharedPreferences prefs, String key, int value){
        
        if( prefs == null )
            return false;
        
        return prefs.edit().putInt(key, value).commit();
        
    }
    
    public static Boolean setPreferenceValueBoolean(SharedPreferences prefs, String key, Boolean value){
        
        if( prefs == null )
            return false;
        
        return prefs.edit().putBoolean(key,  value).commit();
        
    }
}
