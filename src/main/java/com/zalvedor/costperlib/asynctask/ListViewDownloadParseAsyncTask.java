/*
 * Downloads an ad list as XML from the URL given to execute, parses it into SearchResultData
 * items, and rewrites the ADListDBHelper table for this media number with one row per ad whose
 * package is not installed. For each stored ad, the picture chosen by mRatio is saved as a JPEG
 * under the app's external adimage folder unless a file of that name already exists.
 * doInBackground buffers the whole response, and the parsing, database writes and image scheduling
 * then run in onPostExecute. McoreCPC.startListCPC is started once the rows are written, or once
 * an error ends that work. If the download fails, nothing is parsed, stored or started.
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
import android.widget.ListView;

import com.zalvedor.costperlib.cpc.McoreCPC;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ListViewDownloadParseAsyncTask extends AsyncTask<URL, Integer, InputStream> {
	
	 private static final String TAG = "DownloadParseAsyncTask";
	
	private Context mContext;
	private List<SearchResultData> mSearchResultDataList;
	
	private static final String DATA_NAME = "GET_MAIN_AD_DATA";

	private int mMediaNumber;
	private ListView mListView;
	
	/**
	 * Set in the constructor and always ends with '/', so a bare name plus ".jpg" can be appended
	 * to form a file path.
	 */
	private String FILE_PATH = null;
	/**
	 * Chooses by exact match which of pic1 to pic5 is downloaded for each ad.
	 */
	private String mRatio = null;
	private boolean isCPE = false;

	/**
	 * Matching is case-sensitive, so "x.JPG" is not listed and never counts as already downloaded.
	 */
	class JPGFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return (name.endsWith(".jpg"));
		}
	}
	
	/**
	 * package_name is used only to build FILE_PATH. The other arguments are kept for the database
	 * and for McoreCPC.
	 */
	public ListViewDownloadParseAsyncTask(Context context, String package_name, String ratio, int media, ListView listview, boolean isCPE) {
		mContext = context;
		mSearchResultDataList = new ArrayList<SearchResultData>();
		mRatio = ratio;
		mMediaNumber = media;
		mListView = listview;
		this.isCPE = isCPE;
		FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + package_name + "/adimage/";
		Logger.i(TAG, "ad image file path : " + FILE_PATH);
 	}
	
	protected void onPreExecute() {
		
	};
	
	@Override
	protected InputStream doInBackground(URL... url) {

		InputStream inputStream = null;
		try {
			// Only the first URL passed to execute is used; any others are ignored.
			URLConnection connection = url[0].openConnection();
			// Connect waits up to 5 seconds, and each read waits up to 10 seconds.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			// The answer is read here, off the UI thread; onPostExecute parses it from memory.
			InputStream network = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = network.read(chunk)) != -1; )
				answer.write(chunk, 0, n);
			network.close();
			inputStream = new ByteArrayInputStream(answer.toByteArray());
		} catch (IOException e) {
			// On failure the method returns null, and onPostExecute then skips all of its work.
			Logger.e("TAG", "IOException : " + e);
		}
		
		return inputStream;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		
	}
	
	@Override
	protected void onPostExecute(InputStream inputStream) {

		// With no stream there is no parse, no database change and no McoreCPC start.
		if(inputStream != null) {
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
	            SAXParser parser = factory.newSAXParser();
	            // The handler is given the list to fill and the element name DATA_NAME; parse
	            // fills mSearchResultDataList before the loop below reads it.
	            ParserHandler handler = new ParserHandler(mSearchResultDataList, DATA_NAME);
	            parser.parse(inputStream, handler);

	            ADListDBHelper db = new ADListDBHelper(mContext, mMediaNumber);
	            db.open();
	            // Rows from earlier runs are deleted first, so the table ends up holding only ads
	            // from this response.
	            db.DeleteAll();
	            // One ContentValues is reused for every ad and cleared after each insert, so
	            // fields from one ad cannot leak into the next row.
	            ContentValues values = new ContentValues();
	            
	            Logger.i(TAG, "list size : " + mSearchResultDataList.size());
	            for(SearchResultData data : mSearchResultDataList) {
	            	// Ads whose package is already installed get no row and no image download.
	            	if(!SystemInfo.isPackageInstalled(mContext, data.package_name)) {
	            		String content = null;
		            	values.put("app", data.app);
		            	values.put("idx", data.idx);
		            	values.put("desc", data.description);
		            	values.put("package", data.package_name);
		            	values.put("click", data.click);
		            	values.put("url", data.url);
		            	values.put("goal", data.goal);
		            	values.put("amount", data.amount);
		            	values.put("title", data.title);
		                values.put("pic1", parseFilename(data.pic1));
		                values.put("pic2", parseFilename(data.pic2));
		                values.put("pic3", parseFilename(data.pic3));
		                values.put("pic4", parseFilename(data.pic4));
		                values.put("pic5", parseFilename(data.pic5));

		                
		        		// TextUtils.equals accepts a null mRatio; if no case matches, content
		        		// stays null.
		        		if(TextUtils.equals(mRatio, "pic1")) {
		        			content = data.pic1;
		        		} else if (TextUtils.equals(mRatio, "pic2")) {
		        			content = data.pic2;
		        		} else if (TextUtils.equals(mRatio, "pic3")) {
		        			content = data.pic3;
		        		} else if (TextUtils.equals(mRatio, "pic4")) {
		        			content = data.pic4;
		        		} else if (TextUtils.equals(mRatio, "pic5")) {
		        			content = data.pic5;
		        		}
		        		

		        		Logger.i(TAG, "data.pic1 : " + data.pic1);
		                db.insertColumn(values);
		                // Returns before the image is written, because the download runs on its
		                // own thread, so the row can exist before its file does.
		                store_image_to_sdcard(content);
		                db.showValueLogger(values);
		                
		                values.clear();
		                
	            	} else {
	            		Logger.i(TAG, "already installed app.");
	            	}
	            }
	            
	            db.close();

	            
        	} catch (ParserConfigurationException e) {
        		Logger.e(TAG, "ParserConfigurationException : " + e);
        	} catch (SAXException e) {
        		Logger.e(TAG, "SAXException : " + e);
        	} catch (IOException e) {
        		Logger.e(TAG,  "IOException : " + e);
        	} catch (Exception e) {
        		Logger.e(TAG, "Exception : " + e);
        	}
			
			// Runs whenever a stream was downloaded, whether or not parsing and storing succeeded.
			McoreCPC cpc = new McoreCPC(mContext, mListView, true, isCPE, mMediaNumber);
			cpc.startListCPC();
		}	
	}
	
	@Override
	protected void onCancelled() {
		
	}
	
	public Drawable drawable_from_url(InputStream is) {
		return Drawable.createFromStream(is,  null);
	}
	
	/**
	 * Opens an HTTP connection and decodes the whole body into a Bitmap. Any failure, including a
	 * non-HTTP URL failing the cast, yields null.
	 */
	public Bitmap bitmap_form_url(String address) {
		Bitmap bitmap = null;
		HttpURLConnection urlConnection = null;
		
		try{
			URL url = new URL(address);
			
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.connect();
			
			InputStream is = urlConnection.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			
		}catch (Exception e){
			e.printStackTrace();
		}catch (Throwable t){
			// Errors (e.g. out of memory while decoding) are swallowed; null is returned.
		}finally{
	        // Make sure the connection is not null.
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
		
		return bitmap;
	}
	
	private String parseFilename(String data) {
		String pic_name = null;
		
		if(data.contains(".jpg")) {
			int index = 0;
			// Each pass jumps to the next '/', so the loop stops with index on the last one.
			while(data.indexOf("/", index + 1) != -1) {
				index = data.indexOf("/", index + 1);
			}
			
			int start = index + 1;
			
			try {
				pic_name = data.substring(start, data.indexOf(".jpg"));
			} catch (Exception e) {
				Logger.i(TAG, "parseFilename error : " + e.toString());
			}
			
		} else {
			return pic_name;
		}
		
		return pic_name;
	}
	
	/**
	 * Creates FILE_PATH if needed, lists the .jpg names already there, and downloads pic only when
	 * its parsed name plus ".jpg" is missing. The call returns right away, and the write finishes
	 * later on another thread.
	 */
	private void store_image_to_sdcard(String pic) {
		final String getpic = pic;
		File f = new File(FILE_PATH);
		if(!f.exists()) {
			f.mkdirs();
			Logger.i(TAG, "make folder!");
		}
		
		ArrayList<String> file_list = new ArrayList<String>();
		
		// Existing files are listed, and a download is started, only when SystemInfo reports the
		// card as mounted.
		boolean isExist_SdCard = SystemInfo.isSdcardMount();
		
		if (isExist_SdCard) {
			if (f.listFiles(new JPGFilter()).length > 0) {

				for (File ff : f.listFiles(new JPGFilter())) {
					file_list.add(ff.getName());
				}
			}

			final String file_name = parseFilename(pic);
			Logger.i(TAG, "pic : " + pic);
			Logger.i(TAG, "parseFilename : " + file_name);

			if (file_name != null) {
				boolean is_find = false;
				for (String s : file_list) {
					// The comparison is exact and case-sensitive against the name that will be
					// written.
					if (s.equals(file_name + ".jpg")) {
						is_find = true;
					}
				}
				
				if(!is_find) {
					// A new thread is started for each missing image, because onPostExecute runs
					// on the UI thread and bitmap_form_url does network I/O.
					Thread th = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Bitmap bitmap = bitmap_form_url(getpic);
								
							    if(bitmap != null) {
							    	FileOutputStream fos =  new FileOutputStream(FILE_PATH + file_name + ".jpg");
							    	
							    	if (null != fos){
							    		// The picture is re-encoded as JPEG at quality 90, so the
							    		// saved file is not a byte copy of the download.
							    		bitmap.compress(Bitmap.CompressFormat.JPEG,90,fos);
							    		fos.close();
							    	}
							    }
							}catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
					th.start();
				}
				return;
			}
		}
	}
	
	/**
	 * Returns true as soon as any of the fifteen listed keys holds a different string in c1 than
	 * in c2, comparing with c1's value as the receiver.
	 */
	private boolean needUpdateValues(ContentValues c1, ContentValues c2) {
		if(!c1.getAsString("app").equals(c2.getAsString("app"))
				|| !c1.getAsString("idx").equals(c2.getAsString("idx"))
				|| !c1.getAsString("desc").equals(c2.getAsString("desc"))
				|| !c1.getAsString("package").equals(c2.getAsString("package"))
				|| !c1.getAsString("click").equals(c2.getAsString("click"))

				|| !c1.getAsString("pic1").equals(c2.getAsString("pic1"))
				|| !c1.getAsString("pic2").equals(c2.getAsString("pic2"))
				|| !c1.getAsString("pic3").equals(c2.getAsString("pic3"))
				|| !c1.getAsString("pic4").equals(c2.getAsString("pic4"))
				|| !c1.getAsString("pic5").equals(c2.getAsString("pic5"))

				|| !c1.getAsString("url").equals(c2.getAsString("url"))
				|| !c1.getAsString("goal").equals(c2.getAsString("goal"))
				|| !c1.getAsString("amount").equals(c2.getAsString("amount"))
				|| !c1.getAsString("title").equals(c2.getAsString("title"))

				|| !c1.getAsString("thumb").equals(c2.getAsString("thumb"))
			) {
			return true;
		} else {
			return false;
		}
	}
}
