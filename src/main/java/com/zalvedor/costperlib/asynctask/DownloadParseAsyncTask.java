/*
 * Downloads the ad list XML, parses it into SearchResultData records, and replaces the ad table
 * with the ads whose package is not installed. It also saves chosen ad images as JPEG files under
 * the app's external storage folder. doInBackground only reads the reply into memory.
 * onPostExecute, on the UI thread, runs the parser and the database writes, then starts one thread
 * per image to fetch. The ratio array picks which of pic1 to pic5 are downloaded, while all five
 * go into the database as bare file names.
 */
package com.zalvedor.costperlib.asynctask;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.zalvedor.costperlib.db.ADListDBHelper;
import com.zalvedor.costperlib.utils.Logger;
import com.zalvedor.costperlib.utils.SystemInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.SAXException;

// 최신 광고 목록 파싱 & DB 업데이트 & 이미지 추출(다운로드)
public class DownloadParseAsyncTask extends AsyncTask<URL, Integer, InputStream> {
	private static final String TAG = "DownloadParseAsyncTask";
	/**
	 * Name of the element that wraps one ad record in the XML; it is handed to ParserHandler.
	 */
	private static final String DATA_NAME = "GET_MAIN_AD_DATA";
	
	/**
	 * Image folder path ending in "/", so a file name plus ".jpg" can be appended directly.
	 */
	private String FILE_PATH = null;
	
	/**
	 * Filled by ParserHandler during parsing and read back right after it in onPostExecute.
	 */
	private List<SearchResultData> mSearchResultDataList;
	private Context mContext = null;
	/**
	 * Field names "pic1" to "pic5" whose images get downloaded; any other string is ignored.
	 */
	private String[] mRatio = null;
	
	private int mMediaNumber = 0;

	public DownloadParseAsyncTask(Context context, String package_name, String[] ratio, int media_number) {
		mContext = context;
		mSearchResultDataList = new ArrayList<SearchResultData>();
		
		mRatio = ratio;
		mMediaNumber = media_number;
		
		FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/" + package_name + "/adimage/";
		
		Logger.i(TAG, "ad image file path : " + FILE_PATH);
	}

	@Override
	protected void onPreExecute() {
		
	}
	
