/*
 * Posts the given token to the server as a multipart form. When the reply carries a success code,
 * it stores the member id the server assigns in device preferences under "mid". sendData does the
 * blocking network work on the background thread and returns the raw reply, which is empty on any
 * error. onPostExecute runs on the UI thread and takes the id from the text after "##".
 */
package com.zalvedor.costperlib.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.zalvedor.costperlib.utils.Command;
import com.zalvedor.costperlib.utils.DevicePreferences;
import com.zalvedor.costperlib.utils.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

// Token 전송
public class DeviceInfoSendAsyncTask extends AsyncTask<Void, Void, String> {
	private static final String TAG = "DeviceInfoSendAsyncTask";

	private String token = null;
	private Context context;
	
	public DeviceInfoSendAsyncTask(Context context, String token) {
		this.token = token;
		this.context = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		return sendData(token);
	}
	
	public String sendData(String token) {
		String result = "";
		// Fixed multipart boundary. Each part below opens with CRLF, "--" and this string, and the
		// body closes with the same string followed by "--".
		String boundary = "SpecificString";
		
		
		try {
			URL url = new URL(Command.getUrl(context, Command.INS_NEW_MEMBER));
			URLConnection con = url.openConnection();
			con.setConnectTimeout(4000);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Enabling output makes the connection send the written body, which for HTTP turns the
            // request into a POST.
            con.setDoOutput(true);
			
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes("\r\n--" + boundary + "\r\n");
	        wr.writeBytes("Content-Disposition: form-data; name=\"DEVICEID\"\r\n" + "\r\n" + token);
			wr.writeBytes("\r\n--" + boundary + "\r\n");
	        wr.writeBytes("Content-Disposition: form-data; name=\"TOKEN\"\r\n" + "\r\n" + token);
			wr.writeBytes("\r\n--" + boundary + "--\r\n");
			wr.flush();
			wr.close();

			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			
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
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Logger.i(TAG, "send token : " + token);
		
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		Logger.i(TAG, "result : " + result);
		
		if (result.contains("RESP_000") || result.contains("RESP_002")) {
			
			// The id is everything after the first "##", so "RESP_000##123" gives "123". If "##"
			// is missing, indexOf yields -1 and the substring starts at index 1.
			String mid = result.substring(result.indexOf("##") + 2);
			
			DevicePreferences.save(context, "mid", mid);
			Logger.i(TAG, "mid : " + DevicePreferences.restore(context, "mid"));
		}
		
		super.onPostExecute(result);
	}
}
