/*
 * Random-access reader over either a bundled asset or a file path, keeping a logical offset apart
 * from the stream's real position. open picks the source, and seek moves only the logical offset.
 * read brings the stream to that offset, by discarding bytes forward or rewinding, before it
 * reads. open must succeed before seek, read or close are used.
 */
package com.syvalin.mxlock;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileAccessor {
	static final String LOG_TAG = "MXLock";
	private int mSize;
	private int mOffset;
	private String mFilename;
	InputStream mIs;
	private int mStreamOffset;
	
	private static final int SEEK_SET = 0;
	private static final int SEEK_CUR = 1;
	private static final int SEEK_END = 2;
	
	public boolean open(Resources resources, String filename)
	{
		tLog.e("filename : " + filename);
		boolean result = true;
		mFilename = null;
		// Names need at least five characters. Those whose first five contain "theme" are opened
		// from assets under MXLock/WVGA, adding a slash when missing, and all others are opened as
		// file paths.
		if (filename.substring(0, 5).contains("theme")) {
			if (filename.charAt(0) == '/')
				filename = "MXLock/WVGA" + filename;
			else
				filename = "MXLock/WVGA/" + filename;
			try {
				mIs = resources.getAssets().open(filename, AssetManager.ACCESS_RANDOM);
				mSize = mIs.available();
				// The mark at position 0 is what lets read rewind an asset with reset, since
				// mFilename stays null for assets and they can't be reopened.
				mIs.mark(0);
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
		} else {
			try {
				mFilename = filename;
				mIs = new FileInputStream(filename);
				try {
					mSize = mIs.available();
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}
	
	public void close(Resources resources)
	{
		try {
			mIs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int seek(int offset, int where)
	{
		switch (where) {
		case SEEK_SET:
			mOffset = offset;
			break;
		case SEEK_CUR:
			mOffset += offset;
			break;
		case SEEK_END:
			// SEEK_END counts back from the size, so with mSize 100, seek(10, SEEK_END) gives 90;
			// any other where value leaves the offset unchanged.
			mOffset = mSize - offset;
			break;
		}
		return mOffset;
	}

	public int curpos()
	{
		return mOffset;
	}
	
	public int read(byte[] buf, int len)
	{
		int readcnt = 0;
		try {
			// mStreamOffset is where the stream really is. A forward gap is skipped by reading
			// into a throwaway buffer, and a backward one rewinds to 0 and then skips to mOffset.
			// For example, with the stream at 10, a read at 30 first discards 20 bytes.
			if (mOffset == mStreamOffset) {
				readcnt = mIs.read(buf, 0, len);
			} else if (mOffset > mStreamOffset) {
				byte[] trash = new byte[mOffset - mStreamOffset];
				readcnt = mIs.read(trash);
				mStreamOffset += readcnt;
				readcnt = mIs.read(buf, 0, len);
			} else if (mOffset < mStreamOffset) {
				if (mIs.markSupported()) {
					mIs.reset();
				} else {
					if (mFilename == null) {
						return 0;
					}
					// The file is reopened at its start; the skip below goes on to mOffset.
					mIs.close();
					mIs = new FileInputStream(mFilename);
				}
				mStreamOffset = 0;
				byte[] trash = new byte[mOffset];
				readcnt = mIs.read(trash);
				mStreamOffset += readcnt;
				readcnt = mIs.read(buf, 0, len);
			}
			// Returns 0 at end of stream, on IOException, or when a stream without mark support
			// has no filename to reopen; on success both offsets advance by the count read.
			if (readcnt < 0) return 0; // end of file
			mStreamOffset += readcnt;
			mOffset += readcnt;
		} catch (IOException e) {			
			e.printStackTrace();
			return 0;
		}
		return readcnt;
	}
}
