package com.ralbetro.copier_lib.util;

import com.ralbetro.copier_lib.core.cLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP resources as streams.
 */
public class NetworkUtil {
	private static final String LOG_TAG = "NetworkUtil";

	/**
	 * Same as getInputStreamFromUrl(url, false): a cached response may be used.
	 */
	public static InputStream getInputStreamFromUrl(String url) {
		return getInputStreamFromUrl(url, false);
	}

	/**
	 * Opens url with a GET request and returns the response body, or null when the request fails
	 * (bad URL, no connection, or a status other than 200). With noCache true no cached response
	 * is used, so data such as JSON is always read fresh. The caller reads and closes the stream.
	 */
	public static InputStream getInputStreamFromUrl(String url, boolean noCache) {
		try {
			// openConnection does not connect. getResponseCode below sends the request and waits
			// for the status.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (noCache) {
				// Both the connection's cache flag and the request header are set, so no cache
				// answers without checking.
				conn.setUseCaches(false);
				conn.setRequestProperty("Cache-Control", "no-cache");
			}
			// Any status other than 200, including other 2xx codes, gives null and releases the
			// connection.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			return conn.getInputStream();
		} catch (IOException e) {
			// A malformed URL also lands here, since MalformedURLException is an IOException.
			cLog.e(LOG_TAG, "getInputStreamFromUrl failed : " + url + " / " + e);
		}
		return null;
	}
}
