package com.ralbetro.tialock;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.syvalin.mxlock.tLog;
import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.copier_lib.util.NetworkUtil;
import com.ralbetro.tialock.SynchSuperviserHelper.SynchData;
import com.ralbetro.tialock.SynchSuperviserHelper.SynchTheme;
import com.ralbetro.tialock.util.FileUtil;
import com.ralbetro.tialock.util.JSONHelper;
import com.ralbetro.tialock.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map.Entry;

import org.json.JSONObject;

/**
 * 테마데이터 업데이트 지원 클래스
 * 
 * <pre>
 * 1. assets에서 테마 정보 파일을 확인해서 앱데이터에 없으면 넣음 
 * 2. 테마정보 서버체크시도( 업데이트 받은 날은 다시 접속하지 않음 ) 
 * 3. 테마정보 결과가 서버에 있는데 ver가 높으면 업데이트
 * 
 * 추가 할 만한 기능
 * 
 * -. 테마이미지 용량 조절 
 * -. 테마이미지 용량 걱정안되는 앱데이터에 이미지 저장.
 * 
 * </pre>
 * 
 */
public class SupportSynchSuperviser {

	public static final String UPDATE_DAY = "server_update_day";

	private Context mContext = null;
	private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * Set in update() and cleared only in onPostExecute, so a call to update() while a task is
	 * running does nothing.
	 */
	private boolean isUpdateRunning = false;

	/**
	 * Constructing the object starts an update right away.
	 */
	public SupportSynchSuperviser(Context context) {
		mContext = context;
		update();
	}

	/**
	 * 업데이트 수행
	 */
	public void update() {
		if (!isUpdateRunning) {
			isUpdateRunning = true;

			AsyncTask<Object, Void, Object> updateAsyncTask = new AsyncTask<Object, Void, Object>() {

				@Override
				protected Object doInBackground(Object... params) {
					// The asset step runs first because the server step needs a local JSON file.
					// On first launch only the asset copy creates it.
					updateFromAssetRun();
					updateFromServer();
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					isUpdateRunning = false;
					super.onPostExecute(result);
				}
			};
			updateAsyncTask.execute(0);
		}
	}

	/**
	 * 테마 데이터 업데이트 (assets)
	 */
	public void updateFromAssetRun() {
		SynchData filesDirSynchData = SynchSuperviserHelper
				.getCurrentSynchData(mContext);

		// If no ver_code was ever saved, the stored value is 0, and the assets are always read
		// again.
		if (filesDirSynchData != null) {
			int ver = getVerCodePreferences();
			if (ver != 0) {
				if (ver == filesDirSynchData.ver) {
					// FIXME assets 를 읽아들여서 최초라면 복사받고 새로운거면 업데이트 하면 안되는지 생각해봐야..
					return;
				}
			}
		}

		InputStream inputStream = SynchSuperviserHelper
				.getJsonFromAsset(mContext);
		if (inputStream != null) {
			String data = FileUtil.getString(inputStream);
			JSONObject json = JSONHelper.convertJSONObject(data);
			if (json != null) {
				int ver = JSONHelper.getInt(json,
						SynchSuperviserHelper.NAME_VER_INFO);
				// An asset JSON whose version field is missing or 0 is ignored.
				if (ver != 0) {
					SynchData assetSynchData = SynchSuperviserHelper
							.parserData(data);
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (assetSynchData == null) {
						tLog.e(LOG_TAG,
								"failed to parserData Json Local.");
					} else {
						// The images are copied before the JSON is written. If the run is cut
						// short, the local file is still missing or still at the old ver, so the
						// next run repeats the copy.
						if (filesDirSynchData == null) { // 로컬이 아직 없으면
															// 무조건 복사함
							copyAssetThemeImageAll();
							currentFileUpdate(data, assetSynchData.ver_code);
						} else {
							// 로컬이파일이 있을때는 이미지 및 json 데이터 갱신이 필요할때만 한다.
							if (assetSynchData.ver > filesDirSynchData.ver) {
								updateThemeImageFromAsset(assetSynchData,
										filesDirSynchData);
								currentFileUpdate(data, assetSynchData.ver_code);
							}
						}
					}
				}
			}
		}
	}

