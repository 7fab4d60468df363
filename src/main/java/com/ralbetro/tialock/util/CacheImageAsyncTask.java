package com.ralbetro.tialock.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.syvalin.mxlock.tLog;

import java.util.ArrayList;

/**
 * Loads bitmaps one at a time through a caller-supplied LoadListener and keeps them in an
 * in-memory LRU cache keyed by file path. getImage answers from the cache or adds the request to a
 * bounded FIFO queue. The first miss starts a chain in which each finished LoaderAsyncTask starts
 * the next one, until the queue is empty and onComplete fires. Files whose load returned null
 * while running are remembered and skipped until clear().
 */
public class CacheImageAsyncTask {

    public interface LoadListener {
        public void onComplete();
        public void onLoadImage(int position, int id, Bitmap bitmap);
        public Bitmap getBitmap(int id, String file);
    }

    private LruCache<String, Bitmap> mMemoryCache;
    private boolean isRunning = false;
    /**
     * Only the first cache miss after construction or clear() calls start(); once the queue
     * drains, later misses are only queued until start() is called again.
     */
    public boolean isFisrt = true;

    private TargetArrayList mFileList;

    private LoadListener mLoadListener;

    private ArrayList<String> failedLoadFiles = new ArrayList<String>();

    public CacheImageAsyncTask(int aSize) {
        
        // Use half of the maximum heap for this memory cache.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 2);
        // The budget is in bytes because both sizeOf overrides return bytes, e.g. a 256 MB heap
        // limit allows 128 MB of bitmaps. getByteCount exists only from HONEYCOMB_MR1, so older
        // releases use rowBytes times height.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in bytes rather than number
                    // of items.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        } else {
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in bytes rather than number
                    // of items.
                    return bitmap.getByteCount();
                }
            };
        }
        mFileList = new TargetArrayList(aSize);
    }

    public void setLoadListener(LoadListener aLoadListener) {
        mLoadListener = aLoadListener;
    }

    public void start() {
        // Keeps a second chain of loads from starting while one is active.
        if(isRunning) return;
        isRunning = true;
        loadNextImage();
    }

    public void stop() {
        // Only clears the flag: the task in flight finishes, puts its file back in the queue, and
        // does not start the next load.
        isRunning = false;
    }

    public void clear() {
        isRunning = false;
        mFileList.clear();
        isFisrt = true;
        failedLoadFiles.clear();
        mMemoryCache.evictAll();
    }

    public void remove() {
        clear();
        mLoadListener = null;
    }

    public void loadNextImage() {
        Target t = mFileList.shift();
        // An empty queue ends the chain, so isRunning drops to false before the listener hears
        // onComplete.
        if (t == null) {
            isRunning = false;
            if(mLoadListener != null) {
                mLoadListener.onComplete();
            }
        } else {
            (new LoaderAsyncTask(t.position, t.id, t.file)).execute();
        }
    }
    
    private void addBitmap(String key, Bitmap bitmap) {
        if(key != null) {
            tLog.e("key : " + key + " // " + (getBitmap(key) == null ? "null" : "is null"));
            // Keeps the first bitmap stored under a key; loading the same file again does not
            // replace it.
            if (getBitmap(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
    }

    private Bitmap getBitmap(String key) {
        return key == null ? null : mMemoryCache.get(key);
    }

    public void removeBitmap(String key) {
        if(key != null) {
            tLog.e(key);
            if (getBitmap(key) != null) {
                mMemoryCache.remove(key);
            }
        }
    }

    public Bitmap getImage(int position, int id, String aFile) {
        Bitmap ret = null;
        // Files that failed earlier return null at once and are not queued again.
        if(aFile != null && !failedLoadFiles.contains(aFile)) {
            if (getBitmap(aFile) != null) {
                ret = getBitmap(aFile);
            } else {
                mFileList.add(position, id, aFile);
                if(isFisrt) {
                    isFisrt = false;
                    start();
                }
            }
        }
        return ret;
    }

    private class LoaderAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private int position;
        private int id;
        private String key;
        public LoaderAsyncTask(int position, int id, String aFile) {
            this.position = position;
            this.id = id;
            this.key = aFile;
        }
        @Override
        protected Bitmap doInBackground(Void... nulls) {
            // When stopped or without a listener it returns null without loading, so onPostExecute
            // can put the file back in the queue.
            return isRunning == true && mLoadListener != null ? mLoadListener.getBitmap(id, key)
                    : null;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            if(result == null) {
                // A load stopped before it ran goes back in the queue for the next start.
                if(isRunning) failedLoadFiles.add(key); else mFileList.add(position, id, key);
            } else {
                addBitmap(key, result);
            }
                
            // The next load starts before the listener hears about this one, and result may be
            // null for a failed file.
            if(isRunning) {
                loadNextImage();
                if(mLoadListener != null) {
                    mLoadListener.onLoadImage(position, id, result);
                }
            }
        }
    }

    private class Target {
        public int position = -1;
        public int id = 0;
        public String file = null;
    }

    private class TargetArrayList {
        private ArrayList<Target> mList;
        private int MAXSIZE = 0;
        public TargetArrayList(int aSize) {
            this.MAXSIZE = aSize;
            mList = new ArrayList<Target>(MAXSIZE);
        }

        public void add(int position, int id, String aFile) {
            // Drop the oldest request when the queue is full
            if(mList.size() == MAXSIZE) {
                // E.g. with MAXSIZE 3 and queue A, B, C, adding D drops A and leaves B, C, D.
                shift();
            }
            Target t = new Target();
            t.file = aFile;
            t.position = position;
            t.id = id;
            mList.add(t);
        }

        public Target shift() {
            // Removes from the front, so loads run in the order they were requested.
            return mList.size() != 0 ?  mList.remove(0) : null;
        }

        public Target pop() {
            // Takes the newest request instead of the oldest.
            return mList.size() != 0 ?  mList.remove(mList.size() -1) : null;
        }

        public void clear() {
            mList.clear();
        }
    }
}
