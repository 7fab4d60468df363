/*
 * Defines the ad list table's name, column names and CREATE statement used by ADListDBHelper. The
 * helper also reads columns by literal strings equal to these constants. Renaming a constant here
 * therefore needs those literals changed too.
 */
package com.zalvedor.costperlib.db;

import android.provider.BaseColumns;

public final class ADListDB { 
  
  public static class CreateDB implements BaseColumns { 
    // Column Names
    public static final String _ID = "_id";
    /**
     * Defaults to 0. The helper treats mile 0 rows as pending and excludes mile 1 rows from the ad
     * list.
     */
    public static final String MILE = "mile";
    public static final String APP = "app";
    public static final String IDX = "idx";
    public static final String DESC = "desc";
    public static final String PACKAGE = "package";
    public static final String CLICK = "click";
    public static final String CLICKED = "clicked";
    public static final String PIC1 = "pic1";
    public static final String PIC2 = "pic2";
    public static final String PIC3 = "pic3";
    public static final String PIC4 = "pic4";
    public static final String PIC5 = "pic5";
    public static final String URL = "url";
    public static final String GOAL = "goal";
    public static final String AMOUNT = "amount";
    public static final String TITLE = "title";
    public static final String THUMB = "thumb";
    
    public static final String _TABLENAME = "adlist";
    /**
     * _id autoincrements. mile and clicked default to 0 when an insert omits them, and every other
     * column may be null.
     */
    public static final String _CREATE = "create table " + _TABLENAME + "("
      + _ID + " integer primary key autoincrement, "
      + MILE + " integer default(0), "
      + APP + " text, "
      + IDX + " text, "
      + DESC + " text, "
      + PACKAGE + " text, "
      + CLICK + " text, "
      + CLICKED + " integer default(0), "
      + PIC1 + " text, "
      + PIC2 + " text, "
      + PIC3 + " text, "
      + PIC4 + " text, "
      + PIC5 + " text, "
      + URL + " text, "
      + GOAL + " text, "
      + AMOUNT + " text, "
      + TITLE + " text, "
      + THUMB + " text);";
    }
  }
