/*
 * Fetches a URL in the background and reads its whole response body as one UTF-8 string, with line
 * breaks dropped. Only the first URL passed to execute is used. When the task was built with a
 * Context, onPostExecute checks the reply for a few response codes but acts on just one of them,
 * by logging it. A failed connection cancels the task.
 */
package com.zalvedor.costperlib.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.zalvedor.costperlib.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

// 기본 데이터 전송
public class DefaultSendAsyncTask extends AsyncTask<URL, Integer, String> {
	private static final String TAG = "DefaultSendAsyncTask";
	private Context context = null;
	
	public DefaultSendAsyncTask() {
		
	}
	
	public DefaultSendAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		
	}
	
	@Override
	protected String doInBackground(URL... params) {
		// Stays empty if the connection fails, so the result handed on is never null.
		String result = "";
		
		URLConnection connetion;

		try {
			connetion = params[0].openConnection();
			connetion.setConnectTimeout(5000);

			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connetion.getInputStream(), "UTF-8"));
			
			try {
				while (true) {
					String strLine = reader.readLine();
					if (strLine == null) {
						break;
					}
					sb.append(strLine);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			result = sb.toString();

		} catch (IOException e1) {
			// Cancelling from inside doInBackground makes AsyncTask call onCancelled instead of
			// onPostExecute once this method returns.
			cancel(true);
			
		
			Logger.e(TAG, "DefaultSendAsyncTaskIOException : " + e1);
		}
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		
	}
	
	@Override
	protected void onPostExecute(String result) {
		Logger.i(TAG, "result : " + result);
		
		if (context != null) {
			if (result.contains("RESP_015")) {
				Logger.i(TAG, "already clicked AD");
				
			} else if (result.contains("RESP_016")) {
				
			} else if (result.contains("RESP_017")) {
				
			} 
		}
	}

	@Override
	protected void onCancelled() {
		
	}
}
