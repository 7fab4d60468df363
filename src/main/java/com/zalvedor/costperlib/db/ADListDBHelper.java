/*
 * Manages one SQLite file per media number, named "adlist<n>.db", that holds the ad list table.
 * Callers construct with a media number, call open() before any query, and call close()
 * afterwards. Every query method uses mDB, which open() sets. Read methods copy rows into
 * ContentValues keyed by column name, and two of them filter rows on mile. Schema changes drop and
 * recreate the table, so stored ads do not survive a version change.
 */
package com.zalvedor.costperlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvedor.costperlib.utils.Logger;

import java.io.File;
import java.util.ArrayList;

public class ADListDBHelper {
  public static final String TAG = "ADListDBHelper";
  /**
   * Raising this makes the next open run onUpgrade, which drops the table.
   */
  private static final int DATABASE_VERSION = 5;
  /**
   * %d takes the media number: media 3 gives "adlist3.db".
   */
  private String DATABASE_BASE_NAME = "adlist%d.db";
  private String DATABASE_NAME;
  private Context mContext;
  private DatabaseHelper mDBHelper = null;
  public SQLiteDatabase mDB; // per helper: the rolling timer thread and the UI thread each open and close their own
  
  public ADListDBHelper(Context context, int num_media) {
    this.mContext = context;
    DATABASE_NAME = String.format(DATABASE_BASE_NAME, num_media);
  }
  
  public ADListDBHelper open() throws SQLException {
    // Each open builds a fresh DatabaseHelper, so its connection counter starts at 1 for this
    // open.
    mDBHelper = new DatabaseHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
    mDB = mDBHelper.getWritableDatabase();
    return this;
  }

  /**
   * The null check on mDBHelper makes close() before open() a no-op. It closes the SQLiteDatabase
   * itself, not the helper.
   */
  public void close() {
    if(mDBHelper!= null)
      mDB.close();
  }
  
  public SQLiteDatabase getDB() {
    return mDB;
  }
  
  public long insertColumn(ContentValues values) {
    return mDB.insert(ADListDB.CreateDB._TABLENAME, null, values);
  }

  public boolean updateColumn(long rowId, ContentValues values) {
    // rowId is concatenated into the where clause and matched against _id. True only if at least
    // one row changed.
    return mDB.update(ADListDB.CreateDB._TABLENAME, values, ADListDB.CreateDB._ID + "=" + rowId, null) > 0;
  }
  
  /**
   * The long parameter matches _id. Java picks this overload only when the argument's static type
   * is long.
   */
  public boolean deleteColumn(long rowId) {
    return mDB.delete(ADListDB.CreateDB._TABLENAME, ADListDB.CreateDB._ID + "="+ rowId, null) > 0;
  }
  
  /**
   * Returns false on an already empty table, since zero rows are deleted.
   */
  public boolean DeleteAll() {
    return mDB.delete(ADListDB.CreateDB._TABLENAME, null, null) > 0;
  }
  
  /**
   * An int argument selects this overload, which matches idx instead of _id.
   */
  public boolean deleteColumn(int rowIdx) {
    return mDB.delete(ADListDB.CreateDB._TABLENAME, ADListDB.CreateDB.IDX + "=" + rowIdx, null) > 0;
  }
  
  public Cursor getAllColumns() {
    return mDB.query(ADListDB.CreateDB._TABLENAME, null, null, null,
        null, null, null);
  }
  
  /**
   * Opens a full query just to count its rows, then closes it.
   */
  public int getColumnsCount() {
    int count = 0;
    Cursor mCursor = getAllColumns();
    if(mCursor != null ) {
      count = mCursor.getCount();
      mCursor.close();
    }
    return count;
  }
  
  /**
   * The cursor is moved to its first row when one exists. With no match, an empty cursor comes
   * back unmoved. The caller must close it in both cases.
   */
  public Cursor getColumn(long rowId) {
    String where = ADListDB.CreateDB._ID + "=" + rowId;
    Cursor c = mDB.query(ADListDB.CreateDB._TABLENAME, null, where, null, null, null, null);
    if(c!=null && c.getCount() != 0) {
      c.moveToFirst();
    }
    return c;
  }
  
  /**
   * Returns false as soon as any row has mile 0. It returns true when no row does, including an
   * empty table. Miles 1, 1, 0 give false; miles 1, 2 give true.
   */
  public boolean isNeedDataUpdate() {
    boolean ret = true;
    
    Cursor cursor = getAllColumns();

    if (cursor.moveToFirst()) {
      do {
        int mile = cursor.getInt(cursor.getColumnIndex("mile"));
        if (mile == 0) {
          ret = false;
          break;
        }
      } while (cursor.moveToNext());
    }
    cursor.close();
    return ret;
  }
  
  public ArrayList<ContentValues> getAllList() {
    // Returns null, not an empty list, when the table has no rows, so callers must check for null.
    ArrayList<ContentValues> mArrayList = null;
    
    Cursor cursor = getAllColumns();
    if (cursor.moveToFirst()) {
      mArrayList = new ArrayList<>();
      do {
        ContentValues values = getCurrentContentValues(cursor);
        mArrayList.add(values);
        
      } while (cursor.moveToNext());
    }
    cursor.close();
    return mArrayList;
  }
  
