package com.ralbetro.tialock.util;

import com.syvalin.mxlock.tLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads files and streams as text and copies data into files.
 */
public class FileUtil {
	private static final String LOG_TAG = "FileUtil";

	/**
	 * Reads the whole stream as UTF-8 text and closes it. Returns null when inputStream is null or
	 * reading fails.
	 */
	public static String getString(InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// read may fill less than the buffer, so only len bytes are written each time.
			byte[] buf = new byte[8192];
			int len;
			while ((len = inputStream.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// The bytes are gathered first and decoded once. A multi-byte character split across
			// two reads is therefore not broken.
			return out.toString("UTF-8");
		} catch (IOException e) {
			tLog.e(LOG_TAG, "getString failed : " + e);
			return null;
		} finally {
			// The stream is closed on every path, including after a failed read. A failure to
			// close only prints and leaves the result as it is.
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the whole file as UTF-8 text. Returns null when the file cannot be read.
	 */
	public static String getString(File file) {
		try {
			// A failure to open the file is caught below. Once the stream is open, getString
			// closes it.
			return getString(new FileInputStream(file));
		} catch (IOException e) {
			tLog.e(LOG_TAG, "getString failed : " + file + " / " + e);
			return null;
		}
	}

	/**
	 * Writes data into dst as UTF-8, replacing what dst held.
	 */
	public static void copy(String data, File dst) throws IOException {
		// FileOutputStream truncates an existing dst and creates a missing one.
		OutputStream out = new FileOutputStream(dst);
		try {
			out.write(data.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Copies the whole stream into dst, replacing what dst held, and closes the stream. A null
	 * stream (a failed download) throws IOException, so callers do not report an empty file as
	 * copied.
	 */
	public static void copy(InputStream in, File dst) throws IOException {
		if (in == null) {
			throw new IOException("no input stream for " + dst);
		}
		OutputStream out = new FileOutputStream(dst);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			// Both streams are closed whether the copy finished or threw.
			out.close();
			in.close();
		}
	}
}