	@Override
	protected InputStream doInBackground(URL... params) {
		InputStream inputStream = null;
		
		try {
			URLConnection connetion = params[0].openConnection();
			// A connect, or any single read, that stalls for more than 2000 ms throws, and the
			// task then returns null.
			connetion.setConnectTimeout(2000);
			connetion.setReadTimeout(2000);
			
			// The answer is read here, off the UI thread; onPostExecute parses it from memory.
			InputStream network = connetion.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = network.read(chunk)) != -1; )
				answer.write(chunk, 0, n);
			network.close();
			inputStream = new ByteArrayInputStream(answer.toByteArray());
		} catch (IOException e) {
			
			Logger.e("TAG", "IOException : " + e);
		}
		
		// Null after any IOException. onPostExecute then does nothing, so the stored list stays as
		// it was.
		return inputStream;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		
	}
	
	@Override
	protected void onPostExecute(InputStream result) {
		SAXParserFactory factory = SAXParserFactory.newInstance();

		if (result != null) {
			try {
				SAXParser parser = factory.newSAXParser();

				// Parsing runs before the database is opened, so a malformed reply throws here and
				// the old rows are kept.
				parser.parse(result, new ParserHandler(mSearchResultDataList, DATA_NAME));

				ADListDBHelper db = new ADListDBHelper(mContext, mMediaNumber);
				db.open();
				
				// All rows are dropped before the inserts, so the table ends up holding only the
				// uninstalled ads from this reply.
				db.DeleteAll();
				
				// One ContentValues is reused for every ad and cleared after each insert, so no
				// field carries over to the next ad.
				ContentValues values = new ContentValues();
				
				Logger.i(TAG, "list size : " + mSearchResultDataList.size());
				for (SearchResultData item : mSearchResultDataList) {
					// Ads for apps already on the device are neither stored nor have their images
					// fetched.
					if (SystemInfo.isPackageInstalled(mContext, item.package_name)) {
						Logger.i(TAG, "already installed app.");
						
					} else {
						values.put("app", item.app);
						values.put("idx", item.idx);
						values.put("desc", item.descript);
						values.put("package", item.package_name);
						values.put("click", item.click);
						values.put("url", item.url);
						values.put("goal", item.goal);
						values.put("amount", item.amount);
						values.put("title", item.title);

						values.put("pic1", parseFilename(item.pic1));
						values.put("pic2", parseFilename(item.pic2));
						values.put("pic3", parseFilename(item.pic3));
						values.put("pic4", parseFilename(item.pic4));
						values.put("pic5", parseFilename(item.pic5));
						
						ArrayList<String> picList = new ArrayList<String>();
						// Images are picked in the order of mRatio; a name repeated there adds the
						// same URL twice.
						for (String ratio : mRatio) {
							if (TextUtils.equals(ratio, "pic1")) {
								picList.add(item.pic1);
							} else if (TextUtils.equals(ratio, "pic2")) {
								picList.add(item.pic2);
							} else if (TextUtils.equals(ratio, "pic3")) {
								picList.add(item.pic3);
							} else if (TextUtils.equals(ratio, "pic4")) {
								picList.add(item.pic4);
							} else if (TextUtils.equals(ratio, "pic5")) {
								picList.add(item.pic5);
							}
						}

						db.insertColumn(values);
						store_image_to_sdcard(picList);
						db.showValueLogger(values);
						
						values.clear();
					}
				}

				db.close();

			} catch (ParserConfigurationException e) {
				Logger.e(TAG, "ParserConfigurationException : " + e);
			} catch (SAXException e) {
				Logger.e(TAG, "SAXException : " + e);
			} catch (IOException e) {
				Logger.e(TAG, "IOException : " + e);
			}
		}
	}

	@Override
	protected void onCancelled() {
		
	}
	
	
	public Drawable drawable_from_url(InputStream inputStream) {
		return Drawable.createFromStream(inputStream, null);
	}

	/**
	 * Fetches an image with a blocking HTTP request, buffering the whole body before decoding it
	 * into a Bitmap. It returns null if the URL is malformed, the request fails, or BitmapFactory
	 * cannot decode the data. It has to run off the UI thread, as it does in
	 * store_image_to_sdcard.
	 */
	public Bitmap bitmap_form_url(String url) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			HttpGet httpRequest = new HttpGet(aURL.toURI());
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream inputStream = bufHttpEntity.getContent();
			bm = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			// Releases this client's connections; every call builds its own client.
			httpclient.getConnectionManager().shutdown();

		} catch (MalformedURLException e) {
			
			Logger.e("TAG", "MalformedURLException : " + e);
		} catch (URISyntaxException e) {
			
			Logger.e("TAG", "URISyntaxException : " + e);
		} catch (ClientProtocolException e) {
			
			Logger.e("TAG", "ClientProtocolException : " + e);
		} catch (IOException e) {
			
			Logger.e("TAG", "IOException : " + e);
		}
		return bm;
	}
	
    /**
     * Returns the text between the last "/" and the first ".jpg", or null when ".jpg" is absent.
     * For "a/b/c.jpg" the loop moves start_index from 0 to 1 to 3, and substring(4, 5) gives "c".
     * If the first ".jpg" comes before the last "/", substring throws and null is returned after
     * logging.
     */
    private String parseFilename(String url) {
    	String file_name = null;
    	
    	if (url.contains(".jpg")) {
    		int start_index = 0;
    		while (url.indexOf("/", start_index + 1) != -1) {
    			start_index = url.indexOf("/", start_index + 1);
    		}
    		
    		try {
    			file_name = url.substring(start_index + 1, url.indexOf(".jpg"));
			} catch (Exception e) {
				Logger.i(TAG, "parseFilename error : " + e.toString());
			}
    		
    		return file_name;
    	} else {
    		return file_name;
    	}
    }

    /**
     * Saves each image URL as FILE_PATH plus its parsed name plus ".jpg", skipping names already
     * present as .jpg files in the folder. Nothing is saved while external storage is not mounted,
     * and URLs without ".jpg" are skipped. Each download runs on a new thread that fetches with
     * bitmap_form_url and writes a JPEG at quality 100.
     */
    private void store_image_to_sdcard(ArrayList<String> picList) {
		File folder = new File(FILE_PATH);

		if (!folder.exists()) {
			folder.mkdirs();
			Logger.i(TAG, "make folder!");
		}
		
		for (final String pic : picList) {
			ArrayList<String> file_list = new ArrayList<String>();
			
			if (SystemInfo.isSdcardMount()) {
				if (folder.listFiles(new JPGFilter()).length > 0) {
					for (File file : folder.listFiles(new JPGFilter())) {
						file_list.add(file.getName());
					}
				}

				final String file_name = parseFilename(pic);
				
				Logger.i(TAG, "parseFilename : " + file_name);
				
				if (file_name != null) {
					// Set when a file with this name plus ".jpg" already exists, so that image is
					// not fetched again.
					boolean overlab = false;
					for (String name : file_list) {
						if (name.equals(file_name + ".jpg")) {
							overlab = true;
						}
					}
					
					if (overlab == false) {
						Thread t = new Thread(new Runnable() {
							
							@Override
							public void run() {
								
								try {
									Bitmap image = bitmap_form_url(pic);
									
									if (image != null) {
										FileOutputStream out = new FileOutputStream(FILE_PATH + file_name + ".jpg");
										
										if (out != null) {
											image.compress(Bitmap.CompressFormat.JPEG, 100, out);
											out.close();
										}
									}
								} catch (IOException e) {
									
									e.printStackTrace();
								}
							}
						});
						t.start();
					}
				}
			}
		}
    }

	/**
	 * Returns true when any of the fifteen compared fields differs, and false only when all of
	 * them match.
	 */
	private boolean needUpdateValues(ContentValues new_item, ContentValues old_item) {
		if ((new_item.getAsString("app").equals(old_item.getAsString("app")))
				&& (new_item.getAsString("idx").equals(old_item.getAsString("idx")))
				&& (new_item.getAsString("desc").equals(old_item.getAsString("desc")))
				&& (new_item.getAsString("package").equals(old_item.getAsString("package")))
				&& (new_item.getAsString("click").equals(old_item.getAsString("click")))
				&& (new_item.getAsString("pic1").equals(old_item.getAsString("pic1")))
				&& (new_item.getAsString("pic2").equals(old_item.getAsString("pic2")))
				&& (new_item.getAsString("pic3").equals(old_item.getAsString("pic3")))
				&& (new_item.getAsString("pic4").equals(old_item.getAsString("pic4")))
				&& (new_item.getAsString("pic5").equals(old_item.getAsString("pic5")))
				&& (new_item.getAsString("url").equals(old_item.getAsString("url")))
				&& (new_item.getAsString("goal").equals(old_item.getAsString("goal")))
				&& (new_item.getAsString("amount").equals(old_item.getAsString("amount")))
				&& (new_item.getAsString("title").equals(old_item.getAsString("title")))
				&& (new_item.getAsString("thumb").equals(old_item.getAsString("thumb")))) {

			return false;
		}
		return true;
	}

	/**
	 * Accepts file names ending in ".jpg", matched case-sensitively, so ".JPG" files are not
	 * listed.
	 */
	class JPGFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".jpg");
		}
	}
}