	private void updateFromServer() {

		// The check day is saved only after a newer server file has been applied. On days without
		// an update, every run contacts the server again.
		if (isMaybeUpdate()) {
			SynchData filesDirSynchData = SynchSuperviserHelper
					.getCurrentSynchData(mContext);

			// Without a local JSON there is nothing to compare against, so the server is not
			// contacted.
			if (filesDirSynchData != null) {

				InputStream inputStream = SynchSuperviserHelper
						.getJsonFromServer(mContext);

				if (inputStream != null) {
					String data = FileUtil.getString(inputStream);
					SynchData serverSynchData = SynchSuperviserHelper.parserData(data);

					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (serverSynchData != null) {
						// 로컬 데이터와 비교해서 이미지 및 json 데이터 갱신이 필요할때만 한다.
						if (serverSynchData.ver > filesDirSynchData.ver) {
							updateThemeImageFromServer(serverSynchData,
									filesDirSynchData);
							currentFileUpdate(data, serverSynchData.ver_code);
							setServerCheckDay();
						}
					}
				}
			}
		}
	}

	/**
	 * Json 데이터 갱신
	 * 
	 * @param newData
	 * @param ver_code
	 */
	private void currentFileUpdate(String newData, int ver_code) {
		// ver_code is stored only after the file copy succeeds. An IOException leaves the saved
		// ver_code unchanged.
		try {
			File file = SynchSuperviserHelper.getJsonFromFilesDir(mContext);
			file.delete();
			file.createNewFile();
			FileUtil.copy(newData, file);
			setVerCodePreferences(ver_code);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 테마 이미지 업데이트 (assets)
	 * 
	 * @param newSynchData
	 * @param oldSynchData
	 */
	private void updateThemeImageFromAsset(SynchData newSynchData,
			SynchData oldSynchData) {
		if (newSynchData != null && oldSynchData != null) {
			AssetManager am = mContext.getAssets();

			SynchTheme oldSynchTheme;

			// Themes are matched by package name. An image is copied when its package is new or
			// its theme ver is higher than before.
			for (Entry<String, SynchTheme> newSynchTheme : newSynchData.themes
					.entrySet()) {
				oldSynchTheme = oldSynchData.themes.get(newSynchTheme.getKey());
				if (oldSynchTheme == null
						|| newSynchTheme.getValue().ver > oldSynchTheme.ver) {
					copyAssetToDataFiles(am,
							newSynchTheme.getValue().img_filename);
				}

				// new 테마가 존재하면 계속 해서 업데이트로 체크한다.
				if (newSynchTheme.getValue().isNew) {
					setExistsNewTheme(newSynchData.ver);
				}
			}
		}
	}

	/**
	 * Asset 에서 테마이미지 하나를 앱 데이터 디렉토리 에 복사한다.
	 * 
	 * @param am
	 * @param filename
	 * @return
	 */
	private boolean copyAssetToDataFiles(AssetManager am, String filename) {
		// Returns false when the name points outside the theme directory or when the copy throws.
		// The previous image is removed before the copy starts.
		boolean result = false;
		File file = getThemeFile(filename);
		if (file == null) {
			tLog.e(LOG_TAG, "invalid theme image filename : " + filename);
			return result;
		}
		if (file.exists()) {
			file.delete();
		}

		try {
			file.createNewFile();
			FileUtil.copy(am.open(SynchSuperviserHelper.ASSET_THEME + "/"
					+ filename), file);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Asset 에서 테마이미지 전부를 앱 데이터 디렉토리 에 복사한다. ( 최초 실행때 )
	 */
	private void copyAssetThemeImageAll() {
		String[] list = null;
		AssetManager am = mContext.getAssets();
		try {
			list = mContext.getAssets().list(SynchSuperviserHelper.ASSET_THEME);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The theme directory must exist before createNewFile is called for each image.
		File d = new File(mContext.getFilesDir(),
				SynchSuperviserHelper.ASSET_THEME);
		if (!d.exists()) {
			d.mkdirs();
		}

		for (String filename : list) {
			if (filename != null) {
				copyAssetToDataFiles(am, filename);
			}
		}
	}

	/**
	 * 새로운 테마가 존재함을 체크함.
	 * 
	 * @param ver
	 */
	private void setExistsNewTheme(int ver) {
		DataManager
				.setPreferenceValue(
						DataManager.getSharedPreferences(mContext),
						SynchSuperviserHelper.EXISTS_NEWTHEME, ver);
	}

	/**
	 * 서버로 부터 내려받은 테마이미지 앱 데이터 디렉토리 에 복사한다.
	 * 
	 * @param filename
	 * @return
	 */
	private boolean copyServerToDataFiles(String filename) {
		boolean result = false;
		File file = getThemeFile(filename);
		if (file == null) {
			tLog.e(LOG_TAG, "invalid theme image filename : " + filename);
			return result;
		}
		if (file.exists()) {
			file.delete();
		}

		// The server base can be replaced by a saved address. See getServerUrl.
		String path = SynchSuperviserHelper.getServerUrl(mContext, SynchSuperviserHelper.THEME_IMAGE_FOLDER) + filename;
		try {
			file.createNewFile();
			InputStream inputStream = NetworkUtil.getInputStreamFromUrl(path);
			FileUtil.copy(inputStream, file);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 앱 데이터의 테마 디렉토리 안에 있는 테마이미지 파일을 리턴한다.
	 * 
	 * @param filename
	 * @return 디렉토리 밖을 가리키면 null
	 */
	private File getThemeFile(String filename) {
		// Names that resolve outside files/theme are rejected. For example, "../tialock.json"
		// resolves to files/tialock.json, which lacks the "files/theme/" prefix, so the result is
		// null. The separator added at 324 also rejects a sibling such as files/theme2.
		File dir = new File(mContext.getFilesDir(),
				SynchSuperviserHelper.ASSET_THEME);
		File file = new File(dir, filename);
		try {
			String base = dir.getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(base)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void updateThemeImageFromServer(SynchData newSynchData,
			SynchData oldSynchData) {

		if (newSynchData != null && oldSynchData != null) {

			SynchTheme oldSynchTheme;

			for (Entry<String, SynchTheme> newSynchTheme : newSynchData.themes
					.entrySet()) {
				oldSynchTheme = oldSynchData.themes.get(newSynchTheme.getKey());
				if (oldSynchTheme == null
						|| newSynchTheme.getValue().ver > oldSynchTheme.ver) {
					copyServerToDataFiles(newSynchTheme.getValue().img_filename);
				}

				// new 테마가 존재하면 계속 해서 업데이트로 체크한다.
				if (newSynchTheme.getValue().isNew) {
					setExistsNewTheme(newSynchData.ver);
				}
			}
		}
	}

	/**
	 * 서버 업데이트 체크 필요 유무.
	 * 
	 * @return
	 */
	private boolean isMaybeUpdate() {
		// false 면 업데이트 체크를 하지 않는다.
		// true 면 업데이트 체크를 한다.
		int prevday = getServerCheckDay();
		// The stored day defaults to 0, so the first run always checks the server.
		int today = Utilities.getNowDay();

		return prevday != today;
	}

	/**
	 * 서버 업데이트를 받은 날을 저장한다.
	 */
	private void setServerCheckDay() {
		int today = Utilities.getNowDay();

		DataManager.setPreferenceValue(
				DataManager.getSharedPreferences(mContext), UPDATE_DAY, today);
	}

	/**
	 * 서버 업데이트 체크된 day 리턴.
	 * 
	 * @return
	 */
	private int getServerCheckDay() {
		return DataManager.getPreferenceValue(
				DataManager.getSharedPreferences(mContext), UPDATE_DAY, 0);
	}

	/**
	 * SynchData 의 ver_code 를 저장한다.
	 * 
	 * @param ver
	 */
	private void setVerCodePreferences(int ver) {
		DataManager.setPreferenceValue(
				DataManager.getSharedPreferences(mContext),
				SynchSuperviserHelper.NAME_VER_CODE, ver);
	}

	/**
	 * 저장된 ver_code 를 리턴한다.
	 * 
	 * @return
	 */
	private int getVerCodePreferences() {
		return DataManager.getPreferenceValue(
				DataManager.getSharedPreferences(mContext),
				SynchSuperviserHelper.NAME_VER_CODE, 0);
	}
}
