/*
 * Parses theme sync JSON into a SynchData that holds a data version, a version code and themes
 * keyed by package name, and locates that JSON in three places: the app files directory, the
 * bundled assets and the sync server. The server address can be replaced at run time by a value
 * saved in shared preferences. isNewTheme turns each theme's date text into its new flag while
 * parsing.
 */
package com.ralbetro.tialock;

import android.content.Context;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.copier_lib.util.NetworkUtil;
import com.ralbetro.tialock.util.FileUtil;
import com.ralbetro.tialock.util.JSONHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SynchSuperviserHelper {

	public static final String ASSET_JSON = "tialock.json";
	public static final String ASSET_THEME = "theme";
	
	public static final String NAME_VER_CODE = "ver_code";
	public static final String NAME_VER_INFO = "ver_json_data";
	public static final String NAME_THEME_ARRAY = "theme";
	public static final String NAME_THEME_VER = "ver";
	public static final String NAME_THEME_PACKAGE = "package";
	public static final String NAME_THEME_NAME = "name";
	public static final String NAME_THEME_IMAGE = "img_filename";
	public static final String NAME_IS_NEW = "new";

	public static final String SERVER_URL = "http://203.0.113.10:8442/synchdata/";
	public static final String JSON_URL = SERVER_URL + "tialock.json";
	public static final String THEME_IMAGE_FOLDER = SERVER_URL + "theme/";
	public static final String EXISTS_NEWTHEME = "new_theme_exists";
	public static final String PREF_SERVER_URL = "synch_server_url";

	/**
	 * Json 파일을 읽어 파싱해서 이미지 파일이름등을 포함해서 리턴한다.
	 */
	public static SynchData parserData(File tfile) {
		// Reads the whole file as text and hands it to the string parser, so both overloads apply
		// the same validity rules.
		return parserData(FileUtil.getString(tfile));
	}

	public static SynchData parserData(String data) {
		// Null or empty text yields null, which callers treat as no usable sync data.
		if (data == null || data.length() == 0) {
			return null;
		}

		SynchData synchData = null;
		JSONObject json = JSONHelper.convertJSONObject(data);
		if (json != null) {
			int ver = JSONHelper.getInt(json, NAME_VER_INFO);
			// A missing or zero ver_json_data rejects the whole document, and so does a zero
			// ver_code below, so a returned SynchData always has both values non-zero.
			if (ver != 0) {
				int ver_code = JSONHelper.getInt(json, NAME_VER_CODE);
				if (ver_code != 0) {
					synchData = new SynchData(ver, ver_code);

					JSONArray themes = JSONHelper.getJSONArray(json,
							NAME_THEME_ARRAY);
					int len = themes.length();
					for (int i = 0; i < len; i++) {
						JSONObject jobject = JSONHelper.getJSONObject(themes,i);
						if (jobject != null) {
							int theme_ver = JSONHelper.getInt(jobject,
									NAME_THEME_VER);
							// Themes without a positive ver are dropped silently, so the map may
							// hold fewer entries than the JSON array.
							if (theme_ver > 0) {
								SynchTheme theme = new SynchTheme(theme_ver,
										JSONHelper.getString(jobject,
												NAME_THEME_PACKAGE), 
										JSONHelper.getString(jobject,
												NAME_THEME_NAME),
										JSONHelper.getString(jobject,
												NAME_THEME_IMAGE));
								theme.isNew = isNewTheme(JSONHelper.getString(jobject,
										NAME_IS_NEW));
										
								// Keyed by package name, so a later theme with the same package
								// replaces the earlier one's value while keeping the position of
								// the first insertion in the LinkedHashMap.
								synchData.themes.put(theme.packageName, theme);
							}
						}
					}
				}
			}
		}

		return synchData;
	}

	/**
	 * 설치된 테마 데이터를 읽어 들인다. 필요한 모든 데이터가 한방에 들어 있음
	 * 
	 * @return
	 */
	public static SynchData getCurrentSynchData(Context context) {
		SynchData synchData = null;
		File file = getJsonFromFilesDir(context);
		if (file != null && file.exists()) {
			synchData = SynchSuperviserHelper.parserData(file);
		}
		return synchData;
	}

	/**
	 * 날짜가 현재 시간보다 전이면 false
	 * 
	 * @param date
	 * @return
	 */
	public static boolean isNewTheme(String date) {
		// Only a ten-character value is parsed; anything shorter, longer or absent leaves the
		// theme not new.
		if (date != null && date.length() == 10) {
			// 형식 : yyyy-MM-dd
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date newDate = null;
			Date nowDate = new Date();
			try {
				newDate = formatter.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if( newDate != null ){
				// The parsed date is the start of that day in local time, so the difference is
				// negative as soon as that day begins and the flag is true only for days still
				// ahead.
				if( (newDate.getTime() - nowDate.getTime()) >= 0 ){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 파일 디렉토리에 저장된 제이슨
	 * 
	 * @param context
	 * @return
	 */
	public static File getJsonFromFilesDir(Context context) {		
		// Always returns the same path whether or not the file exists, so callers check exists()
		// before reading it.
		return new File(context.getFilesDir(), ASSET_JSON);
	}

	/**
	 * assets에 저장된 제이슨
	 * 
	 * @param context
	 * @return
	 */
	public static InputStream getJsonFromAsset(Context context) {
		InputStream inputStream = null;
		try {
			// Returns null when the asset is absent; a non-null stream must be closed by the
			// caller.
			inputStream = context.getAssets().open(ASSET_JSON);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	/**
	 * 서버에 저장된 제이슨
	 * 
	 * @return
	 */
	public static InputStream getJsonFromServer(Context context) {
		return NetworkUtil.getInputStreamFromUrl(getServerUrl(context, SynchSuperviserHelper.JSON_URL),true);
	}

	/**
	 * Puts the address saved under PREF_SERVER_URL in place of SERVER_URL; without one the url is kept.
	 */
	public static String getServerUrl(Context context, String url) {
		// Example: with a stored base address B, THEME_IMAGE_FOLDER becomes B followed by
		// "theme/"; with nothing stored the default is SERVER_URL, so the replace leaves the url
		// unchanged.
		return url.replace(SERVER_URL, DataManager.getPreferenceValue(DataManager.getSharedPreferences(context), PREF_SERVER_URL, SERVER_URL));
	}

	/**
	 * 최상위 데이터 정보 ( 테마 정보는 Map 에 저장됨 ) 
	 */
	public static class SynchData {

		/**
		 * Compared against the other SynchData's ver to decide whether images and JSON need
		 * refreshing.
		 */
		public int ver = 0;
		public int ver_code = 0;
		/**
		 * Insertion ordered, so iteration follows the order of the themes in the JSON array.
		 */
		public Map<String, SynchTheme> themes;

		public SynchData(int ver,int ver_code) {
			this.ver = ver;
			this.ver_code = ver_code;
			themes = new LinkedHashMap<String, SynchTheme>();
		}
	}

	/**
	 * 테마 정보
	 */
	public static class SynchTheme {

		public int ver;
		public String packageName;
		public String name;
		public String img_filename;
		/**
		 * Left false by the constructor and filled in afterwards by parserData from the theme's
		 * date.
		 */
		public boolean isNew; 

		public SynchTheme(int ver, String packageName, String name,
				String img_filename) {
			isNew = false;
			this.ver = ver;
			this.packageName = packageName;
			this.name = name;
			this.img_filename = img_filename;
		}
	}
}
