/*
 * Asks the server whether a member id exists for the given uuid and acts on the code in the reply.
 * On RESP_000 the text after "##" is saved as "mid" in device preferences. On RESP_006 a
 * DeviceInfoSendAsyncTask is started with the uuid as its token, which posts it to the server and
 * stores any id that comes back.
 */
package com.zalvedor.costperlib.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalvedor.costperlib.utils.Command;
import com.zalvedor.costperlib.utils.DevicePreferences;
import com.zalvedor.costperlib.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

// MID 확인(MID가 없을 경우 Token 전송)
public class GetMidCheckAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "GetMidCheckAsyncTask";
	private Context context;
	
	private String uuid;
	
	public GetMidCheckAsyncTask(Context context, String uuid) {
		this.context = context;
		this.uuid = uuid;
	}

	@Override
	protected void onPreExecute() {
		
	}
	
	@Override
	protected String doInBackground(Void... param) {
		String result = "";
		
		URLConnection connetion;

		try {
			// The configured URL is a format template, and String.format fills it with the uuid.
			URL url = new URL(String.format(Command.getUrl(context, Command.GET_MID_CHECK), uuid));
			
			connetion = url.openConnection();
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
			// Cancelling here makes AsyncTask run onCancelled rather than onPostExecute, so no
			// follow-up request is sent after a network failure.
			cancel(true);
			
		
			Log.e(TAG, "GetMidCheckAsyncTaskIOException : " + e1);
		}
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		
	}
	
	@Override
	protected void onPostExecute(String result) {
		Log.i(TAG, "result : " + result);
		
		if (result.contains("RESP_000")) {
			String mid = result.substring(result.indexOf("##") + 2);
			
			DevicePreferences.save(context, "mid", mid);
			Logger.i(TAG, "MID store client db : " + DevicePreferences.restore(context, "mid"));
			
		} else if(result.contains("RESP_006")) {
			// Started from onPostExecute, so execute is called on the UI thread as AsyncTask
			// requires.
			new DeviceInfoSendAsyncTask(context, uuid).execute();
		}
	}
	
	@Override
	protected void onCancelled() {
		
	}
}