  /**
   * Keeps rows whose mile is anything but 1, including 0 and 2. An empty table gives null, while
   * rows that all have mile 1 give an empty list.
   */
  public ArrayList<ContentValues> getAdList() {
    ArrayList<ContentValues> mArrayList = null;
    
    Cursor cursor = getAllColumns();
    if (cursor.moveToFirst()) {
      mArrayList = new ArrayList<>();
      do {
        int mile = cursor.getInt(cursor.getColumnIndex("mile"));
        if (mile != 1) {
          ContentValues values = getCurrentContentValues(cursor);
          mArrayList.add(values);
        }
      } while (cursor.moveToNext());
    }
    cursor.close();
    return mArrayList;
  }
  
  /**
   * Reads only the cursor's current row and leaves its position unchanged. A cursor lacking any of
   * these columns makes getColumnIndex return -1 and the read fail.
   */
  public ContentValues getCurrentContentValues(Cursor cursor) {
    ContentValues values = new ContentValues();
    values.put("_id", cursor.getInt(cursor.getColumnIndex("_id"))); 
    values.put("mile", cursor.getInt(cursor.getColumnIndex("mile")));
    values.put("app", cursor.getString(cursor.getColumnIndex("app")));
    values.put("idx", cursor.getString(cursor.getColumnIndex("idx")));
    values.put("desc", cursor.getString(cursor.getColumnIndex("desc")));
    values.put("package", cursor.getString(cursor.getColumnIndex("package")));
    values.put("click", cursor.getString(cursor.getColumnIndex("click")));
    values.put("clicked", cursor.getInt(cursor.getColumnIndex("clicked")));
    values.put("pic1", cursor.getString(cursor.getColumnIndex("pic1")));
    values.put("pic2", cursor.getString(cursor.getColumnIndex("pic2")));
    values.put("pic3", cursor.getString(cursor.getColumnIndex("pic3")));
    values.put("pic4", cursor.getString(cursor.getColumnIndex("pic4")));
    values.put("pic5", cursor.getString(cursor.getColumnIndex("pic5")));
    values.put("url", cursor.getString(cursor.getColumnIndex("url")));
    values.put("goal", cursor.getString(cursor.getColumnIndex("goal")));
    values.put("amount", cursor.getString(cursor.getColumnIndex("amount")));
    values.put("title", cursor.getString(cursor.getColumnIndex("title")));
    values.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
    
    return values;
  }
  
  /**
   * Logs every copied field except clicked.
   */
  public void showValueLogger(ContentValues values) {
    Logger.i(TAG, "ColumnNames _id : " + values.getAsInteger("_id"));
    Logger.i(TAG, "ColumnNames MILE : " + values.getAsInteger("mile"));
    Logger.i(TAG, "ColumnNames APP : " + values.getAsString("app"));
    Logger.i(TAG, "ColumnNames IDX : " + values.getAsString("idx"));
    Logger.i(TAG, "ColumnNames DESC : " + values.getAsString("desc"));
    Logger.i(TAG, "ColumnNames PACKAGE : " + values.getAsString("package"));
    Logger.i(TAG, "ColumnNames CLICK : " + values.getAsString("click"));
    Logger.i(TAG, "ColumnNames PIC1 : " + values.getAsString("pic1"));
    Logger.i(TAG, "ColumnNames PIC2 : " + values.getAsString("pic2"));
    Logger.i(TAG, "ColumnNames PIC3 : " + values.getAsString("pic3"));
    Logger.i(TAG, "ColumnNames PIC4 : " + values.getAsString("pic4"));
    Logger.i(TAG, "ColumnNames PIC5 : " + values.getAsString("pic5"));
    Logger.i(TAG, "ColumnNames URL : " + values.getAsString("url"));
    Logger.i(TAG, "ColumnNames GOAL : " + values.getAsString("goal"));
    Logger.i(TAG, "ColumnNames AMOUNT : " + values.getAsString("amount"));
    Logger.i(TAG, "ColumnNames TITLE : " + values.getAsString("title"));
    Logger.i(TAG, "ColumnNames THUMB : " + values.getAsString("thumb"));
    Logger.i(TAG, "===========================================================");
  }
  
  /**
   * True while no file exists at this database path, so it is meaningful only before open() first
   * creates the file.
   */
  public boolean isFirst(Context context) {
    boolean first = true;
    File file = context.getDatabasePath(DATABASE_NAME);
    if(file.exists()) {
      first = false;
    }
    return first;
  }
  
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Counts getWritableDatabase calls minus close calls on this helper. The real close
         * happens only when the count returns to zero.
         */
        private int openedConnections = 0;
        
        public DatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
          openedConnections ++;
          return super.getWritableDatabase();
        }
        
        @Override
        public synchronized void close() {
          openedConnections--;

          if (openedConnections == 0) {
            super.close();
          }
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
          // Dropping first lets the CREATE succeed even if a table with this name already exists.
          db.execSQL("DROP TABLE IF EXISTS " + ADListDB.CreateDB._TABLENAME);
          db.execSQL(ADListDB.CreateDB._CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
          // Any version change discards all ads before rebuilding the empty table.
          db.execSQL("DROP TABLE IF EXISTS " + ADListDB.CreateDB._TABLENAME);
          onCreate(db);
        }
    }
}
